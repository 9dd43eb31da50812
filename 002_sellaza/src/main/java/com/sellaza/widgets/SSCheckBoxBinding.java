/*
 * Check box tied to a boolean preference. It starts from the stored value or the default and
 * registers with SSBindingControlManager, and it reads or writes the preference only when
 * loadValue or saveAnyChanges is called.
 */
package com.sellaza.widgets;

import com.sellaza.tools.Prefs;

public class SSCheckBoxBinding extends SSCheckBox implements SSBindingControl 
{
	private String bindingKey;
	private boolean defaultValue;
	
	public SSCheckBoxBinding(String text, String bindingKey, boolean defaultValue)
	{
		super(text, Prefs.getBoolean(bindingKey, defaultValue));
		this.bindingKey = bindingKey;
		this.defaultValue = defaultValue;
		SSBindingControlManager.register(this);
	}
	
	public void saveAnyChanges() {
		Prefs.putBoolean(bindingKey, isSelected());
	} 
	
	/**
	 * Changes only the on-screen state; the preference keeps its old value until saveAnyChanges.
	 */
	public void restoreDefault() {
		setSelected(defaultValue);
	}

	public void loadValue() {
		setSelected(Prefs.getBoolean(bindingKey, defaultValue));
	}
}
