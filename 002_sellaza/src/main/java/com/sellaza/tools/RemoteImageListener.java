package com.sellaza.tools;

/**
 * Told by RemoteImageFetcher when the image for a row is ready. The image is an ImageIcon, and the
 * call comes from the fetching thread, not the Swing event thread.
 */
public interface RemoteImageListener {
	public void imageReady(int row, Object image);
}
