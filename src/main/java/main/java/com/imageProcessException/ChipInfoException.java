package main.java.com.imageProcessException;

/**
 * Thrown when the images of one pillar can not be analysed together.
 */
public class ChipInfoException extends Exception {

    public ChipInfoException(String message) {
	super(message);
    }
}
