package com.sellaza.vox;

import com.sellaza.tools.GraphicsUtil;

import java.awt.Dimension;
import java.awt.Image;

public class AnimationLoader implements Runnable
{
    private static Thread loaderThread; //This is the thread which runs loading Animations
    private static boolean loaded = false; //This tells if the animation has been loaded yet
    private static int[] frameCounts; //This stores the length of each animation
    private static Dimension[] frameSizes; //This stores the sizes of each animation
    private static Image[][] frames; //This stores an image array for each animation

    public static void start() //starts Loading Animations
    {
        if(!loaded) //Only start loading if required
        {
            loaderThread = new Thread(new AnimationLoader(), "AnimationLoaderVox"); //Start loading animations
            loaderThread.start();
        }
    }

    public void run()
    {
        System.out.println("AnimationLoaderVOX: Starting background load");

        String[] names = { "explosion1", "black", "Firewave01", "Firewave02", "LA_Explosion01", "LA_Explosion03" };
        frameCounts = new int[]{ 16, 27, 25, 18, 20, 20};   //amount of frames in each animation
        Dimension dim64 = new Dimension(64, 64);
        Dimension dim100 = new Dimension(100, 100);
        Dimension dim128 = new Dimension(128, 128);
        Dimension dim120 = new Dimension(120, 120);
        Dimension dim150 = new Dimension(150, 150);
        Dimension dim240 = new Dimension(240, 240);
        Dimension dim32 = new Dimension(32, 32);
        Dimension dim50 = new Dimension(50, 50);
        Dimension dim80 = new Dimension(80,80);
        frameSizes = new Dimension[] { dim100, dim64, dim50, dim80, dim100, dim50 };    //sizes of each animation

        frames = new Image[names.length][];
        for (int i=0; i<names.length; i++)
            frames[i] = loadFrames(names[i], frameCounts[i]);

        loaded = true;
        System.out.println("AnimationLoaderVOX: Finished background loading");
    }

    private Image[] loadFrames(String name, int length){
        Image[] frames = new Image[length];
        for (int i=0; i < length; i++) {
            if (i<10  && length < 100)
                frames[i] = GraphicsUtil.loadImage(name+"_0"+i+".png");
            else if (length < 100)
                frames[i] = GraphicsUtil.loadImage(name+"_"+i+".png");
            else if (i<10)
                frames[i] = GraphicsUtil.loadImage(name+"_00"+i+".png");
            else if (i<100)
                frames[i] = GraphicsUtil.loadImage(name+"_0"+i+".png");
            else
                frames[i] = GraphicsUtil.loadImage(name+"_"+i+".png");
        }
        return frames;
    }

    public static int[] getFrameCounts() {
        return frameCounts;
    }

    public static Dimension[] getFrameSizes() {
        return frameSizes;
    }

    public static Image[][] getFrames() {
        return frames;
    }

    public static void reset()//Resets the Animation Loader
    {
        frameCounts = null;
        frameSizes = null;
        frames = null;
        loaded = false;
        loaderThread = null;
    }

    /**
     *  Waits for the animations to finish loading
     */
    public static void awaitLoaded()
    {
      if(loaderThread==null)
      {
          System.out.println("AnimationLoaderVox was not pre started. Starting now");
          start();
      }
      try
      {
          loaderThread.join();
      }
      catch (InterruptedException e)
      {
          System.out.println("AnimationLoaderVox.blockTillLoaded() was Interrupted!");
      }
    }
}
