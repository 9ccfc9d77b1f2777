/*
 * Turns the images of one pillar plate into ANA results and stores them in MySQL tables. On a
 * TYPE_1 plate each sample has one pillar and gets a POSITIVE or NEGATIVE call. On a TYPE_2 plate
 * each sample has several titer pillars, from which a report titer, a pattern pillar and a
 * linearity R² are derived. Each pillar's reflect and 488 images go through ANA_CellRecognition to
 * a mean cell signal, which is compared with the negative-control mean times a fixed ratio.
 * initCtrlSamples must run first, since it sets negCtrl, posCtrl and the plate-level warnings in
 * plateErr that later steps read. The updatePlate methods then write the plate row and
 * updateSamples the sample rows, each as INSERT ... ON DUPLICATE KEY UPDATE, so a rerun with the
 * same key updates the existing row.
 */
package sellarex.model;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import main.java.com.ANAChipImage.ANA_CellRecognition;
import main.java.com.dto.ANAPillarInfo;
import main.java.com.dto.ANAPillarPlateInfo;
import main.java.com.dto.ANASampleInfo;
import main.java.com.imageProcessException.ChipInfoException;
import main.java.com.imagemodel.ANA_ROI_Result;
import main.java.com.imagemodel.ImagePixel;
import main.java.com.imagemodel.ROIClass;
import main.java.common.utils.DataBaseUtility;
import main.java.instruments.InstrumentConstants;
import main.java.lis.constant.DiagnosisConstant;

import org.apache.commons.math3.stat.regression.SimpleRegression;

/**
 * Holds the state for one plate. The exception classes below are inner, non-static classes, so
 * they can only be created from an Alfred instance, as every throw in this class does.
 */
public class Alfred {

    
    /**
     * we use negCntrl and posCntrl to determine the result for tests on an ANA substrate.
     */
    public class ROIException extends Exception{
	
	/**
	 * Used by freq when an ROI result has no nucleus list; the exception message is then null.
	 */
	public ROIException(){
	    super();
	}
	
	/**
	 * Puts a fixed prefix naming the missing nucleus list in front of the given address.
	 */
	public ROIException(String address){
	    super("Null NucleusList " + address);
	}
    }
    
    /**
     * Thrown when a TYPE_1 sample does not have exactly one pillar; updatePlate1 and updateSamples
     * turn it into the WrongFirstPlateLayout warning id.
     */
    public class FirstPlateLayoutException extends Exception {
	
	public FirstPlateLayoutException(){
	    super();
	}
	
	/**
	 * The address is built by parseType1SampleInfo as barcode@plateID.
	 */
	public FirstPlateLayoutException(String address){
	    super("Sample on Type1 Plate "+address + " has multiple pillars.");
	}
    }
    
    /**
     * Signals a failed negative control; updatePlate1 and updatePlate2 answer it by writing the
     * plate row through the updateFailedPlate methods instead of the normal insert.
     */
    public class InvalidNegCtrlException extends Exception {
	
	public InvalidNegCtrlException(){
	    super();
	}
	
	public InvalidNegCtrlException(String plateID){
	    super("Invalid Negative Control on " + plateID + ".");
	}
    }
    /**
     * Source of the pillars, the two controls and the sample list; type is derived from it only in
     * the constructor.
     */
    private ANAPillarPlateInfo plate;

    /**
     * Set in the constructor to TYPE_1 or TYPE_2. updateSamples and processType2Plate branch on
     * this field, while updatePlate branches on the plate's own type.
     */
    private InstrumentConstants.ANA_PLATE_TYPE type;

    /**
     * Mean cell signal of the negative control, 0 until initCtrlSamples sets it; every sample's
     * cut-off is this value times negativeCutOffRatio.
     */
    private double negCtrl;

    /**
     * The positive control, parsed like any sample: a FinalSampleInfo1 on TYPE_1 plates and a
     * FinalSampleInfo2 on TYPE_2 plates. The update methods cast it to the class that matches the
     * plate type.
     */
    private FinalSampleInfo posCtrl;
    
    /**
     * Example: negCtrl = 1000 gives a cut-off of about 1815.45, so a mean of 1800 is NEGATIVE and
     * a mean of 1900 is POSITIVE.
     */
    private final double negativeCutOffRatio=1.8154473673924976;

    /**
     * Number of histogram bins in freq; with MAX_SIGNAL each bin spans 65536 / 16 = 4096 grey
     * levels.
     */
    public static final int BIN_SIZE = 16;

    /**
     * Index into a pixel's grey channel values; freq reads this channel for the histogram.
     */
    public static final int CHANNEL488 = 1;

    /**
     * Used only as the divisor that maps a grey value to its histogram bin.
     */
    public static final int MAX_SIGNAL = 65536;
    
    /**
     * Plate-level warning ids, filled by initCtrlSamples and updatePlate2. As a set it keeps an id
     * added twice only once, and joined strings follow the set's iteration order.
     */
    public final HashSet<Integer> plateErr;
    
    /**
     * Minimum R² of the titer-versus-signal regression. A sample below it gets SampleLinearity,
     * and a positive control below it adds PositiveControlLinearity to plateErr.
     */
    public static final double R2_TH=0.85;

    /**
     * Any plate type other than TYPE_1 or TYPE_2 raises a RuntimeException before plateErr is
     * created.
     */
    public Alfred(ANAPillarPlateInfo plate) {
	this.plate = plate;
	if (InstrumentConstants.ANA_PLATE_TYPE.TYPE_1.equals(this.plate.getPlateType())
		|| InstrumentConstants.ANA_PLATE_TYPE.TYPE_2.equals(this.plate.getPlateType())) {
	    this.type = plate.getPlateType();
	} 
	else throw new RuntimeException("Unknown plate type: " + plate.getPlateType());
	    
	plateErr = new HashSet<>();
    }

    /**
     * Counts every entry in the plate's sample list; this is written as sample_number in the plate
     * rows.
     */
    public int getSampleNumber() {
	return plate.getSampleInfoList().size();
    }

    /**
     * Builds the TYPE_1 result: the single pillar's mean cell signal and a POSITIVE or NEGATIVE
     * call against the negCtrl cut-off. Throws FirstPlateLayoutException for zero pillars or for
     * several, and passes image errors from pillar2ROI on to the caller.
     */
    public FinalSampleInfo1 parseType1SampleInfo(ANASampleInfo sampleInfo) throws ChipInfoException, IOException, FirstPlateLayoutException {
	FinalSampleInfo1 sample = new FinalSampleInfo1(sampleInfo.getSampleBarcode(), 
		plate.getPillarPlateID(), this);
	HashMap<DiagnosisConstant.ANA_Titer, ANAPillarInfo> pillarInfoList = sampleInfo.getPillarInfoList();
	if (pillarInfoList.size()!=1) throw new FirstPlateLayoutException(
		sampleInfo.getSampleBarcode()+"@"+plate.getPillarPlateID());
	for (ANAPillarInfo pillar : pillarInfoList.values()) {
	    ANA_ROI_Result ROI = pillar2ROI(pillar);
	    sample.setPillarPosition(pillar.getPillarID());
	    // A missing ROI adds a warning but still reaches the comparison below, which then uses
	    // whatever signal the sample already holds.
	    if (ROI == null) {
		sample.getWarningMessage().add(WarningMessage.ANAROIResultNotFound.id);
	    } else {
		sample.setSampleSignal(ROI.getAllCellPixelSignalMean());
	    }
	    // The test is strictly greater than, so a signal exactly at the cut-off is NEGATIVE.
	    if (sample.getSampleSignal() > negCtrl*negativeCutOffRatio) 
		sample.setPlate_PN(DiagnosisConstant.ANA_Result.POSITIVE);
	    else sample.setPlate_PN(DiagnosisConstant.ANA_Result.NEGATIVE);
	}
	return sample;
    }

    /**
     * Builds the TYPE_2 result from all titer pillars of one sample and needs negCtrl from
     * initCtrlSamples. An image failure on one pillar is logged and skips that titer; it does not
     * fail the whole sample.
     */
    public FinalSampleInfo2 digestType2SampleInfo(ANASampleInfo sampleInfo) {
	// Sorted with a reversed comparator, so iteration runs from the highest titer id down to the
	// lowest. Any titer id outside 0..6 throws a RuntimeException while putAll fills the map. The
	// report dilution is the first, so the highest, titer that passes; each later pass overwrites
	// the pattern dilution, so after the loop it holds the lowest-id titer that qualified.
	TreeMap<DiagnosisConstant.ANA_Titer, ANAPillarInfo> decreasingPillarInfo = new TreeMap<>(
		new Comparator<DiagnosisConstant.ANA_Titer>() {
		    @Override
		    public int compare(DiagnosisConstant.ANA_Titer t, DiagnosisConstant.ANA_Titer t1) {
			if (t.getId() < 0) throw new RuntimeException("Titer: " + t.name());
			if (t1.getId() <0) throw new RuntimeException("Titer: " + t.name());
			if (t.getId() >6 ) throw new RuntimeException("Titer: " + t.name());
			if (t1.getId() > 6) throw new RuntimeException("Titer: " + t.name());
			return ((t.getId() < t1.getId()) ? -1 : ((t.getId() == t1.getId())) ? 0 : 1);
		    }
		}.reversed()
	);
	decreasingPillarInfo.putAll(sampleInfo.getPillarInfoList());
	Iterator<DiagnosisConstant.ANA_Titer> it = decreasingPillarInfo.keySet().iterator();
	SimpleRegression regression = new SimpleRegression();
	FinalSampleInfo2 sample = new FinalSampleInfo2(sampleInfo.getSampleBarcode(), plate.getPillarPlateID(), this);
	while (it.hasNext()) {
	    DiagnosisConstant.ANA_Titer titer = it.next();
	    ANAPillarInfo pillar = decreasingPillarInfo.get(titer);
	    // waddle returns at most the array length, which is 16 for arrays from freq, and returns
	    // 18 for null. So with 17 the check below passes for every histogram freq returns and
	    // fails only when freq threw.
	    int step = 17;
	    try {
		ANA_ROI_Result roi = pillar2ROI(pillar);
		// A null ROI skips the titer entirely: no stored mean, no regression point and no pattern
		// candidate.
		if (roi == null) {
		    System.out.println(
			    pillar.getSampleBarcode() + "@" + plate.getPillarPlateID() + pillar.getPillarID() + " get null ROI Result.");
		    continue;
		}
		double[] freqs = null;
		double mean = roi.getAllCellPixelSignalMean();
		// A non-positive mean is only printed; it is still stored and used in the regression.
		if (mean <= 0) {
		    System.out.println(plate.getPillarPlateID() + "@" + pillar.getPillarID() + " Mean Signal = " + mean);
		    System.out.println();
		    System.out.println();
		}
		sample.getMeanSignals().put(titer, mean);
		// Fits mean signal against titer id, so R² measures how close to a straight line the
		// signal falls across the dilution series.
		regression.addData(titer.getId(), mean);
		// Example with negCtrl 1000: a mean of 1200 at the highest id fails, and 2500 at the next
		// id passes. That second titer becomes the report dilution and keeps it, because the null
		// check blocks later titers.
		if (sample.getReportDilution() == null && mean > negCtrl*negativeCutOffRatio) {
		    sample.setReportDilution(titer);

		    if (titer.getId() >= DiagnosisConstant.ANA_Titer.ANA_1_80.getId()) {
			sample.setPlate_PN(DiagnosisConstant.ANA_Result.POSITIVE);
		    }
		    else sample.setPlate_PN(DiagnosisConstant.ANA_Result.NEGATIVE);
		    System.out.println(pillar.getSampleBarcode() + pillar.getPillarID() + " found report dilution " + titer);
		    System.out.println();
		    System.out.println();
		}
		// A missing nucleus list is logged and leaves freqs null, so waddle returns 18 and this
		// titer cannot be chosen for the pattern.
		try {
		    freqs = freq(roi);
		} catch (ROIException ex) {
		    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, plate.getPillarPlateID() + pillar.getPillarID(), ex);
		}
		if (step > waddle(freqs)) {
		    sample.setPatternUsedDilution(titer);
		    sample.setAna_ROI_Result(roi);
		    sample.setPillarPosition(pillar.getPillarID());
		    sample.setPixelRatio(roi.getCellPixelRatio());
		}
		
	    } catch (ChipInfoException | IOException ex) {
		Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, pillar.getSampleBarcode() + "@" + plate.getPillarPlateID() + pillar.getPillarID() + " fail to get ROI Result.", ex);
	    }
	}

	// This is the final verdict, and it overrides the per-titer PN set in the loop. If no titer
	// passed, or the highest passing one is below 1:80, the sample becomes ANA_LESS_1_40 and
	// NEGATIVE with a WeakPositive warning. Otherwise it is POSITIVE.
	if (sample.getReportDilution() == null || sample.getReportDilution().getId() < DiagnosisConstant.ANA_Titer.ANA_1_80.getId()) {
	    sample.setReportDilution(DiagnosisConstant.ANA_Titer.ANA_LESS_1_40);
	    System.out.println();
	    for (DiagnosisConstant.ANA_Titer t: sample.getMeanSignals().keySet()){
		System.out.println(t + ": signal="+sample.getMeanSignals().get(t) + "\tv.s.\tnegCtrl="+negCtrl +" ("+ negCtrl*negativeCutOffRatio +")");
	    }
	    System.out.println();
	    sample.setPlate_PN(DiagnosisConstant.ANA_Result.NEGATIVE);
	    sample.getWarningMessage().add(WarningMessage.WeakPositive.id);
	} else {
	    sample.setPlate_PN(DiagnosisConstant.ANA_Result.POSITIVE);
	}
	// When no titer was picked for the pattern, the sample also carries ANAROIResultNotFound.
	if (sample.getAna_ROI_Result()==null || sample.getReportDilution()==null) sample.getWarningMessage().add(WarningMessage.ANAROIResultNotFound.id);
	// SimpleRegression gives NaN with fewer than two points, and NaN < R2_TH is false, so such a
	// sample gets no SampleLinearity warning.
	sample.setR2(regression.getRSquare());
	if (sample.getR2() < R2_TH) sample.getWarningMessage().add(WarningMessage.SampleLinearity.id);
	// Copies the plate warnings present at this moment. When the positive control itself is
	// digested inside initCtrlSamples, the control checks that follow have not yet added their
	// ids.
	sample.getWarningMessage().addAll(plateErr);
	return sample;
    }

    /**
     * Pairs the pillar's reflect image and its 488 image, in that order, and hands them to
     * ANA_CellRecognition. A null result means no ROI, and each caller handles that case itself.
     */
    public ANA_ROI_Result pillar2ROI(ANAPillarInfo pillar) throws ChipInfoException, IOException {
	ArrayList<File> pair = new ArrayList<>();
	File fref = pillar.getImageList().get(InstrumentConstants.IMAGE_CHANNEL.CHANNELreflect).getImageFileList();
	File f488 = pillar.getImageList().get(InstrumentConstants.IMAGE_CHANNEL.CHANNEL488).getImageFileList();
	pair.add(fref);
	pair.add(f488);
	return ANA_CellRecognition.runANA_ROI(pair, null, true);
    }

    /**
     * Must run before any sample is parsed, because every sample is compared against negCtrl. With
     * several negative-control pillars, negCtrl ends at the last pillar's mean. A non-positive
     * mean, a null ROI or a pillar whose images fail records NegCtrlFailed and throws before the
     * positive control is evaluated.
     */
    public void initCtrlSamples() throws IOException, FirstPlateLayoutException, ChipInfoException, InvalidNegCtrlException {
	for (ANAPillarInfo pillar : plate.getNegCtrl().getPillarInfoList().values()) {
	    /*
	     * don't use std volume, singal astr, because we only need mean
	     */
	    try {
		ANA_ROI_Result roi = pillar2ROI(pillar);
		// A null ROI counts as mean 0, so the check below treats it as an invalid control.
		double mean= roi == null ? 0 : roi.getAllCellPixelSignalMean();
		// The value is stored before the check, so after a failure negCtrl holds the failing mean
		// that the updateFailedPlate methods write.
		this.negCtrl = mean;
		if (negCtrl <= 0){
		    plateErr.add(WarningMessage.NegCtrlFailed.id);
		    System.out.println(plate.getPillarPlateID() + " NegCtrl Mean = " + mean);
		    System.out.println();
		    System.out.println();
		    throw new InvalidNegCtrlException(plate.getPillarPlateID());
		}
	    } catch (ChipInfoException | IOException ex) {
		Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE,
			plate.getPillarPlateID()+" Negative Control: fail to get ROI Result.", ex);
		plateErr.add(WarningMessage.NegCtrlFailed.id);
		throw new InvalidNegCtrlException(plate.getPillarPlateID());
		}
	}
	if (null != type)
	switch (type) {
	    // The TYPE_1 parse can throw FirstPlateLayoutException, ChipInfoException or IOException
	    // straight to the caller, while TYPE_2 digestion catches image errors itself.
	    case TYPE_1:
		this.posCtrl = parseType1SampleInfo(plate.getPosCtrl());
		break;
	    case TYPE_2:
		this.posCtrl = digestType2SampleInfo(plate.getPosCtrl());
		if (this.posCtrl == null)
		    System.out.println("init pos failed");
		else {
		    System.out.println(((FinalSampleInfo2) (this.posCtrl)).getPatternUsedDilution());
		    System.out.println(((FinalSampleInfo2) (this.posCtrl)).getReportDilution());
		}
		// A poor linear fit of the positive control, or a report titer below 1:640, becomes a
		// plate warning. updatePlate2 joins these into error_message, and samples digested
		// afterwards copy them.
		if (((FinalSampleInfo2)this.posCtrl).getR2()< R2_TH)  plateErr.add(WarningMessage.PositiveControlLinearity.id);
		if (((FinalSampleInfo2)this.posCtrl).getReportDilution().getId()< DiagnosisConstant.ANA_Titer.ANA_1_640.getId())  plateErr.add(WarningMessage.PositiveNegativeControlComparison.id);
		break;
	    default:
		break;
	}
    }

    /**
     * Dispatches on the plate's current type. Returns the update count from the chosen method, -1
     * on a SQL error, and -1 when the plate type is null.
     */
    public int updatePlate() {
	if (null != plate.getPlateType())
	switch (plate.getPlateType()) {
	    case TYPE_1:
		return updatePlate1();
	    case TYPE_2:
		return updatePlate2();
	    default:
		throw new RuntimeException("Unknown plate type: " + plate.getPlateType());
	}
	return -1;
    }

    /**
     * Runs the controls, then upserts the TYPE_1 plate row. error_message holds at most the one id
     * of the exception caught here, and stays empty when the controls succeeded.
     */
    public int updatePlate1() {
	String errorMessage="";
	try {
	    initCtrlSamples();
	} catch (IOException | ChipInfoException ex) {
	    errorMessage=errorMessage+WarningMessage.ANAROIResultNotFound.id;
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	} catch (FirstPlateLayoutException ex) {
	    errorMessage=errorMessage + WarningMessage.WrongFirstPlateLayout.id;
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	} 
	catch (InvalidNegCtrlException ex) {
		Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
		return updateFailedPlate1();
	}
	// Parameters 1 to 5 fill the INSERT and 6 to 9 repeat the same values for the UPDATE branch,
	// so both sets must change together; finish_time is set by the database.
	try (DataBaseUtility dbUtility = new DataBaseUtility("", "TSP")) {
	    String sqlQuery = "INSERT INTO `ana_plate_result`.`ana_plate_type1` (plate1_id,plate1_pos_ctrl,plate1_neg_ctrl,"
		    + "sample_number,error_message,finish_time) VALUES (?,?,?,?,?,now()) ON DUPLICATE KEY UPDATE "
		    + "plate1_pos_ctrl=?,plate1_neg_ctrl=?,sample_number=?,error_message=?,finish_time=now()";
	    dbUtility.changeSQL(sqlQuery);
	    
	    dbUtility.setString(1, plate.getPillarPlateID());
	    // A positive control that failed above leaves posCtrl null, written as SQL NULL.
	    dbUtility.setDouble(2, posCtrl == null ? null : ((FinalSampleInfo1) posCtrl).getSampleSignal());
	    dbUtility.setDouble(6, posCtrl == null ? null : ((FinalSampleInfo1) posCtrl).getSampleSignal());
	    dbUtility.setDouble(3, negCtrl);
	    dbUtility.setDouble(7, negCtrl);
	    dbUtility.setInt(4, getSampleNumber());
	    dbUtility.setInt(8, getSampleNumber());
	    dbUtility.setString(5, errorMessage);
	    dbUtility.setString(9, errorMessage);
	    // MySQL reports 1 for a newly inserted row and 2 for an updated one, and updatePlate
	    // passes this count on.
	    return dbUtility.executeUpdate_throwException();

	} catch (SQLException ex) {
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	}
	return -1;
    }

    /**
     * Works like updatePlate1, but collects warnings in plateErr and writes the positive control's
     * six titer signals.
     */
    public int updatePlate2() {
	String errorMessage="";
	try {
	    initCtrlSamples();
	} catch (IOException | ChipInfoException ex) {
		    plateErr.add(WarningMessage.ANAROIResultNotFound.id);
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	} catch (FirstPlateLayoutException ex) {
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	} 
	catch (InvalidNegCtrlException ex) {
		plateErr.add(WarningMessage.NegCtrlFailed.id);
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	    return updateFailedPlate2();
	}
	// Joins ids with commas: a set holding 3 and 7 gives "3,7" or "7,3", depending on the set's
	// order, and an empty set leaves "".
	for(int id:plateErr){
	    if (!"".equals(errorMessage)) errorMessage+=",";
	    errorMessage+=id;
	}
	// Parameters 1 to 10 feed the INSERT and 11 to 19 the UPDATE, with one pair of slots per titer
	// column.
	try (DataBaseUtility dbUtility = new DataBaseUtility("", "TSP")) {
	    String sqlQuery = "INSERT INTO `ana_plate_result`.`ana_plate_type2` (plate2_id,plate2_pos_ctrl40,"
		    + "plate2_pos_ctrl80,plate2_pos_ctrl160,plate2_pos_ctrl320,plate2_pos_ctrl640,"
		    + "plate2_pos_ctrl1280,plate2_neg_ctrl,sample_number,error_message,finish_time) "
		    + "VALUES (?,?,?,?,?,?,?,?,?,?,now()) ON DUPLICATE KEY UPDATE "
		    + "plate2_pos_ctrl40=?,plate2_pos_ctrl80=?,plate2_pos_ctrl160=?,plate2_pos_ctrl320=?,"
		    + "plate2_pos_ctrl640=?,plate2_pos_ctrl1280=?,plate2_neg_ctrl=?,"
		    + "sample_number=?,error_message=?,finish_time=now()";
	    dbUtility.changeSQL(sqlQuery);
	    dbUtility.setString(1, plate.getPillarPlateID());
	    dbUtility.setDouble(2, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_40));
	    dbUtility.setDouble(11, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_40));
	    dbUtility.setDouble(3, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_80));
	    dbUtility.setDouble(12, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_80));
	    dbUtility.setDouble(4, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_160));
	    dbUtility.setDouble(13, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_160));
	    dbUtility.setDouble(5, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_320));
	    dbUtility.setDouble(14, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_320));
	    dbUtility.setDouble(6, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_640));
	    dbUtility.setDouble(15, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_640));
	    dbUtility.setDouble(7, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_1280));
	    dbUtility.setDouble(16, ((FinalSampleInfo2) posCtrl).getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_1280));
	    dbUtility.setDouble(8, negCtrl);
	    dbUtility.setDouble(17, negCtrl);
	    dbUtility.setInt(9, getSampleNumber());
	    dbUtility.setInt(18, getSampleNumber());
	    dbUtility.setString(10, errorMessage);
	    dbUtility.setString(19, errorMessage);
	    return dbUtility.executeUpdate_throwException();

	} catch (SQLException ex) {
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	}
	return -1;
    }

    /**
     * Upserts one row per sample and returns the sum of the positive row counts. TYPE_1 walks the
     * plate's own sample list and ignores the argument; TYPE_2 writes only the samples passed in.
     */
    public int updateSamples(ArrayList<FinalSampleInfo2> samples) {
	FinalSampleInfo1 fsi1;
	int rows = 0;
	if (InstrumentConstants.ANA_PLATE_TYPE.TYPE_1.equals(this.type)) {
	    System.out.println("updating sample for " + type+" plate "+plate.getPillarPlateID());
	    fsi1 = null;
	    for (ANASampleInfo sample : plate.getSampleInfoList()) {
		if (!match(sample)){
		    System.out.println();
		    System.out.println();
		    System.out.println("Sample doesn't match: plate id="+plate.getPillarPlateID()+" sample barcode="+sample.getSampleBarcode());
		    System.out.println();
		    System.out.println();
		    continue;
		}
		    
		int result;
		String msg="";
		// Opens a new connection for each sample; a SQL error is logged, and that sample adds
		// nothing to rows.
		try (DataBaseUtility dbUtility = new DataBaseUtility("", "TSP")) {
		    String sqlQuery = "INSERT INTO `ana_plate_result`.`sample` (sample_id,plate1_id,plate1_PN,plate1_error_message,plate1_pillar_position,finish_time) VALUES (?,?,?,?,?,now()) ON DUPLICATE KEY UPDATE "
			    + "plate1_id=?,plate1_PN=?, plate1_error_message=?,plate1_pillar_position=?,"
			    + "finish_time=now()";
		    dbUtility.changeSQL(sqlQuery);
		    // Reset for each sample, so a parse failure never writes the previous sample's result.
		    fsi1 = null;
		    // Parse errors become warning ids in msg instead of stopping the loop; the row is
		    // still written, with NO_RESULT and an empty pillar position.
		    try {
			fsi1 = parseType1SampleInfo(sample);
		    } catch (ChipInfoException | IOException ex) {
			if (!"".equals(msg)) msg+=",";
			    msg+=WarningMessage.ANAROIResultNotFound.id;
			Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
		    }
		    catch (FirstPlateLayoutException ex) {
			if (!"".equals(msg)) msg+=",";
			    msg+=WarningMessage.WrongFirstPlateLayout.id;
			Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
		    } 
		    dbUtility.setString(1, sample.getSampleBarcode());
		    dbUtility.setString(2, plate.getPillarPlateID());
		    dbUtility.setString(6, plate.getPillarPlateID());
		    if (fsi1 != null) {
			dbUtility.setString(3, fsi1.getPlate_PN().name());
			dbUtility.setString(7, fsi1.getPlate_PN().name());
			dbUtility.setString(5, fsi1.getPillarPosition());
			dbUtility.setString(9, fsi1.getPillarPosition());
		    } else {
			dbUtility.setString(3, DiagnosisConstant.ANA_Result.NO_RESULT.name());
			dbUtility.setString(7, DiagnosisConstant.ANA_Result.NO_RESULT.name());
			dbUtility.setString(5, "");
			dbUtility.setString(9, "");
		    }
		    dbUtility.setString(4, msg);
		    dbUtility.setString(8, msg);
		    // A count of zero or less is treated as 0 so it never lowers rows. Because MySQL
		    // reports 2 for an updated row, rows can exceed the number of samples.
		    if((result = dbUtility.executeUpdate_throwException() )<=0){
			System.out.println(result + " rows affected for sample" + sample.getSampleBarcode() + " @plate "+plate.getPillarPlateID()+(fsi1==null?null:fsi1.getPillarPosition()));
			System.out.println();
			System.out.println();
			result = 0;
		    }
		    rows += result;

		} catch (SQLException ex) {
		    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
		}
	    }
	} else if (InstrumentConstants.ANA_PLATE_TYPE.TYPE_2.equals(this.type)) {
	    System.out.println("updating sample for " + type+" plate "+plate.getPillarPlateID());
	    for (FinalSampleInfo2 sample : samples) {
		// A sample whose plate id differs from this plate's id is skipped and gets no row.
		if (!match(sample)){
		    System.out.println();
		    System.out.println();
		    System.out.println("Sample doesn't match: Alfred plate id="+plate.getPillarPlateID()+" sample plat barcode="+sample.getPlateID()+" sample barcode="+sample.getJulien_barcode());
		    System.out.println();
		    System.out.println();
		    continue;
		}
		
		int result;
		String msg ="";
		// Parameters 1 to 20 feed the INSERT and 21 to 39 the UPDATE. sample_id appears only in
		// the INSERT, and record status is reset to PENDING in both branches.
		try (DataBaseUtility dbUtility = new DataBaseUtility("", "TSP")) {
		    String sqlQuery = "INSERT INTO `ana_plate_result`.`sample` (sample_id,plate2_PN,"
			    + "plate2_id,pattern_id,report_titer_id,titer_40_signal,titer_80_signal,"
			    + "titer_160_signal,titer_320_signal,titer_640_signal,titer_1280_signal,"
			    + "pattern_used_titer_id,centromere_percentage,homogeneous_percentage,"
			    + "nucleolar_percentage,peripheral_percentage,speckled_percentage,"
			    + "image_pixel_ratio,plate2_error_message,plate2_pillar_position,finish_time,`record status`) "
			    + "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,now(),'PENDING') "
			    + "ON DUPLICATE KEY UPDATE plate2_PN=?,"
			    + "plate2_id=?,pattern_id=?,report_titer_id=?,titer_40_signal=?,"
			    + "titer_80_signal=?,titer_160_signal=?,titer_320_signal=?,"
			    + "titer_640_signal=?,titer_1280_signal=?,pattern_used_titer_id=?,"
			    + "centromere_percentage=?,homogeneous_percentage=?,nucleolar_percentage=?,"
			    + "peripheral_percentage=?,speckled_percentage=?,image_pixel_ratio=?,"
			    + "plate2_error_message=?,plate2_pillar_position=?,"
			    + "finish_time=now(),`record status`='PENDING'";

		    dbUtility.changeSQL(sqlQuery);
		    dbUtility.setString(1, sample.getJulien_barcode());
		    dbUtility.setString(2, sample.getPlate_PN().name());
		    dbUtility.setString(21, sample.getPlate_PN().name());
		    dbUtility.setString(3, plate.getPillarPlateID());
		    dbUtility.setString(22, plate.getPillarPlateID());

		    if (sample.getPattern() != null) {
			dbUtility.setInt(4, sample.getPattern().getId());
			dbUtility.setInt(23, sample.getPattern().getId());
		    } else {
			dbUtility.setInt(4, DiagnosisConstant.ANA_Pattern.NO_RESULT.getId());
			dbUtility.setInt(23, DiagnosisConstant.ANA_Pattern.NO_RESULT.getId());
		    }
		    // For samples from digestType2SampleInfo this is never null, since that method always
		    // ends with a titer set.
		    dbUtility.setInt(5, sample.getReportDilution().getId());

		    dbUtility.setInt(24, sample.getReportDilution().getId());
		    // A missing or empty signal map writes -1 for all six titer signals, and a titer
		    // missing from the map SQL NULL. Pattern percentages below follow the same rule.
		    if (sample.getMeanSignals() != null && !sample.getMeanSignals().isEmpty()) {
			dbUtility.setDouble(6, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_40));
			dbUtility.setDouble(7, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_80));
			dbUtility.setDouble(8, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_160));
			dbUtility.setDouble(9, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_320));
			dbUtility.setDouble(10, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_640));
			dbUtility.setDouble(11, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_1280));

			dbUtility.setDouble(25, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_40));
			dbUtility.setDouble(26, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_80));
			dbUtility.setDouble(27, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_160));
			dbUtility.setDouble(28, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_320));
			dbUtility.setDouble(29, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_640));
			dbUtility.setDouble(30, sample.getMeanSignals().get(DiagnosisConstant.ANA_Titer.ANA_1_1280));
		    } else {
			dbUtility.setDouble(6, -1);
			dbUtility.setDouble(7, -1);
			dbUtility.setDouble(8, -1);
			dbUtility.setDouble(9, -1);
			dbUtility.setDouble(10, -1);
			dbUtility.setDouble(11, -1);

			dbUtility.setDouble(25, -1);
			dbUtility.setDouble(26, -1);
			dbUtility.setDouble(27, -1);
			dbUtility.setDouble(28, -1);
			dbUtility.setDouble(29, -1);
			dbUtility.setDouble(30, -1);
		    }
		    // No titer qualified for the pattern: SQL NULL.
		    dbUtility.setInt(12, sample.getPatternUsedDilution() == null ? null : sample.getPatternUsedDilution().getId());
		    dbUtility.setInt(31, sample.getPatternUsedDilution() == null ? null : sample.getPatternUsedDilution().getId());
		    if (sample.getPatternDist()!=null && !sample.getPatternDist().isEmpty()) {
			dbUtility.setDouble(13, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.CENTROMERE));
			dbUtility.setDouble(14, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.HOMOGENEOUS));
			dbUtility.setDouble(15, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.NUCLEOLAR));
			dbUtility.setDouble(16, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.PERIPHERAL));
			dbUtility.setDouble(17, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.SPECKLED));

			dbUtility.setDouble(32, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.CENTROMERE));
			dbUtility.setDouble(33, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.HOMOGENEOUS));
			dbUtility.setDouble(34, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.NUCLEOLAR));
			dbUtility.setDouble(35, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.PERIPHERAL));
			dbUtility.setDouble(36, sample.getPatternDist().get(DiagnosisConstant.ANA_Pattern.SPECKLED));

		    } else {
			dbUtility.setDouble(13, -1);
			dbUtility.setDouble(14, -1);
			dbUtility.setDouble(15, -1);
			dbUtility.setDouble(16, -1);
			dbUtility.setDouble(17, -1);

			dbUtility.setDouble(32, -1);
			dbUtility.setDouble(33, -1);
			dbUtility.setDouble(34, -1);
			dbUtility.setDouble(35, -1);
			dbUtility.setDouble(36, -1);

		    }
		    dbUtility.setDouble(18, sample.getPixelRatio());
		    dbUtility.setDouble(37, sample.getPixelRatio());
		    // Warning ids are joined with commas as in updatePlate2; a digested sample's warnings
		    // already include the plateErr ids copied during digestion.
		    if (sample.getWarningMessage() != null) {
			for (int id : sample.getWarningMessage()) {
			    if (!"".equals(msg)) msg+=",";
			    msg +=id;
			}
		    }
		    dbUtility.setString(19, msg);
		    dbUtility.setString(38, msg);
		    dbUtility.setString(20, sample.getPillarPosition());
		    dbUtility.setString(39, sample.getPillarPosition());

		    // As in the TYPE_1 branch, a non-positive count adds nothing to rows.
		    if((result = dbUtility.executeUpdate_throwException() )<=0){
			System.out.println(result + " rows affected for sample" + sample.getJulien_barcode() + " @plate "+plate.getPillarPlateID() + sample.getPillarPosition());
			System.out.println();
			System.out.println();
			result = 0;
		    }
		    else System.out.println(sample.getJulien_barcode()+":"+result);
		    rows += result;

		} catch (SQLException ex) {
		    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
		}

	    }
	    
	} else {
	    throw new RuntimeException("Unknown plate type: " + plate.getPlateType());
	}
	
	return rows;
    }

    /**
     * Counts how many bins, visited outward from the middle, it takes for the running sum to
     * exceed 0.9. Returns that step index, the array length if the sum never gets there, and 18
     * for null.
     */
    public int waddle(double[] freqs) {
	if (freqs == null) {
	    return 18;
	}
	int len = freqs.length;
	if (len !=BIN_SIZE) System.out.println("erroneous bin size "+len);
	int direction, step, pos = len / 2;
	double cum_freq = 0;
	direction = -1;
	// walk outward from the middle bin, alternating sides, until 90% is covered
	for (step = 0; step < len; step++) {
	    // With 16 bins the indexes pos-1 run 7, 8, 6, 9, 5, 10 and so on down to 0 and finally 15,
	    // so each bin is visited once.
	    pos += direction * step;
	    cum_freq += freqs[pos-1];
	    // Example: freqs[7]=0 and freqs[8]=1 give running sums of 0 and then 1, so the method
	    // returns 1.
	    if (cum_freq > 0.9) {
		return step;
	    }
	    direction *= -1;
	}
	return step;
    }

    /**
     * Builds a 16-bin histogram of the channel-1 grey value over the edge pixels of every nucleus.
     * Returns null for a null ROI and throws ROIException when the nucleus list is null.
     */
    public double[] freq(ANA_ROI_Result ROI) throws ROIException{
	if (ROI == null) {
	    return null;
	}
	double[] freqs = new double[BIN_SIZE];
	int total = 0, pos;
	ArrayList<ROIClass> nucleusList=ROI.getNucleusList();
	if (nucleusList == null){
	    throw new ROIException();
	}
	for (ROIClass roi : ROI.getNucleusList()) {
	    total += roi.getRoiPixels().size();
	    for (ImagePixel pxl : roi.getEdgePixels().values()) {
		// Integer division maps a value into its 4096-wide bin: 10000 * 16 / 65536 = 2, and 4095 *
		// 16 / 65536 = 0.
		pos = pxl.getGreyChannels().get(CHANNEL488) * BIN_SIZE / MAX_SIGNAL ;
		if (pos>=BIN_SIZE) {
		    System.out.println();
		    System.out.println("getting unusual reading in histogram "+pos);
		    System.out.println("signal = "+pxl.getGreyChannels().get(CHANNEL488));
		    System.out.println();
		    pos =BIN_SIZE;
		}
		// Each edge pixel adds 1, so the bins hold pixel counts rather than fractions.
		freqs[pos]++;
	    }
	}
	return freqs;
    }
    
    /**
     * process all samples on a type2 plate.
     */
    public ArrayList<FinalSampleInfo2> processType2Plate(){
	// The two controls are excluded by equals, so they never appear in the returned list. negCtrl
	// must already hold the control mean, because with its default of 0 any positive mean would
	// pass the cut-off.
	if (InstrumentConstants.ANA_PLATE_TYPE.TYPE_2.equals(this.type)) {
	    ArrayList<FinalSampleInfo2> al = new ArrayList<>();
	    for (ANASampleInfo sampleInfo : plate.getSampleInfoList()) {
		if (!plate.getNegCtrl().equals(sampleInfo) && !plate.getPosCtrl().equals(sampleInfo))
		    al.add(digestType2SampleInfo(sampleInfo));
	    }
	    return al;
	}
	System.out.println();
	System.out.println();
	System.out.println("Wrong plate type: "+this.type);
	System.out.println();
	System.out.println();
	// Any other type prints a notice and returns null, which callers must check before iterating.
	return null;
    }

    public ANAPillarPlateInfo getPlate() {
	return plate;
    }

    public void setPlate(ANAPillarPlateInfo plate) {
	this.plate = plate;
    }

    public InstrumentConstants.ANA_PLATE_TYPE getType() {
	return type;
    }

    public void setType(InstrumentConstants.ANA_PLATE_TYPE type) {
	this.type = type;
    }

    public double getNegCtrl() {
	return negCtrl;
    }

    public void setNegCtrl(double negCtrl) {
	this.negCtrl = negCtrl;
    }

    public FinalSampleInfo getPosCtrl() {
	return posCtrl;
    }

    public void setPosCtrl(FinalSampleInfo posCtrl) {
	this.posCtrl = posCtrl;
    }
    
    /**
     * True when the sample's plate id equals this plate's id.
     */
    public boolean match(FinalSampleInfo sample){
	return plate.getPillarPlateID().equals(sample.getPlateID());
    }
    /**
     * True when the plate's own sample list contains the sample by equals.
     */
    public boolean match(ANASampleInfo sample){
	return plate.getSampleInfoList().contains(sample);
    }
    
    /**
     * Written when the negative control is invalid. The positive-control columns become SQL NULL.
     * negCtrl holds the non-positive mean that failed.
     */
    public int updateFailedPlate1(){
	// When reached from updatePlate1, plateErr already holds NegCtrlFailed, which initCtrlSamples
	// adds before it throws.
	String errorMessage="";
	for(int id:plateErr){
	    if (!"".equals(errorMessage)) errorMessage+=",";
	    errorMessage+=id;
	}
	try (DataBaseUtility dbUtility = new DataBaseUtility("", "TSP")) {
	    String sqlQuery = "INSERT INTO `ana_plate_result`.`ana_plate_type1` (plate1_id,plate1_pos_ctrl,plate1_neg_ctrl,"
		    + "sample_number,error_message,finish_time) VALUES (?,?,?,?,?,now()) ON DUPLICATE KEY UPDATE "
		    + "plate1_pos_ctrl=?,plate1_neg_ctrl=?,sample_number=?,error_message=?,finish_time=now()";
	    dbUtility.changeSQL(sqlQuery);
	    
	    dbUtility.setString(1, plate.getPillarPlateID());
	    dbUtility.setNull(2, Types.DOUBLE);
	    dbUtility.setNull(6, Types.DOUBLE);
	    dbUtility.setDouble(3, negCtrl);
	    dbUtility.setDouble(7, negCtrl);
	    dbUtility.setInt(4, getSampleNumber());
	    dbUtility.setInt(8, getSampleNumber());
	    dbUtility.setString(5, errorMessage);
	    dbUtility.setString(9, errorMessage);
	    return dbUtility.executeUpdate_throwException();

	} catch (SQLException ex) {
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	}
	return -1;
    }
    /**
     * Writes the TYPE_2 plate row for an invalid negative control: all six positive-control titer
     * columns become SQL NULL, and negCtrl keeps the failing value. error_message joins plateErr,
     * where NegCtrlFailed appears once even though updatePlate2 adds it a second time.
     */
    public int updateFailedPlate2(){
	String errorMessage="";
	for(int id:plateErr){
	    if (!"".equals(errorMessage)) errorMessage+=",";
	    errorMessage+=id;
	}
	try (DataBaseUtility dbUtility = new DataBaseUtility("", "TSP")) {
	    String sqlQuery= "INSERT INTO `ana_plate_result`.`ana_plate_type2` (plate2_id,plate2_pos_ctrl40,"
		    + "plate2_pos_ctrl80,plate2_pos_ctrl160,plate2_pos_ctrl320,plate2_pos_ctrl640,"
		    + "plate2_pos_ctrl1280,plate2_neg_ctrl,sample_number,error_message,finish_time) "
		    + "VALUES (?,?,?,?,?,?,?,?,?,?,now()) ON DUPLICATE KEY UPDATE "
		    + "plate2_pos_ctrl40=?,plate2_pos_ctrl80=?,plate2_pos_ctrl160=?,plate2_pos_ctrl320=?,"
		    + "plate2_pos_ctrl640=?,plate2_pos_ctrl1280=?,plate2_neg_ctrl=?,"
		    + "sample_number=?,error_message=?,finish_time=now()";
	    dbUtility.changeSQL(sqlQuery);
	    dbUtility.setString(1, plate.getPillarPlateID());
	    dbUtility.setNull(2, Types.DOUBLE);
	    dbUtility.setNull(3, Types.DOUBLE);
	    dbUtility.setNull(4, Types.DOUBLE);
	    dbUtility.setNull(5, Types.DOUBLE);
	    dbUtility.setNull(6, Types.DOUBLE);
	    dbUtility.setNull(7, Types.DOUBLE);
	    
	    dbUtility.setNull(11, Types.DOUBLE);
	    dbUtility.setNull(12, Types.DOUBLE);
	    dbUtility.setNull(13, Types.DOUBLE);
	    dbUtility.setNull(14, Types.DOUBLE);
	    dbUtility.setNull(15, Types.DOUBLE);
	    dbUtility.setNull(16, Types.DOUBLE);
	    
	    dbUtility.setDouble(8, negCtrl);
	    dbUtility.setDouble(17, negCtrl);
	    dbUtility.setInt(9, getSampleNumber());
	    dbUtility.setInt(18, getSampleNumber());
	    dbUtility.setString(10, errorMessage);
	    dbUtility.setString(19, errorMessage);
	    return dbUtility.executeUpdate_throwException();

	} catch (SQLException ex) {
	    Logger.getLogger(Alfred.class.getName()).log(Level.SEVERE, null, ex);
	}
	return -1;
    }
}
