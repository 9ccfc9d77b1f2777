/*
 * Holds a sample's barcode and its pillars in a titer-keyed map that is filled through the getter;
 * a second pillar put under the same titer replaces the first.
 */
package main.java.com.dto;

import java.util.HashMap;

import main.java.lis.constant.DiagnosisConstant;

/**
 * One sample on a plate, with one pillar per titer.
 */
public class ANASampleInfo {

    private String sampleBarcode;

    private HashMap<DiagnosisConstant.ANA_Titer, ANAPillarInfo> pillarInfoList = new HashMap<>();

    public ANASampleInfo(String sampleBarcode) {
	this.sampleBarcode = sampleBarcode;
    }

    public String getSampleBarcode() {
	return sampleBarcode;
    }

    public HashMap<DiagnosisConstant.ANA_Titer, ANAPillarInfo> getPillarInfoList() {
	return pillarInfoList;
    }
}
