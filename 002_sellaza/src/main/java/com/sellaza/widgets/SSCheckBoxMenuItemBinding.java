/*
 * Menu check item whose checked state is read live from a boolean preference rather than from its
 * own model; each click flips the stored value.
 */
package com.sellaza.widgets;

import com.sellaza.tools.Prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;

public class SSCheckBoxMenuItemBinding extends JCheckBoxMenuItem implements ActionListener {
    private String prefsKey;
    private boolean prefsDefault;

    public SSCheckBoxMenuItemBinding(String title, String prefKey, boolean defaultTo) {
        super(title, Prefs.getBoolean(prefKey, defaultTo));
        prefsKey = prefKey;
        prefsDefault = defaultTo;

        addActionListener(this);
    }

    public boolean isSelected() {
        // The fields are still null while the superclass constructor runs, so any isSelected call
        // made then returns false.
        if (prefsKey == null) {
            return false;
        }
        return Prefs.getBoolean(prefsKey, prefsDefault);
    }

    public void actionPerformed(ActionEvent e) {
        // Toggles from the stored value, not from the model, so the display follows the
        // preference; for example, a stored true becomes false.
        boolean enabled = Prefs.getBoolean(prefsKey, prefsDefault);
        Prefs.putBoolean(prefsKey, !enabled);
    }
}
