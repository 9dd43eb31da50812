package com.sellaza.widgets;

/**
 * Only one listener is held, set through SSFrame.setFrameWatcher and shared by all
 * frames.
 */
public interface SSFrameWatcher
{
	// Called by SSFrame each time it is shown or hidden; the argument is the frame itself.
	public void addMe(Object window);
	public void killMe(Object dead);
}
