/*
 * Shows a single, reusable frame when the shareware period is over. It holds an HTML page loaded
 * from a translated resource name and three buttons: no thanks, enter a code, and register. The
 * static show() stores the bridge before the frame is first built. initGUI needs it for the
 * Macintosh menu bar, and the enter-code listener reads it each time it is clicked. The frame
 * hides on close instead of disposing, so later calls to show() and hide() reuse it. Links in the
 * page open in the system browser.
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
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class SharewareOverWindow {
    private static SharewareOverWindow instance = null;

    private SSFrame theFrame;

    private SSButton noThanksButton = null;
    private SSButton enterCodeButton = null;
    private SSButton registerButton = null;

    /**
     * Field initializers run before the constructor body, so these listeners exist by the time
     * initGUI attaches them.
     */
    ActionListener noThanksListener =
        new ActionListener() {            public void actionPerformed(ActionEvent e) {
                theFrame.hide();
            }
        };

    ActionListener enterCodeListener =
        new ActionListener() {            public void actionPerformed(ActionEvent e) {
                // Reads the static bridge when clicked, so it uses whichever bridge the latest
                // show() call passed in.
                EnterCodeWindow.show(luxconBridge);
            }
        };

    ActionListener registerListener =
        new ActionListener() {            public void actionPerformed(ActionEvent e) {
                // The frame is hidden after the purchase page is requested. Enter code leaves the
                // frame open.
                UpdateController.gotoBuy("demoover");
                theFrame.hide();
                System.out.println("Lux -> Opening the register webpage");
            }
        };


    private SharewareOverWindow() {
        initGUI();
    }
    private void initGUI() {
        JPanel contentPanel = new JPanel(new BorderLayout());
        JPanel buttonPanel = new JPanel(new FlowLayout());

        // Create the buttons
        noThanksButton = new SSButton( Translator.getString("NoThanks") );
        noThanksButton.addActionListener(noThanksListener);
        JPanel noThanksButtonPanel = new JPanel();
        noThanksButtonPanel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
        noThanksButtonPanel.add(noThanksButton);
        buttonPanel.add(noThanksButtonPanel);

        enterCodeButton = new SSButton( Translator.getString("EnterCodeShort") );
        enterCodeButton.addActionListener(enterCodeListener);
        JPanel enterCodeButtonPanel = new JPanel();
        enterCodeButtonPanel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
        enterCodeButtonPanel.add(enterCodeButton);
        buttonPanel.add(enterCodeButtonPanel);

        registerButton = new SSButton( Translator.getString("RegisterLuxNow") );
        registerButton.addActionListener(registerListener);
        JPanel registerButtonPanel = new JPanel();
        registerButtonPanel.setBorder(BorderFactory.createEmptyBorder(5,0,5,0));
        registerButtonPanel.add(registerButton);
        buttonPanel.add(registerButtonPanel);

        contentPanel.add(createEditorPane(), BorderLayout.NORTH);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);
        // Create the frame
        theFrame = new SSFrame(Translator.getString("Luxitorloseit"));
        theFrame.setLocationID("SharewareOver");
        theFrame.setContentPane(contentPanel);
        // Hiding keeps the frame and its loaded page for the next showFrame.
        theFrame.setDefaultCloseOperation(SSFrame.HIDE_ON_CLOSE);
        theFrame.setResizable(false);

        if (SS.isMacintosh) {
            theFrame.setJMenuBar( luxconBridge.makeCommonMenuBar(theFrame) );
        }

    }

    private JEditorPane createEditorPane() {
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setFocusable(false);
        editorPane.addHyperlinkListener(new HyperlinkListener(){
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks open a page. Hover enter and exit events are ignored, and any
                // failure to open the browser is only printed.
                if (e.getEventType()==HyperlinkEvent.EventType.ACTIVATED) {
                    JEditorPane pane = (JEditorPane) e.getSource();
                    try {
                        BrowserLauncher.openURL( e.getURL().toString() );
                    } catch(Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }});
        // The preferred size is 415 wide, and 455 high on Macintosh or 485 elsewhere.
        editorPane.setPreferredSize(new Dimension(415,  SS.isMacintosh?(390+65):(420+65) ));
        // The resource name comes from the translator, so each language can point to its own page.
        // If it is not found, the pane stays empty and the frame still opens.
        java.net.URL helpURL = SharewareOverWindow.class.getResource("/" + Translator.getString("shareware_over.html"));
        if (helpURL != null) {
            try {
                editorPane.setPage(helpURL);
            } catch (IOException e) {
                System.err.println("Attempted to read a bad URL: " + helpURL);
            }
        } else {
            System.err.println("Couldn't find file: " + "shareware_over.html");
        }
        return editorPane;
    }

    public void showFrame() {
        theFrame.pack();
        theFrame.show();

        // Setting Register as the default button means Enter chooses it.
        theFrame.getRootPane().setDefaultButton( registerButton );
    }

    private static SSApplicationGUI luxconBridge;
    public static void show(SSApplicationGUI bridge) {
        // Stored before the instance exists because initGUI reads it during construction.
        luxconBridge = bridge;
        if (instance == null) {
            instance = new SharewareOverWindow();
        }
        instance.showFrame();
    }
    public static void hide() {
        // Does nothing if the window was never shown.
        if (instance != null) {
            instance.hideFrame();
        }
    }
    private void hideFrame() {
        theFrame.hide();
    }

}
