/*
 * Swing window that lists plugins from the shared PluginManager, filters them by a mode combo and
 * a search field, shows the selected plugin's description, image, site link and rating, and
 * installs or removes the selected rows. The table shows a sorted view of pluginData through
 * ColumnSortOrder, so every view index is turned into a model row before it reaches the manager.
 * Callbacks from the manager and the image loader are passed to the Swing event thread with
 * EventQueueUtil.call, which names a target method by string, so those targets must stay public
 * and keep their names. One window is shared through getInstance, and the static helpers show it
 * or open notices through it.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.Notifier;
import com.sellaza.lux.plugin.PluginCache;
import com.sellaza.lux.plugin.PluginListener;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.ColumnSortOrder;
import com.sellaza.tools.EventQueueUtil;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.ImageListener;
import com.sellaza.tools.ImageLoader;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.StringUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.GameTable;
import com.sellaza.ui.HyperlinkLabel;
import com.sellaza.ui.InfoPane;
import com.sellaza.ui.MarketingSplash;
import com.sellaza.ui.OptionsPanel;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.SearchField;
import com.sellaza.ui.SoundButton;
import com.sellaza.ui.SoundComboBox;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Window listing the available plugins, with install, remove and rating controls.
 */
public class MapManagerWindow implements PluginListener, WindowListener, ImageListener {
    /**
     * A row counts as installed only when its column 5 value equals this text, so the install
     * handler and updateButtons depend on the manager putting exactly these strings in that
     * column.
     */
    public static final String STATUS_INSTALLED = Strings.get("Installed");
    public static final String STATUS_AVAILABLE = Strings.get("Available");
    public static final String STATUS_NEW_VERSION = Strings.get("NewVersion");
    public static final String STATUS_INSTALLING = "Installing...";


    /**
     * Created on the first getInstance call; the static helpers and the queued calls made by name
     * all act on this window.
     */
    private static MapManagerWindow instance = null;

    private PersistentFrame pluginWindow;	// the dialog with the plugin list
    /**
     * Static so that showPluginsMenu and showNewPluginsTab can select a mode; each construction
     * replaces it with the new window's combo.
     */
    private static SoundComboBox 	pluginModeCombo;
    private SearchField  searchField;
    private GameTable 		pluginTable;
    private JTextPane       descriptionPane;
    private JLabel 		pluginImageLabel;
    private JLabel 		loadingLabel;
    private JProgressBar progressBar;
    private JPanel 			progressPanel;
    private JLabel 			rateLabel;
    private SoundComboBox 	ratingCombo;
    private HyperlinkLabel 	siteLinkLabel;
    private SoundButton installButton;

    /**
     * Sorted view over pluginData; its toModelRow turns a table view index into the row index
     * pluginData expects.
     */
    private ColumnSortOrder     tableModel;
    private static final String INSTALL_LABEL = Strings.get("Install");

    private PluginManager pluginData;


    private boolean initialized = false;
    
    // when asking user if they want to install another theme, this is the parent
    private static PersistentFrame themeDialogParent;


    /**
     * Builds the window. The shared window is available through getInstance().
     */
    public MapManagerWindow() {
        // The manager is fetched before buildWindow because the listeners and the sort model built
        // there use it.
        pluginData = PluginManager.getInstance();
        buildWindow();

    }


    /**
     * begins building the user interface.
     */
    private void buildWindow() {
        pluginWindow = new PersistentFrame(Strings.get("MapManager"));
        pluginWindow.setPositionKey("pluginWindow");
        pluginWindow.setSizeKey("pluginWindow");

        JPanel mainPanel = new OptionsPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
        pluginWindow.setContentPane(mainPanel);


        //==============================  CONSTRUCT USER INTERFACE  ==============================//

        //******************************  FILTER DROP DOWN  ******************************//
        JPanel topPanel = new JPanel();
        topPanel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));

        topPanel.setLayout(new BoxLayout(topPanel, BoxLayout.X_AXIS));

        topPanel.add(new JLabel(Strings.get("ShowPlugins") + "    "));

        // The selected index is passed unchanged to pluginData.setPluginMode, so each position
        // must match a mode the manager knows.
        pluginModeCombo = new SoundComboBox(new String[] {
                Strings.get("pluginmode1"),
                Strings.get("pluginmode2"),
                Strings.get("pluginmode3"),
                Strings.get("pluginmode4"),
                Strings.get("pluginmode5"),
                Strings.get("pluginmode6"),
                Strings.get("pluginmode7"),
                Strings.get("pluginmode8"),
                Strings.get("pluginmode9"),
                Strings.get("pluginmode10"),
                Strings.get("pluginmode11"),
                Strings.get("pluginmode12"),
                Strings.get("pluginmode13"),
                Strings.get("pluginmode14"),

                Strings.get("pluginmode15"),
                Strings.get("pluginmode16")
        });

        // This list has 13 entries and leaves out modes 5, 13 and 14, so the positions differ from
        // the full list: index 4 is "pluginmode6" here but "pluginmode5" above.
        if (AppConfig.isVox) {
            pluginModeCombo = new SoundComboBox(new String[] {
                    Strings.get("pluginmode1"),
                    Strings.get("pluginmode2"),
                    Strings.get("pluginmode3"),
                    Strings.get("pluginmode4"),
                    Strings.get("pluginmode6"),
                    Strings.get("pluginmode7"),
                    Strings.get("pluginmode8"),
                    Strings.get("pluginmode9"),
                    Strings.get("pluginmode10"),
                    Strings.get("pluginmode11"),
                    Strings.get("pluginmode12"),

                    Strings.get("pluginmode15"),
                    Strings.get("pluginmode16")
            });
        }

        // Restores the saved index from the "pluginMode" preference, with 1 as the default in both
        // builds; it is set before the listener is added, so restoring it neither clears the
        // search nor calls setPluginMode.
        pluginModeCombo.setSelectedIndex(Preferences2.getInt("pluginMode", AppConfig.isVox ? 1 : 1));
        pluginModeCombo.setFocusable(false);
        pluginModeCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // An empty field is what resetFilter treats as not searching, so clearing it lets
                // later data loads apply the mode again.
                searchField.setText("");
                pluginData.setPluginMode(((SoundComboBox)event.getSource()).getSelectedIndex());
            }
        });
        
        topPanel.add(pluginModeCombo);

        topPanel.add(Box.createHorizontalStrut(20));
        
        // The glue pushes the search panel to the right edge of the row.
        topPanel.add(Box.createHorizontalGlue());

        //******************************  SEARCH  ******************************//
        searchField = new SearchField(Platform.noSearchHint ? "" : Strings.get("Search"));
        searchField.setClearOnFocus(true);
        searchField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The manager applies the search and decides which rows the table shows.
                pluginData.search(searchField.getText());
            }
        });
        JPanel searchPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        searchPanel.add(searchField, BorderLayout.EAST);
        topPanel.add(searchPanel);


        mainPanel.add(topPanel, BorderLayout.NORTH);



        //==============================  SHOW PLUGIN TABLE  ==============================//

        tableModel = new ColumnSortOrder("PluginWindowSortOrder", pluginData);
        // All selection indexes read from pluginTable are view indexes in this sorted order.
        pluginTable = new GameTable(tableModel);
        pluginTable.setShowVerticalLines(false);
        pluginTable.setShowHorizontalLines(false);
        pluginTable.setShowGrid(false);
        pluginTable.configureColumns();
        tableModel.attachHeader(pluginTable.getTableHeader());
        pluginTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // Fixed widths for columns 0 to 7; any further columns keep their default width.
        pluginTable.setColumnWidth(0, 200);
        pluginTable.setColumnWidth(1, 45);
        pluginTable.setColumnWidth(2, 180);
        pluginTable.setColumnWidth(3, 60);
        pluginTable.setColumnWidth(4, 100);
        pluginTable.setColumnWidth(5, 95);
        pluginTable.setColumnWidth(6, 115);
        pluginTable.setColumnWidth(7, 100);
        
        // Adjusting events are skipped, so details update once per selection gesture. An empty
        // selection resets the panel, equal min and max mean one row, and any other case,
        // contiguous or not, counts as a multiple selection.
        pluginTable.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent event) {
                if (event.getValueIsAdjusting()) return;
                ListSelectionModel s = (ListSelectionModel) event.getSource();
                if (s.isSelectionEmpty()) {
                    showPluginDetails(-1);
                } else {
                    int row = s.getMinSelectionIndex();
                    if (row == s.getMaxSelectionIndex()) { // single selection
                        showPluginDetails(row);
                    }
                    else { // multiple selection
                        showMultipleSelection();
                    }
                }
            }
        });

        JScrollPane tableScrollPane = new JScrollPane(pluginTable);
        // The height is 380 pixels at most and shrinks on short screens: a 768 pixel high screen
        // gives 768 - 500 = 268.
        tableScrollPane.setPreferredSize(new Dimension(850, (int)Math.min(380, FontFactory.getScreenSize().getHeight()-500)));
        mainPanel.add(tableScrollPane, BorderLayout.CENTER);


        //==============================  SHOW BUTTONS  ==============================//
        rateLabel = new JLabel(Strings.get("Ratethisplugin"));

        // Index 0 ("--") means no rating and indexes 1 to 5 equal the star count; the index itself
        // is what setPluginOption receives and what getPluginOption returns.
        ratingCombo = new SoundComboBox(new String[] { "--", "1 \u2605", "2 \u2605\u2605", "3 \u2605\u2605\u2605", "4 \u2605\u2605\u2605\u2605", "5 \u2605\u2605\u2605\u2605\u2605"});
        ratingCombo.setFocusable(false);
        ratingCombo.setMaximumSize(new Dimension(200, 30));

        ratingCombo.addActionListener(new ActionListener() {		// === Rating Combo Box ===
            public void actionPerformed(ActionEvent event) {
                // With several rows selected the combo only shows a placeholder.
                if (getSelectedModelRows().length > 1) return;
                // -1 when no row is selected; setPluginOption is then called with -1.
                int row = getSelectedModelRow();
                int rate = ratingCombo.getSelectedIndex();
                // in trial mode only clearing a rating is allowed
                if (row != -1 && rate != 0 && AppConfig.getMenuProvider().getTrialMode()) {
                    // The rating is not sent; the combo keeps the index the user picked.
                    Platform.log("Only the registered version can rate maps.");
                }
                else {
                    // A rating of 0 clears the rating, which trial mode still allows.
                    pluginData.setPluginOption(row, rate);
                }
            }
        });

        installButton = new SoundButton(INSTALL_LABEL);
        installButton.ensureMinWidth(150);
        installButton.addActionListener(new ActionListener() {		// === Install Button ===
            public void actionPerformed(ActionEvent event) {
                //install all the selected maps

                int[] models = getSelectedModelRows();

                //check if all are already installed
                boolean allInstalled = true;
                // allInstalled is true only when every selected row shows STATUS_INSTALLED; the
                // same flag is then passed for every row.
                for (int i = 0; i < models.length; i++) {
                    if (!pluginData.getValueAt(models[i], 5).equals(STATUS_INSTALLED)) {
                        allInstalled = false;
                    }
                }


                // In trial mode the first row that is neither link-only nor a new version stops
                // the loop and shows the marketing splash. Rows before it in view order have
                // already been sent to installPlugin: with a new-version row followed by an
                // available one, the first is installed and the second opens the splash.
                for (int i = 0; i < models.length; i++) {
                    // in trial mode only link-only plugins and new versions may be installed
                    if (AppConfig.getMenuProvider().getTrialMode() &&
                            (
                            !pluginData.isLinkOnly(models[i]) &&
                                    !pluginData.getValueAt(models[i], 5).equals(STATUS_NEW_VERSION)
                            )
                    )
                    {
                        setProgressVisible(false);
                        new MarketingSplash("registermaps.png", "VoxMapManager", true, true);
                        return;
                    }

                    pluginData.installPlugin(models[i], allInstalled);
                    // The button stays disabled until refreshTable, reached through
                    // notifyInstallDone, runs updateButtons again.
                    installButton.setEnabled(false);
                }
                pluginTable.requestFocusInWindow();
            }
        });

        // Both stay disabled until a row is selected and updateButtons enables them.
        ratingCombo.setEnabled(false);
        installButton.setEnabled(false);

        // showPluginDetails(-1) puts this same link back when the selection is cleared.
        siteLinkLabel = new HyperlinkLabel("studio.example", "Example Studio");
        JPanel downloadPanel = new JPanel();
        downloadPanel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));

        downloadPanel.setLayout(new BoxLayout(downloadPanel, BoxLayout.X_AXIS));
        downloadPanel.add(siteLinkLabel);
        downloadPanel.add(Box.createHorizontalGlue());
        downloadPanel.add(rateLabel);
        downloadPanel.add(ratingCombo);
        downloadPanel.add(installButton);


        JPanel bottomPanel = new JPanel();
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.Y_AXIS));
        bottomPanel.add(downloadPanel);

        //******************************  LOADING LABEL  ******************************//
        JPanel statusPanel = new JPanel();
        statusPanel.setLayout(new BoxLayout(statusPanel, BoxLayout.X_AXIS));

        // The bar is only built when isProgressNeeded holds; otherwise progressBar stays null and
        // setProgressVisible does nothing.
        if (isProgressNeeded()) {
            progressBar = new JProgressBar();
            // A client property that look-and-feels which read it use to draw a round spinner.
            progressBar.putClientProperty("JProgressBar.style", "circular");
            progressBar.setIndeterminate(true);
            progressPanel = new JPanel();
            progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.X_AXIS));
            progressPanel.add(progressBar);
            statusPanel.add(progressPanel);
        }

        // Holds short status text from updateStatus; other methods blank it with a single space,
        // which keeps one line of text height.
        loadingLabel = new JLabel("Loading the plugin data...");
        statusPanel.add(loadingLabel);
        statusPanel.add(Box.createHorizontalGlue());
        bottomPanel.add(statusPanel);



        JPanel displayPanel = new JPanel(new BorderLayout());
        displayPanel.setBorder(BorderFactory.createEmptyBorder(4,0,0,0));
        descriptionPane = new InfoPane();
        descriptionPane.setText(Strings.get("Downloadingdata"));
        if (Platform.useTitleFont) {
            descriptionPane.setFont(FontFactory.getTitleFont());
        }
        descriptionPane.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 2));

        // The image area is fixed at 190 by 160; the description pane matches that height and may
        // grow to twice it.
        int imgWidth = 190;
        int imgHeight = 160;
        
        JScrollPane descriptionScrollPane = new JScrollPane(descriptionPane);
        descriptionScrollPane.setPreferredSize(new Dimension(700,imgHeight));
        descriptionScrollPane.setMaximumSize(new Dimension(6000,imgHeight*2));

        JPanel descriptionPanel= new JPanel();
        descriptionPanel.setLayout(new BoxLayout(descriptionPanel, BoxLayout.Y_AXIS));
        descriptionPanel.add(descriptionScrollPane);


        displayPanel.add(descriptionPanel, BorderLayout.CENTER);

        pluginImageLabel = new JLabel();
        pluginImageLabel.setVerticalAlignment(JLabel.TOP);
        pluginImageLabel.setHorizontalAlignment(JLabel.CENTER);
        pluginImageLabel.setMaximumSize (new Dimension(imgWidth, imgHeight));
        pluginImageLabel.setMinimumSize (new Dimension(imgWidth, imgHeight));
        pluginImageLabel.setPreferredSize (new Dimension(imgWidth, imgHeight));
        pluginImageLabel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 3));
        displayPanel.add(pluginImageLabel, BorderLayout.WEST);


        displayPanel.add(bottomPanel, BorderLayout.SOUTH);

        mainPanel.add(displayPanel, BorderLayout.SOUTH);

        // This object receives the close events: windowClosing disposes the frame and windowClosed
        // saves the plugin cache.
        pluginWindow.addWindowListener(this);
        if (Platform.useWindowMenuBar) {
            pluginWindow.setJMenuBar(AppConfig.getMenuProvider().createMenuBar(pluginWindow));
        }

    }

    /**
     * Packs before showing so the preferred sizes above apply, then asks the manager for the list
     * with this window as listener; the data comes back through dataReady, informUser and
     * imageReady.
     */
    public void show() {
        pluginWindow.pack();
        pluginTable.requestFocusInWindow();
        pluginWindow.show();
        pluginData.requestPluginList(this);

        // Selects the first row only if the table already has rows, as on a later show; on a first
        // show resetFilter does this once the data is ready.
        if (getSelectedModelRows().length == 0 && pluginTable.getRowCount() > 0) {
            pluginTable.setRowSelectionInterval(0,0);  // select first row
        }

    }

    /**
     * Shows the window with the plugin mode at index 4 selected.
     */
    public static void showPluginsMenu() {
        // Selecting index 4 lets the combo's listener clear the search and switch pluginData to
        // that mode; in the Vox list that index holds a different mode than in the full list.
        MapManagerWindow.showWindow();
        pluginModeCombo.setSelectedIndex(4);
    }
    public static void showWindow() {
        // Builds the window on first use, then shows it.
        MapManagerWindow.getInstance().show();
    }

    /**
     * @param mapToCheck the name of a map to put in the list
     */
    public static void showSetInMain(String mapToCheck) {
        // showWindow has just set instance; selectSearch is queued by name on the event thread.
        MapManagerWindow.showWindow();
        EventQueueUtil.call(instance, "selectSearch", mapToCheck);
    }
    /**
     * Takes an Object because it is called through EventQueueUtil by name.
     */
    public void selectSearch(Object name) {
        String nameStr = (String) name;
        searchField.setSearchText(nameStr, true);
        pluginData.search(nameStr);
        // Selects and shows view row 0 of the filtered table, if it has any rows.
        if (pluginTable.getRowCount() > 0) {
            pluginTable.setRowSelectionInterval(0,0);
            // Called directly because, if row 0 was already selected, setting the selection again
            // raises no change event and the details would not refresh.
            showPluginDetails(0);
        }
    }
    public static MapManagerWindow getInstance() {
        // Not created until needed; later calls return the same window.
        if (instance == null) {
            instance = new MapManagerWindow();
        }
        return instance;
    }



    @Override
    public void informUser(String s) {
        // informUser(null), as called from showMultipleSelection and showPluginDetails, returns
        // here without queuing anything.
        if (s == null) return;

        // The status text is applied on the event thread by updateStatus.
        EventQueueUtil.call(this, "updateStatus", s);
    }

    public void updateStatus(Object newStatus) {
        // Status messages that arrive while the window is hidden or not built are dropped.
        if (pluginWindow == null || !pluginWindow.isVisible()) {
            return;
        }
        String status = newStatus.toString();
        // Text over 150 characters is treated as a full message: a 200 character error replaces
        // the description, blanks the label and hides the progress bar, while a 20 character
        // message only replaces the label text.
        if (status.length() > 150) {
            descriptionPane.setText(status);
            loadingLabel.setText(" ");
            setProgressVisible(false);
        } else {
            loadingLabel.setText(status);
        }
    }

    
    /**
     * Asks the user whether to install a newly found theme.
     * @param themeName
     * @param parent
     */
    public static void askUserToInstallTheme(String themeName, PersistentFrame parent) {
    	// Kept in a static field because the dialog opens later from the queued call;
    	// confirmThemeInstall reads and clears it, and a second call before then overwrites it.
    	themeDialogParent = parent;
    	System.out.println("askUserToInstallTheme: "+themeName+" - " + Thread.currentThread());
    	
    	// run after a 500 ms delay
    	EventQueueUtil.call(getInstance(), "confirmThemeInstall", themeName, 500);
    }
    /**
     * Public because it is called through EventQueueUtil by name; themeName is a String passed as
     * Object.
     */
    public void confirmThemeInstall(Object themeName) {
        int notify = Dialogs.showOptionDialog((Component) themeDialogParent, Strings.get("NewThemeFound"),
        		Strings.get("newthemestart") + " '" + themeName + "' " + Strings.get("newthemeend"));
        themeDialogParent = null;
        // Only a result of 0 from the option dialog starts the background install; any other
        // answer just clears the parent.
        if (notify == 0) {
            PluginManager.getInstance().installThemeInBackground((String)themeName);
        }
    }
    
    /**
     * A dialog box that notifies the user that new plugins are available.
     * @param numPlugins
     * @param parent
     */
    public static void notifyNewPlugins(int numPlugins, PersistentFrame parent) {
    	themeDialogParent = parent;
    	// The count is boxed because queued calls pass their arguments as Objects.
    	EventQueueUtil.call(getInstance(), "showNewPluginsDialog", new Integer(numPlugins));
    }
    public void showNewPluginsDialog(Object numPlugins) {
    	Runnable notificationRunnable = new Runnable() {
    		public void run() {
    			MapManagerWindow.showNewPluginsTab();
    		}
    	};
    	// A missing count is shown as 100 in the message.
    	if( numPlugins == null )
    		numPlugins = new Integer(100);
        // Clicking the notice runs notificationRunnable, which opens the window on the new plugins
        // mode.
        Notifier.show( Strings.get("NewPluginsAvailable"),
        		Strings.get("newpluginstart") +" "+ numPlugins +" "+ Strings.get("newpluginend"), notificationRunnable);
        
        themeDialogParent = null;
    }
    
    /**
     * Utility for when a dialog box pops up saying there is a new plugin in the plugin manager.
     */
    public static void showNewPluginsTab() {
    	// showWindow sets instance, which the sort call below then uses.
    	showWindow();
    	
    	// Show new plugins, sorted by column 6
    	pluginModeCombo.setSelectedIndex(2);
    	instance.tableModel.setSortSpec("6,1;");
    }
    

    public void notifyInstallDone() {
        // Install completion can be reported off the event thread, so the table refresh is queued.
        EventQueueUtil.call(this, "refreshTable");
    }

    public void refreshTable() {
        // These are model indexes. They are saved because a data-changed event clears the JTable
        // selection. They are mapped back to view indexes, so the same plugins are reselected.
        int[] selectedRows = getSelectedModelRows();
        pluginData.fireTableDataChanged();
        pluginTable.selectRows(toViewRows(selectedRows));
        // Relabels the button because install states may have changed.
        updateButtons();
    }
    
    /**
     * Called when the plugin list has loaded; the filter work runs on the event thread.
     */
    @Override
    public void dataReady() {
        EventQueueUtil.call(this, "resetFilter");
    }
    
    public void resetFilter() {
        // The field counts as not searching when empty or when it still holds the "Search" hint;
        // only then is the saved mode applied again and the first row selected, so user search
        // results are kept. The progress bar is hidden and ratings refreshed in every case.
        if (pluginData != null && ("".equals(searchField.getText()) || Strings.get("Search").equals(searchField.getText())) ) { // if not in a search

        	pluginData.setPluginMode(Preferences2.getInt("pluginMode", AppConfig.isVox ? 1 : 1));
        	
        	if (getSelectedModelRows().length == 0 && pluginTable.getRowCount() > 0) {
        		pluginTable.setRowSelectionInterval(0,0);  // select first row
        	}
        }
        setProgressVisible(false);
        
        // refresh User Ratings
        pluginData.refreshRatingsIfDue();
    }

    /**
     * Public because the selection listener calls it.
     */
    public void showMultipleSelection() {
        informUser(null);
        descriptionPane.setText(Strings.get("Multipleselection"));
        // updateButtons sets the Install or Remove label for the whole selection; the lines after
        // it then force the rating to "--" and disable it, and enable Install.
        updateButtons();
        ratingCombo.setSelectedIndex(0);
        ratingCombo.setEnabled(false);
        installButton.setEnabled(true);
        siteLinkLabel.setLink("", "");
        // With several rows selected, imageReady ignores the -1 row and queues the
        // multiple-selection image.
        imageReady(-1, new ImageIcon(GraphicsUtil.loadImage("multiple_selection.jpg")));
    }

    /**
     * row is a view index, or -1 to reset the panel to its default text, link and disabled
     * controls.
     */
    private void showPluginDetails(int row) {
        loadingLabel.setText(" ");
        // Cleared first so the last plugin's image does not stay up while the new one loads.
        pluginImageLabel.setIcon(null);

        if (row == -1) {
            informUser(null);
            descriptionPane.setText(Strings.get("Plugindescription"));
            ratingCombo.setSelectedIndex(0);
            ratingCombo.setEnabled(false);
            installButton.setEnabled(false);
            siteLinkLabel.setLink("studio.example", "Example Studio");
            return;
        }

        // Columns 9, 11 and 8 used below are read from the model row.
        int modelRow = tableModel.toModelRow(row);
        descriptionPane.setText(StringUtil.toDisplayText(((String) pluginData.getValueAt(modelRow, 9)).trim()));


        // The model row goes with the request so imageReady can drop images that arrive after the
        // selection has changed.
        ImageLoader.load(PluginManager.baseUrl + (String) pluginData.getValueAt(modelRow, 11),
                modelRow, this);  // this will update image when it is ready.
        updateButtons();

        ratingCombo.setSelectedIndex(pluginData.getPluginOption(modelRow));
        // Scrolls the description back to its top for each new plugin.
        descriptionPane.setCaretPosition(0);
        String link = (String) pluginData.getValueAt(modelRow, 8);
        // These home page links are treated as no link, so the label is emptied.
        if ("http://studio.example".equals(link) || "http://www.studio.example".equals(link) || "http://mapmaker.example".equals(link)) {
            link = null;
        }
        if (link == null || link.trim().equals("")) {
            siteLinkLabel.setLink("", "");
        }
        else {
            // The shown text drops the scheme and anything before it, and a link without "://" is
            // shown as written; text over 45 characters is cut to its first 43 plus "...", so a 50
            // character text shows 43 characters and the dots.
            String linkTxt = link.indexOf("://") >= 0 ? link.substring(link.indexOf("://") + 3) : link;
            if (link.startsWith("https://")) {
                linkTxt = link.substring(8);
            }
            if (linkTxt.length() > 45) {
                siteLinkLabel.setLink(link, linkTxt.substring(0, 43) + "...");
            } else {
                siteLinkLabel.setLink(link, linkTxt);
            }
        }
    }


    /**
     * Works on model rows, as pluginData expects. No selection disables both controls; otherwise
     * both are enabled and the button reads Remove or Install.
     */
    private void updateButtons() {
        int[] rows = getSelectedModelRows();

        if (rows.length == 0) {
            installButton.setEnabled(false);
            ratingCombo.setEnabled(false);
            return;
        }

        if (rows.length > 1) {
            // With several rows selected the button reads Remove only when every selected row is
            // installed, as the install handler then removes them all.
            boolean allInstalled = true;
            for (int i = 0; i < rows.length; i++) {
                if (!pluginData.getValueAt(rows[i], 5).equals(STATUS_INSTALLED)) {
                    allInstalled = false;
                }
            }
            installButton.setText(allInstalled ? Strings.get("Remove") : INSTALL_LABEL);
        }
        else {
            int row = rows[0];
            // One row: Remove when its column 5 is STATUS_INSTALLED, Install for any other status.
            if (pluginData.getValueAt(row, 5).equals(STATUS_INSTALLED)) {
                installButton.setText(Strings.get("Remove"));
            }
            else {
                installButton.setText(INSTALL_LABEL);
            }
        }
        installButton.setEnabled(true);
        ratingCombo.setEnabled(true);
    }

    /**
     * Can be called from the image loader's thread, so the icon is set through a queued
     * setPluginImage call. A multiple selection always shows the shared image; otherwise the icon
     * is used only if it belongs to the row still selected.
     */
    @Override
    public void imageReady(int row, Object icon) {
        if (getSelectedModelRows().length > 1) {
            EventQueueUtil.call(this, "setPluginImage", new ImageIcon(GraphicsUtil.loadImage("multiple_selection.jpg")));
            return;
        }

        if (row == getSelectedModelRow()) {
            EventQueueUtil.call(this, "setPluginImage", icon);
        }
    }

    /**
     * Public because it is called through EventQueueUtil by name.
     */
    public void setPluginImage(Object icon) {
        try {
            pluginImageLabel.setIcon((Icon) icon);
        }
        catch (Exception e) {
            // A value that is not an Icon ends up here; the message names the image path in column
            // 11 of the selected row.
            System.out.println("Exception displaying plugin image: " + pluginData.getValueAt(getSelectedModelRow(), 11));
        }
    }

    private int getSelectedModelRow() {
        int row = pluginTable.getSelectedRow();
        // With no selection, -1 is passed on as is rather than mapped.
        if (row == -1 ) return row;
        return tableModel.toModelRow(row);
    }

    /**
     * Scans view rows in order and keeps each whose model row is in modelRows, stopping once all
     * are found. Rows filtered out of the view are dropped. Example: model rows {7, 2}, with view
     * 0 showing model 2 and view 3 showing model 7, give {0, 3}.
     */
    private int[] toViewRows(int[] modelRows) {
        int[] viewRows = new int[modelRows.length];
        int count = 0;
        for (int view = 0; view < pluginTable.getRowCount() && count < modelRows.length; view++) {
            int model = tableModel.toModelRow(view);
            for (int i = 0; i < modelRows.length; i++) {
                if (modelRows[i] == model) {
                    viewRows[count++] = view;
                    break;
                }
            }
        }
        // Trimmed to the number of rows actually found.
        return Arrays.copyOf(viewRows, count);
    }

    /**
     * The result follows the view order of getSelectedRows, and is empty when nothing is selected.
     */
    private int[] getSelectedModelRows() {
        int rows[] = pluginTable.getSelectedRows();
        if (rows.length == 0) return rows;

        int modelRows[] = new int[rows.length];
        for (int i = 0; i < modelRows.length; i++) {
            modelRows[i] = tableModel.toModelRow(rows[i]);
        }
        return modelRows;
    }

    //===============================================================================
    // Window listener methods.
    //===============================================================================

    public void windowClosing(WindowEvent event) {
        // Disposing raises windowClosed; instance keeps the frame, so show() can pack and show it
        // again.
        pluginWindow.dispose();
    }
    
    public void windowClosed(WindowEvent event) {
        // The plugin cache is saved on close except in trial mode.
        if (!AppConfig.getMenuProvider().getTrialMode()) {
            PluginCache.save();
        }
    }
    public void windowOpened(WindowEvent event) {}
    public void windowActivated(WindowEvent event) {}
    public void windowDeactivated(WindowEvent event) {}
    public void windowIconified(WindowEvent event) {}
    public void windowDeiconified(WindowEvent event) {}

    
    /**
     * Show or hide the progress bar.
     */
    public void setProgressVisible(boolean visible) {
        // The bar is added to or removed from its panel rather than hidden; the parent check makes
        // repeated calls harmless, and nothing happens when the bar was never built.
        if (pluginWindow != null && progressBar != null && isProgressNeeded()) {
            if (visible ) {
                if (progressBar.getParent() != progressPanel) {
                    progressPanel.add(progressBar);
                    progressPanel.revalidate();
                }
            }
            else {
                if (progressBar.getParent() == progressPanel) {
                    progressPanel.remove(progressBar);
                    progressPanel.revalidate();
                }
            }
        }
    }
    
    
	/**
	 * Read both when building the window and in each setProgressVisible call.
	 */
	public boolean isProgressNeeded() {
		return Platform.useWindowMenuBar || Platform.useCircularProgress;
	}

}
