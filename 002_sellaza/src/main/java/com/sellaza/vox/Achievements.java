/*
 * Shows a single window of game statistics together with a rank title and badge image, all read
 * from the preferences node returned by Vox.getStatsPrefs. show builds the window once, then calls
 * update on every call so the text, rank name and badge match the stored stats before the window
 * appears. The static counters scan the node's keys by prefix and count entries whose stored
 * difficulty reaches a threshold. rankID combines those counts into a rank from 0 to 25, and
 * rankName maps that rank to a title.
 */
package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSLinkingTextPane;
import com.sellaza.widgets.TexturedPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

public class Achievements {
    /**
     * Built when the field is initialised, before the constructor body sets its location ID and
     * content.
     */
    private SSFrame                          window         = new SSFrame ("Castle Vox " + Translator.getString("Achievements"));
    private JTextPane                        infoText;
    private JScrollPane                      scrollpane;
	JLabel rankImage;
	JLabel rankName;

    
    /**
     * Created on the first show call and reused afterwards; the window is never rebuilt.
     */
    private static Achievements singleton;
    
    // ====================================================
    // Construction. 
    // ====================================================
    
    public static void show() {
        if (singleton == null) singleton = new Achievements();
        // Runs before the window is shown so that stats changed since the last display appear.
        singleton.update();
        singleton.window.show();
    }
    
    private Achievements() {
        
        window.setLocationID ("achievements");    

        // ####################################
        // Main Panel. Simple BorderLayout. 
        // ####################################
        TexturedPanel    rootPane;
        rootPane = new TexturedPanel ("Vox_Interface_background.png", true, false, new BorderLayout());
        int off = 20;
        rootPane.setBorder (BorderFactory.createEmptyBorder (off, off, off, off));

        // ####################################
        // left panel contains rank label, rank name, and badge, in vertical box layout
        // ####################################
        JPanel westPanel = new JPanel();
		westPanel.setOpaque (false);
        westPanel.setLayout (new BoxLayout (westPanel, BoxLayout.Y_AXIS));
		westPanel.setBorder (BorderFactory.createEmptyBorder (0,0,0, 20));
        JLabel label = new JLabel(Translator.getString("RankAchieved") + ":");
		label.setOpaque (false);
		label.setFont (new Font ("Verdana", Font.BOLD, 18));
		label.setAlignmentX (0.5f);
       	westPanel.add (label);

        // Reads the stats preferences during construction; update sets this text again before the
        // window is shown.
        rankName = new JLabel(rankName(rankID()));
		rankName.setOpaque (false);
		rankName.setFont (new Font ("Verdana", Font.BOLD, 24));
		rankName.setAlignmentX (0.5f);
       	westPanel.add (rankName);
       	
       	rankImage = new JLabel();
		rankImage.setOpaque (false);
		// A placeholder badge until update replaces it with the image for the current rank.
		rankImage.setIcon (new ImageIcon (GraphicsTool.getImageFromJAR ("rank0.png")));
		rankImage.setHorizontalAlignment (JLabel.CENTER);
		rankImage.setAlignmentX (0.5f);
       	rankImage.setBorder (BorderFactory.createEmptyBorder (5,0,0,0));
		westPanel.add (rankImage);


		
        // ####################################
        // center panel contains scrolling achievement text
        // ####################################

        JPanel centerPanel = new JPanel();
		centerPanel.setOpaque (false);
		
        infoText   = new SSLinkingTextPane();
        infoText.setOpaque(false);
		infoText.setBorder (BorderFactory.createEmptyBorder(2,4,2,4));
        infoText.setEditable (false);

        if (!SS.isMacintosh) infoText.setFont (GraphicsTool.getDejaFontSized(12));

        scrollpane = new JScrollPane (infoText);
        scrollpane.setOpaque (false);
        // The pane scrolls instead of growing, so pack keeps the window near 440 by 400 for the
        // text area whatever the amount of text, and the window cannot be resized.
        scrollpane.setPreferredSize (new Dimension(440, 400));
        scrollpane.setMaximumSize (new Dimension(6000, 2000));

        centerPanel.add (scrollpane);
        rootPane.add(westPanel, BorderLayout.WEST);
        rootPane.add(centerPanel, BorderLayout.CENTER);
        
        // ################################
        // Add panel to window
        // ################################

        window.setContentPane (rootPane);
        window.setResizable (false);
        // The menu bar is set on every platform and taken from the SSApp instance.
        window.setJMenuBar (SSApp.getInstance().makeCommonMenuBar(window));
        window.pack();
    }

    // ================================================================
    // Update the window
    // ================================================================

	protected void update() {
		
		// Missing keys read as 0 or the empty string, so a fresh store shows zero games and the
		// no-wins message.
		Preferences astats = Vox.getStatsPrefs();
	
		String display = Translator.getString("GamesStarted") + ": " + astats.getInt("gamesPlayed", 0);
		display += "\n" + Translator.getString("GamesWon") + ": " + astats.getInt("gamesWon", 0);
		// Per-difficulty details appear only once at least one game is won; otherwise a single
		// translated message follows the two counts.
		if (astats.getInt("gamesWon", 0) > 0) {
	        display += "\n\n" + Translator.getString("FastestWin") + ": " + astats.getInt("fastestWin", 0) + " rounds (" + astats.get("fastestWinDetails", "") + ")";
			display += "\n" + Translator.getString("LongestWin") + ": " + astats.getInt("slowestWin", 0) + " rounds (" + astats.get("slowestWinDetails", "") + ")";
			// The first block has no difficulty heading and uses threshold 1, so it counts wins on
			// any difficulty; the medium and hard blocks use thresholds 2 and 3.
			display += "\n\n" + Translator.getString("Mapsyouhavewon") + ": " + beatenMapCount(1) + "\n" + Translator.getString("Playerswonwith") + ": " + beatenPositionCount(1);
			// The dominated-maps line is left out when its count is zero.
			if (beatenAllPositionCount(1) > 0) display += "\n" + Translator.getString("mapsdominated") + ": " + beatenAllPositionCount(1);
			display += "\n\n" + Translator.getString("MediumDifficulty") + ":";
	        display += "\n" + Translator.getString("Mapsyouhavewon") + ": " + beatenMapCount(2) + "\n" + Translator.getString("Playerswonwith") + ": " + beatenPositionCount(2);
			if (beatenAllPositionCount(2) > 0) display += "\n" + Translator.getString("mapsdominated") + ": " + beatenAllPositionCount(2);
			display += "\n\n" + Translator.getString("HardDifficulty") + ":";
	        display += "\n" + Translator.getString("Mapsyouhavewon") + ": " + beatenMapCount(3) + "\n" + Translator.getString("Playerswonwith") + ": " + beatenPositionCount(3);
			if (beatenAllPositionCount(3) > 0) display += "\n" + Translator.getString("mapsdominated") + ": " + beatenAllPositionCount(3);
			// Ends with a legend of rook and star symbols followed by translated explanations.
			display += "\n\n\u265C " + Translator.getString("iconsshow") + "\n" + "\u2606" + " " + Translator.getString("starsshow") + "\n" + "\u2605" + " " + Translator.getString("starsshow2") + "\n" + "\u265C\u265C\u265C" + " " + Translator.getString("moreicons");
		}
		else {
			display += "\n\n" + Translator.getString("nowinsyet");
		}
		// Computed once here so that the name and the badge come from the same rank value.
		int rankID = rankID();
        infoText.setText (display);
		rankName.setText (rankName(rankID));
		// The badge file name follows the rank; for example, rank 6 loads rank6.png.
		rankImage.setIcon (new ImageIcon (GraphicsTool.getImageFromJAR ("rank" + rankID + ".png")));
		// Repacks because the new text and badge may change the preferred size.
		window.pack();  
	}
	
	/**
	 * Counts keys starting with wonMap_ whose stored value is at least diff, so a higher stored
	 * difficulty also counts for lower thresholds. With wonMap_a=1 and wonMap_b=3, diff 1 gives 2
	 * and diff 3 gives 1. Exceptions, such as a failing preference store, are swallowed and the
	 * count reached so far is returned, which is 0 if the keys cannot be read.
	 */
	public static int beatenMapCount(int diff) {
		int count = 0;
		Preferences astats = Vox.getStatsPrefs();
		try {
			String[] keys = astats.keys();
			for (int j=0; j<keys.length; j++) {
				if (keys[j].startsWith("wonMap_")) {
					int beatenDiff = astats.getInt (keys[j], 0);
					if (beatenDiff >= diff) count++;
				}
			}
		} catch (Exception e) {}
		return count;
	}
	/**
	 * Same scan as beatenMapCount, over keys starting with wonPos_.
	 */
	public static int beatenPositionCount(int diff) {
		int count = 0;
		Preferences astats = Vox.getStatsPrefs();
		try {
			String[] keys = astats.keys();
			for (int j=0; j<keys.length; j++) {
				if (keys[j].startsWith("wonPos_")) {
					int beatenDiff = astats.getInt (keys[j], 0);
					if (beatenDiff >= diff) count++;
				}
			}
		} catch (Exception e) {}
		return count;
	}
	/**
	 * Same scan over keys starting with wonAll_; update and rankID use this as the count of maps
	 * dominated.
	 */
	public static int beatenAllPositionCount(int diff) {
		int count = 0;
		Preferences astats = Vox.getStatsPrefs();
		try {
			String[] keys = astats.keys();
			for (int j=0; j<keys.length; j++) {
				if (keys[j].startsWith("wonAll_")) {
					int beatenDiff = astats.getInt (keys[j], 0);
					if (beatenDiff >= diff) count++;
				}
			}
		} catch (Exception e) {}
		return count;
	}
	
	/**
	 * Checks the tiers in order and returns at the first unmet threshold. Winning 0 to 3 maps
	 * gives ranks 0 to 3. With 4 or more maps won, having no medium win gives 4 and no hard win
	 * gives 5. Hard wins then step through ranks 6 to 10 at 3, 6, 10, 15 and 20. From 20 hard wins
	 * on, the wonAll_ count at any difficulty gives ranks 11 to 17. From 20 of those on, the hard
	 * wonAll_ count gives ranks 18 to 25. For example, 5 maps won with 2 of them on hard gives
	 * rank 6.
	 */
	public int rankID() {
		int mapsWon = beatenMapCount(1);
		if (mapsWon == 0) return 0;
		if (mapsWon == 1) return 1;
		if (mapsWon == 2) return 2;
		if (mapsWon == 3) return 3;
		mapsWon = beatenMapCount(2);
		if (mapsWon == 0) return 4;
		mapsWon = beatenMapCount(3);
		if (mapsWon == 0) return 5;
		if (mapsWon < 3) return 6;
		if (mapsWon < 6) return 7;
		if (mapsWon < 10) return 8;
		if (mapsWon < 15) return 9;
		if (mapsWon < 20) return 10;
		
		int mapsDominated = beatenAllPositionCount(1);
		if (mapsDominated == 0) return 11;
		if (mapsDominated == 1) return 12;
		if (mapsDominated == 2) return 13;
		if (mapsDominated == 3) return 14;
		if (mapsDominated < 8) return 15;
		if (mapsDominated < 14) return 16;
		if (mapsDominated < 20) return 17;
		
		int mapsDominatedHard = beatenAllPositionCount(3);
		if (mapsDominatedHard == 0) return 18;
		if (mapsDominatedHard == 1) return 19;
		if (mapsDominatedHard == 2) return 20;
		if (mapsDominatedHard == 3) return 21;
		if (mapsDominatedHard < 8) return 22;
		if (mapsDominatedHard < 14) return 23;
		if (mapsDominatedHard < 20) return 24;
		else return 25;
	}
	
	/**
	 * Maps each rank from 0 to 25 to a fixed English title that does not go through Translator;
	 * any other value gives "Shadow".
	 */
	public String rankName(int ID) {
		if (ID == 0) return "Pawn of the Empire";
		if (ID == 1) return "Newb Warrior";
		if (ID == 2) return "Soldier of Fortune";
		if (ID == 3) return "Sergeant at Arms";
		if (ID == 4) return "Brawny Berserker";
		if (ID == 5) return "Spearhand of Justice";
		if (ID == 6) return "Beacon of Light";
		if (ID == 7) return "Legion Commander";
		if (ID == 8) return "Honor Guard";
		if (ID == 9) return "Epic Explorer";
		if (ID == 10) return "Master Cartographer";
		if (ID == 11) return "Conquerer of Nations";
		if (ID == 12) return "Knight of the Realm";
		if (ID == 13) return "Purse of Plenty";
		if (ID == 14) return "Knight of the Garter";
		if (ID == 15) return "Solid Gold";
		if (ID == 16) return "Director of Operations";
		if (ID == 17) return "Alchemist of Empires";
		if (ID == 18) return "Chancellor of War";
		if (ID == 19) return "Esteemed Mandarin";
		if (ID == 20) return "Badass Baron";
		if (ID == 21) return "Lord of the Manor";
		if (ID == 22) return "Duke of Earl";
		if (ID == 23) return "King of the World";
		if (ID == 24) return "Shadow Sorcerer";
		if (ID == 25) return "Emperor of the Universe";
		return "Shadow";
	}
}
