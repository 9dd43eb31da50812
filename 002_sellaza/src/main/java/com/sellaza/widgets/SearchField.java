package com.sellaza.widgets;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * A text field for search terms. While it is empty and not focused it shows a grey hint (such as
 * "Search"); the hint is only painted, so getText stays "". Its action listeners hear Enter, and
 * with setSendsNotificationForEachKeystroke every change of the text as well.
 */
public class SearchField extends JTextField implements DocumentListener, FocusListener {

	private static final Color HINT_COLOR = Color.GRAY;

	private String hint;
	private boolean sendsNotificationForEachKeystroke = false;
	private boolean quiet = false;

	public SearchField(String hint) {
		super(12);
		this.hint = hint;
		getDocument().addDocumentListener(this);
		addFocusListener(this);
	}

	public void setSendsNotificationForEachKeystroke(boolean value) {
		sendsNotificationForEachKeystroke = value;
	}

	/**
	 * Sets the text. With quietly true the action listeners are not told of it, even when they
	 * hear each keystroke.
	 */
	public void setText(String text, boolean quietly) {
		quiet = quietly;
		try {
			setText(text);
		}
		finally {
			quiet = false;
		}
	}

	private void textChanged() {
		if (sendsNotificationForEachKeystroke && !quiet) {
			postActionEvent();
		}
	}

	public void insertUpdate(DocumentEvent e) {
		textChanged();
	}

	public void removeUpdate(DocumentEvent e) {
		textChanged();
	}

	public void changedUpdate(DocumentEvent e) {
	}

	public void focusGained(FocusEvent e) {
		repaint();
	}

	public void focusLost(FocusEvent e) {
		repaint();
	}

	public void paintComponent(Graphics g) {
		super.paintComponent(g);

		if (hint == null || hint.length() == 0 || hasFocus() || getDocument().getLength() > 0)
			return;
		// Drawn where the text would start, on the text's baseline.
		Insets insets = getInsets();
		g.setColor(HINT_COLOR);
		g.setFont(getFont());
		g.drawString(hint, insets.left + 2, insets.top + g.getFontMetrics().getAscent());
	}
}
