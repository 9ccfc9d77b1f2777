package main.java.com.ANAChipImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;

import ij.IJ;
import ij.ImagePlus;
import ij.process.ImageProcessor;
import main.java.com.imageProcessException.ChipInfoException;
import main.java.com.imagemodel.ANA_ROI_Result;
import main.java.com.imagemodel.ImagePixel;
import main.java.com.imagemodel.ROIClass;

/**
 * Finds the cells and nuclei of one pillar from its images, the reflect image first.
 */
public class ANA_CellRecognition {

    /**
     * Cells are the pixels of the first image above the threshold, ImageJ's automatic one when
     * threshold is null; nuclei are their 4-connected groups, and with excludeBorder a nucleus
     * touching the image border is left out of the nucleus list. The mean is taken on the second
     * image, 0 when no cell is found.
     */
    public static ANA_ROI_Result runANA_ROI(ArrayList<File> imageList, Integer threshold, boolean excludeBorder) throws ChipInfoException, IOException {
	ArrayList<ImageProcessor> ips = new ArrayList<>();
	for (File f : imageList) {
	    ImagePlus imp = IJ.openImage(f.getPath());
	    if (imp == null) throw new IOException("Can not open image " + f);
	    ips.add(imp.getProcessor());
	}
	ImageProcessor ref = ips.get(0);
	int w = ref.getWidth(), h = ref.getHeight();
	for (ImageProcessor ip : ips) {
	    if (ip.getWidth() != w || ip.getHeight() != h)
		throw new ChipInfoException("At least one ImagePlus in list has different size comparing to others.");
	}
	int level = threshold != null ? threshold : ref.getAutoThreshold();
	boolean[] cell = new boolean[w * h];
	int cells = 0;
	double sum = 0;
	for (int i = 0; i < w * h; i++) {
	    if (ref.get(i) > level) {
		cell[i] = true;
		cells++;
		sum += ips.get(1).get(i);
	    }
	}
	// grow each nucleus from its first pixel over 4-neighbours
	ArrayList<ROIClass> nucleusList = new ArrayList<>();
	boolean[] seen = new boolean[w * h];
	for (int i = 0; i < w * h; i++) {
	    if (!cell[i] || seen[i]) continue;
	    ROIClass roi = new ROIClass();
	    boolean border = false;
	    ArrayDeque<Integer> queue = new ArrayDeque<>();
	    queue.add(i);
	    seen[i] = true;
	    while (!queue.isEmpty()) {
		int p = queue.poll(), x = p % w, y = p / w;
		ArrayList<Integer> grey = new ArrayList<>();
		for (ImageProcessor ip : ips) grey.add(ip.get(p));
		ImagePixel pxl = new ImagePixel(grey);
		roi.getRoiPixels().put(p, pxl);
		boolean edge = false;
		for (int[] n : new int[][] {{x - 1, y}, {x + 1, y}, {x, y - 1}, {x, y + 1}}) {
		    if (n[0] < 0 || n[0] >= w || n[1] < 0 || n[1] >= h) {
			edge = border = true;
			continue;
		    }
		    int q = n[1] * w + n[0];
		    if (!cell[q]) edge = true;
		    else if (!seen[q]) {
			seen[q] = true;
			queue.add(q);
		    }
		}
		if (edge) roi.getEdgePixels().put(p, pxl);
	    }
	    if (!(excludeBorder && border)) nucleusList.add(roi);
	}
	return new ANA_ROI_Result(cells == 0 ? 0 : sum / cells, (double) cells / (w * h), nucleusList);
    }
}
