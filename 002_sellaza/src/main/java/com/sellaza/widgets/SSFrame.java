/*
 * A JFrame base class that saves window size and position in Prefs under keys set by the caller,
 * and reports showing and hiding to a shared watcher. show reads the saved width and height under
 * resizeID and x and y under locationID, keeps the position on the usable screen, and maximizes
 * when the saved size almost fills the screen. It then shows the frame and calls addMe, and hide
 * calls killMe. The ComponentListener callbacks write each move and resize back to Prefs, so the
 * keys must be set before show for saved values to apply.
 */
package com.sellaza.widgets;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.SwingTool;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.net.URLClassLoader;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.border.Border;

public class SSFrame extends JFrame implements ComponentListener
{

	/**
	 * A resource path resolved through the system class loader. Only frames built after it is set
	 * get the icon.
	 */
	static private String defaultIcon;

	/**
	 * Shared by all frames. While it is null, show and hide report to nothing.
	 */
	static private SSFrameWatcher frameWatcher;


	public static void setDefaultIcon(String iconfile) {
		defaultIcon=iconfile;
	}

	public static void setFrameWatcher(SSFrameWatcher newframeWatcher) {
		frameWatcher = newframeWatcher;
	}




	private String locationID=null;

	private String resizeID=null;

	private boolean trackStatus=true;

	public SSFrame() {
		init();
	}

	public SSFrame(String title) {
		super(title);
		init();
	}

	private void init() {
		// Removing first keeps the frame from being registered twice as its own listener.
		removeComponentListener(this);
		addComponentListener(this);
		setAutoTracking(trackStatus);
		if (defaultIcon!=null) {
			Image icon = Toolkit.getDefaultToolkit().getImage(URLClassLoader.getSystemResource(defaultIcon));
			setIconImage(icon);
		}
	}


	public void setLocationID(String id) {
		locationID=id;
	}

	public void setResizeID(String id) {
		resizeID=id;
	}

	public void setAutoTracking(boolean tracking) {
		trackStatus=tracking;
	}


	public void show() {
		boolean maximizeWindow = false;

		// Set the attributes for this window
		if (resizeID!=null)
		{
			// When no value has been saved, the current size is used.
			int width = Prefs.getInt(resizeID+"WindowWidth",(int)getSize().getWidth());
			int height = Prefs.getInt(resizeID+"WindowHeight",(int)getSize().getHeight());
			setSize(width,height);

			Dimension dim = SwingTool.getUsableDimension();
			// Maximizes only when both dimensions come within 10 pixels of the usable area. For
			// example, a usable area of 1280x1000 and a saved size of 1275x995 give 1285>1280 and
			// 1005>1000, so the frame is maximized.
			if (width+10 > dim.getWidth() && height+10 > dim.getHeight()) {
				maximizeWindow = true;
			}
		}

		if (locationID!=null)
		{
			int inset=35;

			Rectangle usableRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension screen = usableRect.getSize();
			Point screenOrigin = usableRect.getLocation();

			int x, y;
			// -666 marks "no saved X" and centers the frame. For example, a 1280x1000 screen and a
			// 400x300 frame give (440,350).
			if (Prefs.getInt(locationID+"WindowX",-666)==-666) {
				x = (int)(screen.getWidth()-getWidth())/2;
				y = (int)(screen.getHeight()-getHeight())/2;
			}
			else {
				x = Prefs.getInt(locationID+"WindowX",inset);
				// The min keeps the right edge on screen and the max keeps x at or past the screen
				// origin. For example, a saved 1100 with a 400-wide frame on a 1280 screen becomes
				// 880.
				x = Math.min(x, (int)screen.getWidth()-getWidth());
				x = Math.max(x, (int)screenOrigin.getX());

				y = Prefs.getInt(locationID+"WindowY",inset);
				y = Math.min(y, (int)screen.getHeight()-getHeight());
				y = Math.max(y, (int)screenOrigin.getY());
			}
			setLocation(x, y);
		}

		if (maximizeWindow) {
			SS.debug("SSFrame.show() setExtendedState(Frame.MAXIMIZED_BOTH) "+this);
			// The state is set before super.show, so the frame appears already maximized.
			setExtendedState(Frame.MAXIMIZED_BOTH);
		}

		super.show();

		// Registration happens only after the frame is visible, and only while auto-tracking is
		// on.
		if (trackStatus && frameWatcher!=null) {
			frameWatcher.addMe(this);
		}
	}

	public void hide()
	{
		super.hide();

		if (trackStatus && frameWatcher!=null) {
			frameWatcher.killMe(this);
		}
	}


	public static Border getPlatformWindowBorder() {
		if (SS.isMacintosh)
			return BorderFactory.createEmptyBorder(20,20,20,20);
		else
			return BorderFactory.createEmptyBorder(10,10,10,10);
	}


	public void componentMoved(ComponentEvent e) {
		if (locationID!=null) {
			if (getLocation().x==0 && !isVisible()) return; // Ignore moves to x=0 while the frame is hidden
			// Each accepted move saves x and y and calls Prefs.sync right away.
			Prefs.putInt(locationID+"WindowX", getLocation().x);
			Prefs.putInt(locationID+"WindowY", getLocation().y);
			Prefs.sync();
		}
	}

	public void componentResized(ComponentEvent e) {
		if (resizeID!=null) {
			// Each resize saves the size under resizeID, and show reads it back.
			Prefs.putInt(resizeID+"WindowWidth", getWidth());
			Prefs.putInt(resizeID+"WindowHeight", getHeight());
			Prefs.sync();
		}
	}
	public void componentHidden(ComponentEvent e) {}
	public void componentShown(ComponentEvent e) {}

}
