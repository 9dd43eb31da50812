/*
 * Builds and shows a single About window, created on first use, holding an icon and a read-only
 * text pane with the game's description, links and version line. The static show method stores the
 * application bridge before constructing the window, because on Macintosh the constructor asks
 * that bridge for the menu bar. Later calls reuse the same window and only pack and show it again.
 */
package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSLinkingTextPane;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

// ===============================================================================
// AboutWindow
// 
// Display some info about the program
// ===============================================================================

public class AboutWindowVox {
    /**
     * Created on the first show call and kept for the life of the process, even after the window
     * is closed and disposed.
     */
    private static AboutWindowVox instance = null;
    private SSFrame    theFrame;
    private static float luxVersion;
    /**
     * Set by every show call; initGUI reads it only on Macintosh, so there it must be non-null
     * before the first window is built.
     */
    private static SSApplicationGUI luxconBridge;
    
    // ========================================================================
    // Constructor 
    // ========================================================================
    
    public AboutWindowVox() {
        initGUI();
    }

    // ========================================================================
    // GUI Setup
    // ========================================================================

    private void initGUI() {
        JPanel                    contentPanel    = new JPanel (new BorderLayout());
        SSLinkingTextPane         infoText        = new SSLinkingTextPane();
        
        infoText.setForeground(Color.BLACK);
        contentPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        infoText.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        // On Macintosh the text pane keeps its default font.
        if (!SS.isMacintosh) infoText.setFont(SwingTool.getGlobalFont());
        infoText.setEditable(false);
        // The version line is assembled once from translated words, SSApp.version() and
        // Vox.releaseDate, so it stays fixed for the lifetime of the window.
        infoText.setText("``vox/`Castle Vox` is a next-generation strategy game!" +
                         "\n\nCreated by the small and fuzzy ``/`Pebblework Studio`." +
                         "\nJoin the discussions in the ``forums/`User Forums`." +
                         "\nIf you need help go to our ``contact/?game=vox`Tech Support`." +
                         "\n\n" +
                         Translator.getString("Version") + " " + SSApp.version() + " " + Translator.getString("releasedon") + " " + Vox.releaseDate + ".");

        JLabel                       imageLabel      = new JLabel (new ImageIcon (GraphicsTool.getImageFromJAR ("globe64.png")));
        imageLabel.setBackground(Color.WHITE);
        contentPanel.setBackground(Color.WHITE);
        contentPanel.add (imageLabel, BorderLayout.WEST);
        contentPanel.add (infoText, BorderLayout.EAST);
        
        theFrame = new SSFrame (Translator.getString("About") + " Castle Vox");
        theFrame.setLocationID("About");
        theFrame.setContentPane (contentPanel);
        // Closing disposes the frame but keeps the instance, so showFrame can pack and display it
        // again later.
        theFrame.setDefaultCloseOperation (WindowConstants.DISPOSE_ON_CLOSE);
        theFrame.setResizable (false);

        if (SS.isMacintosh) {
            // The menu bar is built only once, so a different bridge passed to a later show does
            // not change it.
            theFrame.setJMenuBar (luxconBridge.makeCommonMenuBar(theFrame));
        }
    }

    public void showFrame() {
        theFrame.pack();
        theFrame.show();
    }
    
    // ========================================================================
    // Static entry point, creates the window on first use
    // ========================================================================
    
    public static void show (SSApplicationGUI luxconBridge_set) {
    	// Stored before the instance check so the constructor sees it on first use.
    	luxconBridge = luxconBridge_set;
        if (instance == null) instance = new AboutWindowVox();
        instance.showFrame();
    }
}
