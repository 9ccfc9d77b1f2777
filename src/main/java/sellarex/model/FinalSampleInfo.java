/*
 * Holds the result fields shared by the PN and dilution outputs for one sample: barcode, plate ID,
 * pillar position, PN result and a set of warning codes, plus the Alfred instance it belongs to.
 * Subclasses add either the signal value or the dilution and pattern results.
 */
package sellarex.model;

import java.util.HashSet;

import main.java.lis.constant.DiagnosisConstant;

/**
 * 用于封装一些最终pn和dilution都要输出的变量，因为两者都要输出这些变量
 */
public class FinalSampleInfo {

    //样本barcode
    private String julien_barcode;
    // 样本的warning message
    private HashSet<Integer> warningMessage;
    //样本的pn
    private DiagnosisConstant.ANA_Result plate_PN;

    private String plateID;
    // 点阵位置
    private String pillarPosition;

    // 关联的Alfred实例
    Alfred alfred;

    /**
     * The warning set starts empty, while the PN result and pillar position stay null until their
     * setters run.
     */
    public FinalSampleInfo(String julien_barcode, String plateID, Alfred alfred) {
        this.julien_barcode = julien_barcode;
        this.plateID = plateID;
        this.alfred = alfred;
        this.warningMessage = new HashSet<>();
    }

    public String getJulien_barcode() {
        return julien_barcode;
    }

    public void setJulien_barcode(String julien_barcode) {
        this.julien_barcode = julien_barcode;
    }

    /**
     * Returns the live set, so callers can add codes in place, and a code added twice is kept only
     * once.
     */
    public HashSet<Integer> getWarningMessage() {
        return warningMessage;
    }

    public void setWarningMessage(HashSet<Integer> warningMessage) {
        this.warningMessage = warningMessage;
    }

    public DiagnosisConstant.ANA_Result getPlate_PN() {
        return plate_PN;
    }

    public void setPlate_PN(DiagnosisConstant.ANA_Result plate_PN) {
        this.plate_PN = plate_PN;
    }

    public String getPlateID() {
        return plateID;
    }

    public void setPlateID(String plateID) {
        this.plateID = plateID;
    }

    public String getPillarPosition() {
        return pillarPosition;
    }

    public void setPillarPosition(String pillarPosition) {
        this.pillarPosition = pillarPosition;
    }

}
