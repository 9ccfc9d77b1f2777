package sellarex.model;

/**
 * Warning ids written, comma separated, to the error message columns.
 */
public enum WarningMessage {
    ANAROIResultNotFound(1), WeakPositive(2), SampleLinearity(3), NegCtrlFailed(4),
    PositiveControlLinearity(5), PositiveNegativeControlComparison(6), WrongFirstPlateLayout(7);

    public final int id;

    WarningMessage(int id) {
	this.id = id;
    }
}
