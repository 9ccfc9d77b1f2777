/*
 * Extends the shared sample result with the dilution side of the output: the reported and
 * pattern-used titers, the final pattern, the pixel ratio, the fit R2, the mean signal per titer
 * and the share of each pattern. All fields are plain get/set state with no checks between them.
 */
package sellarex.model;

import java.util.HashMap;

import main.java.com.imagemodel.ANA_ROI_Result;
import main.java.lis.constant.DiagnosisConstant;

/**
 * 在公共样本信息之外保存稀释度和斑纹相关的结果
 */
public class FinalSampleInfo2 extends FinalSampleInfo{


    // 样本最终报告的稀释度
    private DiagnosisConstant.ANA_Titer reportDilution;
    // 用于斑纹判断的稀释度
    private DiagnosisConstant.ANA_Titer patternUsedDilution;
    // 最终报告的样本斑纹类
    private DiagnosisConstant.ANA_Pattern pattern;

    // 像素比例
    private double pixelRatio;

    //线性拟合R2
    private double r2;


    //每个稀释度的平均信号值
    private HashMap<DiagnosisConstant.ANA_Titer, Double> meanSignals = new HashMap<>();
    // 每种斑纹类型占的比例
    private HashMap<DiagnosisConstant.ANA_Pattern, Double> patternDist = new HashMap<>();

    // 输出结果的属性
    private ANA_ROI_Result ana_ROI_Result;

    /**
     * Both maps start empty and stay non-null unless a setter passes null; titers, pattern and the
     * ROI result start null, and pixelRatio and r2 start at 0.0.
     */
    public FinalSampleInfo2(String julien_barcode, String plateID, Alfred alfred) {
        super(julien_barcode, plateID, alfred);
    }

    public DiagnosisConstant.ANA_Titer getReportDilution() {
        return reportDilution;
    }

    public DiagnosisConstant.ANA_Titer getPatternUsedDilution() {
        return patternUsedDilution;
    }

    public DiagnosisConstant.ANA_Pattern getPattern() {
        return pattern;
    }

    /**
     * Returns the stored map itself, so a caller can fill in signals per titer in place instead of
     * calling setMeanSignals.
     */
    public HashMap<DiagnosisConstant.ANA_Titer, Double> getMeanSignals() {
        return meanSignals;
    }

    public HashMap<DiagnosisConstant.ANA_Pattern, Double> getPatternDist() {
        return patternDist;
    }

    public double getR2() {
        return r2;
    }

    public void setReportDilution(DiagnosisConstant.ANA_Titer reportDilution) {
        this.reportDilution = reportDilution;
    }

    public void setPatternUsedDilution(DiagnosisConstant.ANA_Titer patternUsedDilution) {
        this.patternUsedDilution = patternUsedDilution;
    }

    public void setPattern(DiagnosisConstant.ANA_Pattern pattern) {
        this.pattern = pattern;
    }

    public void setR2(double r2) {
        this.r2 = r2;
    }

    /**
     * Keeps the passed map by reference, so later changes made by the caller show through here.
     */
    public void setMeanSignals(HashMap<DiagnosisConstant.ANA_Titer, Double> meanSignals) {
        this.meanSignals = meanSignals;
    }

    public void setPatternDist(HashMap<DiagnosisConstant.ANA_Pattern, Double> patternDist) {
        this.patternDist = patternDist;
    }

    public double getPixelRatio() {
        return pixelRatio;
    }

    public void setPixelRatio(double pixelRatio) {
        this.pixelRatio = pixelRatio;
    }

    public ANA_ROI_Result getAna_ROI_Result() {
        return ana_ROI_Result;
    }

    public void setAna_ROI_Result(ANA_ROI_Result ana_ROI_Result) {
        this.ana_ROI_Result = ana_ROI_Result;
    }
}
