/*
 * Builds and shows a fixed-size window that reports a game count, shows an HTML page loaded from a
 * translated resource name, and offers three buttons. The static show() stores the application GUI
 * and constructs the window, and the frame becomes visible during construction. The static hide()
 * closes whichever window was created most recently.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSFrame;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class InitNagWindow 
{
	private SSFrame theFrame;
	/**
	 * The most recently constructed window; each new construction overwrites it, and hide() only
	 * reaches this one.
	 */
	private static InitNagWindow instance;
	
	/**
	 * Passes the tag "initwindow" to UpdateController.gotoBuy and then hides the frame.
	 */
	ActionListener registerOnlineListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			UpdateController.gotoBuy("initwindow");
			theFrame.hide();
		}
	};
	
	ActionListener enterCodeListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			// Relies on the static luxconBridge that show() assigns before constructing the
			// window.
			EnterCodeWindow.show(luxconBridge);
		}
	};
	
	ActionListener letMePlayListener = new ActionListener() {
		public void actionPerformed(ActionEvent e) {
			theFrame.hide();
		}
	};

	public InitNagWindow(int nagCount) 
	{
		// Set before the GUI is built, so hide() can find this window as soon as construction
		// begins.
		instance = this;
		
		initGUI(nagCount);
	}
	
	private void initGUI(int nagCount) 
	{
		JPanel pane = new JPanel(new BorderLayout());
		
		JPanel mpane = new JPanel();		

		// The count sits between two translated fragments, e.g. nagCount 7 gives the start text,
		// then " 7 ", then the end text.
		JLabel msg = new JLabel(Translator.getString("GameCountStart")+" "+nagCount+" "+Translator.getString("GameCountEnd"));
		mpane.add(msg);

		// A 1x3 grid; each button goes into its own panel with a 5-pixel top and bottom border so
		// the three line up evenly.
		JPanel spane = new JPanel(new GridLayout(1,3));

		
		SSButton registerOnline = new SSButton(Translator.getString("RegisterOnline"));
		registerOnline.setPreferredWidth(150);
		registerOnline.addActionListener(registerOnlineListener);
		JPanel p = new JPanel();
		p.setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 0) );
		p.add(registerOnline);
		spane.add(p);
	
		SSButton enterCode = new SSButton(Translator.getString("EnterCodeShort"));
		enterCode.setPreferredWidth(150);
		enterCode.addActionListener(enterCodeListener);
		p = new JPanel();
		p.setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 0) );
		p.add(enterCode);
		spane.add(p);
		
		SSButton letMePlay = new SSButton(Translator.getString("LetMePlay"));
		letMePlay.setPreferredWidth(150);
		letMePlay.addActionListener(letMePlayListener);
		p = new JPanel();
		p.setBorder( BorderFactory.createEmptyBorder(5, 0, 5, 0) );
		p.add(letMePlay);
		spane.add(p);

		pane.add(createEditorPane(), BorderLayout.NORTH);
		pane.add(mpane, BorderLayout.CENTER);
		pane.add(spane, BorderLayout.SOUTH);

		theFrame = new SSFrame(Translator.getString("EnjoyYourLuxing"));
		theFrame.setLocationID("InitNag");
		theFrame.setContentPane(pane);
		theFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		theFrame.setResizable(false);
		if(SS.isMacintosh){
			// Only on Macintosh, and only when show() has already supplied luxconBridge, does the
			// frame get the shared menu bar.
			theFrame.setJMenuBar( luxconBridge.makeCommonMenuBar(theFrame) );
		}
		theFrame.pack();
		theFrame.show();
        // The default button depends on the count: nagCount 3 makes letMePlay the default, while
        // 10 or more makes registerOnline the default.
        if(nagCount < 10) 
        {
        	theFrame.getRootPane().setDefaultButton(letMePlay);
        }
        else
        {
			theFrame.getRootPane().setDefaultButton(registerOnline);
        }
    }
	
    private JEditorPane createEditorPane() 
    {
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setFocusable(false);
        editorPane.addHyperlinkListener(new HyperlinkListener() 
        {
            public void hyperlinkUpdate(HyperlinkEvent e) 
            {
                // Only ACTIVATED events open a link. Hover events are ignored, and browser
                // failures are printed rather than thrown.
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
                {
                    JEditorPane pane = (JEditorPane) e.getSource();
                	try {
			            BrowserLauncher.openURL(e.getURL().toString());
                	} catch (Exception ex){
                		ex.printStackTrace();
                	}
                }
            }
        });
        editorPane.setPreferredSize(new Dimension(500, 200));
        // The resource path is "/" plus the translated value of the key "nag_init.html", so each
        // language can point to its own page. If it is missing, the pane stays empty and an error
        // is printed.
        URL helpURL = InitNagWindow.class.getResource("/"+Translator.getString( "nag_init.html" ));
        
        if (helpURL != null) 
        {
            try {
                editorPane.setPage(helpURL);
            } catch (IOException e) {
                System.err.println("Attempted to read a bad URL: " + helpURL);
            }
        } else {
            System.err.println("Couldn't find file: nag_init.html");
        }
        return editorPane;
    }

    // application GUI used for the menu bar and the enter code window
    private static  SSApplicationGUI luxconBridge; 

	public static void show(int nagCount, SSApplicationGUI luxconFrame) 
	{
		luxconBridge = luxconFrame;
		new InitNagWindow(nagCount);
	}
	
	public static void hide() 
	{
		// Does nothing if no window was ever created.
		if(instance != null) {
			instance.theFrame.hide();
		}
    }

}
