/*
 * Shows one shared, non-resizable about window: an image on the left and link-bearing text on the
 * right. The static show method stores the version and application bridge in static fields,
 * creates the window on first use, then packs and shows the frame on every call. The constructor
 * builds everything in initGUI, which reads those static fields, so they must be set before the
 * first construction. Closing disposes the frame, but the same instance is shown again on the next
 * call.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSLinkingTextPane;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutWindow
	{
	/**
	 * Created lazily by show and reused for every later call.
	 */
	private static AboutWindow instance = null;
	
	private SSFrame theFrame;
	private static float	luxVersion;
    private static SSApplicationGUI luxconBridge;

	public AboutWindow()
		{
		initGUI();
		}

	private void initGUI()
		{
		JPanel contentPanel = new JPanel(new BorderLayout());

		SSLinkingTextPane infoText = new SSLinkingTextPane();
		infoText.setForeground(Color.BLACK);
		contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		infoText.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		infoText.setEditable(false);
		// The version and release date are put into the text once, when the window is first built.
		infoText.setText("``lux/`Lux Delux` is the game of Universal Domination!\nFor a tour of all the features read the ``lux/guide/`Lux Guide`.\n\nCreated by the small and fuzzy ``/`Tinyfur Studio`.\nIf you need help go to our ``contact/`Tech Support`.\n\n" + Translator.getString("Version") + " "
				+ luxVersion + " " + Translator.getString("releasedon") + " " + PrefsCache.releaseDate + ".");

		JLabel imageLabel = new JLabel(new ImageIcon(GraphicsTool.getImageFromJAR("globe.jpg")));
		imageLabel.setBackground(Color.WHITE);
		contentPanel.setBackground(Color.WHITE);

		contentPanel.add(imageLabel, BorderLayout.WEST);
		contentPanel.add(infoText, BorderLayout.EAST);

		theFrame = new SSFrame(Translator.getString("AboutLux"));
		theFrame.setLocationID("About");
		theFrame.setContentPane(contentPanel);

		theFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		theFrame.setResizable(false);

        // Only on macOS does the frame get the common menu bar, so only there is luxconBridge
        // used.
        if (SS.isMacintosh)
            {
            theFrame.setJMenuBar(luxconBridge.makeCommonMenuBar(theFrame));
            }
        }

	public void showFrame()
		{
		theFrame.pack();
		theFrame.show();
		}
	
	public static void show(float version, SSApplicationGUI bridge)
	    {
		luxVersion = version;
        luxconBridge = bridge;
        
	    if (instance == null)
	        {
	        instance = new AboutWindow();
	        }
	    instance.showFrame();
	    }
	}
