/*
 * Tells the user that a newer version exists. It beeps, then asks in a yes or no dialog showing
 * the version number and the list of changes. Only a Yes answer opens the application download
 * page.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSOptionPane;

import javax.swing.JOptionPane;

public class UpdateAvailableWindow {
    public static void show(Object bridge, float versionFloat, String news) {
        System.out.println("Lux -> update available");
        SS.beep();
        if ( SSOptionPane.showConfirmDialog(null, Translator.getString("UpdatedVersionAvailable") + "\n\n"
            + Translator.getString("Version") + ": " + versionFloat + "\n"
            + Translator.getString("Changes") + ": " + news + "\n\n"
            + Translator.getString("UpdateDownloadQuestion"),
            Translator.getString("UpdateAvailable"),
            JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION ) {
            UpdateController.gotoAppDownload();
        }
    }
    public static void hide() {
    }

}
