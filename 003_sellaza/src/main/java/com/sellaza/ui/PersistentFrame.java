/*
 * Frame that restores its saved size and position from Preferences2 when shown and writes them
 * back on every move or resize, under separate position and size key prefixes. Static defaults set
 * the icon that each new frame loads and a FrameListener that is told of each show and hide unless
 * notification is turned off. Size is applied before position, because centering and clamping use
 * the frame's current width and height. A saved size that comes within 10 pixels of the screen in
 * both directions makes the frame open maximized.
 */
package com.sellaza.ui;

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

import com.sellaza.tools.FontFactory;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Util;

/*
 * Remembers its size and location in the Preferences and sets the app icon,
 * so that the icon property doesn't have to be set each time that a PersistentFrame
 * is created.
 */
public class PersistentFrame extends JFrame implements ComponentListener
{
	// Defaults - see setIconPath() and setFrameListener()
	private static String iconPath;
	private static FrameListener frameListener;
	private String positionKey = null;
	private String sizeKey = null;
	private boolean notifyEnabled = true;
	
	// Set what system resource will get loaded as the app icon on newly created frames.
	public static void setIconPath(String path)
	{
		iconPath = path;
	}
	
	public static void setFrameListener(FrameListener listener)
	{
		frameListener = listener;
	}

	public PersistentFrame()
	{
		super();
		initFrame();
	}

	public PersistentFrame(String title)
	{
		super(title);
		initFrame();
	}
	
	private void initFrame()
	{
		// Removing the listener first means the frame is registered as its own listener only once.
		removeComponentListener(this);
		addComponentListener(this);
		setNotifyEnabled( notifyEnabled );
		
		if (iconPath != null)
		{
			Image icon = Toolkit.getDefaultToolkit().getImage( URLClassLoader.getSystemResource(iconPath) );
			setIconImage(icon);
		}
	}

	public void setPositionKey(String label)
	{
		positionKey = label;
	}

	public void setSizeKey(String label)
	{
		sizeKey = label;
	}

	public void setNotifyEnabled(boolean b)
	{
		notifyEnabled = b;
	}

	/**
	 * AWT routes setVisible(true) through show(), so this restore also runs for setVisible.
	 */
	public void show()
	{
		boolean fullScreen = false;

		if (sizeKey != null)
		{
			// When a key is missing, the current size is used, so a frame with no saved size keeps
			// the size it already has.
			int width = Preferences2.getInt(sizeKey + "WindowWidth", (int)getSize().getWidth());
			int height = Preferences2.getInt(sizeKey + "WindowHeight", (int)getSize().getHeight());
			setSize(width, height);
			Dimension maxSize = FontFactory.getScreenSize();
			// Both dimensions must come close. On a 1920x1080 screen, a saved 1915x1075 gives 1925
			// > 1920 and 1085 > 1080, so the frame is maximized.
			if (width+10 > maxSize.getWidth() && height+10 > maxSize.getHeight())
			{
				fullScreen = true;
			}
		}

		if (positionKey != null)
		{
			int wouldBeOffScreen = 35;
			GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
			Rectangle r = ge.getMaximumWindowBounds();
			Dimension screenSize = r.getSize();
			Point offset = r.getLocation();
			
			int locX = 0;
			int locY = 0;
			// -666 stands for no saved X, so a first show, or the alwaysCenter key, centers the
			// frame in the usable screen area.
			if ("alwaysCenter".equals(positionKey) || Preferences2.getInt(positionKey + "WindowX", -666) == -666)
			{
				locX = (int)(screenSize.getWidth() - getWidth()) / 2;
				locY = (int)(screenSize.getHeight() - getHeight()) / 2;
			}
			else
			{
				locX = Preferences2.getInt(positionKey + "WindowX", wouldBeOffScreen);
				// Clamps X so the frame stays on screen. With a 1920-wide area at offset 0 and an
				// 800-wide frame, a saved 1500 becomes 1120. The lower bound is applied last, so
				// it wins when the frame is wider than the area.
				locX = Math.min( (int)(screenSize.getWidth() - getWidth()), locX);
				locX = Math.max( (int)offset.getX(), locX);

				// The default of 35 applies only when X was saved but Y was not.
				locY = Preferences2.getInt(positionKey + "WindowY", wouldBeOffScreen);
				locY = Math.min( (int)(screenSize.getHeight() - getHeight()), locY);
				locY = Math.max( (int)offset.getY(), locY);
			}
			
			setLocation(locX, locY);
		}

		if (fullScreen)
		{
			Util.log("SSFrame.show() setExtendedState(Frame.MAXIMIZED_BOTH) " + this);
			setExtendedState(Frame.MAXIMIZED_BOTH);
		}

		super.show();
		
		if (notifyEnabled && frameListener != null)
		{
			frameListener.onShow(this);
		}
	}

	public void hide()
	{
		super.hide();
		if (notifyEnabled && frameListener != null)
		{
			frameListener.onHide(this);
		}
	}
	
	// Default empty border for window contents, larger in the large layout
	public static Border createDefaultBorder()
	{
	   if (Util.largeLayout)
         return BorderFactory.createEmptyBorder(20,20,20,20);
      else
         return BorderFactory.createEmptyBorder(10,10,10,10);
	}

	public void componentHidden(ComponentEvent e)
	{
	}

	public void componentMoved(ComponentEvent e)
	{
		if (positionKey != null)
		{
			// Don't store an x position of 0 reported while the window is hidden.
			if (getLocation().x == 0 && !isVisible())
				return;
			
			Preferences2.putInt(positionKey + "WindowX", getLocation().x);
			Preferences2.putInt(positionKey + "WindowY", getLocation().y);
			Preferences2.save();
		}
	}

	public void componentResized(ComponentEvent e)
	{
		if (sizeKey != null)
		{
			Preferences2.putInt(sizeKey + "WindowWidth", getWidth());
			Preferences2.putInt(sizeKey + "WindowHeight", getHeight());
			Preferences2.save();
		}
	}

	public void componentShown(ComponentEvent e)
	{
	}
}
