/*
 * Keeps one shared color-picker window that edits the color of whichever SSColorWell opened it. A
 * well calls showWindow, which builds the frame on first use, makes that well active and deselects
 * any earlier one, then shows the frame. After that, each change in the chooser's selection model
 * is pushed into the active well through stateChanged. Closing the window deselects the well and
 * clears the reference, while hideWindow only hides the frame.
 */
package com.sellaza.widgets;

import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.JColorChooser;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SSColorChooser extends SSFrame
						 implements ChangeListener, WindowListener {

	/**
	 * Created on the first showWindow call and reused for every later one. It stays set after the
	 * window is disposed on close, so the same frame is shown again.
	 */
	private static SSColorChooser singular = null;

	/**
	 * Receives every color change. It is null before the first show and after the window closes.
	 */
	private SSColorWell activeWell = null;

	private JColorChooser tcc;


	// Only call made to private constructor is from the public show method. Private
	// constructor so there can never be more than one ColorChooser at a time.
	private SSColorChooser(SSApplicationGUI luxconBridge) {
		super();
		// Gives SSFrame a preference key, so the window's position is saved on each move and
		// restored when it is shown.
		setLocationID("colorChooser");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// On a Mac the frame gets the common menu bar. A null bridge skips this.
		if (SS.isMacintosh && luxconBridge != null) {
			setJMenuBar(luxconBridge.makeCommonMenuBar(this));
		}
		tcc = new JColorChooser();
		// Listening on the selection model means each pick reaches the well at once, without a
		// confirm step.
		tcc.getSelectionModel().addChangeListener(this);
		tcc.setBorder(BorderFactory.createTitledBorder(Translator.getString("ChooseaColor")));
		getContentPane().add(tcc, BorderLayout.CENTER);
		addWindowListener(this);
	}


	public void setActiveWell(SSColorWell _activeWell) {
		// Deselects the old well only when a different one takes over, so reopening from the same
		// well leaves it selected.
		if (activeWell != null && activeWell != _activeWell) {
			activeWell.setSelected(false);
		}
		activeWell = _activeWell;
	}


	public void stateChanged(ChangeEvent e) {
		Color newColor = tcc.getColor();
		activeWell.setColor(newColor);
	}




	public static void showWindow(SSColorWell activeWell, SSApplicationGUI luxconBridge) {
		// The bridge is used only when the frame is first built. Later calls ignore their bridge
		// argument.
		if (singular == null) {
			singular = new SSColorChooser(luxconBridge);
		}
		singular.setActiveWell(activeWell);
		// Packing before show sizes the frame to the chooser. SSFrame.show then restores the saved
		// position.
		singular.pack();
		singular.show();
	}


	public static void hideWindow() {
		if (singular != null) {
			singular.hide();
		}
	}




	public void windowActivated(WindowEvent e) {}
	/**
	 * The closing and closed events both run this, and the null check makes the second run
	 * harmless.
	 */
	public void windowClosed(WindowEvent e) {
		if (activeWell != null) {
			activeWell.setSelected(false);
		}
		activeWell = null;
	}
	public void windowClosing(WindowEvent e) {
		if (activeWell != null) {
			activeWell.setSelected(false);
		}
		activeWell = null;
	}
	public void windowDeactivated(WindowEvent e) {}
	public void windowDeiconified(WindowEvent e) {}
	public void windowIconified(WindowEvent e) {}
	public void windowOpened(WindowEvent e) {}

}
