/*
 * Builds a small promotional window with an HTML page loaded from the classpath above a row of
 * three buttons. The static show methods pick the page key and pane size from a type string, and
 * the flag they pass decides which button is the Enter default. The register button calls
 * UpdateController.gotoBuy with the caller's context and hides the frame. The ignore button only
 * hides it, and the middle button opens EnterCodeWindow. Links clicked inside the page are handed
 * to BrowserLauncher.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApp;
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
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class MarketingScreen 
	{
		private SSFrame theFrame;
		
		public static void show(String type, String context, SSApplicationGUI luxconBridge)
			{
				// Buying becomes the default once the shareware count exceeds 9: a count of 10
				// gives defaultIsBuy true, and 9 gives false.
				show( type, context, (luxconBridge.getSharewareCount() > 9), luxconBridge);
			}
		
		public static void show(String type, String context, boolean defaultIsBuy, SSApplicationGUI luxconBridge)
			{
				
				// An unrecognised type creates no window at all. "online_vox" reuses the
				// "marketing_online" page in a smaller 500x200 pane.
				if ( "plugins".equals(type) ) 
					new MarketingScreen("marketing_plugins", 520, 380, context, defaultIsBuy, luxconBridge);					
				
				else if ( "online".equals(type) )
					new MarketingScreen("marketing_online", 700, 270, context, defaultIsBuy, luxconBridge);

				else if ( "online_vox".equals(type) )
					new MarketingScreen("marketing_online", 500, 200, context, defaultIsBuy, luxconBridge);		
			}
		
		/**
		 * Holds whichever button the constructor picks; after the frame is shown it becomes the
		 * root pane's default button, so Enter presses it.
		 */
		private SSButton defaultButton = null;
		
		private MarketingScreen(String htmlMessage, int width, int height, String statsKey, boolean defaultIsBuy, SSApplicationGUI luxconBridge)
			{
				JPanel contentPanel = new JPanel( new BorderLayout() );
				JPanel buttonPanel = new JPanel( new GridLayout(1,3) );
				
				SSButton secondButton, registerButton, ignoreButton, middleButton;
				// Buttons are added in the order second, middle, default, so the default always
				// sits on the right. With defaultIsBuy, register is on the right and "No thanks"
				// on the left; otherwise "Let me play" is on the right and register on the left.
				if (defaultIsBuy)
					{
						defaultButton = new SSButton(Translator.getString("RegisterLuxNow"));
						secondButton = new SSButton(Translator.getString("NoThanks"));
						
						registerButton = defaultButton;
						ignoreButton = secondButton;
						middleButton = new SSButton(Translator.getString("EnterCodeShort"));
					} else {
						defaultButton = new SSButton(Translator.getString("LetMePlay"));
						secondButton = new SSButton(Translator.getString("RegisterLuxNow"));
					
						registerButton = secondButton;
						ignoreButton = defaultButton;
						middleButton = new SSButton(Translator.getString("EnterCodeShort"));
					}
				
				// The listener reads theFrame only when clicked, which happens after the
				// constructor has assigned it further down.
				ignoreButton.addActionListener( new ActionListener() 
					{							
						public void actionPerformed(ActionEvent e) 
							{
								theFrame.hide();					
							}	
					});
					
				JPanel secondButtonPanel = new JPanel();
				secondButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));	
				secondButtonPanel.add(secondButton);
				buttonPanel.add(secondButtonPanel);
				
				middleButton.addActionListener( new ActionListener() 
					{							
						public void actionPerformed(ActionEvent e) 
							{
								EnterCodeWindow.show( com.sellaza.widgets.SSApp.getInstance());
							}	
					});
					
				JPanel middleButtonPanel = new JPanel();
				middleButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));	
				middleButtonPanel.add(middleButton);
				buttonPanel.add(middleButtonPanel);
					
				// Copied into a final local so the anonymous listener below can capture it.
				final String finalStatsKey = statsKey;
				registerButton.addActionListener( new ActionListener() 
					{							
						public void actionPerformed(ActionEvent e) 
							{
								UpdateController.gotoBuy(finalStatsKey);
								theFrame.hide();
							}	
					});
					
				JPanel defaultButtonPanel = new JPanel();
				defaultButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 20));	
				defaultButtonPanel.add(defaultButton);
				buttonPanel.add(defaultButtonPanel);
				
				contentPanel.setBorder(null);
				buttonPanel.setBorder(null);
				contentPanel.add( createEditorPane(htmlMessage, width, height),  BorderLayout.NORTH );				
				contentPanel.add( buttonPanel, BorderLayout.SOUTH);
				
				theFrame = new SSFrame( Translator.getString("UnlimitedFunAwaitsYou") );
				// The page key serves as the location ID, so both online types pass the same ID.
				theFrame.setLocationID(htmlMessage);
				theFrame.setContentPane( contentPanel );
				theFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				theFrame.setResizable(true);
				if (SS.isMacintosh)
					theFrame.setJMenuBar( luxconBridge.makeCommonMenuBar(theFrame) );
				theFrame.pack();
				theFrame.show();
				theFrame.getRootPane().setDefaultButton(defaultButton);
			}

		private JEditorPane createEditorPane(String htmlMessage, int width, int height) 
			{
				JEditorPane editorPane = new JEditorPane();
				editorPane.setEditable(false);
				editorPane.setFocusable(false);
				editorPane.setBorder(null);

				editorPane.addHyperlinkListener(new HyperlinkListener() 
					{
						public void hyperlinkUpdate(HyperlinkEvent e) 
							{
								// Only link clicks (ACTIVATED) are acted on; hover events pass
								// through, and a browser failure is only printed.
								if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) 
									{
										JEditorPane pane = (JEditorPane) e.getSource();
										try 
											{ BrowserLauncher.openURL(e.getURL().toString()); } 
											catch (Exception ex) { ex.printStackTrace(); }
									}
							}
					});
				
				editorPane.setPreferredSize(new Dimension(width, height));
				// The key plus ".html" is passed through Translator, and the result is looked up
				// from the classpath root. If nothing is found, an error is printed and the empty
				// pane is still returned.
				URL helpURL = MarketingScreen.class.getResource("/" + Translator.getString(htmlMessage + ".html") );
				if (helpURL != null) 
					{
						try 
							{ editorPane.setPage(helpURL); } 
							catch (IOException e) { System.err.println("Attempted to read a bad URL: " + helpURL); }
					} else { System.err.println("Couldn't find file: " + htmlMessage + ".html"); }

				return editorPane;
			}			
	}
