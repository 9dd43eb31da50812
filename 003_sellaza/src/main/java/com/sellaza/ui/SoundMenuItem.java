/*
 * Plays the SoundEffects sound on selection through setSelected. The string and no-argument
 * constructors also install SoundToggleModel, which plays it on arming. Both do so only while
 * Settings.soundsEnabled is set. A separate static helper attaches the same cut, copy and paste
 * popup that EditPopupMenus builds.
 */
package com.sellaza.ui;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

import com.sellaza.tools.Settings;
import com.sellaza.tools.Strings;
import sound.SoundEffects;

// A JMenuItem that plays a sound when it is selected or armed.

// The sound is only played if Settings.soundsEnabled is true.
public class SoundMenuItem extends JMenuItem
{
    public SoundMenuItem()
    {
        setModel(new SoundToggleModel());
    }

    public SoundMenuItem(String s)
    {
        super(s);
        setModel(new SoundToggleModel());
    }

    /**
     * Keeps the default model set by super(a), so arming this item plays nothing, and only
     * setSelected plays the sound.
     */
    public SoundMenuItem(Action a)
    {
        super(a);
    }

    /**
     * The sound plays before the state changes and only when selecting; clearing the selection is
     * silent.
     */
    public void setSelected(boolean b)
    {
        if (b && Settings.soundsEnabled)
            SoundEffects.play();
        super.setSelected(b);
    }

    /**
     * Each call creates its own menu and listener; press and release are both checked because
     * platforms differ in which of them is the popup trigger.
     */
    public static void attachEditPopup(Component popupComponent)
    {
        // Create a popup menu with cut, copy and paste
        final JPopupMenu menu = new JPopupMenu();
        JMenuItem item;

        item = new JMenuItem(new DefaultEditorKit.CutAction());
        item.setText(Strings.translate("Cut"));
        item.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menu.add(item);

        item = new JMenuItem(new DefaultEditorKit.CopyAction());
        item.setText(Strings.translate("Copy"));
        item.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menu.add(item);

        item = new JMenuItem(new DefaultEditorKit.PasteAction());
        item.setText(Strings.translate("Paste"));
        item.setAccelerator(KeyStroke.getKeyStroke(java.awt.event.KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
        menu.add(item);

        MouseListener popupListener = new MouseAdapter()
        {
            public void mousePressed(MouseEvent e)
            {
                if (e.isPopupTrigger())
                    menu.show(e.getComponent(), e.getX(), e.getY());
            }

            public void mouseReleased(MouseEvent e)
            {
                if (e.isPopupTrigger())
                    menu.show(e.getComponent(), e.getX(), e.getY());
            }
        };
        popupComponent.addMouseListener(popupListener);
    }

    // prevents sound from playing unless Settings.soundsEnabled is true.
    public class SoundToggleModel extends JToggleButton.ToggleButtonModel
    {
        /**
         * Swing arms a menu item as the pointer or keyboard moves onto it, so the sound plays
         * during navigation, not only on clicks.
         */
        public void setArmed(boolean b)
        {
            if (b && Settings.soundsEnabled)
                SoundEffects.play();
            super.setArmed(b);
        }
    }
}
