/*
 * Builds and shows a window for editing a map's player and team slots, reading the current values
 * from the MapEditor and writing them back when Save is pressed. The constructor creates one row
 * of widgets per player slot and per team slot. It keeps each widget in parallel arrays indexed by
 * slot ID, then packs and shows the frame. The save method walks those same arrays in slot order
 * and pushes each value back into the editor.
 */
package com.sellaza.lux.editor;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTriple;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSColorWell;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

public class EditorPlayerInfoPanel {

	/**
	 * Minimum number of player rows. The constructor raises it to one more than the editor's
	 * player count, so 12 players gives max(10, 13) = 13 rows and 3 players keeps 10.
	 */
	int showPlayers = 10;
	/**
	 * Minimum number of team rows, raised the same way. For example, 9 teams gives max(8, 10) = 10
	 * rows.
	 */
	int showTeams	= 8;

	private SSFrame window;
	private JTextArea desc;

	/**
	 * Parallel arrays indexed by slot ID, from 0 to showPlayers-1 for players and 0 to showTeams-1
	 * for teams. The save method reads them by the same index, so every slot must hold an element.
	 */
	SSTextField playerName[];
	SSTextField playerTeam[];
	SSTextField teamName[];
	SSComboBox teamSymbol[];
	SSColorWell playerColor[];

	/**
	 * Wraps a left-aligned label in a left-aligned flow panel, used for the column headers and the
	 * ID cells.
	 */
	public static JPanel getJPanelAround(String text) {
		JPanel jpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jpanel.add(new JLabel(text, JLabel.LEFT));
		return jpanel;
	}

	public static JPanel getJPanelAroundTextField() {
		JPanel jpanel = new JPanel();
		jpanel.add(new SSTextField(7));
		return jpanel;
	}

	public static JPanel getJPanelAroundTextField(String startingText) {
		JPanel jpanel = new JPanel();
		jpanel.add(new SSTextField(startingText, 7));
		return jpanel;
	}

	public static JPanel getJPanelAround(Component c) {
		JPanel jpanel = new JPanel();
		jpanel.add(c);
		return jpanel;
	}


	/**
	 * Every slot is read from the editor, so showPlayers and showTeams are settled first, before
	 * any array is sized from them.
	 */
	public EditorPlayerInfoPanel(final MapEditor editor, SSApplicationGUI luxconBridge) {
		showPlayers = Math.max(showPlayers, editor.getNumberOfPlayers() + 1);
		showTeams   = Math.max(showTeams, editor.getNumberOfTeams() + 1);

		JPanel contentPanel = new JPanel(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder(15,15,15,15));

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.Y_AXIS));

		JPanel playerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
		playerPanel.add(getJPanelAround("ID"));
		playerPanel.add(getJPanelAround("Name              "));
		playerPanel.add(getJPanelAround("Color   "));
		playerPanel.add(getJPanelAround("TeamID        "));
		topPanel.add(playerPanel);

		playerName = new SSTextField[showPlayers];
		playerTeam = new SSTextField[showPlayers];
		playerColor = new SSColorWell[showPlayers];

		// The minimum requirement is the non-playable player at 0
		playerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		// A missing slot, or one whose first string is null, falls back to empty strings and a
		// fixed color string. The second string is used as the name and the third as the color.
		StringTriple playerData = editor.getPlayer(0);
		if (playerData == null || playerData.s1 == null) {
			playerData = new StringTriple("", "", "0.2/0.2/0.2");
		}
		// The name and team fields for slot 0 are created but never added to the row, so save
		// writes back their starting values. The row shows a fixed label and a literal team 0
		// instead.
		playerName[0] = new SSTextField(playerData.s2, 8);
		playerColor[0] = new SSColorWell(GraphicsTool.colorFromString(playerData.s3), luxconBridge);
		int teamID = editor.getTeamIDForPlayerID(0);
		// A team ID below 0 shows as an empty field: -1 gives "" while 3 gives "3".
		playerTeam[0] = new SSTextField((teamID > -1 ? "" + teamID : ""), 2);
		playerPanel.add(getJPanelAround("0"));
		playerPanel.add(new JLabel("   non-playable    "));
		playerPanel.add(playerColor[0]);
		playerPanel.add(new JLabel("  0"));
		topPanel.add(playerPanel);

		for (int i=1; i< showPlayers; i++) {
			playerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			playerData = editor.getPlayer(i);
			if (playerData == null || playerData.s1 == null) {
				// Empty slots take their starting color from GraphicsTool.getNextColor. It is
				// turned into a color string so it goes through the same colorFromString path as
				// stored data.
				playerData = new StringTriple("", "", GraphicsTool.stringFromColor(GraphicsTool.getNextColor()));
			}
			playerName[i] = new SSTextField(playerData.s2, 8);
			playerColor[i] = new SSColorWell(GraphicsTool.colorFromString(playerData.s3), luxconBridge);
			teamID = editor.getTeamIDForPlayerID(i);
			playerTeam[i] = new SSTextField((teamID > -1 ? "" + teamID : ""), 2);
			playerPanel.add(getJPanelAround("" + i));
			playerPanel.add(playerName[i]);
			playerPanel.add(playerColor[i]);
			playerPanel.add(playerTeam[i]);
			topPanel.add(playerPanel);
		}

		contentPanel.add(topPanel, "West");

		JPanel teamsPanel = new JPanel();
		teamsPanel.setLayout(new BoxLayout(teamsPanel, BoxLayout.Y_AXIS));

		playerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		playerPanel.add(getJPanelAround("Teams"));
		teamsPanel.add(playerPanel);

		playerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		playerPanel.add(getJPanelAround("ID"));
		playerPanel.add(getJPanelAround("Team Name                "));
		playerPanel.add(getJPanelAround("Symbol"));
		teamsPanel.add(playerPanel);

		teamName = new SSTextField[showTeams];
		teamSymbol = new SSComboBox[showTeams];

		String[] symbols = {
				"•", "∞", "§", "◙", "★", "☯", "☸", "☼", "☿", "♁", "♛", "♝", "♟", "♖", "♞", "♚",
				"♒", "♠", "♦", "♥", "♣", "♰", "☀", "☉", "✠", "ʘ", "\ufb3e", "\u2730", "¥", "¤", "£", "¢",
				"$", "»", "Ɵ", "ː", "ˠ", "Ψ", "ϟ", "ϫ", "Ф", "ש", "ג", "\u203b", "‡", "⁂", "⇌", "⌘",
				"☕", "☢", "☣", "☤", "☥", "☪", "☭", "♆", "♨", "♫", "♪", "♮", "⚐", "⚡", "⚔", "⚓",
				"⚜", "⚖", "☃", "☁", "✞", "✟", "✡", "☠", "☬", "✵", "〶", "™", "¶", "œ", "®", "†",
				"∑", "ß", "∆", "˚", "©", "ƒ", "∂", "√", "µ", "+", "@", "π"
		};

		for (int i=0; i < showTeams; i++) {
			playerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
			playerPanel.add(getJPanelAround("" + i));
			// A name field is built for every team, including team 0, so save can loop over all
			// slots alike. Team 0's field is never shown, so its name is written back exactly as
			// read.
			teamName[i] = new SSTextField(editor.getTeamName(i), 18);

			if (i == 0) {
				playerPanel.add(new JLabel("   non-playable                ")); // no way to change that one's name
			} else {
				playerPanel.add(teamName[i]);
			}

			teamSymbol[i] = new SSComboBox(symbols);
			// Preselects the editor's current symbol for this team.
			teamSymbol[i].setSelectedItem(editor.getTeamSymbol(i));
			// On Windows the combo box uses the font from GraphicsTool.getSymbolFont to render
			// these characters.
			if (SS.isWindows) {
				teamSymbol[i].setFont(GraphicsTool.getSymbolFont());
			}

			playerPanel.add(teamSymbol[i]);
			teamsPanel.add(playerPanel);
		}

		teamsPanel.add(new JLabel("    "));
		teamsPanel.add(new JLabel("    "));
		teamsPanel.add(new JLabel("    "));
		teamsPanel.add(new JLabel("    "));

		contentPanel.add(teamsPanel, "East");

		contentPanel.add(new JLabel("       "), "Center");

		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
		bottomPanel.add(new JLabel("Use as many players as you want, leave the rest blank."));
		bottomPanel.add(new JLabel("To get more players, you can edit the map XML manually."));

		bottomPanel.add(new JLabel("    "));

		SSButton cancelButton = new SSButton(Translator.getString("Cancel"));
		cancelButton.setPreferredWidth(100);
		cancelButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Cancel only closes the window, and edits in the fields are dropped.
				window.dispose();
			}
		});

		JPanel buttonPanel = new JPanel( new FlowLayout() );
		buttonPanel.add(getJPanelAround(cancelButton));

		SSButton saveButton = new SSButton(Translator.getString("Save"));
		saveButton.setPreferredWidth(100);
		saveButton.addActionListener( new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				save(editor);
			}
		});
		buttonPanel.add(getJPanelAround(saveButton));

		bottomPanel.add(buttonPanel);

		contentPanel.add(bottomPanel, "South");

		window = new SSFrame("Set Player Info");
		window.setLocationID("editorPlayerInfo");
		window.setContentPane(contentPanel);
		window.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		if (SS.isMacintosh) window.setJMenuBar(luxconBridge.makeCommonMenuBar(window));
		window.pack();
		window.show();
		// Set after the frame is shown. From then on, Enter in the window triggers Save.
		window.getRootPane().setDefaultButton(saveButton);
	}

	/**
	 * Marks the map as changed, then writes every team slot and then every player slot back
	 * through the editor, including slot 0 and rows left blank. It closes the window and repaints.
	 * Team IDs go through as the raw field text, so an empty field is passed as "".
	 */
	private void save(MapEditor editor) {
		editor.changedSinceSave = true;
		for (int i=0; i< showTeams; i++) {
			editor.setTeam(i, teamName[i].getText(), teamSymbol[i].getSelectedString());
		}
		for (int i=0; i< showPlayers; i++) {
			editor.setPlayer(i, playerName[i].getText(), playerColor[i].getColor(), playerTeam[i].getText());
		}
		window.dispose();
		editor.repaint();
	}

}
