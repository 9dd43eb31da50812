/*
 * A check box that plays the shared click sound when pressed, if sound support is available and
 * the "useSound" preference (default true) is on. The three constructors without an Action install
 * SoundToggleModel, whose setArmed plays the sound before delegating. The Action constructor keeps
 * the standard model, so it makes no sound.
 */
package com.sellaza.ui;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

import com.sellaza.tools.Preferences2;
import com.sellaza.tools.SoundSupport;

public class SoundCheckBox extends JCheckBox {
	
	public SoundCheckBox() {
		super();
		setModel(new SoundToggleModel());
	}
	public SoundCheckBox(String text) {
		super(text);
		setModel(new SoundToggleModel());
	}
	public SoundCheckBox(String text, boolean state) {
		super(text, state);
		setModel(new SoundToggleModel());
	}
	public SoundCheckBox(Action a) {
		super(a);
	}
	
	public boolean isFocusable() {
		return super.isFocusable();
	}

	public class SoundToggleModel extends JToggleButton.ToggleButtonModel { 
	    /**
	     * Arming happens on press, so the sound plays before the selection changes; disarming with
	     * false is silent.
	     */
	    public void setArmed(boolean c) {
			if (c && SoundSupport.available && Preferences2.getBoolean("useSound", true))   //play the sound before the button state changes
				SoundButton.clickSound.play();
	        super.setArmed(c);  
	    } 
	} 	
}
