package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;

import java.awt.Dimension;
import java.awt.Image;

/**
 * Prepares the explosion animation data on a background thread.
 */
public class AnimationLoaderVox implements Runnable {
	/**
	 * This is set when a load starts. blockTillLoaded joins it to wait for the data.
	 */
	private static Thread loadThread;
    
    /**
     * Public static method to kick off the loading on the background
     *
     */
    static
	public void loadAnimationsInBackground() {
		if (doneLoading) 
		{
			return;
		}
		loadThread = new Thread(new AnimationLoaderVox(), "AnimationLoaderVox");
		loadThread.start();
	}
	
	private static boolean doneLoading = false;
	
	/**
	 * Static arrays containing the data for the images on each frame of the explosion animation
	 */
	private static int[] animationFrameNumber;
	private static Dimension[] animationFrameSize;
	private static Image[][] explosionFramesArrays;
	 
    /**
     * The run method sets up the frame counts and frame sizes of the explosion animations
     */
    public void run() {
    	System.out.println("AnimationLoaderVox: Starting background load");
    	String[] animationNames = new String[] {"nuke", "ex1", "ex2", "ex3"};
    	// These arrays line up by index with animationNames: nuke has 84 frames at 240x240, and
    	// ex1 to ex3 have 27 frames each at 128x128.
    	animationFrameNumber = new int[] {84, 27, 27, 27};
        Dimension size128 = new Dimension(128, 128);
        Dimension size240 = new Dimension(240, 240);
        animationFrameSize = new Dimension[] {size240, size128, size128, size128};
        
        doneLoading = true;
        System.out.println("AnimationLoaderVox: Finished background loading");

    }
    
    /**
     * Version of loadAnimation that can handle up to 999 frames
     */
	private Image[] loadAnimation(String filebase, int numberOfFrames) {
		Image[] animation = new Image[numberOfFrames];
		for (int i=0; i<numberOfFrames; i++) {
			if (i < 10 && numberOfFrames < 100) animation[i] = GraphicsTool.getImageFromJAR (filebase + "_0" + i + ".png");
			else if (numberOfFrames < 100)		animation[i] = GraphicsTool.getImageFromJAR (filebase + "_" + i + ".png");
			else if(i < 10) 					animation[i] = GraphicsTool.getImageFromJAR (filebase + "_00" + i + ".png");
			else if(i < 100) 					animation[i] = GraphicsTool.getImageFromJAR (filebase + "_0" + i + ".png");
			else 								animation[i] = GraphicsTool.getImageFromJAR (filebase + "_" + i + ".png");
		}
		return animation;
	}

	 /**
	  * These getters return the shared arrays themselves. They are null before run finishes and
	  * after tidy, until the next load.
	  */
	 public static int[] getFrameCounts() {
	 	return animationFrameNumber;
	 }

	 public static Dimension[] getFrameDimensions() {
	 	return animationFrameSize;
	 }

	 public static Image[][] getFrameImages() {
	 	return explosionFramesArrays;
	 }

    /**
     * Help the garbage collector by voiding static references to object created here
     */
    public static void tidy() {
        animationFrameNumber = null;
        animationFrameSize = null;
        explosionFramesArrays = null;
        doneLoading = false;
        loadThread = null;
    }
    
	/**
	 * Waits for the background load to finish, starting it first if needed
	 */
	static public void blockTillLoaded() {
        if (loadThread == null) {
            System.out.println("AnimationLoaderVox was not pre started. Starting now");
            loadAnimationsInBackground();
            
        } 
        
       	try {
       		loadThread.join();
       	} catch (InterruptedException ie) {
       		System.out.println("AnimationLoaderVox.blockTillLoaded() was Interrupted!");
       	}	
	}	
    	
}
