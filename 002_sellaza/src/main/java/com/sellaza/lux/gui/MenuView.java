/*
 * Shows a dimmed menu over the game map by swapping the window's content pane for a column of
 * buttons. takeControl must run first: it stores the current content pane, wraps this panel in a
 * new black pane and takes keyboard focus. continueGame puts the stored pane back and returns
 * focus to the map view. Buttons either call into the controller (replay, save, exit) or pass the
 * stored game pane on to the help and options screens, so those can return straight to the game.
 * After handlers that leave the menu, cleanUp releases the window, controller and stored pane.
 */
package com.sellaza.lux.gui;

import com.sellaza.tools.SS;
import com.sellaza.widgets.AquaButton;
import com.sellaza.widgets.SSFrame;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class MenuView extends JPanel implements MouseListener, KeyListener {
	SSFrame boardWindow;
	Container oldContentPane;
	GameControllerGUI control;
	private AquaButton saveButton;
	
	public MenuView(SSFrame window, GameControllerGUI control) {
		setBackground(Color.BLACK);
		boardWindow = window;
		this.control = control;
		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));
		
		// Buttons are 200 px narrower than the map, and the map height minus 100 is split into
		// eight slots. For example, a 600 px tall map gives (600 - 100) / 8 = 62 px per button.
		// Only six buttons are added, so the column does not fill the whole height.
		int buttonWidth = control.luxView.mapWidth - 200;
		int menuItems = 8;
		int buttonHeight = (control.luxView.mapHeight - 100) / menuItems;
		

		int bufferHeight = 100;
		// Top margin of 100 px, matched by the strut added after the last button.
		buttonPanel.add(Box.createVerticalStrut(bufferHeight));
		
		AquaButton button = new AquaButton(false, buttonWidth, buttonHeight, "Continue Game", 0, GameControllerGUI.buttonColor);
		button.setIcon("/continue.png", "/continueHOT.png");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				continueGame();
			}
		});
		buttonPanel.add(button);

		buttonPanel.add(Box.createVerticalStrut(5));

		button = new AquaButton(false, buttonWidth, buttonHeight, "Restart Map", 0, GameControllerGUI.buttonColor);
		button.setIcon("/restart.png", "/restartHOT.png");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// restart first restores the game pane and then asks the controller to replay the
				// map, so the replay happens with the map showing.
				restart();
				cleanUp();
			}
		});
		buttonPanel.add(button);

		buttonPanel.add(Box.createVerticalStrut(5));

		button = new AquaButton(false, buttonWidth, buttonHeight, "Instructions", 0, GameControllerGUI.buttonColor);
		button.setIcon("/instructions.png", "/instructionsHOT.png");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showHelp();
				cleanUp();
			}
		});
		buttonPanel.add(button);

		buttonPanel.add(Box.createVerticalStrut(5));

		button = new AquaButton(false, buttonWidth, buttonHeight, "Save Game", 0, GameControllerGUI.buttonColor);
		button.setIcon("/save.png", "/saveHOT.png");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// No cleanUp here: the menu stays open, and saveGame relabels the button in place.
				saveGame();
			}
		});
		buttonPanel.add(button);

		buttonPanel.add(Box.createVerticalStrut(5));
		// Kept so saveGame can change this button's label after a successful save.
		saveButton = button;
		
		button = new AquaButton(false, buttonWidth, buttonHeight, "Exit Game", 0, GameControllerGUI.buttonColor);
		button.setIcon("/exit.png", "/exitHOT.png");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				exitGame();
				cleanUp();
			}
		});
		buttonPanel.add(button);

		buttonPanel.add(Box.createVerticalStrut(5));

		button = new AquaButton(false, buttonWidth, buttonHeight, "Options", 0, GameControllerGUI.buttonColor);
		button.setIcon("/options.png", "/optionsHOT.png");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				optionsMenu();
				cleanUp();
			}
		});
		buttonPanel.add(button);
		buttonPanel.add(Box.createVerticalStrut(5));

		buttonPanel.add(Box.createVerticalGlue());
		buttonPanel.add(Box.createVerticalStrut(bufferHeight));
		buttonPanel.add(Box.createVerticalGlue());

		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Because buttonWidth is mapWidth - 200, this works out to 100 px on each side, which
		// centres the column.
		int bufferWidth = Math.max(0, (control.luxView.mapWidth - buttonWidth) / 2);
		add(Box.createHorizontalStrut(bufferWidth));
		add(buttonPanel);
		add(Box.createHorizontalStrut(bufferWidth));

		// Focus plus the key listener let Escape return to the game.
		setFocusable(true);
		addKeyListener(this);
	}
	
	public void takeControl() {
		// Must run before continueGame, which puts this stored pane back.
		oldContentPane = boardWindow.getContentPane();
		SS.debug("MenuView setting oldContentPane = " + oldContentPane);

		setMaximumSize(new Dimension(control.luxView.mapWidth, control.luxView.mapHeight));
		setPreferredSize(new Dimension(control.luxView.mapWidth, control.luxView.mapHeight));

		JPanel contentPane = new JPanel();
		contentPane.setBackground(Color.BLACK);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(this);
		// validate makes the window lay out the new pane before it is repainted.
		boardWindow.setContentPane(contentPane);
		boardWindow.validate();
		repaint();
		requestFocus();
	}

	public void continueGame() {
		boardWindow.setContentPane(oldContentPane);
		boardWindow.validate();
		control.luxView.requestFocus();
	}
	
	public void restart() {
		continueGame();
		control.clickReplayMap();
	}
	
	public void nextMap() {
		continueGame();
		control.clickNextMap();
	}

	public void saveGame() {
		// The label changes only when the controller reports success. Titles longer than 14
		// characters are cut to 14 and followed by "..", so a 20-character title shows its first
		// 14 characters and "..".
		if(control.saveGame()) {
			String title = control.ops.boardTitle();
			if(title.length() > 14) {
				title = title.substring(0, 14) + "..";
			}
			saveButton.setText("Saved as: "+ title + " round " + control.world.gameRound);
			saveButton.revalidate();
			saveButton.repaint();
		}
	}
	
	public void exitGame() {
		control.kill(control);
	}
	public void toggleFullscreen() {
		continueGame();
		control.toggleFullscreen();
		// Goes back to the game, switches screen mode, then has the controller reopen the menu
		// inline.
		control.showMenuInline();
	}	
	public void showHelp() {
		// Passes the stored game pane rather than this menu, so leaving the help screen skips back
		// past the menu.
		new MenuViewHelp(boardWindow, control).takeControl(oldContentPane);
	}
	public void optionsMenu(){
		new MenuViewOptions(boardWindow, control).takeControl(oldContentPane);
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
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			continueGame();
		}
	}

	public boolean isFocusable() {
		return true;
	}

	/**
	 * Paints the map view into this panel, then covers the clip area with black at alpha 200 of
	 * 255, dimming the map behind the buttons.
	 */
	public void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D)graphics;
		
		control.luxView.paintComponent(g);
		g.setColor(new Color(0,0,0,200));
		g.fill(g.getClipBounds());
	}

	// Drop the held references and stop listening for keys
	private void cleanUp() {
		oldContentPane = null;
		boardWindow = null;
		control = null;
		removeKeyListener(this);
	}
}
