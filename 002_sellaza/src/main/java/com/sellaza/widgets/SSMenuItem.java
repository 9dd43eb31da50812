/*
 * Makes menu items play the shared button click sound, when the sound preference is on, as they
 * become armed or selected. It also has a helper that gives any component a Cut/Copy/Paste popup
 * menu. The no-argument and text constructors install ClickButtonModel, so highlighting such an
 * item also plays the sound.
 */
package com.sellaza.widgets;

import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.Translator;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class SSMenuItem extends JMenuItem {

	public SSMenuItem() {
		super();
		setModel(new ClickButtonModel());
	}

	public SSMenuItem(String text) {
		super(text);
		setModel(new ClickButtonModel());
	}

	public SSMenuItem(Action a) {
		// Keeps JMenuItem's default model, so arming makes no sound here. Only setSelected(true)
		// plays it.
		super(a);
	}


	public void setSelected(boolean value) {
		// The sound plays only when the item is turned on, and the preference is read on each
		// call.
		if( value && PrefsCache.buttonSound ) {
			SSButton.clickSound.play();
		}
		super.setSelected(value);
	}


	/**
	 * A toggle model that plays the click when the item becomes armed, that is highlighted, and
	 * not when it is disarmed.
	 */
	public class ClickButtonModel extends JToggleButton.ToggleButtonModel {
		public void setArmed(boolean value) {
			if( value && PrefsCache.buttonSound ) {
				SSButton.clickSound.play();
			}
			super.setArmed(value);
		}
	}



	public static void addCutCopyPasteMenu(Component component)
	{
		// Each call builds its own popup. The DefaultEditorKit actions work on whichever text
		// component has focus. Labels are translated, and the shortcuts use the platform menu key.
		final JPopupMenu menu = new JPopupMenu();

		JMenuItem item = new JMenuItem(new DefaultEditorKit.CutAction());
		item.setText(Translator.getString("Cut"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(item);

		item = new JMenuItem(new DefaultEditorKit.CopyAction());
		item.setText(Translator.getString("Copy"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(item);

		item = new JMenuItem(new DefaultEditorKit.PasteAction());
		item.setText(Translator.getString("Paste"));
		item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		menu.add(item);

		component.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				// The trigger is checked on both press and release because platforms differ in
				// which of the two events is the popup trigger.
				if (evt.isPopupTrigger()) {
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}

			public void mouseReleased(MouseEvent evt) {
				if (evt.isPopupTrigger()) {
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
		});
	}

}
