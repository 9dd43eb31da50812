/*
 * Shows one window listing hosted games fetched from VoxTracker, and opens a VoxClient connection
 * to the game the user picks or to an address typed into the field. The class is itself the table
 * model. run() downloads and parses the host list on a background thread into rowsAll, then on the
 * event thread swaps it into rows, reapplies any search filter and reselects the earlier game by
 * IP and port. doSearch narrows rows to the entries of rowsAll that match the search term, and
 * selection changes feed selectRow, which writes the game's details into the info pane. Enter, a
 * double-click and the Join button all lead to joinSelectedGame, and every view row is mapped
 * through the TableSorter to an index into rows before any lookup.
 */
package com.sellaza.vox;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.TableSorter;
import com.sellaza.tools.Translator;
import com.sellaza.tools.XMLTool;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSCheckBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSLinkingTextPane;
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
 * Serves as the model behind the sorter; each row is an Object[] indexed by the COL_ constants,
 * but getColumnCount exposes only the first seven.
 */
public class VJoinGame extends AbstractTableModel implements Runnable, ActionListener {
	private SSFrame joinWindow;

	private SSTable joinListTable;
	private TableSorter sorter;
	private JTextPane infoText;
	private SSButton joinButton;
	private SSCheckBox guestOnly;
	private SSTextField ipField;
	private SearchField searchField;

	public String weeklyMap;
	private JLabel weeklyMapLabel;
	private JLabel weeklyMapNextLabel;

	private JPanel connectPanel;
	private JProgressBar connectBar;

	// Single shared instance of the join window
	private static VJoinGame singleton;

	/**
	 * Indexes into each row's Object[], in the same order as the array built in run(); only
	 * indexes 0 to 6 appear as table columns, and COL_HUMANS and COL_PLAYERS_LEFT share index 5.
	 */
	protected static final int COL_STATUS = 0;
	private static final int COL_HOST = 1;
	private static final int COL_MAP = 2;
	private static final int COL_ROUND = 3;
	private static final int COL_CONNECTED = 4;
	protected static final int COL_HUMANS = 5;
	protected static final int COL_PLAYERS_LEFT = 5;
	protected static final int COL_TURN_TIME = 6;
	private static final int COL_VERSION = 7;
	private static final int COL_TIMESTAMP = 8;
	private static final int COL_IP = 9;
	protected static final int COL_TIME_STARTED = 10;
	protected static final int COL_TIME_ENDED = 11;
	private static final int COL_PLAYER_NAMES = 12;
	private static final int COL_DESCRIPTION = 13;
	private static final int COL_GUEST_NAMES = 14;
	private static final int COL_PORT = 15;
	private static final int COL_HOST_RATING = 16;
	protected static final int COL_WAITING = 17;
	protected static final int COL_CONNECTEDNAMES = 18;

	/**
	 * These are the rows currently shown: either the same Vector as rowsAll or a filtered subset
	 * built by doSearch. Every model index refers to this list.
	 */
	Vector rows; // a list of rows that contain a bunch of different things.
	/**
	 * Holds every host parsed by the last load; run() replaces it wholesale and nothing filters it
	 * in place.
	 */
	Vector rowsAll;

	/**
	 * Header titles for getColumnName; only the first seven are read because getColumnCount
	 * returns 7.
	 */
	private String[] keys = { "S", Translator.getString("Host"), Translator.getString("Map"),
			Translator.getString("Round"), Translator.getString("Connected"), Translator.getString("Humans"),
			Translator.getString("TurnTime"), Translator.getString("Version"), "Date", "IP", "timeStartedGMT",
			"playerNames", "gameDescription", "guestNames", "port", "hostRating" };

	/**
	 * use a static method to access this class
	 */
	public static void show() {
		// Built lazily on the first call so the window and its listeners exist once; later calls
		// reuse it and start another refresh through go().
		if (singleton == null) {
			singleton = new VJoinGame();
		}
		singleton.go();
	}

	// Only the first 7 columns are shown in the table.
	public int getColumnCount() {
		return 7;
	}

	// returns the number of rows
	public int getRowCount() {
		return rows.size();
	}

	public Object getValueAt(int row, int col) {
		// Returns an empty cell for an index past the end, as can happen when the view asks for a
		// row just after rows was swapped for a shorter list.
		if (row >= rows.size())
			return "";
		return ((Object[]) rows.get(row))[col];
	}

	public String getColumnName(int col) {
		return keys[col];
	}

	private VJoinGame() {
		joinWindow = new SSFrame(Translator.getString("JoinAGame"));
		joinWindow.setLocationID("Join");
		joinWindow.setResizeID("Join");

		rows = new Vector();
		rowsAll = new Vector();
		ipField = new SSTextField(12);

		// The sorter wraps this model and owns the mapping between view rows and model rows, which
		// getSelectedRow and getTranslatedRow rely on.
		sorter = new TableSorter("VJoinGameSortOrder", this);

		// Adds a table sorter layer This is a decoration layer.
		// We will be adding a scroller below to this.
		joinListTable = new SSTable(sorter);
		// hide the lines
		joinListTable.setShowVerticalLines(false);
		joinListTable.setShowHorizontalLines(false);
		// no grid
		joinListTable.setShowGrid(false);

		sorter.setTableHeader(joinListTable.getTableHeader());
		// Make the table not select multiple values.
		joinListTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// IF we are not in multi selection mode, We don't need to allow the selection of columns at all.
		joinListTable.setColumnSelectionAllowed(false);
		joinListTable.setRowSelectionAllowed(true);
		ListSelectionModel rowSM = joinListTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Skips intermediate events during a drag so selectRow runs once for the final
				// selection.
				if (e.getValueIsAdjusting())
					return;

				ListSelectionModel lsm = (ListSelectionModel) e.getSource();
				if (lsm.isSelectionEmpty()) {
					selectRow(-1);
				} else {
					// In single selection mode the minimum index is the only selected view row;
					// selectRow then reads the data through getSelectedRow, not through this
					// index.
					int selectedRow = lsm.getMinSelectionIndex();
					selectRow(selectedRow);
				}
			}
		});
		joinListTable.addMouseListener(new MouseAdapter() {
			// with the double click on the line selects and joins a game.
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					joinSelectedGame();
				}
			}
		});

		// Registered for Object, so it paints every cell of the table.
		JoinTableCellRenderer renderer = new JoinTableCellRenderer(this);
		// Applies the table cell renderer to the class
		joinListTable.setDefaultRenderer(java.lang.Object.class, renderer);

		// Panel 1 in the frame - This guy sits on top of everything.
		JPanel rootPane = new JPanel();

		rootPane.setLayout(new BorderLayout());

		int off = 20;
		Font monoFont = new Font("Arial", Font.PLAIN, 10);
		JPanel extraPanel = new JPanel();

		JPanel south = new SSRootPane();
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

		// The prompt text is left empty when SS.isMacintosh105 is set.
		searchField = new SearchField(SS.isMacintosh105 ? "" : Translator.getString("Search"));
		// With a notification for each keystroke, doSearch runs while typing, and it returns early
		// when the lower-cased term has not changed.
		searchField.setSendsNotificationForEachKeystroke(true);
		searchField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doSearch(searchField.getText());
			}
		});
		northTop.add(searchField);

		north.add(northTop);

		rootPane.add(north, BorderLayout.NORTH);

		JScrollPane scrollpane = new JScrollPane(joinListTable);
		scrollpane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		// Height is the usable screen height minus 400, capped at 300; a usable height of 900
		// gives 300 and one of 600 gives 200.
		scrollpane.setPreferredSize(new Dimension(750, (int) Math.min(300, SwingTool.getUsableDimension().getHeight() - 400)));
		scrollpane.setBorder(null);
		JPanel x = new JPanel();
		x.setLayout(new BoxLayout(x, BoxLayout.Y_AXIS));
		x.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
		x.add(scrollpane);

		x.add(Box.createVerticalStrut(7));

		infoText = new SSLinkingTextPane();
		infoText.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
		// Runs before the pane is placed so it starts with the prompt to select a game.
		selectRow(-1);
		scrollpane = new JScrollPane(infoText);
		scrollpane.setPreferredSize(new Dimension(600, 140));
		scrollpane.setMaximumSize(new Dimension(6000, 200));

		x.add(scrollpane);

		rootPane.add(x, BorderLayout.CENTER);

		south.setLayout(new BoxLayout(south, BoxLayout.Y_AXIS));
		south.setBorder(new EmptyBorder(0, 10, 10, 10));

		weeklyMapNextLabel = new JLabel("          ");
		// The initial state comes from the guestOnly preference and defaults to unchecked;
		// joinSelectedGame passes the state to VoxClient.
		guestOnly = new SSCheckBox(Translator.getString("Joinasaguestonly"), Prefs.getBoolean("guestOnly", false));
		guestOnly.setFocusable(false);

		JPanel privateGamePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		privateGamePanel.add(new JLabel(Translator.getString("Orentertheserver'saddress")));
		privateGamePanel.add(ipField);

		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(privateGamePanel);
		p.add(Box.createHorizontalGlue());
		p.add(guestOnly);

		south.add(p);

		JPanel southBottom = new JPanel();
		southBottom.setLayout(new BoxLayout(southBottom, BoxLayout.X_AXIS));

		// Holds the progress bar while a download runs: go() adds connectBar here and the
		// completion block in run() removes it. The fixed 80 by 16 size reserves the space whether
		// or not the bar is present.
		connectPanel = new JPanel();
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

		joinWindow.setContentPane(rootPane);
		joinWindow.setJMenuBar(SSApp.getInstance().makeCommonMenuBar(joinWindow));

		// ENTER selects the game:
		joinListTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "join");
		// Bound under the same name placed in the table's input map above, so pressing Enter while
		// the table has focus calls joinSelectedGame.
		joinListTable.getActionMap().put("join", new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				joinSelectedGame();
			}
		});

		connectBar = new JProgressBar();
		// Asks for a circular style where the look and feel honours this client property.
		connectBar.putClientProperty("JProgressBar.style", "circular");

		joinWindow.pack();
		joinListTable.requestFocusInWindow();

		// Pixel widths for the seven visible columns.
		joinListTable.setColumnWidth(COL_STATUS, 8);
		joinListTable.setColumnWidth(COL_HOST, 100);
		joinListTable.setColumnWidth(COL_MAP, 135);
		joinListTable.setColumnWidth(COL_ROUND, 40);
		joinListTable.setColumnWidth(COL_CONNECTED, 40);
		joinListTable.setColumnWidth(COL_HUMANS, 40);
		joinListTable.setColumnWidth(COL_TURN_TIME, 50);
	}

	/**
	 * Shows the window and starts a load unless one is already running. run() repeats the flag
	 * check under a lock, so a second thread started in the gap returns at once.
	 */
	private void go() {

		joinWindow.show();
		// Makes Enter anywhere in the window press the Join button.
		joinWindow.getRootPane().setDefaultButton(joinButton);
		if (!joinListThreadRunning) {
			connectPanel.add(connectBar);
			connectBar.setIndeterminate(true);
			infoText.setText(Translator.getString("connectingtotheLuxTracker"));
			new Thread(this, "VJoinGame-getList").start();
		}

	}

	/**
	 * Shared across threads and instances. run() sets it under the class lock, and the
	 * event-thread block clears it only after the new rows are installed.
	 */
	private static volatile boolean joinListThreadRunning = false;
	/**
	 * Holds the last lower-cased search term, or null when no filter has been applied. doSearch
	 * uses it to skip unchanged terms, and run() uses it to reapply the filter after a reload.
	 */
	String lastSearchTermLower;

	public void run() {
		// The check and the set happen together under the class lock, so only one download runs at
		// a time.
		synchronized (VJoinGame.class) {
			if (joinListThreadRunning)
				return;
			joinListThreadRunning = true;
		}
		String contents;
		boolean error = false;
		try {
			contents = VoxTracker.getHostList();
			// A fresh Vector is built off the event thread; rows keeps pointing at the old list
			// until the invokeLater block swaps it in.
			rowsAll = new Vector();
			infoText.setText("0 " + Translator.getString("hostsfound") + ". ");

			// The first host comes from the call without an index and later ones from the indexed
			// call with h; the loop ends when extract returns null.
			String host = XMLTool.extract("host", contents);
			int h = 1;
			while (host != null) {
				try {
					// Builds one row in COL_ order. The status cell gets a marker when the default
					// join name is non-empty and appears in the decoded player names. The round
					// gets an "F " prefix when gameEnded decodes to something other than "0" and
					// the round doesn't already start with "F ". For example, round 12 of an ended
					// game becomes "F 12", which selectRow later strips with substring(2).
					Object[] obs = new Object[] {
							(!"".equals(SSApp.getInstance().getDefaultJoinName()) && URLDecoder.decode(XMLTool.extract("playerNames", host), "UTF-8").indexOf(SSApp.getInstance()
									.getDefaultJoinName()) != -1) ? "\u265f" : " ", // add emoji (just U+265F) if SSApp name is in names list

							URLDecoder.decode(XMLTool.extract("name", host), "UTF-8"),
							URLDecoder.decode(XMLTool.extract("boardSize", host), "UTF-8"),
							((!"0".equals(URLDecoder.decode(XMLTool.extract("gameEnded", host), "UTF-8")) && !XMLTool
									.extract("round", host).startsWith("F ")) ? "F " : "") + XMLTool.extract("round", host), // round

							XMLTool.extract("numberOfPlayers", host), URLDecoder.decode(XMLTool.extract("humans2", host),
									"UTF-8"), // # humans/max players
							XMLTool.extract("turnTimer", host), XMLTool.extract("version", host), XMLTool.extract("timestamp", host),
							XMLTool.extract("ip", host),
							URLDecoder.decode(XMLTool.extract("gameStarted", host), "UTF-8"),
							URLDecoder.decode(XMLTool.extract("gameEnded", host), "UTF-8"),
							URLDecoder.decode(XMLTool.extract("playerNames", host), "UTF-8"),
							URLDecoder.decode(XMLTool.extract("description", host), "UTF-8"),
							URLDecoder.decode(XMLTool.extract("guestNames", host), "UTF-8"),
							XMLTool.extract("port", host),
							XMLTool.extract("hostRating", host),
							XMLTool.extract("waitingFor", host),
							XMLTool.extract("connectedNames", host),
					};
					// Only rows whose parsing succeeded are added. A host that throws is logged
					// and skipped, but it still counts toward h in the progress text.
					rowsAll.add(obs);

				}
				catch (Exception e) {
					System.out.println("Error parsing a host in the game tracker: " + e);
				}
				// The count includes skipped hosts; h is 1 only after the first host, so the
				// singular wording appears once.
				if (h == 1) {
					infoText.setText("1 " + Translator.getString("hostfound"));
				}
				else {
					infoText.setText(h + " " + Translator.getString("hostsfound") + ". "
							+ Translator.getString("Selectagametogetinfo"));
				}
				host = XMLTool.extract("host", contents, h);
				h++;
			}

			// The weekly map labels change only when the reply contains the element; otherwise the
			// earlier text stays.
			String temp = XMLTool.extract("weeklyMap", contents);
			if (temp != null) {
				weeklyMapLabel.setText(Translator.getString("Weeklymap") + ": " + temp);
				weeklyMap = temp;
			}
			temp = XMLTool.extract("weeklyMapNext", contents);
			if (temp != null) {
				weeklyMapNextLabel.setText(Translator.getString("Weeklymapnext") + ": " + temp);
			}
		}
		catch (Throwable t) {
			// Any failure, including one from VoxTracker.getHostList, empties the list. loadError
			// carries the outcome to the event thread, which writes the error text again last
			// because selectRow may overwrite it there.
			error = true;
			rowsAll = new Vector();
			infoText.setText(Translator.getString("LuxTrackerError"));
			System.out.println("Lux -> Couldn't retrieve the game list from the LuxTracker: " + t);
		}
		final boolean loadError = error;
		// The swap of rows, the filter and fireTableDataChanged all run together on the event
		// thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The selected game is taken before fireTableDataChanged clears the selection, so it
				// can be found again after the reload.
				int selectedModelRow = getSelectedRow();
				Object[] selectedHost = selectedModelRow == -1 ? null : (Object[]) rows.get(selectedModelRow);
				// From here rows is the same object as rowsAll until doSearch builds a filtered
				// Vector.
				rows = rowsAll;
				// Reapplies the current search term to the new list.
				if (lastSearchTermLower != null) {
					String term = lastSearchTermLower;
					// The stored term is cleared first because doSearch returns early when the
					// term equals it; without this the filter would not be rebuilt for the new
					// list.
					lastSearchTermLower = null;
					doSearch(term);
				}
				// Stops and removes the bar added by go(); revalidate and repaint are needed
				// because a component left a visible panel.
				connectBar.setIndeterminate(false);
				connectPanel.remove(connectBar);
				connectPanel.revalidate();
				connectPanel.repaint();
				fireTableDataChanged();

				int selectedRow = -1;
				// Searches the new list in view order, comparing IP and port as strings;
				// String.valueOf turns null cells into "null", so two missing ports still match.
				for (int i = 0; selectedHost != null && i < joinListTable.getRowCount(); i++) {
					Object[] r = (Object[]) rows.get(sorter.modelIndex(i));
					if (String.valueOf(r[COL_IP]).equals(String.valueOf(selectedHost[COL_IP]))
							&& String.valueOf(r[COL_PORT]).equals(String.valueOf(selectedHost[COL_PORT]))) {
						selectedRow = i;
						break;
					}
				}

				// When no match was found, selectedRow is -1, the test passes and only focus
				// moves; a match is selected and its details shown.
				if (joinListTable.getRowCount() > selectedRow) { // if the selected row still exists
					if (selectedRow > -1) {
						joinListTable.setRowSelectionInterval(selectedRow, selectedRow);
						selectRow(selectedRow);
					}

					// Leaves focus in the address field if the user is typing there.
					if (!ipField.hasFocus()) {
						joinListTable.requestFocus();
					}
				}
				// Cleared only once the new rows are in place, so a refresh before this point
				// doesn't start another load.
				joinListThreadRunning = false;
				if (loadError) {
					infoText.setText(Translator.getString("LuxTrackerError"));
				}
			}
		});
	}

	private void doSearch(String searchTerm) { // call on every keypress, it seems
		// Matching is a case-insensitive substring test on host, map, player names, description
		// and guest names; an empty term keeps every row whose checked cells are strings.
		String lowerTerm = searchTerm.toLowerCase();
		// An unchanged term neither rebuilds rows nor fires a table change, so the selection
		// survives repeated notifications.
		if (lowerTerm.equals(lastSearchTermLower)) {
			return;
		}
		lastSearchTermLower = lowerTerm;
		rows = new Vector();

		for (int i = 0; i < rowsAll.size(); i++) {
			try {
				// A null cell reached before a match throws, and that row is logged and left out.
				if (((String) ((Object[]) (rowsAll.get(i)))[COL_HOST]).toLowerCase().indexOf(lowerTerm) != -1 ||
						((String) ((Object[]) (rowsAll.get(i)))[COL_MAP]).toLowerCase().indexOf(lowerTerm) != -1 ||
						((String) ((Object[]) (rowsAll.get(i)))[COL_PLAYER_NAMES]).toLowerCase().indexOf(lowerTerm) != -1 ||
						((String) ((Object[]) (rowsAll.get(i)))[COL_DESCRIPTION]).toLowerCase().indexOf(lowerTerm) != -1 ||
						((String) ((Object[]) (rowsAll.get(i)))[COL_GUEST_NAMES]).toLowerCase().indexOf(lowerTerm) != -1) {
					rows.add(rowsAll.get(i));
				}
			}
			catch (Exception e) {
				System.out.println("search error 2873: " + e);
			}
		}
		// Makes the sorter rebuild its view; the selection is not restored here, unlike in run().
		fireTableDataChanged();
	}

	/**
	 * Join the selected game, or the game entered in the IP box. Note that if content is in the IP box, that will get joined
	 * regardless of what game is selected in the table.
	 */
	public void joinSelectedGame() {
		// An empty default name becomes "no name" plus a number from 0 to 99, such as "no name42".
		String nick = SSApp.getInstance().getDefaultJoinName();
		if ("".equals(nick)) {
			nick = "no name" + new Random().nextInt(100);
		}
		// Names over 64 characters are cut to 64 and then trimmed, so a cut ending in spaces gives
		// a shorter name.
		if (nick.length() > 64) {
			nick = nick.substring(0, 64); // Shorten
			nick = nick.trim();
		}

		int port = 3319; // default port
		String address = ipField.getText().trim();
		// An entry like "host:4000" splits into the address "host" and port 4000. Text after the
		// colon that is not a number makes parseInt throw a NumberFormatException out of this
		// method.
		if (address.indexOf(":") != -1) {
			port = Integer.parseInt(address.substring(address.indexOf(":") + 1));
			address = address.substring(0, address.indexOf(":"));
		}

		boolean internetPublic = false;
		// Only with an empty address field does the selected row supply the address and port; a
		// typed address always wins over the selection.
		if ("".equals(address)) {
			if (getSelectedRow() == -1) {
				// No row selected
				SS.beep();
				return;
			}
			internetPublic = true;
			address = (String) ((Object[]) rows.get(getSelectedRow()))[COL_IP];
			Object portObject = ((Object[]) rows.get(getSelectedRow()))[COL_PORT];
			// A missing port cell keeps 3319, and one that fails to parse is logged and also keeps
			// the port set above.
			if (portObject != null) {
				try {
					port = Integer.parseInt((String) portObject);
				}
				catch (Exception e) {
					SS.debug("ERROR parsing the port of a host: " + portObject);
				}
			}
		}

		// Without a stored registration code, a random ID from 0 to 99999 is created once and
		// saved, so later joins send the same "unreg" key.
		String userkey = Prefs.get("regCode", "");
		if (userkey.equals("")) {
			String unregID = Prefs.get("unregID", "" + SS.rand.nextInt(100000));
			Prefs.put("unregID", unregID);
			userkey = "unreg" + unregID;
		}

		// The window is hidden rather than disposed, so the singleton can show it again.
		new VoxClient(address, port, nick, userkey, true, guestOnly.isSelected());
		joinWindow.hide();
	}

	// The row that we have selected
	private int getSelectedRow() {
		int viewRow = joinListTable.getSelectedRow();
		if (viewRow == -1) {
			return viewRow;
		}
		else {
			return sorter.modelIndex(viewRow);
		}
	}

	/**
	 * Applies the same mapping as getSelectedRow to a view row supplied by the caller.
	 */
	public int getTranslatedRow(int viewRow) {
		if (viewRow == -1) {
			return viewRow;
		}
		else {
			return sorter.modelIndex(viewRow);
		}
	}

	/**
	 * Dispatches on the command strings set on the buttons. Any Throwable is printed, so a join
	 * that fails before hide() leaves the window open.
	 */
	public void actionPerformed(ActionEvent event) {
		try {
			if ("join".equals(event.getActionCommand())) { // Join game
				joinSelectedGame();
			}
			else if ("cancel".equals(event.getActionCommand())) { // Cancel
				joinWindow.hide();
			}
			else if ("refresh".equals(event.getActionCommand())) { // Refresh
				// Refresh reuses go(), which also shows the window again and starts no load if one
				// is in progress.
				go();
				return;
			}
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * The argument only tells -1 apart from a selection; the details always come from
	 * getSelectedRow(), the model index of the table's current selection.
	 */
	public void selectRow(int row) {
		if (row == -1) {
			infoText.setText(Translator.getString("Selectagametogetinfo")); // only show this infotext if no row is selected
		}
		else {
			long gameStart = 0;
			long gameEnd = 0;
			// Both times are parsed as milliseconds. On failure the stack trace is printed and the
			// value stays 0, so an end time that doesn't parse makes the game read as still
			// running.
			try {
				gameStart = Long.parseLong((String) ((Object[]) rows.get(getSelectedRow()))[COL_TIME_STARTED]);
				gameEnd = Long.parseLong((String) ((Object[]) rows.get(getSelectedRow()))[COL_TIME_ENDED]);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			Date now = new Date();
			Date start = new Date(gameStart);

			String minutes = (start.getMinutes() < 10 ? "0" : "") + start.getMinutes();

			if (start.getMinutes() < 10) {
				minutes = "0" + start.getMinutes();
			}

			String guests = (String) ((Object[]) rows.get(getSelectedRow()))[COL_GUEST_NAMES];
			String waitingFor = (String) ((Object[]) rows.get(getSelectedRow()))[COL_WAITING];
			if (waitingFor == null)
				waitingFor = "";

			// A null cell becomes empty so the Connected line is left out.
			String connectedNames = (String) getValueAt(getSelectedRow(), COL_CONNECTEDNAMES);
			if (connectedNames == null)
				connectedNames = "";

			Format timeFormat;
			if (Translator.getLocale().equals(Locale.JAPANESE)) {
				timeFormat = new SimpleDateFormat("a h:mm");
			}
			else {
				timeFormat = new SimpleDateFormat("h:mm a"); //case sensitive
			}
			timeFormat.format(start);

			// An end time of 0 means the game is still running, and the text gives the round and
			// the time elapsed since the start. Otherwise the round cell starts with "F " from
			// run(), so substring(2) strips it ("F 12" gives "12"), and the duration is end minus
			// start. The Waiting for, Guests and Connected lines appear only when non-empty.
			infoText.setText((gameEnd == 0 ? Translator.getString("Gameisinround") + " " // Game is in round
					+ getValueAt(getSelectedRow(), COL_ROUND) + ", " // X
					+ Translator.getString("hasbeengoingonfor") + " " // has been going on for
					+ StringTool.timeFormat(now.getTime() - gameStart) : // the time
					Translator.getString("Gameoverinround") + " " // Game Over in round
							+ getValueAt(getSelectedRow(), COL_ROUND).toString().substring(2) + ", " // X (remove "F " substring)
							+ Translator.getString("lastedfor") + " " + StringTool.timeFormat(gameEnd - gameStart)) // lasted for time
					+ "." + "\n\n" + Translator.getString("Players") + ": " + getValueAt(getSelectedRow(), COL_PLAYER_NAMES) // Players: X
					+ ("".equals(waitingFor) ? "" : "\n" + Translator.getString("Waitingfor") + ": " + waitingFor) // Waiting for: X
					+ ("".equals(guests) ? "" : "\n" + Translator.getString("Guests") + ": " + guests) // Guests: X
					+ ("".equals(connectedNames) ? "" : "\n" + Translator.getString("Connected") + ": " + connectedNames) // Connected: X
					+ "\n" + Translator.getString("Description") + ": " + getValueAt(getSelectedRow(), COL_DESCRIPTION)); // Description: X

			// Scrolls back to the top after the text is replaced.
			infoText.setCaretPosition(0);
		}
	}
}
