/*
 * Shows the record book as a sortable table, reading win and loss totals from the "RecordBook"
 * preferences node under the LuxWorld package node. The class is both the window owner and the
 * table model that a TableSorter wraps. The static show() builds the one instance and calls
 * showRankings, which calls switchRankings. switchRankings flips byName, saves it as "rankByName",
 * relabels the buttons and the first column, and then setupData rebuilds rows. clearRankings
 * deletes the stored keys of the current view and reloads. The keys array supplies the column
 * names, and its first entry changes with the view.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.LuxWorld;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.TableSorter;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSRootPane;
import com.sellaza.widgets.SSTable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class RankingController extends AbstractTableModel implements ActionListener {
    private SSFrame rankingsWindow;
    private SSTable rankingsTableView;
    private SSButton switchButton, clearButton;
    String lastId;
    /**
     * Equals rows.size() after each full setupData pass, and getRowCount returns it.
     */
    private int numberRows;
    private boolean byName = true;
    /**
     * Each element is an Object[7] in the same order as keys: name, played, won, lost, percentage,
     * rounds, place.
     */
    private Vector rows;

    /**
     * The window is built once, and every later show() only reloads the data and shows it again.
     */
    private static RankingController singleton;
    public static void show() {
        if(singleton == null)
            singleton = new RankingController();
        singleton.showRankings();
    }

    /**
     * Not static, so switchRankings can swap entry 0 between Name and Agent. Its order must match
     * the arrays built in setupData and the widths set in the constructor.
     */
    String[] keys = {  Translator.getString("Name"), Translator.getString("Played"), Translator.getString("Won"), Translator.getString("Lost"),
    Translator.getString("Percentage"), Translator.getString("Rounds"), Translator.getString("Place") };

    private RankingController()    {
        rankingsWindow = new SSFrame(Translator.getString("TheLuxRecordBook"));
        rankingsWindow.setLocationID("recordBook");
        rankingsWindow.setJMenuBar(LuxController.getInstance().makeCommonMenuBar(rankingsWindow));

        // The sorter wraps this model and keeps its sort order under the
        // "RankingControllerSortOrder" key, which is read back a few lines below.
        TableSorter sorter = new TableSorter("RankingControllerSortOrder", this);

        rankingsTableView = new SSTable( sorter );
        rankingsTableView.setAlternatingRowColors();
        sorter.setTableHeader( rankingsTableView.getTableHeader() );
        sorter.setSortingsFromString( Prefs.get("RankingControllerSortOrder", "") );

        JScrollPane scrollpane = new JScrollPane(rankingsTableView);
        // Widths are given by model column index, one for each of the seven keys.
        rankingsTableView.setColumnWidth(0, 120);
        rankingsTableView.setColumnWidth(1, 60);
        rankingsTableView.setColumnWidth(2, 60);
        rankingsTableView.setColumnWidth(3, 60);
        rankingsTableView.setColumnWidth(4, 75);
        rankingsTableView.setColumnWidth(5, 60);
        rankingsTableView.setColumnWidth(6, 60);

        // The text set here is replaced by switchRankings, which showRankings calls before the
        // window appears.
        switchButton = new SSButton("foo");
        switchButton.setActionCommand("switch");
        switchButton.addActionListener(this);
        clearButton = new SSButton("foo");
        clearButton.setActionCommand("clear");
        clearButton.addActionListener(this);
        JPanel bottom = new JPanel(new FlowLayout(FlowLayout.CENTER));
        bottom.add(switchButton);
        bottom.add(clearButton);

        JLabel infoLabel = new JLabel(Translator.getString("sortingString"));
        infoLabel.setHorizontalAlignment(SwingConstants.CENTER);

        JPanel rootPane = new SSRootPane(new BorderLayout());
        rootPane.add(infoLabel, BorderLayout.NORTH);
        rootPane.add(scrollpane, BorderLayout.CENTER);
        rootPane.add(bottom, BorderLayout.SOUTH);
        rootPane.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
        rankingsWindow.setContentPane(rootPane);
    }

    public void showRankings() {
        // Set to the opposite of byName so that we can then just switch
        lastId = null;
        // Stored inverted so that the toggle in switchRankings lands on the saved value. A saved
        // true becomes false here and true again after the switch. If nothing is saved, the
        // default false ends in the agent view.
        byName = !Prefs.getBoolean("rankByName", false);
        switchRankings();


        // The window height is the table's preferred height plus 75, with a floor of 125. A table
        // of 40 gives 125 and a table of 300 gives 375, while the width keeps the content pane's
        // own preferred width.
        int min_height = 125;
        int height = ((int) rankingsTableView.getPreferredSize().getHeight());

        height += 75;
        if (height < min_height)
            height = min_height;

        ((JComponent) rankingsWindow.getContentPane()).setPreferredSize(
            new Dimension((int) rankingsWindow.getContentPane().getPreferredSize().getWidth(), height));


        // pack runs after the preferred size is set, so it uses the computed height.
        rankingsWindow.pack();        rankingsWindow.show();
    }

    // Record book keys are prefixed depending on the sort of data:
    // ngp: name's games played
    // nnsgr: name's number of stats games recorded
    // nrt: name's round total
    // npt: name's place total
    // and similar with the agent instead of the name
    private void setupData()
    {
        // Grab all the stored data
        Preferences prefs;
        String[] all;
        // If the preferences cannot be read, the method returns early and keeps the earlier rows
        // and numberRows.
        try    {
            Preferences nodeManager = Preferences.userNodeForPackage(LuxWorld.class);
            prefs = nodeManager.node("RecordBook");
            all = prefs.keys();
        }
        catch (Throwable t)    {
            System.out.println("Lux -> record book error: " + t);
            return;
        }

        rows = new Vector();
        numberRows = 0;

        if (byName) // By Name
        {
            for (int i = 0; i < all.length; i++) {
                String key = all[i];
                // We're looking for name's games played
                if (key.startsWith("ngp_")) {
                    // Each "ngp_" key makes one row. The rest of the key is the name, and it also
                    // finds the matching "ngw_", "nnsgr_", "nrt_" and "npt_" entries.
                    String name = key.substring("ngp_".length());
                    int played = prefs.getInt(key, 0);
                    int won = prefs.getInt("ngw_" + name, 0);
                    int lost = played - won;
                    // Float division, so 3 wins in 8 games gives 37.5.
                    float percent = ((float) (100 * won) / (float) played);

                    // Rounds and place are averaged over the count stored under "nnsgr_", not over
                    // played. The default of 1 leaves the raw total when that count is absent, so
                    // 50 rounds over 4 such games gives 12.5.
                    float newStatsGames = prefs.getInt("nnsgr_" + name, 1);
                    float rounds = prefs.getInt("nrt_" + name, 0) / newStatsGames;
                    float place = prefs.getInt("npt_" + name, 0) / newStatsGames;

                    numberRows++;
                    // nice returns a string, so each Float is built from that rounded text and
                    // holds at most one decimal.
                    Object[] obs = {name, new Integer(played), new Integer(won), new Integer(lost), new Float( nice(percent) ), new Float( nice(rounds) ), new Float( nice(place) ) };
                    rows.add(obs);
                }
            }
        }
        else    // Switch to ranking by agent
        {
            for (int i = 0; i < all.length; i++) {
                String key = all[i];
                // We're looking for agent's games played
                if (key.startsWith("agp_")) {
                    // Same steps as the name branch, using the "agp_", "agw_", "ansgr_", "art_"
                    // and "apt_" keys.
                    String name = key.substring("agp_".length());
                    int played = prefs.getInt(key, 0);
                    int won = prefs.getInt("agw_" + name, 0);
                    int lost = played - won;
                    float percent = ((float) (100 * won) / (float) played);

                    float newStatsGames = prefs.getInt("ansgr_" + name, 1);
                    float rounds = prefs.getInt("art_" + name, 0) / newStatsGames;
                    float place = prefs.getInt("apt_" + name, 0) / newStatsGames;

                    Object[] obs = {name, new Integer(played), new Integer(won), new Integer(lost), new Float(nice(percent)), new Float(nice(rounds)), new Float(nice(place)) };
                    rows.add(obs);
                    numberRows++;
                }
            }
        }
    }

    public void switchRankings() {
        byName = !byName;
        lastId = null;
        // The new view is saved at once, so the next showRankings opens on it.
        Prefs.putBoolean("rankByName", byName);

        if (byName) {
            keys[0] = Translator.getString("Name");
            switchButton.setText(Translator.getString("ViewByAgent"));
            clearButton.setText(Translator.getString("ClearNameRecords"));
        }
        else {
            keys[0] = Translator.getString("Agent");
            switchButton.setText(Translator.getString("ViewByName"));
            clearButton.setText(Translator.getString("ClearAgentRecords"));
        }
        // The rows are rebuilt only after byName has changed, because setupData picks its key
        // prefixes from it.
        setupData();
        fireTableDataChanged();
        // fireTableDataChanged does not reread the column names, so the header of model column 0
        // is set directly. convertColumnIndexToView finds that column even if it was dragged to a
        // new place.
        rankingsTableView.getColumnModel().getColumn(rankingsTableView.convertColumnIndexToView(0)).setHeaderValue(keys[0]);
        rankingsTableView.getTableHeader().repaint();
    }

    public void clearRankings() {
        String message;
        if (byName)
            message = Translator.getString("ClearNameQuestion");
        else
            message = Translator.getString("ClearAgentQuestion");

        // Nothing is deleted unless the user answers Yes.
        if (SSOptionPane.showConfirmDialog(rankingsWindow, message , Translator.getString("ClearRecords"), JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
            return;
        }

        Preferences prefs;
        String[] all;
        try    {
            Preferences nodeManager = Preferences.userNodeForPackage(LuxWorld.class);
            prefs = nodeManager.node("RecordBook");
            all = prefs.keys();
        } catch (Throwable t)    {
            System.out.println("Lux -> error clearing the record book: " + t);
            return;
        }

        // Every key prefix for names starts with "n" and every prefix for agents starts with "a".
        // Matching on the first letter therefore clears all of one view's data and leaves the
        // other view alone.
        for (int i = 0; i < all.length; i++)
        {
            String key = all[i];
            if (byName && key.startsWith("n"))
                prefs.remove(key);
            else if (!byName && key.startsWith("a"))
                prefs.remove(key);
        }

        setupData();
        fireTableDataChanged();
    }

    /**
     * A whole number is printed without a decimal, so 4.0 gives "4". Any other number is rounded
     * to one decimal place: 37.5 gives "37.5", and 12.345 becomes 123.45, then 123, then "12.3".
     */
    String nice(float number) {
        int intValue = Math.round(number);
        if (intValue == number) {
            return String.valueOf(intValue);
        }
        else{
            float rounded = (float) Math.round(number * 10) / 10;
            return String.valueOf(rounded);
        }
    }

    public int getRowCount() {
        return numberRows;
    }
    public int getColumnCount() {
        return keys.length;
    }
    public String getColumnName(int col) {
        return keys[col];
    }
    public Object getValueAt(int row, int col) {
        // The row index is in model order, and the sorter maps the rows the user sees onto it.
        return ((Object[]) rows.get(row))[col];
    }
    /**
     * Takes the type from the first row. With no rows every column reports Object.
     */
    public Class getColumnClass(int columnIndex)    {
        if (rows.size() > 0)
            return ((Object[]) rows.get(0))[columnIndex].getClass();
        else
            return Object.class;
    }

    public void actionPerformed(ActionEvent e) {
        // The commands come from the setActionCommand calls in the constructor.
        if ("clear".equals(e.getActionCommand())) {
            clearRankings();
        }
        else if ("switch".equals(e.getActionCommand())) {
            switchRankings();
        }
    }
}
