/*
 * Fetches an image for a table row on a background thread. It reads the image from a local cache
 * folder when present, otherwise downloads it and then stores a copy. The result goes to a
 * RemoteImageListener tagged with the row, and a loading failure delivers a placeholder image
 * instead.
 */
package com.sellaza.tools;

import java.io.File;
import java.net.URL;

import javax.swing.ImageIcon;

public class RemoteImageFetcher implements Runnable
{
  private String URL;
  private int row;
  private RemoteImageListener parent;

  public static void getImage(String URL, int row, RemoteImageListener parent)
  {
    // The constructor starts the thread itself, so creating the object is the whole request and no
    // reference needs keeping.
    new RemoteImageFetcher(URL, row, parent);
  }

  public RemoteImageFetcher(String URL, int row, RemoteImageListener par)
  {
    this.URL = URL;
    this.row = row;
    this.parent = par;

    (new Thread(this, "RemoteImageFetcher")).start();
  }

  public void run()
  {
    // What should we call it?
    String filename = URL.substring(URL.lastIndexOf('/') + 1);
    try
    {
      // Is it already in the image cache?
      String imageCacheFolder = DesktopTool.supportFolderPath() + "Cache" + File.separator + "Images";
      // The cache name is the text after the URL's last slash, so URLs ending in the same name
      // share one cache file.
      String filepath = imageCacheFolder + File.separator + filename;
      File cached = new File(filepath);
      if (cached.exists())
      {
        // imageReady is called on this worker thread, not on the Swing event thread.
        parent.imageReady(row, new ImageIcon(filepath));
      }
      else
      {
        System.out.println("RemoteImageFetcher: fetch and cache: " + filename);
        ImageIcon downloaded = new ImageIcon(new URL(URL));
        parent.imageReady(row, downloaded);

        // Add it to the cache
        try
        {
          (new File(imageCacheFolder)).mkdirs();
          // Caching runs after the listener already has the image, and a failure here is only
          // logged, so it never changes what was delivered.
          URLTool.downloadURLtoFile(URL, imageCacheFolder);
        }
        catch (Exception cacheError)
        {
          System.out.println("RemoteImageFetcher: could not cache: " + filename);
        }
      }
    }
    catch (Exception e)
    {
      System.out.println("RemoteImageFetcher: NOT FOUND: " + filename);
      parent.imageReady(row, new ImageIcon(GraphicsTool.getManagedImage("not_available.jpg")));
    }
  }

}
