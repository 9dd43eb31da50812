package com.sellaza.ui;

/**
 * Only one listener is held, set through PersistentFrame.setFrameListener and shared by all
 * frames.
 */
public interface FrameListener
{
	// Called by PersistentFrame each time it is shown or hidden; 'payload' is the frame itself.
	public void onShow(Object payload);
	public void onHide(Object payload);
}
