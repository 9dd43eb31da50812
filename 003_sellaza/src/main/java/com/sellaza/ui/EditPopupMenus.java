/*
 * Attaches a right-click menu of cut, copy and paste to a component. The three items wrap the
 * standard Swing text actions, which act on whichever text component has focus. Their shortcuts
 * use the platform's menu key, such as Control or Command.
 */
package com.sellaza.ui;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.text.DefaultEditorKit;

import com.sellaza.tools.Strings;

public class EditPopupMenus
{
    /**
     * Each call builds a new menu and adds another mouse listener, so calling it twice on one
     * component leaves two listeners.
     */
    public static void installPopup(Component comp)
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

        // Add listener to the component so it can bring up the popup menu.
        MouseListener popupListener = new MouseAdapter()
        {
            // Both press and release are checked because platforms differ in which of the two
            // events reports isPopupTrigger.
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
        comp.addMouseListener(popupListener);
    }
}
