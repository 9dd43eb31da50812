/*
 * Lists the games announced by a tracker server in a sortable, searchable table, and connects to
 * the chosen host or to a typed address. JoinGameDialog is the table model, the button handler and
 * the fetch task for one shared window. open() creates the window once, and display() shows it and
 * starts a thread that executes run(). run() fetches the host list and parses it into twenty-field
 * row arrays, then on the event thread swaps them into allRows, reapplies the search filter into
 * visibleRows and restores the selection. View rows are mapped through ColumnSortOrder to indexes
 * in visibleRows, which is what showDetails and joinSelected read.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.LicenseValidator;
import com.sellaza.lux.netboss.Announcer;
import com.sellaza.lux.netboss.NetBoss;
import com.sellaza.tools.ColumnSortOrder;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AddressField;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.GameTable;
import com.sellaza.ui.HyperlinkLabel;
import com.sellaza.ui.InfoPane;
import com.sellaza.ui.OptionsPanel;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.SearchField;
import com.sellaza.ui.SoundButton;
import com.sellaza.ui.SoundCheckBox;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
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

import static com.sellaza.tools.Strings.translate;

public class JoinGameDialog extends AbstractTableModel implements Runnable, ActionListener
{
      private PersistentFrame frame;
      private GameTable table;
      private ColumnSortOrder sorter;
      private JTextPane infoPane;
      private SoundButton joinButton;
      private SearchField searchField;
      private SoundCheckBox guestOnlyBox;
      private AddressField addressField;
      public String weeklyMap;
      private JLabel monthlyMapLabel;
      private JLabel nextMapLabel;
      private HyperlinkLabel rankingsLink;
      private HyperlinkLabel spareLink;
      private HyperlinkLabel userRankingLink;
      private JPanel progressPanel;
      private JProgressBar progressBar;

      /**
       * The single shared dialog, created lazily by open() and reused afterwards.
       */
      private static JoinGameDialog instance;

      // the dialog is created once and reused each time it is opened
      public static void open()
      {
            if (instance == null)
            {
                  instance = new JoinGameDialog();
            }
            instance.display();
      }

      /**
       * Only the first ten of the twenty row fields are table columns; fields 10 to 19 stay in
       * each row array for filtering, details and joining.
       */
      public int getColumnCount()
      {
            return 10;
      }

      public int getRowCount()
      {
            return visibleRows.size();
      }

      /**
       * The guard returns an empty cell when asked for a row that is no longer in visibleRows, for
       * example after a filter shrinks the list before the view has caught up.
       */
      public Object getValueAt(int row, int column)
      {
            if (row >= visibleRows.size()) return "";
            return ((Object[]) visibleRows.get(row))[column];
      }

      public String getColumnName(int column)
      {
            return columnNames[column];
      }

      /**
       * visibleRows holds the rows that match the current search and backs the model; allRows
       * holds every parsed host, and both hold Object[] rows laid out as in columnNames.
       */
      Vector visibleRows;
      Vector allRows;
      //                                         0        1             2      3     4      5            6          7        8        9             10       11             12          13                14                15                  16            17             18      19
      private String[] columnNames = new String[] {
                  translate("Host"), translate("Players"), translate("Map"), translate("Start"), translate("Cards"), translate("Conts"), translate("TurnTime"), translate("Limit"), translate("Ranked"), translate("Order"), translate("Version"), "Date", "IP", "timeStartedGMT", "playerNames", "gameDescription", "playersLeft", "guestNames", "port", "hostRating"
            };

      private JoinGameDialog()
      {
            frame = new PersistentFrame(translate("JoinAGame"));
            frame.setPositionKey("Join");
            frame.setSizeKey("Join");

            visibleRows = new Vector();
            allRows = new Vector();

            addressField = new AddressField(10);

            // The sorter wraps this model and the table is built on the sorter, so table row
            // indexes are view indexes and must go through toModelIndex before indexing
            // visibleRows.
            sorter = new ColumnSortOrder("JoinGameSortOrder", this);
            table = new GameTable(sorter);
            table.setShowVerticalLines(false);
            table.setShowHorizontalLines(false);
            table.setShowGrid(false);
            sorter.attachToHeader(table.getTableHeader());
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            table.setColumnSelectionAllowed(false);
            table.setRowSelectionAllowed(true);
            table.setColumnWidth(0, 123);
            table.setColumnWidth(1, 45);
            table.setColumnWidth(2, 146);
            table.setColumnWidth(3, 70);
            table.setColumnWidth(4, 80);
            table.setColumnWidth(5, 50);
            table.setColumnWidth(6, 60);
            table.setColumnWidth(7, 45);
            table.setColumnWidth(8, 45);
            table.setColumnWidth(9, 45);

            table.getSelectionModel().addListSelectionListener(new ListSelectionListener()
            {
                  public void valueChanged(ListSelectionEvent e)
                  {
                        // Events from an ongoing drag are ignored, so details are rebuilt only
                        // once the selection settles; an empty selection shows the prompt instead.
                        if (e.getValueIsAdjusting()) return;
                        ListSelectionModel lsm = (ListSelectionModel) e.getSource();
                        if (lsm.isSelectionEmpty())
                        {
                              showDetails(-1);
                        }
                        else
                        {
                              int minIndex = lsm.getMinSelectionIndex();
                              showDetails(minIndex);
                        }
                  }
            });

            table.addMouseListener(new MouseAdapter()
            {
                  public void mouseClicked(MouseEvent e)
                  {
                        if (e.getClickCount() == 2)
                        {
                              joinSelected();
                        }
                  }
            });

            // The renderer receives this model, which also exposes toModelRow for view-to-model
            // mapping.
            JoinGameTableRenderer tableRenderer = new JoinGameTableRenderer(this);
            table.setDefaultRenderer(Object.class, tableRenderer);

            JPanel mainPanel = new JPanel();
            mainPanel.setLayout(new BorderLayout());
            JPanel bottomPanel = new JPanel();
            bottomPanel = new OptionsPanel();

            JPanel rankersPanel = new JPanel();
            rankersPanel.setBorder(new EmptyBorder(5, 10, 0, 10));
            rankersPanel.setLayout(new BoxLayout(rankersPanel, BoxLayout.Y_AXIS));
            JPanel rankersRow1 = new JPanel();
            rankersRow1.setLayout(new BoxLayout(rankersRow1, BoxLayout.X_AXIS));
            rankersRow1.add(new JLabel(" "));

            userRankingLink = new HyperlinkLabel("https://tracker.example/rankings/user/" + LuxMainWindow.getInstance().getVersion(), LuxMainWindow.getInstance().getVersion());
            rankersRow1.add(userRankingLink);
            rankersRow1.add(new JLabel("  \u221e  "));
            rankingsLink = new HyperlinkLabel("https://tracker.example/rankings/", translate("WorldWideRankings"));
            rankersRow1.add(rankingsLink);

            monthlyMapLabel = new JLabel(translate("JoinGameWelcome"));

            rankersRow1.add(new JLabel("                                "));
            rankersRow1.add(Box.createHorizontalGlue());

            searchField = new SearchField(translate("Search"));
            // With search-on-type set, each edit fires the listener, so filterRows runs on every
            // keystroke; its early return skips repeated identical text.
            searchField.setSearchOnType(true);
            searchField.addActionListener(new ActionListener()
            {
                  public void actionPerformed(ActionEvent e)
                  {
                        filterRows(searchField.getText());
                  }
            });
            rankersRow1.add(searchField);

            rankersPanel.add(rankersRow1);

            mainPanel.add(rankersPanel, BorderLayout.NORTH);

            // Add a scrollbar to the table
            JScrollPane jsp = new JScrollPane(table);
            jsp.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
            jsp.setPreferredSize(new Dimension(750, 320));
            jsp.setBorder(null);
            // Now put the table and info area in a panel
            JPanel tablePanel = new JPanel();
            tablePanel.setLayout(new BoxLayout(tablePanel, BoxLayout.Y_AXIS));
            tablePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));
            tablePanel.add(jsp);
            tablePanel.add(Box.createVerticalStrut(7));
            infoPane = new InfoPane();
            if (Platform.useAlternateFont)
            {
                  infoPane.setFont(FontFactory.getDefaultFont());
            }
            infoPane.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
            // This must come after infoPane is created, because showDetails writes into it; it
            // places the select-a-game prompt there.
            showDetails(-1);
            JScrollPane areaScrollPane = new JScrollPane(infoPane);

            areaScrollPane.setPreferredSize(new Dimension(600, 140));
            areaScrollPane.setMaximumSize(new Dimension(6000, 250));

            tablePanel.add(areaScrollPane);
            mainPanel.add(tablePanel, BorderLayout.CENTER);

            bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
            bottomPanel.setBorder(new EmptyBorder(0, 10, 10, 10));
            nextMapLabel = new JLabel("          ");

            // The check box starts from the stored guestOnly preference, and its state is passed
            // to NetBoss when joining.
            guestOnlyBox = new SoundCheckBox(translate("Joinasaguestonly"), Preferences2.getBoolean("guestOnly", false));

            guestOnlyBox.setFocusable(false);

            JPanel privatePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            privatePanel.add(new JLabel(translate("Privategameaddress")));
            privatePanel.add(addressField);

            JPanel middleRow = new JPanel();
            middleRow.setLayout(new BoxLayout(middleRow, BoxLayout.X_AXIS));
            middleRow.add(privatePanel);
            middleRow.add(Box.createHorizontalGlue());
            middleRow.add(guestOnlyBox);
            bottomPanel.add(middleRow);

            JPanel bottomRow = new JPanel();
            bottomRow.setLayout(new BoxLayout(bottomRow, BoxLayout.X_AXIS));
            progressPanel = new JPanel();
            progressPanel.setPreferredSize(new Dimension(80, 16));
            progressPanel.setMinimumSize(new Dimension(80, 16));
            bottomRow.add(progressPanel);
            bottomRow.add(Box.createHorizontalGlue());

            SoundButton button;
            button = new SoundButton(translate("Cancel"));
            button.ensureMinWidth(150);
            button.setActionCommand("cancel");
            button.addActionListener(this);
            bottomRow.add(button);

            button = new SoundButton(translate("Refresh"));
            button.ensureMinWidth(150);
            button.setActionCommand("refresh");
            button.addActionListener(this);
            button.setFocusable(false);
            bottomRow.add(button);

            joinButton = new SoundButton(translate("JoinGame"));
            joinButton.ensureMinWidth(150);
            joinButton.setActionCommand("join");
            joinButton.addActionListener(this);
            bottomRow.add(joinButton);

            bottomPanel.add(bottomRow);

            mainPanel.add(bottomPanel, BorderLayout.SOUTH);
            mainPanel.setBorder(new EmptyBorder(0, 0, 0, 0));
            mainPanel.setMinimumSize(new Dimension(300, 300));
            frame.setContentPane(mainPanel);

            frame.setJMenuBar(LuxMainWindow.getInstance().createMenuBar(frame));

            // Make hitting Enter join the game
            table.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "join");
            table.getActionMap().put("join", new AbstractAction()
            {
                  public void actionPerformed(ActionEvent e)
                  {
                        joinSelected();
                  }
            });

            progressBar = new JProgressBar();
            // A look-and-feel client property that asks for a circular style; the bar is added to
            // progressPanel only while a fetch runs.
            progressBar.putClientProperty("JProgressBar.style", "circular");

            frame.pack();
            table.requestFocusInWindow();
      }

      /**
       * The last filter applied, in lower case; run() sets it to null to force a fresh filter over
       * new rows.
       */
      String searchText;

      /**
       * Rebuilds visibleRows from allRows, keeping rows whose host, map, player names, description
       * or guest names (fields 0, 2, 14, 15 and 17) contain the lowered filter text. An empty
       * filter matches every row, since indexOf of an empty string is 0. A row whose fields throw,
       * such as a null field or a non-string field, is logged and left out rather than stopping
       * the loop.
       */
      private void filterRows(String filter)
      {
            filter = filter.toLowerCase();
            if (filter.equals(searchText)) return;
            // When the filter text is unchanged, the method returns before rebuilding, so no table
            // event fires.
            searchText = filter; // don't do a search unless the string is new

            visibleRows = new Vector();
            for (int i = 0; i < allRows.size(); i++)
            {
                  try
                  {
                        if ((((String) ((Object[]) allRows.get(i))[0]).toLowerCase().indexOf(filter) != -1) || (((String) ((Object[]) allRows.get(i))[2]).toLowerCase().indexOf(filter) != -1) || (((String) ((Object[]) allRows.get(i))[14]).toLowerCase().indexOf(filter) != -1) || (((String) ((Object[]) allRows.get(i))[15]).toLowerCase().indexOf(filter) != -1) || (((String) ((Object[]) allRows.get(i))[17]).toLowerCase().indexOf(filter) != -1))
                        {
                              visibleRows.add(allRows.get(i));
                        }
                  }
                  catch (Exception e)
                  {
                        System.out.println("search error 2873: " + e);
                  }
            }
            // The table is notified only after visibleRows has been fully replaced, so listeners
            // see the whole new list at once.
            fireTableDataChanged();
      }

      // this gets called each time the window should 'become visible'
      private void display()
      {
            frame.show();
            // Making Join the default button lets Enter join from the other fields in the window;
            // a refresh goes through this method as well.
            frame.getRootPane().setDefaultButton(joinButton);

            // The check only avoids a second spinner and thread while a fetch is known to be
            // running. run() makes the real claim, so a thread started before the first one claims
            // returns at once.
            if (!loading)
            {
                  progressPanel.add(progressBar);
                  progressBar.setIndeterminate(true);
                  infoPane.setText(translate("connectingtotheLuxTracker"));
                  new Thread(this, "JoinGame-getList").start();
            }
      }

      /**
       * Shared by all threads; it is set only through claimLoading and cleared on the event thread
       * after the new rows are installed.
       */
      static private volatile boolean loading = false;

      /**
       * A synchronized test-and-set: exactly one caller gets true until loading is cleared again.
       */
      private static synchronized boolean claimLoading()
      {
            if (loading) return false;
            loading = true;
            return true;
      }

      // a new thread that populates the allRows vector from the Server and fires the tableDataChanged event
      public void run()
      {
            // ensure that only one of these runs at a time
            if (!claimLoading()) return;

            // A fetch or parse failure leaves errors set and an empty row list, so the table is
            // cleared and the error text is shown.
            boolean errors = false;
            Vector rows;
            try
            {
                  String raw = Announcer.fetchHostList();

                  rows = new Vector();

                  int count = 0;
                  infoPane.setText("0 "+translate("hostsfound"));

                  // The first host tag is read with getTag, and each later one with getNthTag
                  // using count, which equals the number of hosts already visited. Hosts that
                  // failed to parse still count; for example, after the first host, count is 1, so
                  // "1 hostfound" is shown and getNthTag is called with 1.
                  String data = Joiner.getTag("host", raw);
                  count++;

                  while (data != null)
                  {
                        try
                        {
                              // Field order here must match columnNames and the indexes that
                              // filterRows, joinSelected and showDetails use. Free-text fields are
                              // URL-decoded as UTF-8.
                              Object[] row = {
                                          URLDecoder.decode(Joiner.getTag("name", data), "UTF-8"), // 0
                                          Joiner.getTag("numberOfPlayers", data), //        1
                                          URLDecoder.decode(Joiner.getTag("boardSize", data), "UTF-8"), //       2
                                          Joiner.getTag("start", data), //                3
                                          URLDecoder.decode(Joiner.getTag("cardSequence", data), "UTF-8"), //      4
                                          Joiner.getTag("continentSequence", data), //     5
                                          Joiner.getTag("turnTimer", data), //            6
                                          Joiner.getTag("gameLimit", data), //            7
                                          translate(Joiner.getTag("isRanked", data)), //              8
                                          shuffleLabel(Joiner.getTag("shuffleState", data)), //           9
                                          Joiner.getTag("version", data), //              10
                                          Joiner.getTag("timestamp", data), //            11
                                          Joiner.getTag("ip", data), //                   12
                                          URLDecoder.decode(Joiner.getTag("gameStarted", data), "UTF-8"), //      13
                                          URLDecoder.decode(Joiner.getTag("playerNames", data), "UTF-8"), //         14
                                          URLDecoder.decode(Joiner.getTag("description", data), "UTF-8"), //        15
                                          URLDecoder.decode(Joiner.getTag("playersLeft", data), "UTF-8"), //          16
                                          URLDecoder.decode(Joiner.getTag("guestNames", data), "UTF-8"), //          17
                                          Joiner.getTag("port", data), // 18
                                          Joiner.getTag("hostRating", data) // 19
                              };

                              rows.add(row);

                        }
                        catch (Exception e)
                        {
                              // Any exception while building one row, such as a failed decode,
                              // drops only that host and the loop moves on to the next tag.
                              System.out.println("Error parsing a host in the game tracker: " + e);
                        }

                        if (count == 1)
                        {
                              infoPane.setText("1 "+translate("hostfound"));
                        }
                        else
                        {
                              infoPane.setText(count+" "+translate("hostsfound"));
                        }
                        data = Joiner.getNthTag("host", raw, count);
                        count++;
                  }

                  // When present, the weekly map name is stored in weeklyMap, shown in
                  // monthlyMapLabel and the user ranking link is reset; a missing tag leaves all
                  // three unchanged.
                  String weekly = Joiner.getTag("weeklyMap", raw);
                  if (weekly != null)
                  {
                        monthlyMapLabel.setText(translate("Monthlymap")+": " + weekly);
                        weeklyMap = weekly;
                        userRankingLink.setLink("https://tracker.example/rankings/user/" + LuxMainWindow.getInstance().getVersion(), LuxMainWindow.getInstance().getVersion());
                  }
                  String weeklyNext = Joiner.getTag("weeklyMapNext", raw);
                  if (weeklyNext != null)
                  {
                        nextMapLabel.setText(translate("Weeklymapnext")+": " + weeklyNext);
                  }
            }
            catch (Throwable t)
            {
                  errors = true;
                  rows = new Vector();
                  infoPane.setText(translate("LuxTrackerError"));
                  System.out.println("Lux -> Couldn't retrieve the game list from the LuxTracker: " + t);
            }

            // The results are copied into final locals so the event-thread task can read them
            // after this method returns.
            final Vector newRows = rows;
            final boolean failed = errors;
            // The table, its selection and the row vectors are only touched on the event thread.
            SwingUtilities.invokeLater(new Runnable()
            {
                  public void run()
                  {
                        allRows = newRows;

                        // The selected view index is read before the rows change, so that the same
                        // position can be selected again in the new list.
                        int selectedRow = table.getSelectedRow();

                        // A reload applies the filter still in the search box to the new rows.
                        searchText = null;
                        filterRows(searchField.getText());

                        progressBar.setIndeterminate(false);
                        progressPanel.remove(progressBar);
                        progressPanel.revalidate();
                        progressPanel.repaint();

                        // This fires after filterRows has already fired, so the table and sorter
                        // refresh once more against the final rows.
                        fireTableDataChanged();

                        // With no earlier selection the first row is selected; nothing is selected
                        // when the new list is shorter than the old index, and an empty list
                        // selects nothing.
                        if (selectedRow == -1) selectedRow = 0;
                        if (table.getRowCount() > selectedRow)
                        {
                              table.setRowSelectionInterval(selectedRow, selectedRow);
                              showDetails(selectedRow);

                              // Focus goes to the table only when the address field does not hold
                              // it, so typing a private address is not interrupted by a refresh.
                              if (!addressField.hasFocus()) table.requestFocus();
                        }

                        // Clearing the flag here, after the rows and selection are in place, lets
                        // the next Refresh start a fetch.
                        loading = false;
                        if (failed == true)
                        {
                              // After a failure the error message is written again, so it stays
                              // the last text in the info pane.
                              infoPane.setText(translate("LuxTrackerError"));
                        }
                  }
            });
      }

      /**
       * Maps the numeric shuffle state to a label; any other value, null included, gives "Normal".
       * For example, "2" gives "Shuffle".
       */
      private String shuffleLabel(String input)
      {
            if ("1".equals(input)) return "ShuffleFull";
            if ("2".equals(input)) return "Shuffle";
            if ("3".equals(input)) return "Ranked";
            if ("4".equals(input)) return "Cycle";
            return "Normal";
      }

      /**
       * Joins the game picked in the table, or the host typed in the address field, which takes
       * precedence over the selection. The join is done by constructing NetBoss; the dialog is
       * then hidden and the name is stored under joinNick.
       */
      public void joinSelected()
      {
            // When either platform flag is set and the launch count is above 3, a LicenseValidator
            // check can show an error and exit the program before any connection is attempted.
            if ((Platform.verifyLicense || Platform.useAlternateFont) && Preferences2.getInt("launchCount") > 3
                        && LicenseValidator.isCorrupt("mapStart", "DE-222222-4444-5555-6666-7777-8888"))
            {
                  Dialogs.showError("Corruption error 357.");
                  LuxMainWindow.getInstance().exit();
                  return;
            }

            String name = LuxMainWindow.getInstance().getVersion();
            // An empty name becomes "no name" plus a random number from 0 to 999; names longer
            // than 64 characters are cut to 64 and trimmed.
            if ("".equals(name)) name = "no name" + new Random().nextInt(1000);
            if (name.length() > 64) name = name.substring(0, 64).trim();
            boolean isGuest = false;

            int port = 6619;
            String tempIP = addressField.getText().trim();

            // The text is split at its first colon: "h:7000" gives address "h" and port 7000. A
            // non-numeric port after the colon throws NumberFormatException out of this method.
            // When there is no colon, port 6619 is used.
            if ((tempIP.indexOf(":")) != -1)
            {
                  port = Integer.parseInt(tempIP.substring(tempIP.indexOf(":") + 1));
                  tempIP = tempIP.substring(0, tempIP.indexOf(":"));
            }
            // Only when no address was typed is the selected row used, and only this path sets
            // isGuest. With nothing selected, the user gets an alert and no connection is made.
            if ("".equals(tempIP))
            {
                  int row = selectedModelRow();
                  if (row == -1)
                  {
                        Platform.alert();
                        return;
                  }
                  isGuest = true;
                  tempIP = (String) ((Object[]) visibleRows.get(row))[12]; // IP address

                  // get the port from the host list
                  Object temp = ((Object[]) visibleRows.get(row))[18]; // Port
                  if (temp != null)
                  {
                        try
                        {
                              // An unparseable port is logged and the default 6619 is kept; a null
                              // port field also keeps the default.
                              port = Integer.parseInt((String) temp);
                        }
                        catch (Exception e)
                        {
                              Platform.logError("ERROR parsing the port of a host: " + temp);
                        }
                  }
            }

            new NetBoss(tempIP, port, name, isGuest, guestOnlyBox.isSelected());
            frame.hide();
            Preferences2.putString("joinNick", name);
      }

      /**
       * Maps the current table selection to its index in visibleRows, passing -1 through when
       * nothing is selected.
       */
      private int selectedModelRow()
      {
            int row = table.getSelectedRow();
            if (row == -1) return row;
            return sorter.toModelIndex(row);
      }

      /**
       * Same mapping as selectedModelRow, but for any view row given by the caller, with -1 passed
       * through.
       */
      public int toModelRow(int tableRow)
      {
            if (tableRow == -1) return tableRow;
            return sorter.toModelIndex(tableRow);
      }

      /**
       * Dispatches on the action command set on each button; Refresh reuses display(), which
       * starts a new fetch unless one is running. Any Throwable, such as a bad port from
       * joinSelected, is printed rather than passed up to the event thread.
       */
      public void actionPerformed(ActionEvent e)
      {
            try
            {
                  if ("join".equals(e.getActionCommand()))
                  {
                        joinSelected();
                  }
                  else if ("cancel".equals(e.getActionCommand()))
                  {
                        frame.hide();
                  }
                  else if ("refresh".equals(e.getActionCommand()))
                  {
                        display();
                  }
            }
            catch (Throwable t)
            {
                  t.printStackTrace();
            }
      }

      /**
       * With -1 the info pane shows the select-a-game prompt. For any other value, the row shown
       * is the one under the current table selection, read through selectedModelRow, so the
       * argument only chooses between the prompt and the details.
       */
      public void showDetails(int row)
      {
            if (row == -1)
            {
                  infoPane.setText(translate("Selectagametogetinfo")+".");
            }
            else
            {
                  long startedTime = 0;
                  try
                  {
                        // Field 13 is read as milliseconds since the epoch; if it cannot be
                        // parsed, the stack trace is printed and startedTime stays 0.
                        startedTime = Long.parseLong((String) ((Object[]) visibleRows.get(selectedModelRow()))[13]);
                  }
                  catch (Exception e)
                  {
                        e.printStackTrace();
                  }
                  Date now = new Date();
                  Date startedTimeDate = new Date(startedTime);
                  String startedTimeAgo = (startedTimeDate.getMinutes() < 10 ? "0" : "") + startedTimeDate.getMinutes();
                  if (startedTimeDate.getMinutes() < 10) startedTimeAgo += "0" + startedTimeDate.getMinutes();
                  String hosterIP = (String) ((Object[]) visibleRows.get(selectedModelRow()))[17];
                  Format formatter;
                  // A Japanese locale puts the AM/PM marker before the time, and other locales put
                  // it after.
                  if (Strings.getLocale().equals(Locale.JAPANESE))
                  {
                        formatter = new SimpleDateFormat("a h:mm");
                  }
                  else
                  {
                        formatter = new SimpleDateFormat("h:mm a");
                  }
                  startedTimeAgo = formatter.format(startedTimeDate);
                  // Elapsed minutes use integer division: a game started 150000 ms ago shows 2.
                  // hosterIP holds field 17, the guest names, and the Guests line is left out when
                  // it is empty. Fields 16, 14 and 15 supply the players remaining, the player
                  // names and the description.
                  infoPane.setText(translate("Gamestartedat")+" " + startedTimeAgo + ", "+translate("hasbeengoingonfor")+" " + (now.getTime() - startedTime) / 60000l + " "+translate("minutes")+". " + ((Object[]) visibleRows.get(selectedModelRow()))[16] + " "+translate("playersremain")+".\n\n"+translate("Players")+": " + ((Object[]) visibleRows.get(selectedModelRow()))[14] + ("".equals(hosterIP) ? "" : "\n"+translate("Guests")+": " + hosterIP) + "\n"+translate("Description")+": " + ((Object[]) visibleRows.get(selectedModelRow()))[15] + "");
                  // Moving the caret to 0 scrolls the info pane back to the top of the new text.
                  infoPane.setCaretPosition(0);
            }
      }
}
