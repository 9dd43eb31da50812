/*
 * Attaches a right-click Cut, Copy and Paste menu to any component. The items use the Swing editor
 * kit's text actions, which act on the focused text component, and are labelled through Translator
 * with shortcuts built from the platform's menu key. One menu instance is made per call and shown
 * at the mouse position.
 */
package com.sellaza.widgets;

import com.sellaza.tools.Translator;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

public class SSPopupMenu
{
	/** This produces a right click menu for Cut, Copy and Paste. */
	static public void addCutCopyPasteMenu(Component component)
	{
		final JPopupMenu menu = new JPopupMenu();
		JMenuItem item;
		item = new JMenuItem(new DefaultEditorKit.CutAction());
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
		component.addMouseListener(new MouseAdapter()
		{
			// The popup trigger is checked on both press and release because platforms differ on
			// which of the two reports isPopupTrigger as true; checking both makes the menu open
			// everywhere.
			public void mousePressed(MouseEvent evt)
			{
				if (evt.isPopupTrigger())
				{
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
			public void mouseReleased(MouseEvent evt)
			{
				if (evt.isPopupTrigger())
				{
					menu.show(evt.getComponent(), evt.getX(), evt.getY());
				}
			}
		});
	}
}
