package com.sellaza.widgets;

import com.sellaza.lux.gui.EnterCodeWindow;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.SwingTool;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JComponent;

public class SSLink extends JComponent implements MouseListener {

	/**
	 * Always stored with a scheme prefix by setText.
	 */
	private String URL;

	private String displayText;

	/**
	 * Set from the global font in setText and set again in paint with the font actually used.
	 */
	private int prefWidth=0;
	private boolean prefWidthSetInPaint=false;

	private static Color normalColor = new Color(71,88,175);
	private static Color highlightedColor = new Color(160,0,0);

	private static Cursor cursor = new Cursor(Cursor.HAND_CURSOR);

	private static Font defaultFont; // Looked up once, on first construction

	public SSLink(String URL) {
		// URLs of 70 or more characters are cut to their first 67 plus "...", which is 70 in all.
		// A 69-character URL is shown in full.
		this( URL, URL.length()<70 ? URL : URL.substring(0,67)+"..." );
	}


	public SSLink(String URL, String displayText) {
		if (URL.equals("http://vendor.example//") ) URL = "http://vendor.example"; // Normalize an old style of link.

		setBorder(null);
		setForeground(normalColor);
		if (defaultFont == null) {
			defaultFont = SwingTool.getGlobalFont();
		}
		setCursor(cursor);
		addMouseListener(this);

		setText(URL, displayText);
	}

	public void setText(String URL,String displayText) {
		boolean updating = URL!=null;

		this.displayText = displayText;

		if (URL.toLowerCase().startsWith("http://") || URL.toLowerCase().startsWith("https://"))
			this.URL = URL;
		else
			this.URL = "http://"+URL;

		// Width equals the text width and height is fixed at 14. The same size is used for
		// minimum, maximum and preferred.
		prefWidth = getFontMetrics(defaultFont).stringWidth(this.displayText)+0;
		setMinimumSize(new Dimension(prefWidth,14));
		setMaximumSize(new Dimension(prefWidth,14));
		setPreferredSize(new Dimension(prefWidth,14));

		// Compares the argument before the prefix is added, so the tooltip shows the URL as the
		// caller passed it.
		if (URL.equals(displayText)) {
			setToolTipText(null);
		}
		else {
			setToolTipText(URL);
		}

		if (updating) {
			repaint();
			revalidate();
		}
	}

	public void setText(String text) {
		setText(text,text);
	}


	public boolean isFocusable() {
		return false;
	}

	public void paint(Graphics badg) {
		if (URL.equals("http://")) return; // http:// is our code for a bad link, but we shouldn't display bad links.

		Graphics2D g=(Graphics2D)badg;

		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);


		g.setColor(getForeground());
		// The baseline is at y=11 and the underline at y=12, both inside the 14-pixel height.
		g.drawString(displayText, 0, 11);
		prefWidth = getFontMetrics(g.getFont()).stringWidth(displayText)+0;
		prefWidthSetInPaint = true;
		g.drawLine(0,12,prefWidth,12);
	}



	public void mousePressed(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	/**
	 * Hovering switches to the highlight color. mouseExited restores it.
	 */
	public void mouseEntered(MouseEvent e) {
		setForeground(highlightedColor);
		repaint();
	}
	public void mouseExited(MouseEvent e) {
		setForeground(normalColor);
		repaint();
	}

	public void mouseClicked(MouseEvent e) {
		// This marker value opens EnterCodeWindow instead of a browser. It is tested before the
		// bare-prefix check.
		if ("http://Registration Window".equals(URL)) {
			EnterCodeWindow.show(SSApp.getInstance());
		}
		else {
			if (URL.equals("http://")) return; // http:// is our code for a bad link, but we shouldn't do anything on the click
			BrowserLauncher.openURL(URL);
			mouseExited(e); // Reset the highlight after opening the link.
		}
	}

	public void actionPerformed(ActionEvent e) {
		// Opens the URL straight away, without the marker and bare-prefix checks in mouseClicked.
		BrowserLauncher.openURL(URL);
	}


	/**
	 * Returns the stored URL with its prefix. toString returns the display text.
	 */
	public String getText() {
		return URL;
	}

	public String toString() {
		return displayText;
	}
}
