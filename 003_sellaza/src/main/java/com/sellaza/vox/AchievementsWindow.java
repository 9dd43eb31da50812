/*
 * Shows a single shared window with the win statistics read from the preferences node that
 * LuxLauncher.getStats() returns, next to a rank title and icon. show() builds the window on its
 * first call, then always calls refreshStats(), which rebuilds the text and works out the rank
 * again before the frame appears. The three static counters scan every key in the stats node for a
 * prefix and count entries whose stored difficulty is at least the one asked for.
 * computeRankIndex() walks those counts down a ladder of thresholds to an index from 0 to 25,
 * which picks both the title from getRankTitle() and the "rankN.png" image.
 */
package com.sellaza.vox;

import com.sellaza.C.AppConfig;
import com.sellaza.C.HyperlinkLabel;
import com.sellaza.C.ImagePanel;
import com.sellaza.C.InfoPane;
import com.sellaza.C.PersistentFrame;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Strings;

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
import javax.swing.SwingConstants;

// Computes the player's rank from the stored win statistics
// and displays it together with those statistics.
public class AchievementsWindow
{

	private PersistentFrame window;
	private JTextPane statsPane;
	private JScrollPane scrollPane;
	/**
	 * Package-private labels that refreshStats() overwrites each time the window is shown.
	 */
	JLabel rankIcon;
	JLabel rankTitle;
	private HyperlinkLabel menuBar;

	/**
	 * Created lazily by show() and reused afterwards, so later calls only refresh the existing
	 * frame.
	 */
	private static AchievementsWindow instance = null;

	/*
	 * Creating the window
	 */
	public static void show()
	{
		if (instance == null)
		{
			instance = new AchievementsWindow();
		}

		// Refresh its stats
		instance.refreshStats();

		// Shown only after refreshStats() has repacked the frame, so the window opens at the size
		// of the new text.
		instance.window.show();
	}

	/*
	 * Private as we are following singleton
	 */
	@SuppressWarnings("serial")
	private AchievementsWindow()
	{
		window = new PersistentFrame("Lux Alliance " + Strings.translate("Achievements"));
		window.setPositionKey("achievements");

		// Get a content pane, set its properties
		ImagePanel content = new ImagePanel("Vox_Interface_background.png", true, false, new BorderLayout());
		// Same 20-pixel empty margin on all four sides of the background panel.
		int buffer = 20;
		content.setBorder(BorderFactory.createEmptyBorder(buffer, buffer, buffer, buffer));

	    // the left panel for rank		
		JPanel rankPanel = new JPanel();
		rankPanel.setOpaque(false);
		rankPanel.setLayout(new BoxLayout(rankPanel, BoxLayout.Y_AXIS));
	    // The right border keeps the rank column 20 pixels away from the statistics text.
	    rankPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 20));

	    JLabel rankHeading = new JLabel(Strings.translate("RankAchieved") + ":");  // Rank Achieved
	    rankHeading.setOpaque(false);
	    rankHeading.setFont(new Font("Verdana", Font.BOLD, 18));
	    rankHeading.setAlignmentX(0.5f);
	    rankPanel.add(rankHeading);

	    // Rank Title
		int i = computeRankIndex();
		// The title starts from the current rank, but the icon below always starts as rank0.png;
		// show() calls refreshStats() right after construction, which swaps in the matching
		// rankN.png.
		rankTitle = new JLabel(getRankTitle(i));
		rankTitle.setOpaque(false);
		rankTitle.setFont(new Font("Verdana", Font.BOLD, 24));
		rankTitle.setAlignmentX(0.5f);
		rankPanel.add(rankTitle);

		// Rank icon
		rankIcon = new JLabel();
		rankIcon.setOpaque(false);
		rankIcon.setIcon(new ImageIcon(GraphicsUtil.getImage("rank0.png")));
		rankIcon.setHorizontalAlignment(SwingConstants.CENTER);
		rankIcon.setAlignmentX(0.5f);
		rankIcon.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		rankPanel.add(rankIcon);		
		
		// Rank text panel
		JPanel textPanel = new JPanel();
		textPanel.setOpaque(false);

		statsPane = new InfoPane();
		statsPane.setOpaque(false);
	    statsPane.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		statsPane.setEditable(false);

		// Only non-Mac platforms get the explicit 12-point font; on Mac the InfoPane keeps its own
		// font.
		if (!Platform.isMac)
		{
			statsPane.setFont(GraphicsUtil.getFont(12));
		}

		scrollPane = new JScrollPane(statsPane);
		scrollPane.setOpaque(false);
		// The window cannot be resized, so this preferred size fixes the text area at 440x400 and
		// the scroll pane handles longer text.
		scrollPane.setPreferredSize(new Dimension(440, 400));
		scrollPane.setMaximumSize(new Dimension(6000, 2000));
		textPanel.add(scrollPane);
		
		content.add(rankPanel, BorderLayout.WEST);
		content.add(textPanel, BorderLayout.CENTER);

		// Setup the window
		window.setContentPane(content);
		window.setResizable(false);
		// On Mac the menu bar is attached to this frame as well.
		if (Platform.isMac)
		{
			window.setJMenuBar(AppConfig.getMenuProvider().createMenuBar(window));
		}
		window.pack();
	}

	protected void refreshStats()
	{
		Preferences stats = LuxLauncher.getStats();

		// Easy mode
		String text = Strings.translate("GamesStarted") + ": " + stats.getInt("gamesPlayed", 0);
		text += "\n" + Strings.translate("GamesWon") + ": " + stats.getInt("gamesWon", 0);

		// With no wins recorded, the text stops after the two counts and the "nowinsyet" message
		// is appended instead.
		if (stats.getInt("gamesWon", 0) > 0)
		{
			// Round counts default to 0 and the detail strings default to empty when the keys are
			// missing.
			text +=     "\n\n" + Strings.translate("FastestWin" ) + ": " + stats.getInt("fastestWin",   0) + " rounds (" + stats.get("fastestWinDetails", "") + ")";
			text += "\n" + Strings.translate("LongestWin") + ": " + stats.getInt("slowestWin",   0) + " rounds (" + stats.get("slowestWinDetails", "") + ")";
			
		    // The minimum difficulty is inclusive, so a map stored as won at level 3 is counted in
		    // the easy, medium and hard lines.
		    text +=     "\n\n" + Strings.translate("Mapsyouhavewon") + ": " + countMapsWon(1);
		    text += "\n"+Strings.translate("Playerswonwith") + ": " + countPositionsWon(1);
			// Shown only when non-zero; each call to the counter rescans every key in the stats
			// node.
			if (countMapsDominated(1) > 0)
			{
			    text +=     "\n"+Strings.translate("mapsdominated")+": " + countMapsDominated(1);
			}

		    // Medium mode
		    text +=     "\n\n"+Strings.translate("MediumDifficulty") + ":";
		    text += "\n" + Strings.translate("Mapsyouhavewon") + ": " + countMapsWon(2);
		    text += "\n"+Strings.translate("Playerswonwith") + ": " + countPositionsWon(2);
			if (countMapsDominated(2) > 0)
			{
			    text += "\n"+Strings.translate("mapsdominated")+": " + countMapsDominated(2);
			}

		    // Hard mode
		    text +=     "\n\n"+Strings.translate("HardDifficulty") + ":";
		    text += "\n" + Strings.translate("Mapsyouhavewon") + ": " + countMapsWon(3);
		    text += "\n"+Strings.translate("Playerswonwith") + ": " + countPositionsWon(3);
			if (countMapsDominated(3) > 0)
			{
			    text +=     "\n"+Strings.translate("mapsdominated")+": " + countMapsDominated(3);
			}

			// Appends a legend that pairs Unicode rook and star symbols with translated
			// explanations.
			text +=    "\n\n" +  "\u265C " + Strings.translate("iconsshow") + "\n"
					+ "\u2606" + " " + Strings.translate("starsshow") + "\n"
					+ "\u2605" + " " + Strings.translate("starsshow2") + "\n"
					+ "\u265C\u265C\u265C" + " " + Strings.translate("moreicons");
		}
		else
		{
		    text +=     "\n\n" + Strings.translate("nowinsyet");
		}

		// The rank is worked out again here so the title and icon follow the current stats; index
		// 7, for example, loads rank7.png.
		int i2 = computeRankIndex();
		statsPane.setText(text);
		rankTitle.setText(getRankTitle(i2));
		rankIcon.setIcon(new ImageIcon(GraphicsUtil.getImage("rank" + i2 + ".png")));
		// The frame is repacked because the text length and the icon can change between calls.
		window.pack();
	}

	// How many maps of at least this difficulty you won?
	public static int countMapsWon(int minDifficulty)
	{
		// Counts keys starting with "wonMap_" whose value is at least minDifficulty; with
		// wonMap_a=1 and wonMap_b=3, a minimum of 2 gives 1.
		int i = 0;					
		Preferences stats = LuxLauncher.getStats();
		try
		{  
			// Any exception from reading the keys or values ends the scan, and the count reached
			// so far is returned, which is 0 if keys() itself fails.
			String keys[] = stats.keys();
			for (int j = 0; j < keys.length; j++)
			{
				if (keys[j].startsWith("wonMap_"))
				{
					// getInt returns the default 0 for a value that is not an integer, so such
					// keys never count when minDifficulty is 1 or more.
					if (stats.getInt(keys[j], 0) >= minDifficulty)
					{
						i++;		
					}
				}
			}
		}
		catch (Exception oops) {}
		
		return i;
	}

	// How many player positions you won with at least this difficulty?
	public static int countPositionsWon(int minDifficulty)
	{
		// Same inclusive scan, over keys starting with "wonPos_".
		int i = 0;
		Preferences stats = LuxLauncher.getStats();
		try 
		{
			String keys[] = stats.keys();
			for (int j = 0; j < keys.length; j++)
			{
				if (keys[j].startsWith("wonPos_"))
				{
					if (stats.getInt(keys[j], 0) >= minDifficulty)
					{
						i++;		
					}
				}	
			}
		}
		catch (Exception oops) {}			
		
		return i;
	}

	// How many maps you dominated at least this difficulty?
	public static int countMapsDominated(int minDifficulty)
	{
		// Same inclusive scan, over keys starting with "wonAll_".
		int i = 0;
		Preferences stats = LuxLauncher.getStats();
		try
		{
			String keys[] = stats.keys();
			for (int j = 0; j < keys.length; j++)
			{
				if (keys[j].startsWith("wonAll_"))
				{
					if (stats.getInt(keys[j], 0) >= minDifficulty)
					{
						i++;		
					}
				}
			}
		}
		catch (Exception oops) {}
		
		return i;
	}

	// Rank ladder: easy map wins, then medium and hard wins, then easy and hard dominations
	public int computeRankIndex()
	{
		// Trace: 5 maps won, one of them stored at level 2, none at level 3, gives 5. The check at
		// 0..3 does not match, the medium count is 1, and the hard count is 0.
		int i = countMapsWon(1);

  		if (i == 0)
  		{
			// Pawn of the Empire
			return 0;
  		}		
  		if (i == 1)
  		{
  			// Newb Warrior
			return 1;
  		}		
  		if (i == 2)
  		{
			return 2;
		}
 
		if (i == 3)
		{
			return 3;
		}
		
		// Do I have a medium win?
		if (countMapsWon(2) == 0)
		{
		    return 4;
		}
		
		
		// Hard-win bands: 1-2 gives 6, 3-5 gives 7, 6-9 gives 8, 10-14 gives 9 and 15-19 gives 10;
		// 20 or more moves on to dominations.
		i = countMapsWon(3);
		if (i == 0)
		{
		    return 5;
		}
		if (i < 3)
		{
		    return 6;
		}
		if (i < 6)
		{
		    return 7;
		}
		if (i < 10)
		{
		    return 8;
		}
		if (i < 15)
		{
		    return 9;
		}
		if (i < 20)
		{
		    return 10;
		}
		
		// Dominations at any difficulty: 0 to 3 map one-to-one to 11 to 14, 4-7 gives 15, 8-13
		// gives 16 and 14-19 gives 17.
		i = countMapsDominated(1);
		if (i == 0)
		{
		    return 11;
		}
		if (i == 1)
		{
		    return 12;
		}
		if (i == 2)
		{
		    return 13;
		}
		if (i == 3)
		{
		    return 14;
		}
		if (i < 8)
		{
		    return 15;
		}
		if (i < 14)
		{
		    return 16;
		}
		if (i < 20)
		{
		    return 17;
		}
		
		// Hard dominations use the same bands, shifted to 18 to 24; 20 or more gives the top index
		// 25.
		i = countMapsDominated(3);
		if (i == 0)
		{
		    return 18;
		}
		if (i == 1)
		{
		    return 19;
		}
		if (i == 2)
		{
		    return 20;
		}
		if (i == 3)
		{
		    return 21;
		}
		if (i < 8)
		{
		    return 22;
		}
		if (i < 14)
		{
		    return 23;
		}
		if (i < 20)
		{
		    return 24;
		}

		return 25;
	}

	public String getRankTitle(int i)
	{
		// Maps indices 0 to 25 to fixed English titles, which are not passed through
		// Strings.translate like the other labels. Any other index returns "Shadow", which
		// computeRankIndex() never produces.
		if (i == 0)
		{
			return "Pawn of the Empire";
		}
		if (i == 1)
		{
			return "Newb Warrior";
		}
		if (i == 2)
		{
			return "Soldier of Fortune";
		}
		if (i == 3)
		{
			return "Sergeant at Arms";
		}
		if (i == 4)
		{
			return "Brawny Berserker";
		}
		if (i == 5)
		{
			return "Spearhand of Justice";
		}
		if (i == 6)
		{
			return "Beacon of Light";
		}
		if (i == 7)
		{
			return "Legion Commander";
		}
		if (i == 8)
		{
			return "Honor Guard";
		}
		if (i == 9)
		{
			return "Epic Explorer";
		}
		if (i == 10)
		{
			return "Master Cartographer";
		}
		if (i == 11)
		{
			return "Conquerer of Nations";
		}
		if (i == 12)
		{
			return "Knight of the Realm";
		}
		if (i == 13)
		{
			return "Purse of Plenty";
		}
		if (i == 14)
		{
			return "Knight of the Garter";
		}
		if (i == 15)
		{
			return "Solid Gold";
		}
		if (i == 16)
		{
			return "Director of Operations";
		}
		if (i == 17)
		{
			return "Alchemist of Empires";
		}
		if (i == 18)
		{
			return "Chancellor of War";
		}
		if (i == 19)
		{
			return "Esteemed Mandarin";
		}
		if (i == 20)
		{
			return "Badass Baron";
		}
		if (i == 21)
		{
			return "Lord of the Manor";
		}
		if (i == 22)
		{
			return "Duke of Earl";
		}
		if (i == 23)
		{
			return "King of the World";
		}
		if (i == 24)
		{
			return "Shadow Sorcerer";
		}
		if (i == 25)
		{
			return "Emperor of the Universe";
		}		
		
		return "Shadow";
	}

}
