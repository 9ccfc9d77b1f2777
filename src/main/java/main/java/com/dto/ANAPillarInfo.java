/*
 * Holds one pillar's id, its sample's barcode and its images keyed by channel. The constructor
 * wraps both files it is given, so a new pillar has a reflect entry and a 488 entry, even when a
 * file is null.
 */
package main.java.com.dto;

import java.io.File;
import java.util.HashMap;

import main.java.instruments.InstrumentConstants;

/**
 * One pillar of a sample, with its reflect and 488 images.
 */
public class ANAPillarInfo {

    private String pillarID;

    private String sampleBarcode;

    private HashMap<InstrumentConstants.IMAGE_CHANNEL, ANAImageInfo> imageList = new HashMap<>();

    public ANAPillarInfo(String pillarID, String sampleBarcode, File reflect, File f488) {
	this.pillarID = pillarID;
	this.sampleBarcode = sampleBarcode;
	imageList.put(InstrumentConstants.IMAGE_CHANNEL.CHANNELreflect, new ANAImageInfo(reflect));
	imageList.put(InstrumentConstants.IMAGE_CHANNEL.CHANNEL488, new ANAImageInfo(f488));
    }

    public String getPillarID() {
	return pillarID;
    }

    public String getSampleBarcode() {
	return sampleBarcode;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this pillar.
     */
    public HashMap<InstrumentConstants.IMAGE_CHANNEL, ANAImageInfo> getImageList() {
	return imageList;
    }
}
