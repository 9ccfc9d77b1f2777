package main.java.com.imagemodel;

import java.util.HashMap;

/**
 * One nucleus: its pixels and its edge pixels, keyed by y * width + x.
 */
public class ROIClass {

    private HashMap<Integer, ImagePixel> roiPixels = new HashMap<>();

    private HashMap<Integer, ImagePixel> edgePixels = new HashMap<>();

    public HashMap<Integer, ImagePixel> getRoiPixels() {
	return roiPixels;
    }

    public HashMap<Integer, ImagePixel> getEdgePixels() {
	return edgePixels;
    }
}
