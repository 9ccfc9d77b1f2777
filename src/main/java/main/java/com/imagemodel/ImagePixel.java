package main.java.com.imagemodel;

import java.util.ArrayList;

/**
 * One pixel's grey value in every image of the analysed list, in the list's order.
 */
public class ImagePixel {

    private ArrayList<Integer> greyChannels;

    public ImagePixel(ArrayList<Integer> greyChannels) {
	this.greyChannels = greyChannels;
    }

    public ArrayList<Integer> getGreyChannels() {
	return greyChannels;
    }
}
