/*
 * Extends the shared sample result with one PN signal value, which stays 0.0 until setSampleSignal
 * is called.
 */
package sellarex.model;

/**
 * 在公共样本信息之外保存PN信号值
 */
public class FinalSampleInfo1 extends FinalSampleInfo{

    // 样本的PN信号值
    private double sampleSignal;

    public double getSampleSignal() {
        return sampleSignal;
    }

    public void setSampleSignal(double sampleSignal) {
        this.sampleSignal = sampleSignal;
    }


    public FinalSampleInfo1(String julien_barcode, String plateID, Alfred alfred) {
        super(julien_barcode, plateID, alfred);
    }
}
