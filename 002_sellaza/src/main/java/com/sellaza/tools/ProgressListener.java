/*
 * Callback that reports progress as a current-of-total count with a message.
 */
package com.sellaza.tools;

public interface ProgressListener
{
  
  public void progress(int current, int total, String message);
	
}
