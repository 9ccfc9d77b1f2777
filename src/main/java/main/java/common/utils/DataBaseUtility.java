package main.java.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

/**
 * One JDBC connection, named in database.properties, and one prepared statement on it.
 */
public class DataBaseUtility implements AutoCloseable {

    private Connection connection;

    private PreparedStatement statement;

    /**
     * database is the default database, empty for none; name picks the connection's url, user
     * and password in database.properties.
     */
    public DataBaseUtility(String database, String name) throws SQLException {
	Properties settings = new Properties();
	try (InputStream in = DataBaseUtility.class.getResourceAsStream("/database.properties")) {
	    settings.load(in);
	} catch (IOException ex) {
	    throw new SQLException("Can not read database.properties", ex);
	}
	connection = DriverManager.getConnection(settings.getProperty(name + ".url") + database,
		settings.getProperty(name + ".user"), settings.getProperty(name + ".password"));
    }

    public void changeSQL(String sql) throws SQLException {
	statement = connection.prepareStatement(sql);
    }

    public void setString(int index, String value) throws SQLException {
	statement.setString(index, value);
    }

    public void setDouble(int index, double value) throws SQLException {
	statement.setDouble(index, value);
    }

    /**
     * A null value is bound as SQL NULL.
     */
    public void setDouble(int index, Double value) throws SQLException {
	if (value == null) statement.setNull(index, Types.DOUBLE);
	else statement.setDouble(index, value);
    }

    /**
     * A null value is bound as SQL NULL.
     */
    public void setInt(int index, Integer value) throws SQLException {
	if (value == null) statement.setNull(index, Types.INTEGER);
	else statement.setInt(index, value);
    }

    public void setNull(int index, int sqlType) throws SQLException {
	statement.setNull(index, sqlType);
    }

    /**
     * Returns the affected row count.
     */
    public int executeUpdate_throwException() throws SQLException {
	return statement.executeUpdate();
    }

    @Override
    public void close() throws SQLException {
	if (statement != null) statement.close();
	connection.close();
    }
}
