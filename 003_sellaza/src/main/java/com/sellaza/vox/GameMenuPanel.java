/*
 * Pause menu that takes over the game frame's content pane and hands it back when play resumes.
 * display() saves the current content pane and puts up a black wrapper holding this panel.
 * restoreContentPane() puts the saved pane back and gives focus to the map. Each of the six
 * stacked buttons forwards to the GameClientFrame passed in. Exit, restart and preferences then
 * call clearReferences(), which nulls the frame, game and saved pane. paintComponent draws the map
 * behind the buttons and dims it.
 */
package com.sellaza.vox;

import com.sellaza.C.AquaButton;
import com.sellaza.C.PersistentFrame;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Strings;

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

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

@SuppressWarnings("serial")
public class GameMenuPanel extends JPanel implements MouseListener, KeyListener
{
    PersistentFrame window;
    /**
     * Set by display(); read by restoreContentPane() and passed on by openPreferences().
     */
    Container oldContentPane;
    GameClientFrame game;
    /**
     * Kept so saveGame() can relabel the button; in the constructor, a local of the same name
     * hides this field until it is assigned.
     */
    private AquaButton saveButton;

    public GameMenuPanel(PersistentFrame frame, GameClientFrame game)
    {
        setBackground(Color.black);
        window = frame;
        this.game = game;

        JPanel center = new JPanel();
        center.setOpaque(false);
        center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));

        // Button width is the smaller of map and screen width minus 200; a 1200-wide map on a 1440
        // screen gives 1000. Height is the smaller height minus 100, split into eighths; 700/8
        // truncates to 87.
        int usedWidth = Math.min(game.mapPanel.mapWidth-200, Toolkit.getDefaultToolkit().getScreenSize().width-200);
		int usedHeight = Math.min(game.mapPanel.mapHeight-100, Toolkit.getDefaultToolkit().getScreenSize().height-100)/8;

		int standardStrut = 100;
		center.add(Box.createVerticalStrut(standardStrut));

        AquaButton exitButton = new AquaButton(false, usedWidth, usedHeight, Strings.translate("ExitGame"), 0, GameClientFrame.accentColor);
		exitButton.setImages("/exit.png", "/exitHOT.png");
        exitButton.addActionListener(new ActionListener() {
                // exitGame() runs before clearReferences() because it still needs the game
                // reference.
                public void actionPerformed(ActionEvent event) {exitGame();	clearReferences();}});
		center.add(exitButton);
		center.add(Box.createVerticalStrut(5));

		AquaButton restartButton = new AquaButton(false, usedWidth, usedHeight, Strings.translate("RestartGame"), 0, GameClientFrame.accentColor);
		restartButton.setImages("/restart.png", "/restartHOT.png");
		restartButton.addActionListener(new ActionListener() {
			// restartGame() needs the window and saved pane, so the references are cleared only
			// afterwards.
			public void actionPerformed(ActionEvent event) {restartGame();clearReferences();}});
		center.add(restartButton);
		center.add(Box.createVerticalStrut(5));

        AquaButton instructButton = new AquaButton(false, usedWidth, usedHeight, Strings.translate("Instructions"), 0, GameClientFrame.accentColor);
		instructButton.setImages("/instructions.png", "/instructionsHOT.png");
        instructButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent event) {MainMenu.openInstructions();}});
		center.add(instructButton);
		center.add(Box.createVerticalStrut(5));

        AquaButton optionsButton = new AquaButton(false, usedWidth, usedHeight, Strings.translate("Preferences"), 0, GameClientFrame.accentColor);
		optionsButton.setImages("/options.png", "/optionsHOT.png");
        optionsButton.addActionListener(new ActionListener() {
                // openPreferences() hands the saved pane to OptionsPanel before clearReferences()
                // nulls it.
                public void actionPerformed(ActionEvent event) {openPreferences();clearReferences();}});
		center.add(optionsButton);
		center.add(Box.createVerticalStrut(5));

        AquaButton saveButton = new AquaButton(false, usedWidth, usedHeight, Strings.translate("SaveGame"), 0, GameClientFrame.accentColor);
		saveButton.setImages("/save.png", "/saveHOT.png");
        saveButton.addActionListener(new ActionListener() {
                // Saving keeps the references, so the menu stays open and shows the new label.
                public void actionPerformed(ActionEvent event) {saveGame();}});
		center.add(saveButton);
		center.add(Box.createVerticalStrut(5));
        this.saveButton = saveButton;

        AquaButton continueButton = new AquaButton(false, usedWidth, usedHeight, Strings.translate("ContinueGame"), 0, GameClientFrame.accentColor);
		continueButton.setImages("/continue.png", "/continueHOT.png");
		continueButton.addActionListener(new ActionListener() {
			// Continue restores the game without clearing, so the same menu can be displayed
			// again.
			public void actionPerformed(ActionEvent event) {restoreContentPane();}});
		center.add(continueButton);
  		center.add(Box.createVerticalStrut(5));
      	center.add(Box.createVerticalGlue());
		center.add(Box.createVerticalStrut(standardStrut));
        center.add(Box.createVerticalGlue());

		this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));

		// Half of the leftover width on each side centres the column; with the numbers above,
		// min(200, 440)/2 gives 100. The value is floored at 0.
		int standardHalfStrut = Math.max(0,(Math.min(game.mapPanel.mapWidth-usedWidth, Toolkit.getDefaultToolkit().getScreenSize().width-usedWidth)/2));
		this.add(Box.createHorizontalStrut(standardHalfStrut));
  		this.add(center);
		this.add(Box.createHorizontalStrut(standardHalfStrut));

		// Focus plus the key listener let Escape close the menu once display() requests focus.
		setFocusable(true);
		addKeyListener(this);
    }

    // Replaces the window's content with this menu, remembering the previous content
    public void display()
    {
        // The current pane must be captured before setContentPane replaces it.
        oldContentPane = window.getContentPane();
        Platform.debug("MenuView setting oldContentPane = " + oldContentPane);

  		// Sized to the map so the dimmed map painted behind the buttons fills the view.
  		this.setMaximumSize(new Dimension(game.mapPanel.mapWidth,game.mapPanel.mapHeight));
  		this.setPreferredSize(new Dimension(game.mapPanel.mapWidth,game.mapPanel.mapHeight));

		JPanel view = new JPanel();
		view.setBackground(Color.black);
		view.setLayout(new BoxLayout(view, BoxLayout.Y_AXIS));
		view.add(this);

        window.setContentPane(view); window.validate();
		repaint();
		requestFocus();
    }

	public void restoreContentPane()
	{
		window.setContentPane(oldContentPane);
		window.validate();
        // Focus goes back to the map panel so its key handling resumes.
        game.mapPanel.requestFocus();
	}

    public void restartGame()
    {
        restoreContentPane();
		game.restartGame();
    }

	public void dismiss()
	{
		restoreContentPane();
	}

	public void saveGame()
	{
		if (game.trySaveGame())
		{
			String gameName2 = game.game.gameName;
			// Names longer than 14 characters are cut to their first 14 plus "..", keeping the
			// label short.
			if (gameName2.length() > 14)
			{
				gameName2 = gameName2.substring(0, 14) + "..";
			}
			this.saveButton.setText("Saved as: " + gameName2 + " round "+game.game2.currentRound);
			saveButton.revalidate();
			saveButton.repaint();
 		}
	}

    public void exitGame()
    {
		game.terminate();
    }

    public void startNewGame()
    {
        restoreContentPane();
		// The game's content is restored before full screen is toggled and the game's menu is
		// shown.
		game.toggleFullScreen();
		game.showMenu();
    }

    public void onHidden()
    {
    }

	public void openPreferences()
	{
		OptionsPanel options = new OptionsPanel(window, game);
      	options.show(oldContentPane);
 	}

    public void mousePressed(MouseEvent event) {}
    public void mouseClicked(MouseEvent event) {}
    public void mouseReleased(MouseEvent event) {}
    public void mouseEntered(MouseEvent event) {}
    public void mouseExited(MouseEvent event) {}
    public void keyPressed(KeyEvent event)
    {
        if (event.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            restoreContentPane();
        }
    }
    public void keyReleased(KeyEvent event) {}
    public void keyTyped(KeyEvent event)
    {
		if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {restoreContentPane();}
    }
    public boolean isFocusable()
    {
        return true;
    }

    // Draws the map dimmed behind the menu
    public void paintComponent(Graphics g)
    {
    	Graphics2D g2 = (Graphics2D) g;
		// Alpha 200 of 255 leaves the map faintly visible.
		final Color tranclucentBlack = new Color(0,0,0,200);
		
		// The map is painted straight into this panel's graphics, and then only the clip area is
		// covered, so each repaint dims just the region being redrawn.
		game.mapPanel.paintComponent(g2);
		g2.setColor(tranclucentBlack);
		g2.fill(g2.getClipBounds());
    }

    private void clearReferences()
    {
    	oldContentPane = null;
        window = null;
		game = null;
		// Removing the listener stops Escape from reaching restoreContentPane(), which reads the
		// fields just cleared.
		this.removeKeyListener(this);
    }

}
