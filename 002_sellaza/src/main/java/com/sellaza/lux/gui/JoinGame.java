/*
 * Shows a window that lists the games reported by the LuxTracker and lets the user filter them,
 * pick one and join it. show() builds one shared instance and calls go(), which starts a
 * background thread running run(). run() downloads the host list, parses each host into a
 * 19-element Object array, and passes the result to showList on the Swing event thread. rowsAll
 * keeps every parsed row and rows keeps the subset matching the search box. The table sits behind
 * a TableSorter, so any view row index must go through sorter.modelIndex before it is used as an
 * index into rows. joinSelectedGame connects through a NetBoss, using either a typed address or
 * the selected row's ip and port.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.EsellerateWrapper;
import com.sellaza.lux.net.LuxTracker;
import com.sellaza.lux.net.NetBoss;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.TableSorter;
import com.sellaza.tools.Translator;
import com.sellaza.tools.XMLTool;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSCheckBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSLinkingTextPane;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSRootPane;
import com.sellaza.widgets.SSTable;
import com.sellaza.widgets.SSTextField;
import com.sellaza.widgets.SearchField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URLDecoder;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;

/**
 * The Join window has two parts: The table of games and the buttons on the
 * bottom. This is the table of games.
 */
public class JoinGame extends AbstractTableModel implements Runnable, ActionListener {
	private SSFrame joinWindow;
	private SSTable joinListTable;
	/**
	 * Wraps this model for the table, so clicking a header reorders the view without reordering
	 * rows; view and model row indices then differ.
	 */
	private TableSorter sorter;

	private JTextPane infoText;
	private SSButton joinButton;
	private SSCheckBox guestOnly;
	private SSTextField ipField;
	private SearchField searchField;

	//map
	public String weeklyMap;
	private JLabel weeklyMapLabel;
	private JLabel weeklyMapNextLabel;
	private JPanel connectPanel;
	/**
	 * Added to connectPanel when a download starts and removed again in showList.
	 */
	private JProgressBar connectBar;

	private static JoinGame singleton;

	/**
	 * The rows currently shown, each an Object[19] laid out as in run(); doSearch rebuilds it as a
	 * subset of rowsAll.
	 */
	Vector rows;
	/**
	 * The full list from the last download; it is never filtered, so clearing the search brings
	 * every host back.
	 */
	Vector rowsAll;
	/**
	 * Only the first nine names become column headers because getColumnCount returns 9; the rest
	 * name the hidden entries 9 to 18 of each row array.
	 */
	private String[] keys = { Translator.getString("Host"), Translator.getString("Players"), Translator.getString("Map"),
			Translator.getString("Start"), Translator.getString("Cards"), Translator.getString("Conts"),
			Translator.getString("TurnTime"), Translator.getString("Ranked"), Translator.getString("Order"),
			Translator.getString("Version"), "Date", "IP", "timeStartedGMT", "playerNames", "gameDescription", "playersLeft",
			"guestNames", "port", "hostRating"
	};

	/**
	 * The last lowercased term that doSearch applied; doSearch skips an unchanged term, so
	 * showList sets this to null to force a refilter.
	 */
	String lastSearchTermLower;

	public static void show() {
		if (singleton == null)
			singleton = new JoinGame();
		singleton.go();
	}

	@Override
	public int getColumnCount() {
		// Row arrays hold 19 values; entries 9 to 18 (version, ip, port, start time, names,
		// description and so on) feed the info text, search, join and renderer rather than visible
		// columns.
		return 9;
	}

	@Override
	public int getRowCount() {
		return rows.size();
	}

	@Override
	public Object getValueAt(int row, int col) {
		// A row index at or beyond rows.size() yields an empty string instead of an exception.
		if (row >= rows.size())
			return "";
		return ((Object[]) rows.get(row))[col];
	}

	@Override
	public String getColumnName(int col) {
		return keys[col];
	}

	private JoinGame() {
		joinWindow = new SSFrame(Translator.getString("JoinAGame"));
		joinWindow.setLocationID("Join");
		joinWindow.setResizeID("Join");

		rows = new Vector();
		rowsAll = new Vector();

		//Set up the table.
		ipField = new SSTextField(10);

		// The table shows the sorter instead of this model, and the sorter learns header clicks
		// through setTableHeader just below.
		sorter = new TableSorter("JoinGameSortOrder", this);
		joinListTable = new SSTable(sorter);
		joinListTable.setShowVerticalLines(false);
		joinListTable.setShowHorizontalLines(false);
		joinListTable.setShowGrid(false);
		sorter.setTableHeader(joinListTable.getTableHeader());
		// If both of these are set to true, the cell that was clicked becomes
		// selected
		joinListTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		joinListTable.setColumnSelectionAllowed(false);
		joinListTable.setRowSelectionAllowed(true);
		// Widths for the nine visible columns, indices 0 to 8.
		joinListTable.setColumnWidth(0, 133);
		joinListTable.setColumnWidth(1, 45);
		joinListTable.setColumnWidth(2, 136);
		joinListTable.setColumnWidth(3, 80);
		joinListTable.setColumnWidth(4, 80);
		joinListTable.setColumnWidth(5, 50);
		joinListTable.setColumnWidth(6, 60);
		joinListTable.setColumnWidth(7, 45);
		joinListTable.setColumnWidth(8, 45);

		//The sorter listens to the header, now we need to listen to the selections.
		ListSelectionModel rowSM = joinListTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				//Ignore extra messages.
				if (e.getValueIsAdjusting())
					return;

				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (lsm.isSelectionEmpty()) {
					// No rows are selected.
					selectRow(-1);
				} else {
					// With single selection, the lowest selected index is the one selected view
					// row.
					int selectedRow = lsm.getMinSelectionIndex();
					selectRow(selectedRow);
				}
			}
		});

		// Double clicking a row joins that game
		joinListTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					joinSelectedGame();
				}
			}
		});

		// This line changes the entire table with regards to the font of each row/column etc
		JoinTableCellRenderer renderer = new JoinTableCellRenderer(this);
		// Registering for Object.class makes this renderer draw every column, since the columns
		// hold Strings.
		joinListTable.setDefaultRenderer(Object.class, renderer);

		//======================================================================
		//Building the GUI

		// Main area of rootPane
		JPanel rootPane = new JPanel();
		rootPane.setLayout(new BorderLayout());
		int off = 20;// offset, distance from left for labels
		// Font for labels
		Font labelfont = new Font("Arial", Font.PLAIN, 10);
		JPanel leftPanel = new JPanel();

		// South of rootPane
		JPanel south = new SSRootPane();

		// North area; weekly map and the search box
		JPanel north = new JPanel();
		north.setBorder(new EmptyBorder(5, 10, 0, 10));
		north.setLayout(new BoxLayout(north, BoxLayout.Y_AXIS));

		JPanel northTop = new JPanel();
		northTop.setLayout(new BoxLayout(northTop, BoxLayout.X_AXIS));

		weeklyMapLabel = new JLabel(Translator.getString("JoinGameWelcome"));
		northTop.add(weeklyMapLabel);
		JLabel label = new JLabel("                                ");
		northTop.add(label);
		northTop.add(Box.createHorizontalGlue());
		searchField = new SearchField(SS.isMacintosh105 ? "" : Translator.getString("Search"));
		// Each keystroke fires the action, so the list narrows as the user types.
		searchField.setSendsNotificationForEachKeystroke(true);
		searchField.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doSearch(searchField.getText());
			}
		});
		northTop.add(searchField);

		north.add(northTop);
		rootPane.add(north, BorderLayout.NORTH);

		JScrollPane scrollpane = new JScrollPane(joinListTable);
		scrollpane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// The preferred height is the smaller of 300 and the usable screen height minus 500; for
		// example, a usable height of 700 gives 200.
		scrollpane.setPreferredSize(new Dimension(750, (int) Math.min(300, SwingTool.getUsableDimension().getHeight() - 500)));
		scrollpane.setBorder(null);

		JPanel centerPanel = new JPanel();
		centerPanel.setLayout(new BoxLayout(centerPanel, BoxLayout.Y_AXIS));
		centerPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		centerPanel.add(scrollpane);
		centerPanel.add(Box.createVerticalStrut(7));

		// Info box below the table
		infoText = new SSLinkingTextPane();
		infoText.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		// Needs infoText to exist already; it fills the info box with the select-a-game prompt.
		selectRow(-1);
		scrollpane = new JScrollPane(infoText);
		scrollpane.setPreferredSize(new Dimension(600, 140));
		scrollpane.setMaximumSize(new Dimension(6000, 200));
		centerPanel.add(scrollpane);
		rootPane.add(centerPanel, BorderLayout.CENTER);

		// South area
		south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
		south.setBorder(new EmptyBorder(0, 10, 10, 10));

		weeklyMapNextLabel = new JLabel("          ");

		// Join as guest only checkbox
		guestOnly = new SSCheckBox(Translator.getString("Joinasaguestonly"), Prefs.getBoolean("guestOnly", false));
		guestOnly.setFocusable(false);

		// Server address field on the left, guest checkbox on the right
		JPanel privateGamePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
		privateGamePanel.add(new JLabel(Translator.getString("Orentertheserver'saddress")));
		privateGamePanel.add(ipField);
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		panel.add(privateGamePanel);
		panel.add(Box.createHorizontalGlue());
		panel.add(guestOnly);

		south.add(panel);

		JPanel southBottom = new JPanel();
		southBottom.setLayout(new BoxLayout(southBottom, BoxLayout.X_AXIS));

		connectPanel = new JPanel();
		// Fixed preferred and minimum sizes hold space for the throbber whether or not it is
		// currently added.
		connectPanel.setPreferredSize(new Dimension(80, 16));
		connectPanel.setMinimumSize(new Dimension(80, 16));
		southBottom.add(connectPanel);

		southBottom.add(Box.createHorizontalGlue());

		SSButton button = new SSButton(Translator.getString("Cancel"));
		button.setPreferredWidth(150);
		button.setActionCommand("cancel");
		button.addActionListener(this);
		southBottom.add(button);

		button = new SSButton(Translator.getString("Refresh"));
		button.setPreferredWidth(150);
		button.setActionCommand("refresh");
		button.addActionListener(this);
		button.setFocusable(false);
		southBottom.add(button);

		joinButton = new SSButton(Translator.getString("JoinGame"));
		joinButton.setPreferredWidth(150);
		joinButton.setActionCommand("join");
		joinButton.addActionListener(this);
		southBottom.add(joinButton);
		south.add(southBottom);

		rootPane.add(south, BorderLayout.SOUTH);
		rootPane.setBorder(new EmptyBorder(0, 0, 0, 0));

		rootPane.setMinimumSize(new Dimension(300, 300));

		// Add it to the window
		joinWindow.setContentPane(rootPane);
		joinWindow.setJMenuBar(LuxController.getInstance().makeCommonMenuBar(joinWindow));

		// Let enter key in table join the game too
		joinListTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "join");
		joinListTable.getActionMap().put("join", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				joinSelectedGame();
			}
		});

		// Add a throbber for "connecting..."
		connectBar = new JProgressBar();
		connectBar.putClientProperty("JProgressBar.style", "circular");

		joinWindow.pack();

		joinListTable.requestFocusInWindow();
	}

	/**
	 * Rebuilds rows from rowsAll, keeping each row whose host, map, player names, description or
	 * guest names contain the lowercased term. An empty term keeps every row because indexOf("")
	 * is 0. Example: "Bob" becomes "bob" and matches a host named "BobsGame". If a null field is
	 * reached during the check, the row throws, the error is logged and the row is left out.
	 */
	private void doSearch(String searchTerm) {
		String lowerTerm = searchTerm.toLowerCase();
		// Make sure the user didn't just tweak a shift or something
		if (lowerTerm.equals(lastSearchTermLower)) {
			return;
		}
		lastSearchTermLower = lowerTerm;

		// rows is replaced with a new vector rather than cleared in place.
		rows = new Vector();
		for (int i = 0; i < rowsAll.size(); i++) {
			try {
				if (((String) ((Object[]) rowsAll.get(i))[0]).toLowerCase().indexOf(lowerTerm) != -1 // Host
						|| ((String) ((Object[]) rowsAll.get(i))[2]).toLowerCase().indexOf(lowerTerm) != -1 // Map
						|| ((String) ((Object[]) rowsAll.get(i))[13]).toLowerCase().indexOf(lowerTerm) != -1 // Players
						|| ((String) ((Object[]) rowsAll.get(i))[14]).toLowerCase().indexOf(lowerTerm) != -1 // Description
						|| ((String) ((Object[]) rowsAll.get(i))[16]).toLowerCase().indexOf(lowerTerm) != -1) /// Guests
					rows.add(rowsAll.get(i));
			} catch (java.lang.Exception e) {
				System.out.println("search error 2873: " + e);
			}
		}
		fireTableDataChanged();
	}

	/** This shows the join window, and starts downloading the list of games */
	private void go() {
		joinWindow.show();
		joinWindow.getRootPane().setDefaultButton(joinButton);

		// The flag is cleared only at the end of showList, so clicks made while a download is
		// pending start no second thread.
		if (!joinListThreadRunning) {
			connectPanel.add(connectBar);
			connectBar.setIndeterminate(true);
			infoText.setText(Translator.getString("connectingtotheLuxTracker"));
			new Thread(this, "JoinGame-getList").start();
		}
	}

	/**
	 * Static so the guard covers every thread; it is set under the class lock in run() and cleared
	 * in showList on the event thread.
	 */
	private static volatile boolean joinListThreadRunning = false;

	@Override
	public void run() {
		// Don't want multiple threads
		synchronized (JoinGame.class) {
			// The check and the set happen together under the class lock, so two threads started
			// close together cannot both download.
			if (joinListThreadRunning)
				return;
			joinListThreadRunning = true;
		}

		boolean error = false;
		Vector found;
		try {
			String contents = LuxTracker.getHostList();

			found = new Vector();
			infoText.setText("0 " + Translator.getString("hostsfound"));
			// h counts host elements read so far; extract with index h asks for the next host, and
			// a null result ends the loop.
			String host = XMLTool.extract("host", contents);
			int h = 1;

			while (host != null) {
				try {
					// The array positions are fixed and other code depends on them: 11 is the ip,
					// 17 the port, 12 the start time in milliseconds, 13 the player names, 14 the
					// description, 15 the players left, 16 the guest names and 18 the host rating.
					Object[] obs = new Object[19];
					// URLDecoder.decode throws on a null input, so a host that lacks one of the
					// decoded fields fails here; the inner catch logs it, skips that host and
					// keeps looping.
					obs[0] = URLDecoder.decode(XMLTool.extract("name", host), "UTF-8");
					obs[1] = XMLTool.extract("numberOfPlayers", host);
					obs[2] = URLDecoder.decode(XMLTool.extract("boardSize", host), "UTF-8");
					obs[3] = XMLTool.extract("start", host);
					obs[4] = URLDecoder.decode(XMLTool.extract("cardSequence", host), "UTF-8");
					obs[5] = XMLTool.extract("continentSequence", host);
					obs[6] = XMLTool.extract("turnTimer", host);
					obs[7] = Translator.getString(XMLTool.extract("isRanked", host));
					// Turns the numeric shuffle code into a fixed label; see shuffleStateText.
					obs[8] = shuffleStateText(XMLTool.extract("shuffleState", host));
					obs[9] = XMLTool.extract("version", host);
					obs[10] = XMLTool.extract("timestamp", host);
					//hidden stuff no Header
					obs[11] = XMLTool.extract("ip", host);
					obs[12] = URLDecoder.decode(XMLTool.extract("gameStarted", host), "UTF-8");
					obs[13] = URLDecoder.decode(XMLTool.extract("playerNames", host), "UTF-8");
					obs[14] = URLDecoder.decode(XMLTool.extract("description", host), "UTF-8");
					obs[15] = URLDecoder.decode(XMLTool.extract("playersLeft", host), "UTF-8");
					obs[16] = URLDecoder.decode(XMLTool.extract("guestNames", host), "UTF-8");
					obs[17] = XMLTool.extract("port", host);
					obs[18] = XMLTool.extract("hostRating", host);
					found.add(obs);
				} catch (Exception e) {
					System.out.println("Error parsing a host in the game tracker: " + e);
				}

				// The count includes hosts that failed to parse, because h advances for every host
				// element that is read.
				if (h == 1)
					infoText.setText("1 " + Translator.getString("hostfound"));
				else
					infoText.setText(h + " " + Translator.getString("hostsfound"));
				host = XMLTool.extract("host", contents, h);
				h++;
			}

			// The weekly map elements are optional; when one is absent, its label keeps its
			// current text.
			String temp = XMLTool.extract("weeklyMap", contents);
			if (temp != null) {
				weeklyMapLabel.setText(Translator.getString("Weeklymap") + ": " + temp);
				weeklyMap = temp;
			}
			temp = XMLTool.extract("weeklyMapNext", contents);
			if (temp != null) {
				weeklyMapNextLabel.setText(Translator.getString("Weeklymapnext") + ": " + temp);
			}
		} catch (Throwable t) {
			error = true;
			found = new Vector();
			infoText.setText(Translator.getString("LuxTrackerError"));
			System.out.println("Lux -> Couldn't retrieve the game list from the LuxTracker: " + t);
		}

		// Final copies that the event-thread Runnable can capture.
		final Vector newRows = found;
		final boolean failed = error;
		// The table, its selection and the row vectors are only touched on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				showList(newRows, failed);
			}
		});
	}

	/**
	 * Runs on the event thread. It installs the new list, reapplies the current search, removes
	 * the throbber and restores the selection.
	 */
	private void showList(Vector newRows, boolean error) {
		// The selected game is taken before fireTableDataChanged clears the selection, so it can
		// be found again after the reload.
		Object[] selectedHost = getSelectedRow() == -1 ? null : (Object[]) rows.get(getSelectedRow());
		rowsAll = newRows;
		// The filter still in the search box is applied to the new list.
		lastSearchTermLower = null;
		doSearch(searchField.getText());

		// Stops the throbber and takes it out of connectPanel; revalidate and repaint make the
		// panel redraw without it.
		connectBar.setIndeterminate(false);
		connectPanel.remove(connectBar);
		connectPanel.revalidate();
		connectPanel.repaint();
		fireTableDataChanged();

		// Starts at 0 when nothing was selected, so the first view row gets selected after a load,
		// and at -1 when an earlier selection has to be found again.
		int selectedRow = selectedHost == null ? 0 : -1;
		for (int i = 0; selectedHost != null && i < joinListTable.getRowCount(); i++) {
			Object[] r = (Object[]) rows.get(sorter.modelIndex(i));
			// Matches on ip and port through String.valueOf, so two null values compare equal as
			// "null". For example, a game that was selected before and now sorts to view row 3
			// gives selectedRow 3.
			if (String.valueOf(r[11]).equals(String.valueOf(selectedHost[11]))
					&& String.valueOf(r[17]).equals(String.valueOf(selectedHost[17]))) {
				selectedRow = i;
				break;
			}
		}

		// Reselects only if that game is still listed; an empty list leaves nothing selected.
		if (selectedRow > -1 && joinListTable.getRowCount() > selectedRow) {
			joinListTable.setRowSelectionInterval(selectedRow, selectedRow);
			selectRow(selectedRow);
			// Leaves focus alone while the user is typing an address.
			if (!ipField.hasFocus())
				joinListTable.requestFocus();
		}

		// Cleared only here, after the list is shown, so go() can start the next download.
		joinListThreadRunning = false;

		// fireTableDataChanged can clear the selection, and the selection listener then replaces
		// the info text with the prompt; setting the error text last keeps it visible.
		if (error)
			infoText.setText(Translator.getString("LuxTrackerError"));
	}

	/** Converts shuffle codes to strings. */
	private String shuffleStateText(String code) {
		if ("1".equals(code))
			return "ShuffleFull";
		else if ("2".equals(code))
			return "Shuffle";
		else if ("3".equals(code))
			return "Ranked";
		else if ("4".equals(code))
			return "Cycle";
		else
			return "Normal";
	}

	/**
	 * Takes the address from the text field or the selected row, then joins
	 * that game and hides the join window.
	 */
	public void joinSelectedGame() {
		if ((SS.isMacintosh || SS.isWindows) && Prefs.getInt("launchCount") > 3
				&& EsellerateWrapper.validRegistration("mapStart", "DE-222222-4444-5555-6666-7777-8888")) {
			SSOptionPane.showMessageDialog("Corruption error 357.");
			LuxController.getInstance().terminate();
			return;
		}

		// An empty name becomes "no name" followed by a number from 0 to 99, for example "no
		// name42". A name longer than 64 characters is cut to 64 and trimmed.
		String nick = LuxController.getInstance().getDefaultJoinName();
		if ("".equals(nick))
			nick = "no name" + new Random().nextInt(100);
		if (nick.length() > 64) { // Just to be safe.
			nick = nick.substring(0, 64);
			nick = nick.trim();
		}

		// A typed address takes precedence over the selection and always uses port 6619;
		// internetPublic is true only when the address comes from the list.
		String address = ipField.getText();
		int port = 6619;
		boolean internetPublic = false;
		if ("".equals(address)) {
			// Beeps and does nothing when there is no typed address and no selected row.
			if (getSelectedRow() == -1) {
				SS.beep();
				return;
			}
			internetPublic = true;

			address = (String) ((Object[]) rows.get(getSelectedRow()))[11];
			Object portObject = ((Object[]) rows.get(getSelectedRow()))[17];
			// A missing or unparsable port leaves the default 6619.
			if (portObject != null) {
				try {
					port = Integer.parseInt((String) portObject);
				} catch (Exception e) {
					SS.debug("ERROR parsing the port of a host: " + portObject);
				}
			}
		}

		// The window is hidden and the name is stored as "joinNick" only after the NetBoss is
		// constructed without throwing.
		new NetBoss(address, port, nick, internetPublic, guestOnly.isSelected());
		joinWindow.hide();
		Prefs.put("joinNick", nick);

	}

	/** Returns the model row, which is different if the table has been sorted. */
	private int getSelectedRow() {
		int viewRow = joinListTable.getSelectedRow();
		if (viewRow == -1)
			return viewRow;
		return sorter.modelIndex(viewRow);
	}

	/**
	 * Same mapping as getSelectedRow but for any view row; the renderer uses it to find a row's
	 * rating.
	 */
	public int getTranslatedRow(int viewRow) {
		if (viewRow == -1)
			return viewRow;
		return sorter.modelIndex(viewRow);
	}

	/** Called when the join/cancel/refresh buttons are pressed. */
	@Override
	public void actionPerformed(ActionEvent event) {
		try {
			if ("join".equals(event.getActionCommand()))
				joinSelectedGame();
			else if ("cancel".equals(event.getActionCommand()))
				joinWindow.hide();
			else if ("refresh".equals(event.getActionCommand()))
				go();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * For -1 it shows the prompt; otherwise it fills the info box with the start time, minutes
	 * elapsed, players left, player names, any guests and the description of the selected game.
	 */
	public void selectRow(int row) {
		if (row == -1)
			infoText.setText(Translator.getString("Selectagametogetinfo") + ".");
		else {
			try {
				float version = Float.parseFloat((String) ((Object[]) rows.get(getSelectedRow()))[9]);
				// Hosts whose reported version is below 4.4 get a short notice instead of details;
				// a version that cannot be parsed prints a trace and the details are built anyway.
				if (version < 4.4) {
					infoText.setText("Extra info is only available for version 4.4 and above hosts.");
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Stays 0 when the start time cannot be parsed. Elapsed minutes are (now minus start)
			// divided by 60000 with integer division, so 90,000 ms gives 1.
			long gameStart = 0;
			try {
				gameStart = Long.parseLong((String) ((Object[]) rows.get(getSelectedRow()))[12]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			Date now = new Date();
			Date start = new Date(gameStart);
			String minutes = (start.getMinutes() < 10 ? "0" : "") + start.getMinutes();
			if (start.getMinutes() < 10)
				minutes = "0" + start.getMinutes();
			String guests = (String) ((Object[]) rows.get(getSelectedRow()))[16];
			Format f;
			// The Japanese locale puts the AM/PM marker before the time.
			if (Translator.getLocale().equals(Locale.JAPANESE))
				f = new SimpleDateFormat("a h:mm");
			else
				f = new SimpleDateFormat("h:mm a");
			String timeString = f.format(start);
			// The Guests line is added only when the guest names string is non-empty.
			infoText.setText(Translator.getString("Gamestartedat") + " " + timeString + ", "
					+ Translator.getString("hasbeengoingonfor") + " " + (now.getTime() - gameStart) / (1000 * 60) + " "
					+ Translator.getString("minutes") + ". " + ((Object[]) rows.get(getSelectedRow()))[15] + " "
					+ Translator.getString("playersremain") + ".\n\n" + Translator.getString("Players") + ": "
					+ ((Object[]) rows.get(getSelectedRow()))[13] + ("".equals(guests) ? "" : "\n" + Translator.getString("Guests") + ": " + guests)
					+ "\n" + Translator.getString("Description") + ": " + ((Object[]) rows.get(getSelectedRow()))[14]);
			// Moves the caret to the start so the pane shows the top of the new text.
			infoText.setCaretPosition(0);
		}
	}
}
