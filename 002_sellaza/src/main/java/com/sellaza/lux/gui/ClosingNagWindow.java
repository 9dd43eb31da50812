/*
 * Builds one frame, shown as the application closes, with an HTML message loaded from a translated
 * resource and two buttons. One button ends the program; the other calls UpdateController.gotoBuy
 * and then ends it. Callers use the static show and hide methods. show stores the SSApplicationGUI
 * bridge before the single instance is created, which matters because building the frame on
 * Macintosh uses that bridge for the menu bar. Closing the frame itself also ends the program,
 * since the instance listens to its own window events and calls terminate on the bridge.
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
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.WindowConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

  //=======================================================================================
  /**
  An "excuse me, are you SURE?" window.
  Don't you hate these?
  */
  public class ClosingNagWindow implements WindowListener
    {
      /**
       * Created by the first call to show and reused afterward, so the frame is built only once.
       */
      private	static	ClosingNagWindow	instance	=	null;
      private	SSFrame			theFrame;
      private	SSButton		byeByeButton = null;
      private	SSButton		registerButton = null;
      /**
       * Ends the program through the bridge that show stored.
       */
      ActionListener byeByeListener = new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              System.out.println("Lux -> Bye Bye");
              luxconBridge.terminate();
            }
        };
      /**
       * Passes the tag "closing" to UpdateController.gotoBuy, then ends the program the same way
       * as the other button.
       */
      ActionListener registerListener = new ActionListener()
        {
          public void actionPerformed(ActionEvent e)
            {
              UpdateController.gotoBuy("closing");
              System.out.println("Lux -> Opening the register webpage");
              luxconBridge.terminate();
            }
        };
      /**
       * Static and reassigned on every call to show, while the Macintosh menu bar keeps whatever
       * the bridge built on the first call.
       */
      private static SSApplicationGUI luxconBridge;


  //--------------------------------------------------------------------------------------
      public ClosingNagWindow()
        {
          initGUI();
        }

  //--------------------------------------------------------------------------------------
      private	void	initGUI()
        {
          JPanel contentPanel = new JPanel(new BorderLayout());

          //Buttons
          JPanel buttonPanel = new JPanel(new GridLayout(1,2));
          byeByeButton = new SSButton(Translator.getString("ByeBye"));
          byeByeButton.addActionListener(byeByeListener);
          JPanel byeByeButtonPanel = new JPanel();
          // The two grid cells are equal in width; the uneven empty borders, 70 on this button's
          // left and 40 on the other's right, push the buttons toward the middle.
          byeByeButtonPanel.setBorder(BorderFactory.createEmptyBorder(5,70,5,0));
          byeByeButtonPanel.add(byeByeButton);
          buttonPanel.add(byeByeButtonPanel);
          registerButton = new SSButton(Translator.getString("RegisterLuxNow"));
          registerButton.addActionListener(registerListener);
          JPanel registerButtonPanel = new JPanel();
          registerButtonPanel.setBorder(BorderFactory.createEmptyBorder(5,0,5,40));
          registerButtonPanel.add(registerButton);
          buttonPanel.add(registerButtonPanel);

          contentPanel.add(createEditorPane(), BorderLayout.NORTH);
          contentPanel.add(buttonPanel, BorderLayout.SOUTH);

          theFrame	= new SSFrame(Translator.getString("UnlimitedFunAwaitsYou"));
          theFrame.setLocationID("CloseNag");
          theFrame.setAutoTracking(false);
          theFrame.setContentPane(contentPanel);
          // With DISPOSE_ON_CLOSE, a title-bar close fires windowClosing and then, after disposal,
          // windowClosed, and this class calls terminate in both.
          theFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
          theFrame.setResizable(false);
          theFrame.addWindowListener(this);
          // Reads luxconBridge, which show assigns before creating the instance.
          if	(SS.isMacintosh)
            theFrame.setJMenuBar(luxconBridge.makeCommonMenuBar(theFrame));
        }


      /**
       * Loads the message from the class path under the name given by the translated key, so each
       * language can use its own page. A missing resource or a read error only logs to standard
       * error and leaves the pane empty. Activated links open in the external browser, and any
       * exception from that is printed and swallowed.
       */
      private JEditorPane createEditorPane(){
        JEditorPane editorPane = new JEditorPane();
        editorPane.setEditable(false);
        editorPane.setFocusable(false);
        editorPane.addHyperlinkListener(new HyperlinkListener(){
          public void hyperlinkUpdate(HyperlinkEvent e){
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
              JEditorPane pane = (JEditorPane)e.getSource();
              try{
                BrowserLauncher.openURL(e.getURL().toString());
              }
              catch(Exception ex){
                ex.printStackTrace();
              }
            }
          }
        });

        // The pane's preferred size differs on Macintosh, and pack in showFrame sizes the frame
        // around it.
        editorPane.setPreferredSize(new Dimension(SS.isMacintosh ? 415 : 435, SS.isMacintosh ? 390 : 360));

        URL helpURL = ClosingNagWindow.class.getResource("/"+Translator.getString("nag_closing.html"));
        if (helpURL != null) {
          try {
            editorPane.setPage(helpURL);
          } catch (IOException e) {
            System.err.println("Attempted to read a bad URL: " + helpURL);
          }
        } else {
          System.err.println("Couldn't find file: nag_closing.html");
        }
        return editorPane;
      }

      /**
       * pack runs before the frame is shown; the register button then becomes the root pane's
       * default button, so Enter triggers it.
       */
      public void showFrame()
        {
	  theFrame.pack();
          theFrame.show();
          theFrame.getRootPane().setDefaultButton(registerButton);
        }



  //--------------------------------------------------------------------------------------
  // We use this static trick to allow us to open the "instance" here locally.
  // Then we can call these static methods from other classes.
      public	static	void show(SSApplicationGUI bridge)
        {
          // Assigned before the instance is created because initGUI reads it on Macintosh.
          luxconBridge = bridge;
          if	(instance	==	null)
            instance	=	new	ClosingNagWindow();
          instance.showFrame();
        }

      public	static	void hide()
        {
          if	(instance	!=	null)	//Sometimes we try and close before we've tried to open.
            instance.hideFrame();
        }

      private	void	hideFrame()
        {
          theFrame.hide();
        }

  //--------------------------------------------------------------------------------------
      // This is how we find out you are trying to close the window!
      public void windowClosing(WindowEvent e)
      {
          // The user closing this frame ends the whole program, just as the ByeBye button does.
          luxconBridge.terminate();
          // I guess we really wanted to quit! Have a nice day.
      }
      // I'm not really sure what the difference is between "closing" and "closed" any more.
      public void windowClosed(WindowEvent e) {
          luxconBridge.terminate();
      }

  //--------------------------------------------------------------------------------------
      // The rest of these requirements make me frown.
      public void windowDeactivated(WindowEvent e) { }
      public void windowDeiconified(WindowEvent e) { }
      public void windowIconified(WindowEvent e) { }
      public void windowOpened(WindowEvent e) { }
      public void windowActivated(WindowEvent e) { }

    }
