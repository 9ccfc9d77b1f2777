/*
 * Turns one plate text file into database rows. A PLATE line creates the plate, and every other
 * line adds one pillar image pair to the sample named by its barcode. The samples are then
 * attached to the plate and handed to Alfred, which writes the plate first and the samples second;
 * type 2 plates get an extra processing result passed into the sample step.
 */
package sellarex;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;

import main.java.com.dto.ANAPillarInfo;
import main.java.com.dto.ANAPillarPlateInfo;
import main.java.com.dto.ANASampleInfo;
import main.java.instruments.InstrumentConstants;
import main.java.lis.constant.DiagnosisConstant;
import sellarex.model.Alfred;

public class SellaRex {

    /**
     * Runs one plate file, "PLATE,id,type" and then one line a pillar,
     * "NEG|POS|SAMPLE,barcode,titer,pillar id,reflect image,488 image", into the database.
     */
    public static void main(String[] args) throws IOException {
	if (args.length != 1) {
	    System.out.println("Usage: java -jar sellarex.jar PLATE_FILE");
	    return;
	}
	// Pillar image names are resolved against the plate file's own folder, not the working
	// directory.
	File dir = new File(args[0]).getAbsoluteFile().getParentFile();
	ANAPillarPlateInfo plate = null;
	LinkedHashMap<String, ANASampleInfo> samples = new LinkedHashMap<>();
	for (String line : Files.readAllLines(Paths.get(args[0]))) {
	    String[] f = line.split(",");
	    if ("PLATE".equals(f[0])) {
		// an unknown type stays null for Alfred to refuse
		InstrumentConstants.ANA_PLATE_TYPE type = null;
		for (InstrumentConstants.ANA_PLATE_TYPE t : InstrumentConstants.ANA_PLATE_TYPE.values())
		    if (t.name().equals(f[2])) type = t;
		plate = new ANAPillarPlateInfo(f[1], type);
		continue;
	    }
	    // Lines sharing a barcode merge into one sample, and LinkedHashMap keeps first-seen order
	    // for the plate's sample list.
	    ANASampleInfo sample = samples.computeIfAbsent(f[1], ANASampleInfo::new);
	    sample.getPillarInfoList().put(DiagnosisConstant.ANA_Titer.valueOf(f[2]),
		    new ANAPillarInfo(f[3], f[1], new File(dir, f[4]), new File(dir, f[5])));
	    // plate is null until the PLATE line is read, so that line must come before any NEG or POS
	    // line.
	    if ("NEG".equals(f[0])) plate.setNegCtrl(sample);
	    else if ("POS".equals(f[0])) plate.setPosCtrl(sample);
	}
	plate.getSampleInfoList().addAll(samples.values());
	Alfred alfred = new Alfred(plate);
	int plateRows = alfred.updatePlate();
	int sampleRows = alfred.updateSamples(
		InstrumentConstants.ANA_PLATE_TYPE.TYPE_2.equals(alfred.getType()) ? alfred.processType2Plate() : null);
	System.out.println(plateRows + " plate rows and " + sampleRows + " sample rows written for " + plate.getPillarPlateID());
    }
}
