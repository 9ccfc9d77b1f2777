/*
 * Holds one plate's id and type, a sample list that callers fill through its getter, and the
 * negative and positive control samples, which stay null until their setters are called.
 */
package main.java.com.dto;

import java.util.ArrayList;

import main.java.instruments.InstrumentConstants;

/**
 * A pillar plate; the sample list holds every sample, the two controls included.
 */
public class ANAPillarPlateInfo {

    private String pillarPlateID;

    private InstrumentConstants.ANA_PLATE_TYPE plateType;

    private ArrayList<ANASampleInfo> sampleInfoList = new ArrayList<>();

    private ANASampleInfo negCtrl;

    private ANASampleInfo posCtrl;

    public ANAPillarPlateInfo(String pillarPlateID, InstrumentConstants.ANA_PLATE_TYPE plateType) {
	this.pillarPlateID = pillarPlateID;
	this.plateType = plateType;
    }

    public String getPillarPlateID() {
	return pillarPlateID;
    }

    public InstrumentConstants.ANA_PLATE_TYPE getPlateType() {
	return plateType;
    }

    /**
     * Returns the live list, so callers add samples through it rather than through a setter.
     */
    public ArrayList<ANASampleInfo> getSampleInfoList() {
	return sampleInfoList;
    }

    public ANASampleInfo getNegCtrl() {
	return negCtrl;
    }

    public void setNegCtrl(ANASampleInfo negCtrl) {
	this.negCtrl = negCtrl;
    }

    public ANASampleInfo getPosCtrl() {
	return posCtrl;
    }

    public void setPosCtrl(ANASampleInfo posCtrl) {
	this.posCtrl = posCtrl;
    }
}
