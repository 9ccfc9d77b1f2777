/*
 * Drives SellaRex.main end to end: each test writes generated TIFFs and a plate CSV into a
 * temporary folder, runs it, and reads rows back with row. A plate line is PLATE,id,type; every
 * other line is kind,barcode,titer,position,reflect file,488 file, with kind NEG, POS or SAMPLE.
 * runFresh clears earlier rows first, so the database and its tables must already exist.
 */
package sellarex;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs plate files through SellaRex.main into the ana_plate_result schema.
 */
public class SellaRexTest {

    @TempDir
    Path dir;

    /**
     * A pillar line's two images: a 4x4 cell of the given 488 signal, no cell for signal 0, or
     * images that are missing for a negative signal.
     */
    private String images(int signal) {
	// No file of that name is ever written, so this pillar has no readable images.
	if (signal < 0) return "none.tif,none.tif";
	int[] cell = {4, 4, 4, 4, 5000};
	// The reflect image is written while cell still holds 5000, far above the background of 100;
	// for signal 0 it is written with no block at all.
	TestImages.tiff(dir.resolve("r" + signal + ".tif").toFile(), 16, 100, signal == 0 ? new int[0][] : new int[][] {cell});
	// The grey value may change only after the reflect file is written; the 488 block then carries
	// the signal, so the expected cell mean is signal and the ratio is 16 / 256 = 0.0625.
	cell[4] = signal;
	TestImages.tiff(dir.resolve("g" + signal + ".tif").toFile(), 16, 50, cell);
	// File names depend only on signal, so pillars with equal signals share, and rewrite, the same
	// pair of files.
	return "r" + signal + ".tif,g" + signal + ".tif";
    }

    private void run(String... lines) throws Exception {
	File plate = dir.resolve("plate.csv").toFile();
	Files.write(plate.toPath(), Arrays.asList(lines));
	SellaRex.main(new String[] {plate.getPath()});
    }

    /**
     * Deletes the rows whose key starts with prefix, then runs the plate file.
     */
    private void runFresh(String prefix, String... lines) throws Exception {
	// LIKE prefix% matches only keys that start with prefix; for example, T1- does not match
	// T1Q-P, so one run's rows are cleared without touching another's.
	try (Connection c = connect()) {
	    for (String sql : new String[] {"DELETE FROM sample WHERE sample_id LIKE ?",
		"DELETE FROM ana_plate_type1 WHERE plate1_id LIKE ?", "DELETE FROM ana_plate_type2 WHERE plate2_id LIKE ?"}) {
		try (PreparedStatement st = c.prepareStatement(sql)) {
		    st.setString(1, prefix + "%");
		    st.executeUpdate();
		}
	    }
	}
	run(lines);
    }

    private Connection connect() throws Exception {
	return DriverManager.getConnection("jdbc:mariadb://localhost:3306/ana_plate_result", "root", "");
    }

    /**
     * The given columns of the row of table whose key column equals id, as text.
     */
    private String row(String table, String key, String id, String columns) throws Exception {
	// Table, key and columns are spliced into the SQL text, so they must be the test's own
	// constants; only id is bound.
	try (Connection c = connect();
		PreparedStatement st = c.prepareStatement("SELECT " + columns + " FROM " + table + " WHERE " + key + " = ?")) {
	    st.setString(1, id);
	    ResultSet rs = st.executeQuery();
	    assertTrue(rs.next(), "no row " + id + " in " + table);
	    String[] values = new String[rs.getMetaData().getColumnCount()];
	    // getString gives null for SQL NULL, which String.join writes as null, while an empty
	    // string leaves nothing between the bars; the expected strings rely on that difference.
	    for (int i = 0; i < values.length; i++) values[i] = rs.getString(i + 1);
	    return String.join("|", values);
	}
    }

    @Test
    public void type1PlateComparesSamplesWithNegativeControl() throws Exception {
	runFresh("T1-", "PLATE,T1-P,TYPE_1",
		"NEG,T1-NEG,ANA_1_40,A1," + images(1000),
		"POS,T1-POS,ANA_1_40,A2," + images(5000),
		"SAMPLE,T1-HIGH,ANA_1_40,A3," + images(2000),
		"SAMPLE,T1-LOW,ANA_1_40,A4," + images(1800),
		"SAMPLE,T1-TWO,ANA_1_40,A5," + images(2000),
		"SAMPLE,T1-TWO,ANA_1_80,A6," + images(2000));
	String columns = "plate1_id,plate1_PN,plate1_error_message,plate1_pillar_position";
	assertEquals("T1-P|POSITIVE||A3", row("sample", "sample_id", "T1-HIGH", columns));
	assertEquals("T1-P|NEGATIVE||A4", row("sample", "sample_id", "T1-LOW", columns));
	// T1-TWO has two pillars on a type-1 plate, so it is expected to get no result, warning 7
	// (WrongFirstPlateLayout) and no position.
	assertEquals("T1-P|NO_RESULT|7|", row("sample", "sample_id", "T1-TWO", columns));
	// The sample count of 5 includes both controls as well as the three samples.
	assertEquals("5000|1000|5|", row("ana_plate_type1", "plate1_id", "T1-P",
		"plate1_pos_ctrl,plate1_neg_ctrl,sample_number,error_message"));
	// a positive control with two pillars: SQL NULL and WrongFirstPlateLayout's id
	runFresh("T1Q-", "PLATE,T1Q-P,TYPE_1", "NEG,T1Q-NEG,ANA_1_40,A1," + images(1000),
		"POS,T1Q-POS,ANA_1_40,A2," + images(5000), "POS,T1Q-POS,ANA_1_80,A3," + images(5000));
	assertEquals("null|1000|2|7", row("ana_plate_type1", "plate1_id", "T1Q-P",
		"plate1_pos_ctrl,plate1_neg_ctrl,sample_number,error_message"));
    }

    private String[] titers(String kind, String barcode, int... signals) {
	String[] names = {"ANA_1_40", "ANA_1_80", "ANA_1_160", "ANA_1_320", "ANA_1_640", "ANA_1_1280"};
	String[] lines = new String[6];
	// Position is the barcode plus the titer's index, so T2-HIGH0 marks the 1:40 pillar; signals
	// needs six entries.
	for (int i = 0; i < 6; i++) lines[i] = kind + "," + barcode + "," + names[i] + "," + barcode + i + "," + images(signals[i]);
	return lines;
    }

    @Test
    public void type2PlateReportsHighestPassingTiter() throws Exception {
	ArrayList<String> lines = new ArrayList<>(Arrays.asList("PLATE,T2-P,TYPE_2",
		"NEG,T2-NEG,ANA_1_40,N1," + images(1000)));
	lines.addAll(Arrays.asList(titers("POS", "T2-POS", 40000, 32000, 24000, 16000, 8000, 4000)));
	// cut-off 1815.45: passes at 1:40, 1:80 and 1:160
	lines.addAll(Arrays.asList(titers("SAMPLE", "T2-HIGH", 3000, 2600, 2200, 1800, 1400, 1000)));
	// passes at 1:40 alone
	lines.addAll(Arrays.asList(titers("SAMPLE", "T2-WEAK", 2000, 1700, 1400, 1100, 800, 500)));
	runFresh("T2-", lines.toArray(new String[0]));
	String columns = "plate2_id,plate2_PN,report_titer_id,titer_40_signal,titer_80_signal,titer_160_signal,"
		+ "titer_320_signal,titer_640_signal,titer_1280_signal,pattern_used_titer_id,image_pixel_ratio,"
		+ "plate2_error_message,plate2_pillar_position,`record status`";
	String plateColumns = "plate2_pos_ctrl40,plate2_pos_ctrl80,plate2_pos_ctrl160,plate2_pos_ctrl320,"
		+ "plate2_pos_ctrl640,plate2_pos_ctrl1280,plate2_neg_ctrl,sample_number,error_message";
	// Report titer id 3 is ANA_1_160, pattern titer id 1 is ANA_1_40, and 0.0625 is 16 cell pixels
	// out of 256.
	assertEquals("T2-P|POSITIVE|3|3000|2600|2200|1800|1400|1000|1|0.0625||T2-HIGH0|PENDING",
		row("sample", "sample_id", "T2-HIGH", columns));
	// Passing only at 1:40 is expected to give NEGATIVE, titer id 0 (ANA_LESS_1_40) and warning 2,
	// WeakPositive.
	assertEquals("T2-P|NEGATIVE|0|2000|1700|1400|1100|800|500|1|0.0625|2|T2-WEAK0|PENDING",
		row("sample", "sample_id", "T2-WEAK", columns));
	assertEquals("40000|32000|24000|16000|8000|4000|1000|4|", row("ana_plate_type2", "plate2_id", "T2-P", plateColumns));
	// a missing image leaves its titer SQL NULL; with no image at all no titer is used for the pattern
	lines = new ArrayList<>(Arrays.asList("PLATE,T2Q-P,TYPE_2", "NEG,T2Q-NEG,ANA_1_40,N1," + images(1000)));
	lines.addAll(Arrays.asList(titers("POS", "T2Q-POS", 40000, 32000, 24000, 16000, 8000, -1)));
	lines.addAll(Arrays.asList(titers("SAMPLE", "T2Q-GAP", 3000, 2600, 2200, 1800, 1400, -1)));
	lines.add("SAMPLE,T2Q-NONE,ANA_1_40,X1," + images(-1));
	runFresh("T2Q-", lines.toArray(new String[0]));
	assertEquals("T2Q-P|POSITIVE|3|3000|2600|2200|1800|1400|null|1|0.0625||T2Q-GAP0|PENDING",
		row("sample", "sample_id", "T2Q-GAP", columns));
	// With no images, every titer signal is -1, the pixel ratio is 0, and the warnings are 1 and
	// 2: ANAROIResultNotFound and WeakPositive.
	assertEquals("T2Q-P|NEGATIVE|0|-1|-1|-1|-1|-1|-1|null|0|1,2|null|PENDING",
		row("sample", "sample_id", "T2Q-NONE", columns));
	assertEquals("40000|32000|24000|16000|8000|null|1000|4|", row("ana_plate_type2", "plate2_id", "T2Q-P", plateColumns));
    }

    @Test
    public void failedNegativeControlFailsThePlate() throws Exception {
	// Writes r1000.tif, which the second and third negative controls reuse.
	images(1000);
	TestImages.tiff(dir.resolve("small.tif").toFile(), 8, 50);
	// no cells, a missing image, images of unequal size
	String[] negs = {images(0), "r1000.tif,none.tif", "r1000.tif,small.tif"};
	for (String n : new String[] {"1", "2"}) {
	    for (int k = 0; k < negs.length; k++) {
		String id = "F" + n + k;
		runFresh(id, "PLATE," + id + "-P,TYPE_" + n,
			"NEG," + id + "-NEG,ANA_1_40,A1," + negs[k],
			"POS," + id + "-POS,ANA_1_40,A2," + images(5000));
		// Every failure is expected to give the same plate row: a null positive control, a
		// negative control of 0, two samples and warning 4, NegCtrlFailed.
		assertEquals("null|0|2|4", row("ana_plate_type" + n, "plate" + n + "_id", id + "-P",
			"plate" + n + "_pos_ctrl" + ("1".equals(n) ? "" : "40") + ",plate" + n + "_neg_ctrl,sample_number,error_message"));
	    }
	}
    }

    @Test
    public void unknownPlateTypeIsRefused() {
	RuntimeException ex = assertThrows(RuntimeException.class,
		() -> run("PLATE,X-P,TYPE_3", "NEG,X-NEG,ANA_1_40,A1," + images(1000)));
	// The message carries null in place of the type, because TYPE_3 names no ANA_PLATE_TYPE.
	assertEquals("Unknown plate type: null", ex.getMessage());
    }
}
