/*
 * Builds and runs one shared plugin-manager window: a mode combo and a search field choose which
 * set the PluginManagerVox model holds, a sortable table lists that set, and a lower panel shows
 * the selected plugin's description, picture, link, rating and install/remove button. Table
 * selection flows through selectRow or selectMultipleRows, and both turn view rows into model rows
 * through the TableSorter before reading manager columns. The manager and the image fetcher call
 * back through informUser, dataReady, doneInstalling and imageReady. Each of those hands its work
 * to EventThread.callMethod, naming a "...Main" method as a string, so renaming one breaks the
 * call without a compile error. The static instance is created lazily by getInstance, and the
 * static helpers reach pluginMode and sorter only after show() has built it.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.SSNonModalOptionPane;
import com.sellaza.lux.plugin.PluginListener;
import com.sellaza.lux.plugin.PluginManagerVox;
import com.sellaza.lux.plugin.PluginRater;
import com.sellaza.tools.EventThread;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.RemoteImageFetcher;
import com.sellaza.tools.RemoteImageListener;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.TableSorter;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSLink;
import com.sellaza.widgets.SSLinkingTextPane;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSRootPane;
import com.sellaza.widgets.SSTable;
import com.sellaza.widgets.SearchField;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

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
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

//---------------------------------------------------------------------------------------
public class PluginWindowVox implements PluginListener, WindowListener, RemoteImageListener
{
	/**
	 * Column 5 of a manager row is compared to these strings with equals, so they must match the
	 * status text the manager puts there.
	 */
	public static final String INSTALLED  = Translator.getString("Installed");
	public static final String NOT_INSTALLED = Translator.getString("Available");
	public static final String NEW_VERSION = Translator.getString("NewVersion");	
	public static final String INSTALLING = "Installing...";
	/**
	 * The single window, created on first use by getInstance and reached by every static method.
	 */
	private static PluginWindowVox instance = null;
	

	private SSFrame pluginWindow;
	/**
	 * Static so that showAI and showNew can change the mode from static code once show() has built
	 * the instance.
	 */
	private static SSComboBox pluginMode;
	private SearchField pluginSearch;
	private SSTable pluginTable;
	private JTextPane pluginDescription;
	private JLabel pluginImage;
	private JLabel progressLabel;
	private JProgressBar progressBar;
	private JPanel progressBarPanel;
	private JLabel lblRate;
	private SSComboBox buttonRate;
	private SSLink linkURL;
	private SSButton buttonInstall;
	private TableSorter sorter;

	private static final String InstallString = Translator.getString("Install");


	private PluginManagerVox manager;

	private boolean changedRating = false;
	
	/**
	 * Parent frame for the theme prompt. askUserToInstallTheme sets it and
	 * askUserToInstallThemeMain clears it after the dialog closes.
	 */
	private static SSFrame activeFrame;
	//-------------------------------------
	public PluginWindowVox()
	{
		// manager must be set before initGUI, because the TableSorter is built on it there and
		// every listener uses it.
		manager = PluginManagerVox.getInstance();
		initGUI();
	}
	//-------------------------------------
	private void initGUI()
	{
		pluginWindow = new SSFrame(Translator.getString("MapManager"));
		pluginWindow.setLocationID("pluginWindow");
		pluginWindow.setResizeID("pluginWindow");
		JPanel rootPane = new SSRootPane(new BorderLayout());
		rootPane.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		pluginWindow.setContentPane(rootPane);
		
		// Top filter boxes
		JPanel modePanel = new JPanel();
        modePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        modePanel.setLayout(new BoxLayout(modePanel, BoxLayout.X_AXIS));
        
        modePanel.add(new JLabel(Translator.getString("ShowPlugins") + "    "));
		pluginMode = new SSComboBox(new String[] {
			Translator.getString("pluginmode1"),
			Translator.getString("pluginmode2"),
			Translator.getString("pluginmode3"),
			Translator.getString("pluginmode4"),
			Translator.getString("pluginmode5"),
			Translator.getString("pluginmode6"),
			Translator.getString("pluginmode7"),
			Translator.getString("pluginmode8"),
			Translator.getString("pluginmode9"),
			Translator.getString("pluginmode10"),
			Translator.getString("pluginmode11"),
			Translator.getString("pluginmode12"),
			Translator.getString("pluginmode13"),
			Translator.getString("pluginmode14"),
			Translator.getString("pluginmode15"),
			Translator.getString("pluginmode16"),
		});
		// In Vox builds a 13-entry list replaces the 16-entry one, without modes 5, 13 and 14.
		// From index 4 on, the combo index no longer matches the number in the key, and the index
		// is what changeSet receives.
		if (SSApp.isVox)
		{
			pluginMode = new SSComboBox(new String[] {
				Translator.getString("pluginmode1"),
				Translator.getString("pluginmode2"),
				Translator.getString("pluginmode3"),
				Translator.getString("pluginmode4"),
				Translator.getString("pluginmode6"),
				Translator.getString("pluginmode7"),
				Translator.getString("pluginmode8"),
				Translator.getString("pluginmode9"),
				Translator.getString("pluginmode10"),
				Translator.getString("pluginmode11"),
				Translator.getString("pluginmode12"),
				Translator.getString("pluginmode15"),
				Translator.getString("pluginmode16"),
			});			
		}
		
		// The saved "pluginMode" preference picks the first entry: 2 in Vox builds, 0 otherwise.
		// The listener is added after this, so this selection does not call changeSet.
		// dataReadyMain reads the same key with the same defaults.
		pluginMode.setSelectedIndex(Prefs.getInt("pluginMode", SSApp.isVox ? 2 : 0));
		pluginMode.setFocusable(false);
		pluginMode.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// The search text is cleared, so the field does not show a filter that the new set
				// ignores. dataReadyMain also relies on an empty field.
				pluginSearch.setText("");
				manager.changeSet(((SSComboBox) e.getSource()).getSelectedIndex());
			}
		});
		modePanel.add(pluginMode);
		
		modePanel.add(Box.createHorizontalStrut(20));
		modePanel.add(Box.createHorizontalGlue());

		// Placeholder text is left out when SS.isMacintosh105 is set. dataReadyMain treats the
		// translated "Search" text like an empty field.
		pluginSearch = new SearchField(SS.isMacintosh105 ? "" : Translator.getString("Search"));
		// Each keystroke fires the listener, so every typed character re-filters through
		// changeSetToSearch.
		pluginSearch.setSendsNotificationForEachKeystroke(true);
		pluginSearch.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				manager.changeSetToSearch(pluginSearch.getText());			
			}
		});
		JPanel spacer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		spacer.add(pluginSearch, BorderLayout.EAST);
		modePanel.add(spacer);
		
		rootPane.add(modePanel, BorderLayout.NORTH);

		
		// Add the plugin table
		sorter = new TableSorter("PluginWindowSortOrder", manager);
		// The table shows the sorter's view, so view indexes differ from manager rows. Every
		// manager lookup below first goes through sorter.modelIndex.
		pluginTable = new SSTable(sorter);
		pluginTable.setShowVerticalLines(false);
		pluginTable.setShowHorizontalLines(false);
		pluginTable.setShowGrid(false);
		pluginTable.setAlternatingRowColors();
		sorter.setTableHeader(pluginTable.getTableHeader());
		pluginTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		// Widths are set only for columns 0 to 7. Columns 8, 9 and 11 are read directly from the
		// manager for the link, description and picture.
		pluginTable.setColumnWidth(0, 200);
		pluginTable.setColumnWidth(1, 45);
		pluginTable.setColumnWidth(2, 180);
		pluginTable.setColumnWidth(3, 60);
		pluginTable.setColumnWidth(4, 100);
		pluginTable.setColumnWidth(5, 95);
		pluginTable.setColumnWidth(6, 115);
		pluginTable.setColumnWidth(7, 100);
				
		// Add a row selection listener
		ListSelectionModel rowSM = pluginTable.getSelectionModel();
		rowSM.addListSelectionListener(new ListSelectionListener()
		{
			public void valueChanged(ListSelectionEvent e)
			{
		        //Ignore extra messages.
		        if (e.getValueIsAdjusting()) return;

		        ListSelectionModel lsm = (ListSelectionModel)e.getSource();
		        if (lsm.isSelectionEmpty())
				{
					selectRow(-1);
		        } 
				else
				{
		            // Only the lowest and highest selected indexes are compared. Equal means
		            // exactly one row. Otherwise, for example rows 3 and 7, the min is 3 and the
		            // max is 7, so the multiple-selection view is used.
		            int selectedRow = lsm.getMinSelectionIndex();
		            int maxRow = lsm.getMaxSelectionIndex();
					
					if (selectedRow==maxRow)
					{
						selectRow(selectedRow);
					}
					else
					{
						selectMultipleRows();
					}
		        }
			}
		});
		
		JScrollPane tablePane = new JScrollPane(pluginTable);
		// The height is the usable screen height minus 500, capped at 380. For example, 800 gives
		// 300 and 1000 gives 380.
		tablePane.setPreferredSize(new Dimension(750, (int)Math.min(380, SwingTool.getUsableDimension().getHeight() - 500)));
		rootPane.add(tablePane, BorderLayout.CENTER);


		// Add the selected plugin description panel
		lblRate = new JLabel(Translator.getString("Ratethisplugin"));
		// Index 0 ("--") means no rating and indexes 1 to 5 are the star counts, so the selected
		// index is passed on as the rate itself.
		buttonRate = new SSComboBox(new String[] 
		{
			"--",
			"1 ★",
			"2 ★★",
			"3 ★★★",
			"4 ★★★★",
			"5 ★★★★★",
		});
		buttonRate.setFocusable(false);
		buttonRate.setMaximumSize(new Dimension(200, 30));
		buttonRate.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// With several rows selected the combo only shows a placeholder.
				if (getSelectedRows().length > 1) return;
				int row = getSelectedRow();
				int rate = buttonRate.getSelectedIndex();
				// rateChange runs with no selected row, with a reset to "--", or in a non-demo
				// copy. Only a demo copy setting 1 to 5 stars on a row is refused, with a debug
				// message.
				if (row == -1 || rate == 0 || !SSApp.getInstance().isDemo())
				{
					manager.rateChange(row, rate);				
				}
				else 
				{
					SS.debug("Only the registered version can rate maps.");
				}
			}
		});


		
		buttonInstall = new SSButton(InstallString);
		buttonInstall.setPreferredWidth(150);
		buttonInstall.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				int[] rows = getSelectedRows();
				
				// Removal is chosen only if every selected row is INSTALLED. For example, one
				// installed row plus one available row gives false, and both rows go to
				// installPlugin as installs.
				boolean uninstall = true;
				for (int i=0; i<rows.length; i++)
				{
					if (!manager.getValueAt(rows[i], 5).equals(INSTALLED))
					{
						uninstall = false;
					}
				}
				for (int i=0; i<rows.length; i++)
				{
					// In a demo copy, the first row that is neither a URL row nor a NEW_VERSION
					// update stops the loop and shows the register prompt. Rows earlier in the
					// loop have already been passed to installPlugin.
					if (SSApp.getInstance().isDemo() && !manager.isRowURL(rows[i]) && !manager.getValueAt(rows[i], 5).equals(NEW_VERSION))
					{
						setProgressBar(false);
						new RegisterNag("registermaps.png", "VoxMapManager", true, true);
						return;
					}
					else
					{
						manager.installPlugin(rows[i], uninstall);
						// Disabled while the work runs; doneInstallingMain turns it back on
						// through validateInstallButton.
						buttonInstall.setEnabled(false);					
					}
				}
				pluginTable.requestFocusInWindow();
			}
		});
		// Both controls stay off until a selection enables them.
		buttonRate.setEnabled(false);
		buttonInstall.setEnabled(false);
		
		linkURL = new SSLink("games.example", "Acme Studio");
		
		JPanel bottomPanel = new JPanel();
        bottomPanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
        bottomPanel.setLayout(new BoxLayout(bottomPanel, BoxLayout.X_AXIS));
		bottomPanel.add(linkURL);
		bottomPanel.add(Box.createHorizontalGlue());
		bottomPanel.add(lblRate);
		bottomPanel.add(buttonRate);
		bottomPanel.add(buttonInstall);
		
		JPanel bottomPanelWithProgress = new JPanel();
		bottomPanelWithProgress.setLayout(new BoxLayout(bottomPanelWithProgress, BoxLayout.Y_AXIS));
		bottomPanelWithProgress.add(bottomPanel);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		// The bar is built only when SS.isMacintosh105 or SS.isMacintosh106 is set. Otherwise
		// progressBar stays null and setProgressBar returns at once.
		if (showProgressBar())
		{
			progressBar = new JProgressBar();
			progressBar.putClientProperty("JProgressBar.style", "circular");     
			progressBar.setIndeterminate(true);
			progressBarPanel = new JPanel();
			progressBarPanel.setLayout(new BoxLayout(progressBarPanel, BoxLayout.X_AXIS));
			progressBarPanel.add(progressBar);
			panel.add(progressBarPanel);	
		}
		
		// informUserMain writes short manager messages here, and selectRow blanks it.
		progressLabel = new JLabel("Loading the plugin data...");
		panel.add(progressLabel);
		panel.add(Box.createHorizontalGlue());
		
		bottomPanelWithProgress.add(panel);

		JPanel controlsPanel = new JPanel(new BorderLayout());
		controlsPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		// The pane may be replaced by a long manager message from informUserMain, and selectRow or
		// selectMultipleRows sets it again.
		pluginDescription = new SSLinkingTextPane();
		pluginDescription.setText(Translator.getString("Downloadingdata"));
		if (SS.isWindows)
		{
			pluginDescription.setFont(SwingTool.getGlobalFont());
		}
		
		pluginDescription.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 2));
		JScrollPane descscrollpane = new JScrollPane(pluginDescription);
		descscrollpane.setPreferredSize(new Dimension(600, 160));
		descscrollpane.setMaximumSize(new Dimension(6000, 220));
		JPanel controlsCenterPanel = new JPanel();
		controlsCenterPanel.setLayout(new BoxLayout(controlsCenterPanel, BoxLayout.Y_AXIS));
		controlsCenterPanel.add(descscrollpane);
		controlsPanel.add(controlsCenterPanel, BorderLayout.CENTER);
		
		pluginImage = new JLabel();
		pluginImage.setVerticalAlignment(SwingConstants.TOP);
		pluginImage.setHorizontalAlignment(SwingConstants.CENTER);
		pluginImage.setMaximumSize(new Dimension(190, 160));
		pluginImage.setMinimumSize(new Dimension(190, 160));
		pluginImage.setPreferredSize(new Dimension(190, 160));
		pluginImage.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 3));
		controlsPanel.add(pluginImage, BorderLayout.WEST);
		
		// Picture on the west, description in the centre, and the link, rating, install and
		// progress rows underneath.
		controlsPanel.add(bottomPanelWithProgress, BorderLayout.SOUTH);
		
		rootPane.add(controlsPanel, BorderLayout.SOUTH);


		// Finish up
		pluginWindow.addWindowListener(this);
		pluginWindow.setJMenuBar(SSApp.getInstance().makeCommonMenuBar(pluginWindow));
	}
	//-------------------------------------
	public void showFrame()
	{

		// The window is packed and shown before getPluginList starts, with this window as the
		// listener for the manager's callbacks. The first row is picked only if rows are already
		// present, for example when the window opens a second time.
		pluginWindow.pack();
		pluginTable.requestFocusInWindow();
		pluginWindow.show();
		
		manager.getPluginList(this);
		
		if (getSelectedRows().length == 0 && pluginTable.getRowCount() > 0)
		{
			pluginTable.setRowSelectionInterval(0,0);  // Pick the first one if none selected.
		}
	}
	//-------------------------------------
	public static void showAI()
	{
		show();
		// Setting index 4 fires the mode listener, which calls changeSet(4). That is pluginmode6
		// in Vox builds and pluginmode5 otherwise.
		pluginMode.setSelectedIndex(4);
	}
	//-------------------------------------
	public static void show()
	{
		getInstance().showFrame();
	}
	//-------------------------------------
	public static void show(String selectName)
	{
		show();
		// show() guarantees that instance exists before it is handed to EventThread. The search
		// itself is applied later in showSetMain.
		EventThread.callMethod(instance, "showSetMain", selectName);		
	}
	//-------------------------------------
	public void showSetMain(Object message)
	{
		String selectName = (String)message;
		// Fills the field, filters to the name and, if anything matches, selects view row 0.
		// selectRow is called directly so the details panel fills even when row 0 was already
		// selected.
		pluginSearch.setText(selectName, true);
		manager.changeSetToSearch(selectName);
		if (pluginTable.getRowCount() > 0)
		{
			pluginTable.setRowSelectionInterval(0,0);
			selectRow(0);
		}
	}
	//-------------------------------------
	public static PluginWindowVox getInstance()
	{
		if (instance == null)
		{
			instance = new PluginWindowVox();
		}
		return instance;
	}
	//===========================================================================
	public void informUser(String info)
	{
		// selectRow and selectMultipleRows pass null, which returns here without queuing anything.
		if (info == null) return;
		
		EventThread.callMethod(this, "informUserMain", info);
	}
	public void informUserMain(Object message)
	{		
		// Messages that arrive while the window is hidden are dropped.
		if (pluginWindow != null && pluginWindow.isVisible())
		{
			String str = message.toString();
			// Text over 150 characters is treated as a full message: it replaces the description
			// and stops the progress bar. For example, a 200-character message goes to the pane,
			// while "Downloading" goes to the label.
			if (str.length() > 150)
			{
				pluginDescription.setText(str);
				progressLabel.setText(" ");
				setProgressBar(false);
			}
			else
			{
				progressLabel.setText(str);
			}
		}
	}
	
	//===========================================================================
	public static void askUserToInstallTheme(String themeName, SSFrame activeFrameWindow)
	{
		activeFrame = activeFrameWindow;
		System.out.println("askUserToInstallTheme: " + themeName + " - " + Thread.currentThread());
		// The prompt is queued to EventThread, and the parent frame waits in the static
		// activeFrame until the dialog runs.
		EventThread.callMethod(getInstance(), "askUserToInstallThemeMain", themeName, 500);
	}
	public void askUserToInstallThemeMain(Object themeName)
	{
		int result = SSOptionPane.showYesNoDialog(activeFrame, Translator.getString("NewThemeFound"), Translator.getString("newthemestart") + " '" + themeName + "' " + Translator.getString("newthemeend"));
		activeFrame = null;
		// Result 0 is taken as yes and starts the theme install in the background. Any other
		// answer does nothing.
		if (result == 0)
		{
			PluginManagerVox.getInstance().installThemeInBackground((String)themeName);
		}		
	}
	//===========================================================================
	public static void newPluginsAvailable(int numberOfNewPlugins, SSFrame activeFrameWindow)
	{
		// activeFrame belongs to the theme prompt; this prompt has no parent frame.
		EventThread.callMethod(getInstance(), "newPluginsAvailableMain", new Integer(numberOfNewPlugins));
	}
	public void newPluginsAvailableMain(Object count)
	{
		// The dialog is non-modal, so showNew runs only when the user answers yes.
		Runnable yesRunnable = new Runnable()
		{
			public void run()
			{
				showNew();
			}
		};
		SSNonModalOptionPane.showYesNoDialog(Translator.getString("NewPluginsAvailable"), Translator.getString("newpluginstart") + " " + count + " " + Translator.getString("newpluginend"), yesRunnable);
	}
	public static void showNew()
	{
		show();
		pluginMode.setSelectedIndex(2);
		// After switching to combo index 2, the sort order is set from a string in TableSorter's
		// own format.
		instance.sorter.setSortingsFromString("6,1;");
	}
	//===========================================================================
	public void doneInstalling()
	{
		EventThread.callMethod(this, "doneInstallingMain");		
	}
	public void doneInstallingMain()
	{
		// fireTableDataChanged clears a JTable's selection and may re-sort the rows, so the model
		// rows are saved first and the same plugins are selected again after the refresh.
		int[] modelRows = getSelectedRows();
		manager.fireTableDataChanged();
		// Each view row's model index is checked against the saved list, and matches are
		// re-selected one row at a time. validateInstallButton then updates the label, for example
		// from Install to Remove once a plugin is installed.
		for (int view = 0; view < pluginTable.getRowCount(); view++)
			for (int i = 0; i < modelRows.length; i++)
				if (sorter.modelIndex(view) == modelRows[i])
					pluginTable.addRowSelectionInterval(view, view);
		validateInstallButton();
	}
	//===========================================================================
	public void dataReady()
	{
		EventThread.callMethod(this, "dataReadyMain");		
	}
	public void dataReadyMain()
	{
		// The saved mode is reloaded only when no real search is typed, so an active filter
		// survives a data refresh.
		if (manager != null && ("".equals(pluginSearch.getText()) || Translator.getString("Search").equals(pluginSearch.getText())))
		{
			manager.changeSet(Prefs.getInt("pluginMode", SSApp.isVox ? 2 : 0));
			
			if (getSelectedRows().length == 0 && pluginTable.getRowCount() > 0)
			{
				pluginTable.setRowSelectionInterval(0,0);  // Pick the first one if none selected.
			}
		}
		setProgressBar(false);
		// The progress bar is hidden before the manager's ratings check runs.
		manager.refreshRatingsCheck();
	}
	//===========================================================================
	//-------------------------------------
	public void selectMultipleRows()
	{
		informUser(null);
		pluginDescription.setText(Translator.getString("Multipleselection"));
	
		// validateInstallButton sets the Install or Remove label for the whole selection and
		// enables the rating. The rating is then turned off again, because one rating cannot apply
		// to several plugins.
		validateInstallButton();
		buttonRate.setSelectedIndex(0);
		buttonRate.setEnabled(false);
		
		buttonInstall.setEnabled(true);
		
		linkURL.setText("", "");
		
		// With more than one row selected, imageReady ignores the row and queues the
		// multiple-selection picture.
		imageReady(-1, new ImageIcon(GraphicsTool.getImageFromJAR("multiple_selection.jpg")));
	}		
	//-------------------------------------
	private void selectRow(int row)
	{
		// The old status and picture are cleared first, so nothing from the previous plugin stays
		// while the new picture loads.
		progressLabel.setText(" ");
		pluginImage.setIcon(null);
		
		if (row == -1)
		{
			informUser(null);
			pluginDescription.setText(Translator.getString("Plugindescription"));
		
			buttonRate.setSelectedIndex(0);
			buttonRate.setEnabled(false);
			
			buttonInstall.setEnabled(false);
			
			linkURL.setText("games.example", "Acme Studio");
		}
		else
		{
			// From here on, row is a model index. The fetch callback receives that model index,
			// and imageReady compares it with the model-based getSelectedRow.
			row = sorter.modelIndex(row);
			// Column 9 holds the description, which is trimmed and passed through xmlSafeReverse.
			// Column 11 is a path appended to PluginManagerVox.base_URL.
			pluginDescription.setText(StringTool.xmlSafeReverse(((String)manager.getValueAt(row, 9)).trim()));
			RemoteImageFetcher.getImage(PluginManagerVox.base_URL + (String)manager.getValueAt(row, 11), row, this);
			
			validateInstallButton();
			buttonRate.setSelectedIndex(manager.getRate(row));
			pluginDescription.setCaretPosition(0);
			
			String URL = (String)manager.getValueAt(row, 8);
			if (URL==null || URL.trim().equals(""))
			{
				linkURL.setText("", "");
			}
			else
			{
				// The label drops everything up to "://" and is cut to 43 characters plus "..."
				// when longer than 45. For example, a 50-character remainder shows 43 characters,
				// while the link still opens the full URL.
				String URLnoHTTP = URL.indexOf("://") >= 0 ? URL.substring(URL.indexOf("://") + 3) : URL;
				if (URLnoHTTP.length() > 45)
				{
					linkURL.setText(URL, URLnoHTTP.substring(0, 43) + "...");
				}
				else
				{
					linkURL.setText(URL, URLnoHTTP);
				}
			}
		}
	}
	//-------------------------------------
	private void validateInstallButton()
	{
		int[] rows = getSelectedRows();
		
		if (rows.length == 0)
		{
			buttonInstall.setEnabled(false);
			buttonRate.setEnabled(false);
			return;
		}
		
		// For several rows the label reads Remove only when all of them are INSTALLED. This
		// matches the uninstall decision in the install button's listener.
		if (rows.length > 1)
		{
			boolean allInstalled = true;
			for (int i=0; i<rows.length; i++)
			{
				if (!manager.getValueAt(rows[i], 5).equals(INSTALLED))
				{
					allInstalled = false;
				}
			}
			buttonInstall.setText(allInstalled ? Translator.getString("Remove") : InstallString);
		}
		else
		{
			int row = rows[0];
			if (manager.getValueAt(row, 5).equals(INSTALLED))
			{
				buttonInstall.setText(Translator.getString("Remove"));
			}
			else
			{
				buttonInstall.setText(InstallString);
			}
		}
		buttonInstall.setEnabled(true);
		buttonRate.setEnabled(true);
	}
	//-------------------------------------
	public void imageReady(int row, Object image)
	{
		// With several rows selected, any fetched picture is replaced by the multiple-selection
		// picture. For a single row, a late reply for an earlier selection is dropped. For
		// example, click row 3, then row 5: row 3's picture arrives, fails the comparison, and is
		// not shown.
		int[] rows = getSelectedRows();
		if (rows.length > 1)
		{
			EventThread.callMethod(this, "imageReadyMain", new ImageIcon(GraphicsTool.getImageFromJAR("multiple_selection.jpg")));
			return;
		}
		if (row == getSelectedRow())
		{
			EventThread.callMethod(this, "imageReadyMain", image);
		}
	}
	//-------------------------------------
	public void imageReadyMain(Object image)
	{
		try
		{
			// If the value is not an Icon, the cast fails and the catch prints the picture path of
			// the selected row.
			pluginImage.setIcon((Icon)image);
		}
		catch (Exception e)
		{
			System.out.println("Exception displaying plugin image: " + manager.getValueAt(getSelectedRow(), 11));
		}
	}
	//-------------------------------------
	private int getSelectedRow()
	{ 
		// -1 for no selection is returned as is; any other row is turned into a model index.
		int viewRow = pluginTable.getSelectedRow();
		if (viewRow == -1)
		{
			return viewRow;
		}
		return sorter.modelIndex(viewRow);
	}
	//-------------------------------------
	private int[] getSelectedRows()
	{ 
		// Model indexes are returned in the order of the view selection, and an empty selection
		// returns the empty array unchanged.
		int[] viewRow = pluginTable.getSelectedRows();
		if (viewRow.length == 0)
		{
			return viewRow;
		}
		int[] realRow = new int[viewRow.length];
		for (int i=0; i<realRow.length; i++)
		{
			realRow[i] = sorter.modelIndex(viewRow[i]);
		}
		return realRow;
	}
	//===========================================================================
	public void windowClosing(WindowEvent e)
	{
		// dispose() leads to windowClosed, which sends the ratings in non-demo copies.
		pluginWindow.dispose();
	}
	//-------------------------------------
	public void windowClosed(WindowEvent e)
	{
		if (!SSApp.getInstance().isDemo())
		{
			PluginRater.sendRatings();
		}
	}
	//-------------------------------------
	public void windowOpened(WindowEvent e)
	{}
	public void windowActivated(WindowEvent e)
	{}
	public void windowDeactivated(WindowEvent e)
	{}
	public void windowIconified(WindowEvent e)
	{}
	public void windowDeiconified(WindowEvent e)
	{}
	//-------------------------------------
	public void setProgressBar(boolean on)
	{
		// The early return covers platforms where no bar was built in initGUI.
		if (pluginWindow == null || progressBar == null || !showProgressBar()) return;

		if (on)
		{
			// Showing and hiding work by attaching the bar to its panel or detaching it. The
			// parent check stops a second add or remove.
			if (progressBar.getParent() != progressBarPanel)
			{
				progressBarPanel.add(progressBar);
				progressBarPanel.revalidate();
			}		
		}
		else
		{
			if (progressBar.getParent() == progressBarPanel)
			{
				progressBarPanel.remove(progressBar);
				progressBarPanel.revalidate();
			}		
		}
	}
	//-------------------------------------
	public boolean showProgressBar()
	{
		return (SS.isMacintosh105 || SS.isMacintosh106);
	}
}
//---------------------------------------------------------------------------------------
