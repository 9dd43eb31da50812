/*
 * An in-game options overlay that swaps itself into the frame's content pane, drawn over a dimmed
 * copy of the map. Buttons and sliders write player preferences to Prefs and apply them at once.
 * continueGame puts back the pane that takeControl saved, so takeControl must run first. cleanUp
 * drops the window, controller and saved-pane references, so a used instance is not shown again.
 * Switching fullscreen builds a fresh instance on the controller's new window and hands it the
 * saved pane.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.LuxWorld;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.AquaButton;
import com.sellaza.widgets.MusicEngine;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSLabel;
import com.sellaza.widgets.SSSlider;
import com.sellaza.widgets.SoundEffect;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Listens for input only after takeControl registers it. Of the handlers, only keyPressed acts.
 */
public class MenuViewOptions extends JPanel implements MouseListener, KeyListener {

	/**
	 * The window whose content pane is swapped. toggleFullscreen replaces it with the controller's
	 * window after the switch.
	 */
	SSFrame boardWindow;
	/**
	 * The pane that was showing before the menu. takeControl sets it and continueGame restores it.
	 */
	Container oldContentPane;
	GameControllerGUI control;

	public MenuViewOptions(SSFrame window, GameControllerGUI control) {
		setBackground(Color.BLACK);

		boardWindow = window;
		this.control = control;

		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(false);
		buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.Y_AXIS));

		// Sizes come from the map view. For example, a 1000x700 map gives buttons 800 wide and
		// (700-300)/8 = 50 high.
		int menuItems = 8;
		int buttonWidth = control.luxView.mapWidth-200;
		int buttonHeight = (control.luxView.mapHeight-300)/menuItems;
		int bufferHeight = 100;

		buttonPanel.add(Box.createVerticalStrut(bufferHeight));

		AquaButton button;

		button = new AquaButton(false, buttonWidth, buttonHeight, "Continue Game", 0, GameControllerGUI.buttonColor);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.setIcon("/continue.png", "/continueHOT.png");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				continueGame();
				// continueGame must come first, because it reads oldContentPane and boardWindow,
				// and cleanUp sets both to null.
				cleanUp();
			}
		});
		buttonPanel.add(button);
		buttonPanel.add(Box.createVerticalStrut(5));

		// The button starts pressed only when the stored value is 1. The listener maps 0 to 1 and
		// anything else to 0.
		button = new AquaButton(false, buttonWidth, buttonHeight, "Auto-Advance Armies", (Prefs.getInt("armyAdvancement", 0) == 1), 0, GameControllerGUI.buttonColor);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Prefs.getInt("armyAdvancement", 0) == 0) {
					Prefs.putInt("armyAdvancement", 1);
				} else {
					Prefs.putInt("armyAdvancement", 0);
				}
			}
		});
		buttonPanel.add(button);
		JLabel tipLabel = new JLabel("     Hold SHIFT to change Auto-Advance on the fly.");
		tipLabel.setForeground(Color.WHITE);
		tipLabel.setFont(new Font(tipLabel.getFont().getName(), Font.BOLD, tipLabel.getFont().getSize()));
		tipLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonPanel.add(tipLabel);
		
		buttonPanel.add(Box.createVerticalStrut(5));

		// The button starts pressed only when the stored value is 2. A click stores 0 if the value
		// is 2 and stores 2 otherwise, so a stored 1 becomes 2.
		button = new AquaButton(false, buttonWidth, buttonHeight, "Attack-Till-Dead", (Prefs.getInt("perAttackClick", 0) == 2), 0, GameControllerGUI.buttonColor);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (Prefs.getInt("perAttackClick", 0) == 2) {
					Prefs.putInt("perAttackClick", 0);
				} else {
					Prefs.putInt("perAttackClick", 2);
				}
			}
		});
		buttonPanel.add(button);
		tipLabel = new JLabel("     Hold CONTROL to change Attack-till-Dead on the fly.");
		tipLabel.setForeground(Color.WHITE);
		tipLabel.setFont(new Font(tipLabel.getFont().getName(), Font.BOLD, tipLabel.getFont().getSize()));
		tipLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonPanel.add(tipLabel);

		buttonPanel.add(Box.createVerticalStrut(5));

		// The starting state reflects the controller's current fullscreen flag, not a stored pref.
		button = new AquaButton(false, buttonWidth, buttonHeight, "Fullscreen", control.fullscreen, 0, GameControllerGUI.buttonColor);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				toggleFullscreen();
			}
		});
		buttonPanel.add(button);

		// Slider captions are set at 80% of the button height, so 50 gives 40.
		int fontSize = (int)(((float)buttonHeight) * 0.8);

		// Ranges from 0 to 180, with major ticks every 30, which gives seven marks. Only the two
		// ends carry text labels.
		SSSlider musicVolume = new SSSlider(0, 180);
		musicVolume.setOpaque(false);
		musicVolume.setValue(Prefs.getInt("musicVolume", MusicEngine.DEFAULT_VOLUME));
		musicVolume.setMaximumSize(new Dimension(330, 1000));
		musicVolume.setMajorTickSpacing(30);
		musicVolume.setMinorTickSpacing(10);
		musicVolume.setPaintTicks(true);
		musicVolume.setSnapToTicks(false);
		musicVolume.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		Hashtable labelTable = new Hashtable();
		labelTable.put( new Integer( musicVolume.getMinimum() ), new SSLabel(Translator.getString("off"), Color.WHITE) );
		labelTable.put( new Integer( musicVolume.getMaximum() ), new SSLabel(Translator.getString("loud"),	Color.WHITE) );
		musicVolume.setLabelTable(labelTable);
		musicVolume.setPaintLabels(true);
		// Fires on every change, including while the knob is dragged. The pref is stored before
		// setVolume, which takes no argument, is called.
		musicVolume.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Prefs.putInt("musicVolume", musicVolume.getValue());
				MusicEngine.setVolume();
			}
		});
		JLabel sliderLabel = new JLabel("Music:  ");
		sliderLabel.setForeground(GameControllerGUI.buttonColor);
		sliderLabel.setFont(AquaButton.getFontSized(fontSize));
		JPanel sliderPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
		sliderPanel.setOpaque(false);
		sliderPanel.add(sliderLabel);
		sliderPanel.add(musicVolume);
		buttonPanel.add(sliderPanel);

		SSSlider soundVolume = new SSSlider(0, 180);
		soundVolume.setOpaque(false);
		soundVolume.setValue(Prefs.getInt("volume", 100));
		soundVolume.setMaximumSize(new Dimension(330, 1000));
		soundVolume.setMajorTickSpacing(30);
		soundVolume.setMinorTickSpacing(10);
		soundVolume.setPaintTicks(true);
		soundVolume.setSnapToTicks(false);
		soundVolume.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		soundVolume.setAlignmentY(Component.CENTER_ALIGNMENT);
		labelTable = new Hashtable();
		labelTable.put( new Integer( soundVolume.getMinimum() ), new SSLabel(Translator.getString("off"), Color.WHITE) );
		labelTable.put( new Integer( soundVolume.getMaximum() ), new SSLabel(Translator.getString("loud"),	Color.WHITE) );
		soundVolume.setLabelTable(labelTable);
		soundVolume.setPaintLabels(true);
		// The slider value is divided by 100 for the effect volume, so 100 gives 1.0 and 180 gives
		// 1.8. The statics are reloaded after the new pref is written.
		soundVolume.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				SS.debug("Set sound effect volume to be "+(soundVolume.getValue()/100.0));
				Prefs.putInt("volume", soundVolume.getValue());
				SoundEffect.setSoundVolume(soundVolume.getValue()/100.0);
				PrefsCache.reloadStatics();
			}
		});
		sliderLabel = new JLabel("Sound:  ");
		sliderLabel.setForeground(GameControllerGUI.buttonColor);
		sliderLabel.setFont(AquaButton.getFontSized(fontSize));
		sliderPanel = new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
		sliderPanel.setOpaque(false);
		sliderPanel.add(sliderLabel);
		sliderPanel.add(soundVolume);
		sliderPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonPanel.add(sliderPanel);

		buttonPanel.add(Box.createVerticalStrut(5));

		// The value is a delay, so the low end (10) is labelled fast and the high end (1010) slow.
		// The default is 400.
		SSSlider computerSpeed = new SSSlider(10, 1010);
		computerSpeed.setOpaque(false);
		computerSpeed.setValue(Prefs.getInt("agentDelay", 400));
		computerSpeed.setMaximumSize(new Dimension(330, 1000));
		computerSpeed.setMajorTickSpacing(150);
		computerSpeed.setMinorTickSpacing(50);
		computerSpeed.setPaintTicks(true);
		computerSpeed.setSnapToTicks(false);
		computerSpeed.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		labelTable = new Hashtable();
		labelTable.put(new Integer(computerSpeed.getMinimum()), new SSLabel(Translator.getString("fast"), Color.WHITE));
		labelTable.put(new Integer(computerSpeed.getMaximum()), new SSLabel(Translator.getString("slow"), Color.WHITE));
		computerSpeed.setLabelTable(labelTable);
		computerSpeed.setPaintLabels(true);
		// Stores the delay and pushes the same value to LuxWorld right away, so the change applies
		// without a restart.
		computerSpeed.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				Prefs.putInt("agentDelay", computerSpeed.getValue());
				LuxWorld.setDelay(computerSpeed.getValue());
			}
		});
		sliderLabel = new JLabel("Speed:  ");
		sliderLabel.setForeground(GameControllerGUI.buttonColor);
		sliderLabel.setFont(AquaButton.getFontSized(fontSize));
		sliderPanel = new JPanel();
		sliderPanel.setLayout(new BoxLayout(sliderPanel, BoxLayout.X_AXIS));
		sliderPanel.setOpaque(false);
		sliderPanel.add(sliderLabel);
		sliderPanel.add(computerSpeed);
		sliderPanel.setAlignmentX(Component.CENTER_ALIGNMENT);
		buttonPanel.add(sliderPanel);


		button = new AquaButton(false, buttonWidth, buttonHeight, Translator.getString("MoreOptions"), 0, GameControllerGUI.buttonColor);
		button.setAlignmentX(Component.CENTER_ALIGNMENT);
		button.setIcon("/options.png", "/optionsHOT.png");
		// Captures the constructor's controller for the listener, separate from the field that
		// cleanUp clears.
		final GameControllerGUI controlF = control;
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// On systems other than Macintosh, fullscreen is switched off before the
				// preferences window opens. This also rebuilds the menu on the new window.
				if (!SS.isMacintosh && controlF.fullscreen) {
					toggleFullscreen();
				}
				PreferencesWindow.show();
			}
		});
		buttonPanel.add(button);

		// Push all the buttons to the top/center
		buttonPanel.add(Box.createVerticalGlue());

		buttonPanel.add(Box.createVerticalStrut(bufferHeight));


		setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
		// Centres the button column. With the 1000-wide map and 800-wide buttons, each side gets
		// 100. Math.max keeps the strut from going negative when the buttons are wider than the
		// map.
		int bufferWidth = Math.max(0, (control.luxView.mapWidth-buttonWidth)/2);
		add(Box.createHorizontalStrut(bufferWidth));
		add(buttonPanel);
		add(Box.createHorizontalStrut(bufferWidth));
		add(Box.createHorizontalGlue());
	}

	/**
	 * Wraps this panel in a new black vertical content pane sized to the map and installs it on
	 * the window. The argument must be the pane to restore later. requestFocus lets keyPressed
	 * receive Escape.
	 */
	public void takeControl(Container oldContentPane) {
		this.oldContentPane = oldContentPane;
		addMouseListener(this);
		addKeyListener(this);
		setMaximumSize(new Dimension(control.luxView.mapWidth, control.luxView.mapHeight));
		setPreferredSize(new Dimension(control.luxView.mapWidth, control.luxView.mapHeight));

		JPanel contentPane = new JPanel();
		contentPane.setBackground(Color.BLACK);
		contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.Y_AXIS));
		contentPane.add(this);
		boardWindow.setContentPane(contentPane);
		boardWindow.validate();
		repaint();
		requestFocus();
	}

	/**
	 * Restores the saved pane and returns focus to the map view. It does not clear references, so
	 * callers that are done with this instance follow it with cleanUp.
	 */
	public void continueGame() {
		boardWindow.setContentPane(oldContentPane);
		boardWindow.validate();
		control.luxView.requestFocus();
	}
	
	/**
	 * Restores the game first so the controller switches on the real game pane. It then takes the
	 * controller's possibly new window and opens a fresh menu on it, reusing the saved pane. Last,
	 * it retires this instance.
	 */
	public void toggleFullscreen() {
		continueGame();
		control.toggleFullscreen();
		boardWindow = control.boardWindow;
		boardWindow.validate();
		MenuViewOptions viewOptions = new MenuViewOptions(boardWindow, control);
		viewOptions.takeControl(oldContentPane);
		cleanUp();
	}
	
	// Mouse Listening
	public void mousePressed(MouseEvent e) {}
	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e) {}
	public void mouseExited(MouseEvent e) {}
	
	
	// Keyboard Listening
	public void keyPressed(KeyEvent e) {
		// Escape restores the game pane but, unlike the Continue button, does not call cleanUp.
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
			continueGame();
		}
	}
	public void keyReleased(KeyEvent e) {}	
	public void keyTyped(KeyEvent e) {}
	
	
	// Painting
	@Override
	public void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D)graphics;
		
		// Paints the map underneath, then covers the clip area with black at alpha 200 of 255.
		// This dims the map while leaving it faintly visible.
		control.luxView.paintComponent(g);
		
		g.setColor(new Color(0, 0, 0, 200));
		g.fill(g.getClipBounds());
	}
	
	/**
	 * Only the key listener is removed here. After this call the instance is not to be shown or
	 * continued again, because continueGame and paintComponent read the fields cleared here.
	 */
	private void cleanUp() {
		oldContentPane = null;
		boardWindow = null;
		control = null;
		
		removeKeyListener(this);
	}
	
}
