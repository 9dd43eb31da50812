/*
 * Opens a non-resizable frame showing an image from the JAR above a row of buttons: one opens the
 * buy page for a stats key, and the other hides the frame. defaultIsBuy picks which of the two
 * sits in the default slot that the Enter key presses. showNoThanks decides whether the second
 * button is shown at all. The buy label depends on whether the image path contains "map".
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.EnterCodeWindow;
import com.sellaza.lux.gui.UpdateController;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSFrame;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RegisterNag {
    
    private SSFrame window;
    private SSButton defaultButton = null;

	public RegisterNag(String imagefile, String statsKey, boolean defaultIsBuy, boolean showNoThanks)
    {
		JPanel contentPanel = new JPanel(new BorderLayout());
		JPanel buttonPanel = new JPanel(new GridLayout(1,2));
		SSButton buyButton, ignoreButton, enterButton, secondButton;
		// Any image path containing "map" gets the map label, e.g. a path with "maps" in its
		// folder name.
		String regString = imagefile.indexOf("map") == -1 ? "Support The Troops" : "I Want All The Maps";
		// When defaultIsBuy is true, buy is the default button and "NoThanks" is second; otherwise
		// the two are swapped.
		if (defaultIsBuy) {
			defaultButton = new SSButton(Translator.getString(regString));
			secondButton = new SSButton(Translator.getString("NoThanks"));
			buyButton = defaultButton;
			ignoreButton = secondButton;
		} else {
			defaultButton = new SSButton(Translator.getString("NoThanks"));
			secondButton = new SSButton(Translator.getString(regString));
			ignoreButton = defaultButton;
			buyButton = secondButton;
		}
		enterButton = new SSButton(Translator.getString("EnterCodeShort"));

		// Hides the frame instead of disposing it.
		ignoreButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				window.hide();
			}
		});
		
		JPanel secondButtonPanel = new JPanel();
		secondButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));
		secondButtonPanel.add(secondButton);
        
        // When false, only the default-slot button is shown, so the other choice is not shown.
        if (showNoThanks)
            buttonPanel.add(secondButtonPanel);
		
		enterButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				EnterCodeWindow.show(SSApp.getInstance());
			}
		});
		
		JPanel enterPanel = new JPanel();
		enterPanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
		
		String buyStatsKey = statsKey; // We need a final version
		buyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Passes the stats key to the buy page, then hides the frame.
				UpdateController.gotoBuy(buyStatsKey);
				window.hide();
			}
		});
		
		JPanel defaultButtonPanel = new JPanel();
		defaultButtonPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 20));
		defaultButtonPanel.add(defaultButton);
		buttonPanel.add(defaultButtonPanel);

		contentPanel.setBorder(null);
		buttonPanel.setBorder(null);
		JLabel regImage = new JLabel();
		regImage.setIcon(new ImageIcon( GraphicsTool.getImageFromJAR( imagefile ) ));
		contentPanel.add(regImage, BorderLayout.NORTH);
		contentPanel.add(buttonPanel, BorderLayout.SOUTH);
		window = new SSFrame(Translator.getString("UnlimitedFunAwaitsYou"));
		window.setLocationID("registerNag");
		window.setContentPane(contentPanel);
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		window.setResizable(false);
		if (SS.isMacintosh) {
			window.setJMenuBar(SSApp.getInstance().makeCommonMenuBar(window));
		}
		window.pack();
		window.show();
		// Set after the frame is shown so that Enter presses the default button.
		window.getRootPane().setDefaultButton(defaultButton);

	}

}
