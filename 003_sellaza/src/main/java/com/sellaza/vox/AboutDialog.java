/*
 * Shows one shared about window with a globe icon on the left and a read-only info pane on the
 * right holding the game description, links and a localized version line. open stores the menu
 * provider and builds the window only on the first call, so later calls repack and reshow the same
 * frame. On Mac the frame gets its own menu bar from that provider, which is why the provider has
 * to be set before the window is built.
 */
package com.sellaza.vox;

import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Strings;
import com.sellaza.tools.SystemUtil;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.InfoPane;
import com.sellaza.ui.MenuProvider;
import com.sellaza.ui.PersistentFrame;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class AboutDialog {
    private static AboutDialog instance = null;
    private PersistentFrame frame;
    private static float volume;
    private static MenuProvider menuBuilder;

    public AboutDialog() {
        buildUi();
    }

    private void buildUi(){
        JPanel panel = new JPanel(new BorderLayout());
        InfoPane info = new InfoPane();
        info.setForeground(MainMenu.beigeColor);
        panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        info.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        // Non-Mac platforms get the shared default font; on Mac the pane keeps its own font.
        if (!SystemUtil.isMac) info.setFont(FontFactory.defaultFont());
        info.setEditable(false);
        info.setText("``vox/`Lux Alliance` is a team-based same-time strategy game!\n\nCreated by the small and fuzzy ``/`Example Studio`.\n"
                + "Join the discussions in the ``forums/`User Forums`.\nIf you need help go to our ``contact/?game=vox`Tech Support`.\n\n"
                + Strings.get("Version") + " " + AppConfig.getVersion() + " " + Strings.get("releasedon") + " " + "January 31st, 2019" + "."
               );
        panel.add(new JLabel(new ImageIcon(GraphicsUtil.loadImage("globe64.png"))), BorderLayout.WEST);
        panel.add(info, BorderLayout.EAST);
        frame = new PersistentFrame(Strings.get("About")+" Lux Alliance");
        frame.setPositionKey("About");
        frame.setContentPane(panel);
        frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        frame.setResizable(false);
        // Relies on open having set menuBuilder first; constructing directly on Mac before any
        // open call would find it null.
        if (SystemUtil.isMac) frame.setJMenuBar(menuBuilder.createMenuBar(frame));
    }

    public void display() {
        frame.pack();
        frame.show();
    }

    public static void open(MenuProvider provider) {
        menuBuilder = provider;
        // The frame is built once and kept; closing disposes it, and display packs and shows it
        // again.
        if (instance == null)
              instance = new AboutDialog();
        instance.display();
    }
}
