package main.java.instruments;

/**
 * Plate types and image channels of the pillar plate reader.
 */
public class InstrumentConstants {

    public enum ANA_PLATE_TYPE {
	TYPE_1, TYPE_2
    }

    public enum IMAGE_CHANNEL {
	CHANNELreflect, CHANNEL488
    }
}
