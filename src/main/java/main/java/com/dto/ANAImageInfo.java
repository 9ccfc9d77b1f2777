package main.java.com.dto;

import java.io.File;

/**
 * One channel's image of a pillar.
 */
public class ANAImageInfo {

    private File imageFileList;

    public ANAImageInfo(File imageFileList) {
	this.imageFileList = imageFileList;
    }

    public File getImageFileList() {
	return imageFileList;
    }
}
