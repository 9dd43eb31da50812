/*
 * Asks a yes or no question in a plain frame instead of a modal dialog, so other windows stay
 * usable while it is open. The message is wrapped at 60 characters and shown beside the default
 * option-pane icon, with No and Yes buttons at the bottom right. Yes runs the given Runnable and
 * then closes the frame. No only closes it. The frame opens relative to whichever window has
 * keyboard focus.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;

import java.awt.BorderLayout;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This is supposed to be like SSOptionPane, but it doesn't freeze all the other windows when
 * it opens up.
 */
public class SSNonModalOptionPane
{
	public static void showYesNoDialog(String title, String message, final Runnable yesRunnable)
	{
		final SSFrame frame = new SSFrame(title);
		frame.setResizable(false);

		JLabel label = new JLabel(StringTool.wrapLines(message, 60, true));
		label.setHorizontalAlignment(SwingConstants.LEFT);
		label.setBorder(BorderFactory.createEmptyBorder(0,25,0,0));

		SSButton noButton = new SSButton( Translator.getString("No") );
		noButton.addActionListener(new ActionListener()
		{  public void actionPerformed(ActionEvent e)
		    { frame.setVisible(false); frame.dispose();
		    }
	    });
		SSButton yesButton = new SSButton( Translator.getString("Yes") );
		yesButton.addActionListener(new ActionListener()
		{  public void actionPerformed(ActionEvent e)
		    { yesRunnable.run(); frame.setVisible(false); frame.dispose();
		    }
	    });

		JPanel buttonPanel = new JPanel();
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(noButton);
		buttonPanel.add(yesButton);
		buttonPanel.setBorder(BorderFactory.createEmptyBorder(0,0,5,5));

		JPanel contentPane = new JPanel(new BorderLayout() );
		contentPane.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));
		contentPane.add(new JLabel(SSOptionPane.getDefaultIcon()), BorderLayout.WEST);
		contentPane.add(label,BorderLayout.CENTER);
		contentPane.add(buttonPanel, BorderLayout.PAGE_END);
		contentPane.setOpaque(true);
		frame.setContentPane(contentPane);

		// On Macintosh a frame has no menu bar of its own, so the shared menu bar is attached to
		// keep the app menus available while this frame has focus.
		if (SS.isMacintosh)
			frame.setJMenuBar( LuxController.getInstance().makeCommonMenuBar(frame) );

        frame.setLocationRelativeTo(KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow());

		frame.pack();
		frame.setVisible(true);

		// Yes becomes the default button, so pressing Enter answers Yes.
		frame.getRootPane().setDefaultButton( yesButton );
	}



}
