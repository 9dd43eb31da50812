/*
 * Loads a fixed set of frame-by-frame animations from the JAR on a background thread and keeps
 * them in static arrays for other code to fetch. loadAnimationsInBackground starts the worker. run
 * fills three arrays that line up by animation index: frame count, frame size and frame images.
 * blockTillLoaded joins that worker, starting it first if it was never started. The getters hand
 * out the arrays themselves, and tidy clears them.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.GraphicsTool;

import java.awt.Dimension;
import java.awt.Image;

public class AnimationLoader implements Runnable
    {
    private static Thread loadThread;
    
    public static void loadAnimationsInBackground()
        {
    	// After a completed load no new thread is started, and loadThread keeps pointing at the
    	// finished one.
    	if (doneLoading == true)
        	return;
    	
        loadThread = new Thread(new AnimationLoader(), "AnimationLoader");
        loadThread.start();
        }
    
    private static boolean doneLoading = false;

    private static int[] animationFrameNumber;
    private static Dimension[] animationFrameSize;
    private static Image[][] explosionFramesArrays; 
    
    @Override
    public void run()
        {
        System.out.println("AnimationLoader: Starting background load");
        String[] animationNames = { "flash", "redblack2", "greenblack4", "purple", "explosion1", "explosion2", "black" };
        // These counts and the sizes below line up by index with animationNames. For example,
        // index 4, explosion1, has 16 frames of 100 by 100.
        animationFrameNumber = new int[] { 20, 27, 12, 27, 16, 21, 27 };
        Dimension size64 = new Dimension(64, 64);
        Dimension size100 = new Dimension(100, 100);
        Dimension size128 = new Dimension(128, 128);
        new Dimension(240, 240);
        new Dimension(32, 32);
        animationFrameSize = new Dimension[] { size128, size128, size64, size128, size100, size100, size128 };
        
        explosionFramesArrays = new Image[animationNames.length][];
        for (int i = 0; i < animationNames.length; i++)
            {
            explosionFramesArrays[i] = loadAnimation(animationNames[i], animationFrameNumber[i]);
            }
        
        doneLoading = true;
        System.out.println("AnimationLoader: Finished background loading");
        }

    /**
     * Builds each frame's file name as base, underscore, zero-padded index and .png. With fewer
     * than 100 frames the index has two digits (flash_07.png, flash_19.png), otherwise three
     * (_007, _042, _123). Every count in run is under 100, so the two-digit branches are the ones
     * used there.
     */
    private Image[] loadAnimation(String filebase, int numberOfFrames)
        {
        Image[] animation = new Image[numberOfFrames];
        for (int i = 0; i < numberOfFrames; i++)
            {
            if ((i < 10) && (numberOfFrames < 100))
                {
                animation[i] = GraphicsTool.getImageFromJAR(filebase + "_0" + i + ".png");
                }
            else if (numberOfFrames < 100)
                {
                animation[i] = GraphicsTool.getImageFromJAR(filebase + "_" + i + ".png");
                }
            else if (i < 10)
                {
                animation[i] = GraphicsTool.getImageFromJAR(filebase + "_00" + i + ".png");
                }
            else if (i < 100)
                {
                animation[i] = GraphicsTool.getImageFromJAR(filebase + "_0" + i + ".png");
                }
            else
                {
                animation[i] = GraphicsTool.getImageFromJAR(filebase + "_" + i + ".png");
                }
            }
        return animation;
        }

    public static int[] getFrameCounts()
        {
        return animationFrameNumber;
        }

    public static Dimension[] getFrameDimensions()
        {
        return animationFrameSize;
        }

    public static Image[][] getFrameImages()
        {
        return explosionFramesArrays;
        }

    /**
     * Drops the references so the images can be collected; the getters return null afterwards
     * until run executes again.
     */
    public static void tidy()
        {
        animationFrameNumber = null;
        animationFrameSize = null;
        explosionFramesArrays = null;
        }
    
    /**
     * Waits for the worker thread to end. An interrupt only prints a message and returns, possibly
     * before the arrays are filled.
     */
    public static void blockTillLoaded()
        {
        if (loadThread == null)
            {
            System.out.println("AnimationLoader was not pre started. Starting now");
            loadAnimationsInBackground();
            }
        try
            {
            loadThread.join();
            }
        catch (InterruptedException ie)
            {
            System.out.println("AnimationLoader.blockTillLoaded() was Interrupted!");
            }
        }
    }
