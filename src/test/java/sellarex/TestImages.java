package sellarex;

import java.io.File;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ShortProcessor;

/**
 * Writes small 16-bit TIFFs for the tests.
 */
public class TestImages {

    /**
     * Each block is {x, y, width, height, grey value} on a background of one grey value.
     */
    public static File tiff(File file, int size, int background, int[]... blocks) {
	ShortProcessor ip = new ShortProcessor(size, size);
	ip.setValue(background);
	ip.fill();
	for (int[] b : blocks) {
	    ip.setValue(b[4]);
	    ip.setRoi(b[0], b[1], b[2], b[3]);
	    ip.fill();
	}
	IJ.saveAsTiff(new ImagePlus(file.getName(), ip), file.getPath());
	return file;
    }
}
