/*
 * Carries runANA_ROI's result for one pillar; the constructor sets every field, and there are no
 * setters.
 */
package main.java.com.imagemodel;

import java.util.ArrayList;

/**
 * What the cell recognition finds on one pillar.
 */
public class ANA_ROI_Result {

    // 所有细胞像素的488平均信号
    private double allCellPixelSignalMean;
    // 细胞像素占全部像素的比例
    private double cellPixelRatio;

    /**
     * Nuclei in row-major order of their first pixel, without border nuclei when runANA_ROI
     * excluded them.
     */
    private ArrayList<ROIClass> nucleusList;

    public ANA_ROI_Result(double allCellPixelSignalMean, double cellPixelRatio, ArrayList<ROIClass> nucleusList) {
	this.allCellPixelSignalMean = allCellPixelSignalMean;
	this.cellPixelRatio = cellPixelRatio;
	this.nucleusList = nucleusList;
    }

    public double getAllCellPixelSignalMean() {
	return allCellPixelSignalMean;
    }

    public double getCellPixelRatio() {
	return cellPixelRatio;
    }

    public ArrayList<ROIClass> getNucleusList() {
	return nucleusList;
    }
}
