/*
 * Shows a paged instructions screen over the dimmed map. takeControl stores the pane to return to
 * and installs this panel directly as the window's content pane. The Continue button or Escape
 * puts that pane back. pageNumber cycles through pages 0 to 3 via the Next button and the Right
 * and Left keys, and paintComponent draws the image for the current page.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.widgets.AquaButton;
import com.sellaza.widgets.SSFrame;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPanel;

public class MenuViewHelp extends JPanel implements MouseListener, KeyListener {
	SSFrame boardWindow;
	Container oldContentPane;
	GameControllerGUI control;
	/**
	 * Current page. pageForward and pageBack keep it within 0..3.
	 */
	private int pageNumber = 0;
	
	public MenuViewHelp(SSFrame window, GameControllerGUI control) {
		setBackground(Color.BLACK);
		boardWindow = window;
		this.control = control;
		
		int buttonWidth = 350;
		int buttonHeight = 50;
		

		AquaButton buttonContinue = new AquaButton(false, buttonWidth, buttonHeight, "Continue Game", 0, GameControllerGUI.buttonColor);
	    buttonContinue.setAlignmentX(.5f);
	    buttonContinue.setIcon("/continue.png", "/continueHOT.png");
	    buttonContinue.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				continueGame();
				cleanUp();
			}
		});

		AquaButton buttonNext = new AquaButton(false, buttonWidth, buttonHeight, "Next Page", 0, GameControllerGUI.buttonColor);
		buttonNext.setAlignmentX(.5f);
		buttonNext.setIcon("/instructions.png", "/instructionsHOT.png");
		buttonNext.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				pageForward();
				repaint();
			}
		});
		

		// With absolute positioning, both buttons sit at y 460. Continue starts 350 px left of
		// centre, so its 350 px width ends at the centre; Next starts 50 px right of centre.
		setLayout(null);
		int midpoint = control.luxView.mapWidth / 2;
		buttonContinue.setLocation(midpoint-350, 460);
		add(buttonContinue);
		buttonNext.setLocation(midpoint+50, 460);
		add(buttonNext);
	}
	
	/**
	 * The caller supplies the pane to restore, normally the game pane that MenuView stored.
	 */
	public void takeControl(Container oldContentPane) {
		this.oldContentPane = oldContentPane;
		addMouseListener(this);
		addKeyListener(this);
		
		setMaximumSize(new Dimension(control.luxView.mapWidth, control.luxView.mapHeight));
		setSize(new Dimension(control.luxView.mapWidth, control.luxView.mapHeight));
		setPreferredSize(new Dimension(control.luxView.mapWidth, control.luxView.mapHeight));
		
		int screenWidth = (int)Toolkit.getDefaultToolkit().getScreenSize().getWidth();
		
		// Unlike MenuView, this panel becomes the content pane itself instead of being wrapped.
		boardWindow.setContentPane(this);
		boardWindow.validate();
		repaint();
		requestFocus();
	}

	public void continueGame() {
		boardWindow.setContentPane(oldContentPane);
		boardWindow.validate();
		control.luxView.requestFocus();
	}
	
	public void mousePressed(MouseEvent e) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			continueGame();
		} else if ( e.getKeyCode() == KeyEvent.VK_RIGHT) {
			pageForward();
			repaint();
		} else if ( e.getKeyCode() == KeyEvent.VK_LEFT) {
			pageBack();
			repaint();
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Darkens the map the same way MenuView does, then draws the page image over it.
	 */
	public void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D)graphics;
		
		control.luxView.paintComponent(g);
		g.setColor(new Color(0,0,0,200));
		g.fill(g.getClipBounds());

		// For example, a map 1200 px wide puts the image's left edge at 600 - 500 = 100.
		int x = control.luxView.mapWidth / 2 - 500;
		// Page 3 appends "MAC" or "WIN" depending on the platform, for example
		// Instructions_P3WIN.png; other pages use just the number, such as Instructions_P1.png.
		g.drawImage(GraphicsTool.getImageFromJAR("Instructions_P" + pageNumber + (pageNumber == 3 ? (SS.isMacintosh ? "MAC" : "WIN") : "") + ".png"), x, 0, null);
	}

	// Drop the held references and stop listening for keys
	private void cleanUp() {
		oldContentPane = null;
		boardWindow = null;
		control = null;
		removeKeyListener(this);
	}
	
	private void pageForward() {
		// Wraps from page 3 back to 0.
		pageNumber = (pageNumber+1) % 4;
	}
	private void pageBack() {
		pageNumber = (pageNumber-1);
		// Wraps from page 0 back to 3.
		if(pageNumber < 0) {
			pageNumber = 3;
		}
	}
}
