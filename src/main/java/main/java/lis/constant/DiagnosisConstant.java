package main.java.lis.constant;

/**
 * Result, titer and pattern codes written to the LIS tables.
 */
public class DiagnosisConstant {

    public enum ANA_Result {
	POSITIVE, NEGATIVE, NO_RESULT
    }

    /**
     * Ids run from 0 to 6 in order of dilution; Alfred compares and regresses on them.
     */
    public enum ANA_Titer {
	ANA_LESS_1_40(0), ANA_1_40(1), ANA_1_80(2), ANA_1_160(3), ANA_1_320(4), ANA_1_640(5), ANA_1_1280(6);

	private final int id;

	ANA_Titer(int id) {
	    this.id = id;
	}

	public int getId() {
	    return id;
	}
    }

    public enum ANA_Pattern {
	NO_RESULT(0), CENTROMERE(1), HOMOGENEOUS(2), NUCLEOLAR(3), PERIPHERAL(4), SPECKLED(5);

	private final int id;

	ANA_Pattern(int id) {
	    this.id = id;
	}

	public int getId() {
	    return id;
	}
    }
}
