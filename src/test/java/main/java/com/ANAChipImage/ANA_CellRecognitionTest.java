/*
 * Checks runANA_ROI on generated 20x20 TIFFs. It first checks the cell mean, cell ratio and
 * nucleus list for three blocks, then the two refusals: images of unequal size and a file that can
 * not be opened.
 */
package main.java.com.ANAChipImage;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import main.java.com.imageProcessException.ChipInfoException;
import main.java.com.imagemodel.ANA_ROI_Result;
import main.java.com.imagemodel.ROIClass;
import sellarex.TestImages;

public class ANA_CellRecognitionTest {

    @TempDir
    Path dir;

    @Test
    public void findsCellsAndNucleiOffTheBorder() throws Exception {
	// two 4x4 blocks inside the image and a 2x4 block on its left border
	File reflect = TestImages.tiff(dir.resolve("r.tif").toFile(), 20, 100,
		new int[] {2, 2, 4, 4, 5000}, new int[] {10, 10, 4, 4, 5000}, new int[] {0, 16, 2, 4, 5000});
	File f488 = TestImages.tiff(dir.resolve("g.tif").toFile(), 20, 50,
		new int[] {2, 2, 4, 4, 1000}, new int[] {10, 10, 4, 4, 3000}, new int[] {0, 16, 2, 4, 2000});
	ANA_ROI_Result result = ANA_CellRecognition.runANA_ROI(new ArrayList<>(Arrays.asList(reflect, f488)), null, true);
	// The left-border block still counts here: (16000 + 48000 + 16000) / 40 = 2000, because border
	// exclusion only affects the nucleus list.
	assertEquals((16 * 1000 + 16 * 3000 + 8 * 2000) / 40.0, result.getAllCellPixelSignalMean(), 1e-9);
	assertEquals(40 / 400.0, result.getCellPixelRatio(), 1e-9);
	assertEquals(2, result.getNucleusList().size());
	// The block at (2,2) comes first because its pixel 42 is the first cell pixel in the row-major
	// scan; a 4x4 block has a 2x2 inside, so it has 16 - 4 = 12 edge pixels.
	ROIClass first = result.getNucleusList().get(0);
	assertEquals(16, first.getRoiPixels().size());
	assertEquals(12, first.getEdgePixels().size());
	// Grey values follow the order in which the files were passed, reflect then 488.
	assertEquals(Arrays.asList(5000, 1000), first.getRoiPixels().get(2 * 20 + 2).getGreyChannels());
    }

    @Test
    public void refusesUnequalSizesAndMissingFiles() {
	File small = TestImages.tiff(dir.resolve("s.tif").toFile(), 10, 100);
	File large = TestImages.tiff(dir.resolve("l.tif").toFile(), 20, 100);
	ChipInfoException ex = assertThrows(ChipInfoException.class,
		() -> ANA_CellRecognition.runANA_ROI(new ArrayList<>(Arrays.asList(small, large)), null, true));
	assertEquals("At least one ImagePlus in list has different size comparing to others.", ex.getMessage());
	// The missing file is first in the list, so opening fails before any size check can run.
	assertThrows(IOException.class, () -> ANA_CellRecognition.runANA_ROI(
		new ArrayList<>(Arrays.asList(dir.resolve("none.tif").toFile(), large)), null, true));
    }
}
