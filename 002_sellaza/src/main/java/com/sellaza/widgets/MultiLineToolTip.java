package com.sellaza.widgets;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JToolTip;
import javax.swing.plaf.basic.BasicToolTipUI;

/**
 * A tool tip that breaks its text into lines at each "\n". Components use it by returning one from
 * createToolTip.
 */
public class MultiLineToolTip extends JToolTip {

	public MultiLineToolTip() {
		super();
	}

	public void updateUI() {
		setUI(new MultiLineToolTipUI());
	}

	private static String[] getLines(JComponent c) {
		String text = ((JToolTip)c).getTipText();
		if (text == null)
			return new String[0];
		return text.split("\n");
	}

	/**
	 * Keeps the look and feel's colours, font and border, and lays the lines out one under the
	 * other, left aligned.
	 */
	static class MultiLineToolTipUI extends BasicToolTipUI {

		public void paint(Graphics g, JComponent c) {
			FontMetrics metrics = c.getFontMetrics(c.getFont());
			Insets insets = c.getInsets();
			g.setFont(c.getFont());
			g.setColor(c.getForeground());
			String[] lines = getLines(c);
			int y = insets.top + metrics.getAscent();
			for (int i = 0; i < lines.length; i++) {
				g.drawString(lines[i], insets.left + 3, y);
				y += metrics.getHeight();
			}
		}

		public Dimension getPreferredSize(JComponent c) {
			FontMetrics metrics = c.getFontMetrics(c.getFont());
			Insets insets = c.getInsets();
			String[] lines = getLines(c);
			int width = 0;
			for (int i = 0; i < lines.length; i++) {
				width = Math.max(width, metrics.stringWidth(lines[i]));
			}
			return new Dimension(width + 6 + insets.left + insets.right, lines.length * metrics.getHeight() + insets.top + insets.bottom);
		}

		public Dimension getMinimumSize(JComponent c) {
			return getPreferredSize(c);
		}

		public Dimension getMaximumSize(JComponent c) {
			return getPreferredSize(c);
		}
	}
}
