/*
 * Wraps Swing's JOptionPane so that every message, confirm, input and option dialog shows one
 * shared globe icon, and most of them wrap their text at LINE_LENGTH characters through
 * StringTool.wrapLines. The shorter overloads fill in defaults and pass down to a fuller overload,
 * so wrapping, icon choice and parent lookup each sit in one place. getDefaultIcon loads the image
 * on first use and keeps it in a static field for all later dialogs. showMultiLineInputDialog
 * builds its own modal dialog, because JOptionPane has no multi-line text entry.
 */
package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.Translator;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;

public class SSOptionPane
{
	private static int LINE_LENGTH = 60;
	static private Icon ssoptionIcon = null;
	public static final int ERROR_MESSAGE = JOptionPane.ERROR_MESSAGE;
	public static final int INFORMATION_MESSAGE = JOptionPane.INFORMATION_MESSAGE;
	public static final int YES_OPTION = JOptionPane.YES_OPTION;
	public static final int CANCEL_OPTION = JOptionPane.CANCEL_OPTION;
	public static final int YES_NO_CANCEL_OPTION = JOptionPane.YES_NO_CANCEL_OPTION;


	/**
	 * Shows the given options with the default icon and returns the index of the chosen option, or
	 * JOptionPane.CLOSED_OPTION (-1) if the dialog is closed; the text is passed through without
	 * wrapping.
	 */
	static public int showOptionDialog(Component parentComponent, Object text, String title,	Object[] options, Object defaultOption)
	{
		return JOptionPane.showOptionDialog(parentComponent, text, title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, getDefaultIcon(), options, defaultOption); 
	}

	/**
	 * The first option, "RegisterOnline", is index 0, so the buy handler runs only for that
	 * choice; choosing OK (index 1) or closing the dialog (-1) just returns.
	 */
	static public void showRegistrationDialog(String title, String message, Object component, String statsKey, SSOptionPaneBuyHandler buyHandler)
	{
		Object[] options = new Object[] {Translator.getString("RegisterOnline"), Translator.getString("OK")};
		int result = JOptionPane.showOptionDialog((Component)component, StringTool.wrapLines(message, LINE_LENGTH), title, JOptionPane.DEFAULT_OPTION, JOptionPane.INFORMATION_MESSAGE, getDefaultIcon(), options, options[0]);
		if (result == 0)
		{
			buyHandler.gotoBuyHandler(statsKey);
		}
	}

	static public String showInputDialog(Component parentComponent, Object message)
	{
		return showInputDialog(parentComponent, message, "");
	}
	static public String showInputDialog(Component parentComponent, Object message, Object initialSelectionValue)
	{
		// With no selection values JOptionPane shows a free text field, so the result is a String,
		// or null if the user cancels.
		return (String)showInputDialog(parentComponent, message, null, JOptionPane.INFORMATION_MESSAGE, null, null, initialSelectionValue);
	}
	static public Object showInputDialog(Component parentComponent, Object message, String title, int messageType, Icon icon, Object[] selectionValues,Object initialSelectionValue)
	{
		// The icon argument is replaced here, so callers always get the default icon whatever they
		// pass.
		icon = getDefaultIcon();		
		return JOptionPane.showInputDialog(parentComponent, StringTool.wrapLines(message, LINE_LENGTH), title, messageType, icon, selectionValues, initialSelectionValue);
	}

	static public int showYesNoDialog(String title, String message)
	{
		return (JOptionPane.showConfirmDialog(null, StringTool.wrapLines(message, LINE_LENGTH), title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, getDefaultIcon()));
	}

	static public int showYesNoDialog(Component parent, String title, String message)
	{
		return (JOptionPane.showConfirmDialog(parent, StringTool.wrapLines(message, LINE_LENGTH), title, JOptionPane.YES_NO_OPTION, JOptionPane.INFORMATION_MESSAGE, getDefaultIcon()));
	}
	static public int showConfirmDialog(Component parentComponent, Object message, String title, int optionType)
	{
		return (JOptionPane.showConfirmDialog(parentComponent, StringTool.wrapLines(message, LINE_LENGTH), title, optionType, JOptionPane.INFORMATION_MESSAGE, getDefaultIcon()));
	}
	static public void showMessageDialog(String message)
	{
		showMessageDialog(message, null);
	}
	static public void showMessageWithTitle(String message, String title)
	{
		showMessageDialog(message, title);
	}
	static public void showMessageDialog(String message, String title)
	{
		showMessageDialog(null, message, title, JOptionPane.INFORMATION_MESSAGE);
	}
	static public void showMessageDialog(Component parentComponent, Object message)
	{
		showMessageDialog(parentComponent, message, null, JOptionPane.INFORMATION_MESSAGE);
	}
	static public void showMessageDialog(Component parentComponent, Object message, String title, int messageType)
	{
		// With no parent the dialog is placed over the focused window instead; getFocusedWindow
		// may itself return null, and JOptionPane then falls back to its own shared frame.
		if (parentComponent == null)
		{
			System.out.println("SSOptionPane: redirecting parentComponent");
			parentComponent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		}
		JOptionPane.showMessageDialog(parentComponent, StringTool.wrapLines(message, LINE_LENGTH), title, messageType, getDefaultIcon());
	}

	/**
	 * Loaded lazily and cached, so the image is read from the JAR at most once across all the
	 * dialogs here.
	 */
	static public Icon getDefaultIcon()
	{
		if (ssoptionIcon == null)
		{
			ssoptionIcon = new ImageIcon(GraphicsTool.getImageFromJAR("globe64.png"));
		}
		return ssoptionIcon;
	}

	public static String showMultiLineInputDialog(final Frame parentComponent, String message, String defaultText)
	{
		String data = null;
		
		// Local dialog class that reads message from the enclosing method; since it is modal,
		// showing it blocks until one of the buttons or the close box disposes it.
		class GetData extends JDialog implements ActionListener
		{
			JTextPane ta = new JTextPane();
			JButton btnOK = new JButton ("   OK   ");
			JButton btnCancel = new JButton ("Cancel");
			
			/**
			 * Stays null unless OK is pressed, which is how the caller tells cancel from an empty
			 * entry.
			 */
			String str = null;
			
			public GetData(Frame parentComponent, String defaultText)
			{
				ta.setText(defaultText == null ? "" : defaultText);
				ta.setPreferredSize(new Dimension(400,100));
				ta.setBorder(BorderFactory.createEmptyBorder(2,2,0,2));
				
				setModal(true);
				setResizable(false);
				getContentPane().setLayout(new BorderLayout());
				((JPanel)getContentPane()).setBorder(BorderFactory.createEmptyBorder(20,20,20,20));
				
				setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				// Offsets of 250 and 105 from the parent's centre put the top-left corner so that
				// a dialog about 500 by 210 pixels sits centred over the parent.
				setLocation(parentComponent.getX() + parentComponent.getWidth() / 2 - 250, parentComponent.getY() + parentComponent.getHeight() / 2 - 105);
				JLabel label;
				JPanel rightSide = new JPanel(new BorderLayout());
				label = new JLabel(message);
				label.setBorder(BorderFactory.createEmptyBorder(0,0,4,0));
				rightSide.add(label, BorderLayout.NORTH);
				rightSide.add(new JScrollPane(ta), BorderLayout.CENTER);
				label = new JLabel(SSOptionPane.getDefaultIcon());
				label.setBorder(BorderFactory.createEmptyBorder(0,0,0,20));
				label.setVerticalAlignment(SwingConstants.TOP);
				getContentPane().add(label, BorderLayout.WEST);
				getContentPane().add(rightSide, BorderLayout.CENTER);
				JPanel jp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
				btnOK.addActionListener(this);
				btnCancel.addActionListener(this);
				jp.add(btnCancel);
				jp.add(btnOK);
				getContentPane().add(jp, BorderLayout.SOUTH);
				// pack must come before setVisible so the dialog has its final size when shown;
				// setVisible(true) on a modal dialog does not return until dispose runs.
				pack();
				setVisible(true);
			}
			public void actionPerformed(ActionEvent ae)
			{
				// Cancel and OK both dispose the dialog, but only OK copies the text, so Cancel
				// leaves str null.
				if(ae.getSource() == btnOK)
				{
					str = ta.getText();
				}
				
				dispose();
			}
			public String getData()
			{
				return str;
			}
		}
		// The constructor returns only after the dialog is closed, so getData already holds the
		// final result: the typed text for OK, or null for Cancel or the close box.
		data = new GetData(parentComponent, defaultText).getData();
		return data;
	}
}
