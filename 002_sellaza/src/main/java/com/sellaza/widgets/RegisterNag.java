/*
 * Builds and immediately shows a fixed-size, centered frame that shows a marketing image above a
 * row of buttons, prompting the user to buy, enter a code or dismiss. The constructor picks the
 * localized texts from the image name, the statistics key and the app name, then wires each
 * button. Dismissing, or buying when no code button is shown, hides the frame. Calling
 * terminateOnClose after construction makes dismissal, buying (in that case) and closing the
 * window end the application.
 */
package com.sellaza.widgets;

import com.sellaza.lux.gui.EnterCodeWindow;
import com.sellaza.lux.gui.UpdateController;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class RegisterNag implements WindowListener {

    private SSFrame window;
    private SSButton defaultButton = null;

    public RegisterNag(String imagefile, String statsKey) {
        this(imagefile, statsKey, true, true);
    }

    public RegisterNag(String imagefile, String statsKey, final boolean defaultIsBuy, final boolean showNoThanks) {
        this(imagefile, statsKey, defaultIsBuy, showNoThanks, false);
    }

    /**
     * The two flags decide which role the right-hand default button plays, and whether the left
     * button and the code-entry button are added. Each string below is a lookup key for
     * Translator, not display text.
     */
    public RegisterNag(String imagefile, final String statsKey, final boolean defaultIsBuy, final boolean showNoThanks, final boolean showMiddleButton) {
        JPanel contentPanel = new JPanel(new BorderLayout());

        JPanel buttonPanel = new JPanel(new GridLayout(1, 2));

        // Example: "Marketing_DemoOver.jpg" gives title key "Luxitorloseit"; any other image keeps
        // the default key.
        String titleString = "UnlimitedFunAwaitsYou";
        if (imagefile.equals("Marketing_DemoOver.jpg")) {
            titleString = "Luxitorloseit";
        }

        String regString = "I Want All The Maps";
        // Case-sensitive test: an image name without "map", such as "Marketing_DemoOver.jpg",
        // gives "Support The Troops". A short name of "Lux" overrides both choices.
        if (imagefile.indexOf("map") == -1) {
            regString = "Support The Troops";
        }
        if ("Lux".equals(SSApp.shortName())) {
            regString = "RegisterLuxNow";
        }

        String noString = "NoThanks";
        if (statsKey.equals("closing")) {
            noString = "ByeBye";
        }

        final SSButton noThanksButton;
        final SSButton registerButton;
        final SSButton ignoreButton;
        final SSButton middleButton;
        // The default button always goes in the right-hand panel, so this swap decides whether buy
        // or dismiss sits on the right and fires on Enter; the other button takes the left slot.
        if(defaultIsBuy) {
            defaultButton = new SSButton(Translator.getString(regString));
            noThanksButton = new SSButton(Translator.getString(noString));
            registerButton = defaultButton;
            ignoreButton = noThanksButton;
            middleButton = new SSButton(Translator.getString("EnterCodeShort"));
        } else {
            defaultButton = new SSButton(Translator.getString(noString));
            noThanksButton = new SSButton(Translator.getString(regString));
            registerButton = noThanksButton;
            ignoreButton = defaultButton;
            middleButton = new SSButton(Translator.getString("EnterCodeShort"));
        }

        // The flag is read when the button is clicked, not now, so a later terminateOnClose call
        // still takes effect.
        ignoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                window.hide();
                if(terminateOnClose) {
                    SSApp.getInstance().terminate();
                }
            }
        });
        JPanel noThanksPanel = new JPanel();
        noThanksPanel.setBorder(BorderFactory.createEmptyBorder(5, 20, 5, 0));
        noThanksPanel.add(noThanksButton);
        // The dismiss-role button is skipped only when it is the left button; with defaultIsBuy
        // false it is the default button and is always added.
        if (showNoThanks) {
            buttonPanel.add(noThanksPanel);
        }

        middleButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                EnterCodeWindow.show(SSApp.getInstance());
            }
        });
        JPanel middlePanel = new JPanel();
        middlePanel.setBorder(BorderFactory.createEmptyBorder(5, 10, 5, 10));
        // GridLayout with one fixed row adds columns as needed, so up to three panels fit in a
        // single row.
        if (showMiddleButton) {
            middlePanel.add(middleButton);
            buttonPanel.add(middlePanel);
        }

        // With the code-entry button shown, the frame stays open after the buy page is opened, so
        // a code can then be entered in the same session.
        registerButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                UpdateController.gotoBuy(statsKey);
                if (!showMiddleButton) {
                    window.hide();
                    if(terminateOnClose) {
                        SSApp.getInstance().terminate();
                    }
                }
            }
        });

        JPanel defaultPanel = new JPanel();
        defaultPanel.setBorder(BorderFactory.createEmptyBorder(5, 0, 5, 20));
        defaultPanel.add(defaultButton);
        buttonPanel.add(defaultPanel);

        contentPanel.setBorder(null);
        buttonPanel.setBorder(null);

        JLabel regImage = new JLabel();
        regImage.setIcon(new ImageIcon(GraphicsTool.getImageFromJAR(imagefile)));
        contentPanel.add(regImage, BorderLayout.NORTH);
        contentPanel.add(buttonPanel, BorderLayout.SOUTH);

        window = new SSFrame(Translator.getString(titleString));
        window.setLocationID("alwaysCenter");
        window.setContentPane(contentPanel);
        window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        window.setResizable(false);
        if (SS.isMacintosh) {
            window.setJMenuBar(SSApp.getInstance().makeCommonMenuBar(window));
        }
        window.pack();
        window.show();
        // The default button is set after the frame is shown, so Enter activates it from then on.
        window.getRootPane().setDefaultButton(defaultButton);
    }

    public static void hideAll() {
    }

    private boolean terminateOnClose = false;
    /**
     * Must run after the constructor, since it uses the window the constructor created; calling it
     * twice registers this listener twice.
     */
    public void terminateOnClose() {
        terminateOnClose = true;
        window.addWindowListener(this);
    }

    /**
     * These handlers run only once terminateOnClose has added this listener; hiding via a button
     * does not close the window, so the buttons end the app themselves.
     */
    public void windowClosing(WindowEvent e) {
        if (terminateOnClose) {
            SSApp.getInstance().terminate();
        }
    }

    public void windowClosed(WindowEvent e) {
        if (terminateOnClose) {
            SSApp.getInstance().terminate();
        }
    }
    public void windowDeactivated(WindowEvent e) {
    }
    public void windowDeiconified(WindowEvent e) {
    }
    public void windowIconified(WindowEvent e) {
    }
    public void windowOpened(WindowEvent e) {
    }
    public void windowActivated(WindowEvent e) {
    }


}
