/*
 * Builds and runs a singleton Swing window for browsing, rating and installing plugins, backed by
 * the shared PluginManager2, which serves as the table model and does the fetching, filtering and
 * installing. Static entry points create the single instance lazily, show the frame and start a
 * fetch. PluginListener callbacks from other threads hop onto the Swing thread through
 * SwingCaller, which names the matching public "...Main" method as a string. Table selections
 * arrive as view rows and are mapped through the TableSorter to model rows before any manager
 * lookup. Each selection change refreshes the description, image, link, rating box and install
 * button.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.LicenseValidator;
import com.sellaza.lux.plugin.PluginEvents;
import com.sellaza.lux.plugin.PluginListener;
import com.sellaza.lux.plugin.PluginManager2;
import com.sellaza.tools.Fonts;
import com.sellaza.tools.ImageListener;
import com.sellaza.tools.ImageLoader;
import com.sellaza.tools.Lang;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.ResourceLoader;
import com.sellaza.tools.SwingCaller;
import com.sellaza.tools.TableSorter;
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

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PluginWindow implements PluginListener, WindowListener, ImageListener
	{
	public static final String INSTALLED = Lang.get("Installed");
	public static final String NOT_INSTALLED = Lang.get("Available");
	public static final String NEW_VERSION = Lang.get("NewVersion");
	public static final String INSTALLING = "Installing...";
												  
	/**
	 * Shared by all static entry points, which create it lazily on first use and keep it after the
	 * frame is disposed, so a later show reuses the same components.
	 */
	private static PluginWindow instance = null;
	
	private PersistentFrame pluginWindow;
	/**
	 * Static so that showAI and showNew can change the mode through the class; it holds the box of
	 * the single instance.
	 */
	private static SoundComboBox pluginMode;
	private SearchField pluginSearch;
	private GameTable pluginTable;	  
	private JTextPane pluginDescription;
	private JLabel pluginImage;
	private JLabel progressLabel;
	private JProgressBar progressBar;
	private JPanel progressBarPanel;
	private JLabel lblRate;
	private SoundComboBox buttonRate;
	private HyperlinkLabel linkURL;
	private SoundButton buttonInstall;
	
	/**
	 * Wraps the manager so the table can be sorted by its header; its modelIndex turns view rows
	 * into manager rows, and the order is saved under "PluginWindowSortOrder".
	 */
	private TableSorter sorter;
	private final static String InstallString = Lang.get("Install"); //$NON-NLS-1$
	private PluginManager2 manager;
	
	private boolean changedRating = false;
	
	/**
	 * The manager has to be set before initGUI, because the sorter and every listener built there
	 * read it.
	 */
	public PluginWindow()
		{
		manager = PluginManager2.getInstance();					 
		
		initGUI();
		}  
	
	private void initGUI()
		{						
		pluginWindow = new PersistentFrame(Lang.get("PluginManager"));
		pluginWindow.setPositionKey("pluginWindow");
		pluginWindow.setSizeKey("pluginWindow");
		
		JPanel content = new OptionsPanel(new BorderLayout());
		content.setBorder(BorderFactory.createEmptyBorder(0, 10, 10, 10));
		pluginWindow.setContentPane(content);
		
		// set up the top bar, with the combo box and search field
		JPanel topLine = new JPanel();
		topLine.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		topLine.setLayout(new BoxLayout(topLine, BoxLayout.X_AXIS));
		topLine.add(new JLabel(Lang.get("ShowPlugins") +"    "));
		pluginMode = new SoundComboBox(new String [] {
				Lang.get("pluginmode1"), Lang.get("pluginmode2"), Lang.get("pluginmode3"), Lang.get("pluginmode4"),
				Lang.get("pluginmode5"), Lang.get("pluginmode6"), Lang.get("pluginmode7"), Lang.get("pluginmode8"),
				Lang.get("pluginmode9"), Lang.get("pluginmode10"), Lang.get("pluginmode11"), Lang.get("pluginmode12"),
				Lang.get("pluginmode13"), Lang.get("pluginmode14"), Lang.get("pluginmode15"), Lang.get("pluginmode16") });

		// The list has 13 entries here instead of 16, and the selected position, not the mode
		// label's number, is what reaches the manager, so from position 4 on the same index means
		// a different mode than in the full list (position 4 is pluginmode6 here).
		if (AppConfig.isVox) // this edition offers a shorter list of modes
			{
			pluginMode = new SoundComboBox(new String [] {
					Lang.get("pluginmode1"), Lang.get("pluginmode2"), Lang.get("pluginmode3"), Lang.get("pluginmode4"),
					Lang.get("pluginmode6"), Lang.get("pluginmode7"), Lang.get("pluginmode8"),
					Lang.get("pluginmode9"), Lang.get("pluginmode10"), Lang.get("pluginmode11"), Lang.get("pluginmode12"),
										   Lang.get("pluginmode15"), Lang.get("pluginmode16") });
			}

		// Restores the saved mode position, defaulting to 1, the second entry in either list.
		pluginMode.setSelectedIndex( Prefs.getInt("pluginMode", AppConfig.isVox ? 1 : 1) );
		pluginMode.setFocusable(false);
		pluginMode.addActionListener( new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// Clears the search text first, so the new mode is not shown through an earlier
				// filter.
				pluginSearch.setText("");
				manager.setPluginMode(((SoundComboBox)e.getSource()).getSelectedIndex() );
				}
			} );
		topLine.add(pluginMode);
		topLine.add(Box.createHorizontalStrut(20));
		topLine.add(Box.createHorizontalGlue());
		pluginSearch = new SearchField(Lang.get("Search"));
		pluginSearch.setSearchStyle(true);
		pluginSearch.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				manager.filterPlugins(pluginSearch.getText());
				}
			});
		JPanel search = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		search.add(pluginSearch, BorderLayout.EAST);
		topLine.add(search);
		content.add(topLine, BorderLayout.NORTH);
		
		
		// now set up the main table showing the list of plugins
		sorter = new TableSorter("PluginWindowSortOrder", manager);
		pluginTable = new GameTable(sorter);

		pluginTable.setShowVerticalLines(false);
		pluginTable.setShowHorizontalLines(false);
		pluginTable.setShowGrid(false);	 
		
		pluginTable.applyStyle();
		sorter.attachHeader(pluginTable.getTableHeader()); 
		
		pluginTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		
		pluginTable.setColumnWidth(0, 200);
		pluginTable.setColumnWidth(1, 45);
		pluginTable.setColumnWidth(2, 180);
		pluginTable.setColumnWidth(3, 60);
		pluginTable.setColumnWidth(4, 85); //  status
		pluginTable.setColumnWidth(5, 115);
		pluginTable.setColumnWidth(6, 100);
		
		pluginTable.getSelectionModel().addListSelectionListener(new ListSelectionListener()
			{
			public void valueChanged(ListSelectionEvent e)
				{
				// Waits for the final event of a drag or shift-click so the panel updates once per
				// finished selection.
				if (e.getValueIsAdjusting()) return;
			
				ListSelectionModel lsm = (ListSelectionModel)e.getSource();
				if (lsm.isSelectionEmpty()) 
					{				 
					selectRow(-1);
					} 
				else 
					{					 
					// Min and max indexes differing means more than one row is selected; the rows
					// are view rows here, and selectRow maps them itself.
					int selectedRow = lsm.getMinSelectionIndex();
					if (selectedRow != lsm.getMaxSelectionIndex())
						selectMultipleRows();
					else
						selectRow(selectedRow);
					}
				}
			});
		JScrollPane tableScroller = new JScrollPane(pluginTable);
		tableScroller.setPreferredSize(new Dimension(750, 420));
		content.add(tableScroller, BorderLayout.CENTER);	  
		
		// Now define the elements of the bottom info panel
		lblRate = new JLabel(Lang.get("Ratethisplugin"));
		// Position 0 means no rating and positions 1 to 5 are the star counts, so the index is
		// passed to the manager as the rating.
		buttonRate = new SoundComboBox(new String[] {"--", "1 \u2605", "2 \u2605\u2605", "3 \u2605\u2605\u2605", "4 \u2605\u2605\u2605\u2605", "5 \u2605\u2605\u2605\u2605\u2605" });
		buttonRate.setFocusable(false);
		buttonRate.setMaximumSize(new Dimension(200, 30));
		buttonRate.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// A rating applies only when exactly one row is selected; with none or several the
				// change is ignored.
				if (getSelectedRows().length != 1) return;
				manager.setSavedRating(getSelectedRow(), buttonRate.getSelectedIndex() );
				}
			});
		
		buttonInstall = new SoundButton(InstallString);
		buttonInstall.ensureMinWidth(150);
		buttonInstall.addActionListener(new ActionListener()
			{
			public void actionPerformed(ActionEvent e)
				{
				// On Mac or Windows, if LicenseValidator accepts this fixed code for "mapStart",
				// the button shows a message and quits the application instead of installing.
				if ( (Platform.isMac || Platform.isWindows) && LicenseValidator.isValidCode("mapStart", "DE-222222-4444-5555-6666-7777-8888") )
					{
					Dialogs.showMessage("Corruption error 357.");
					AppConfig.getMenuProvider().quit();
					return;
					}

				int[] rows = getSelectedRows();
				// Stays true only if every selected row's status column (4) reads INSTALLED, so
				// one row that is not yet installed turns relaunch off for the whole batch.
				boolean relaunch = true;
				for (int x=0;x<rows.length;x++)
					{
					if ( !manager.getValueAt(rows[x], 4).equals(INSTALLED) ) relaunch = false;
					}
				for (int x=0;x<rows.length;x++)
					{
					// In demo mode the first row that is not a URL plugin stops the loop and opens
					// the marketing splash; rows earlier in the loop have already been queued by
					// then.
					if (AppConfig.getMenuProvider().isDemo() && !manager.isUrlPlugin(rows[x]))
						{
						setProgressBar(false);
						new MarketingSplash("Marketing_Plugins.jpg","pluginManagerInstall");
						return;
						}
					manager.queueInstall( rows[x], relaunch);
					buttonInstall.setEnabled(false);
					}       
				pluginTable.requestFocusInWindow();
				}
			});
		buttonRate.setEnabled(false);
		buttonInstall.setEnabled(false);
		
		linkURL = new HyperlinkLabel("gamesite.example", "Example Studio");

		JPanel bottomInfo = new JPanel();
		bottomInfo.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		bottomInfo.setLayout(new BoxLayout(bottomInfo, BoxLayout.X_AXIS));
		bottomInfo.add(linkURL);
		bottomInfo.add(Box.createHorizontalGlue());
		bottomInfo.add(lblRate);
		bottomInfo.add(buttonRate);
		bottomInfo.add(buttonInstall);		
		
		JPanel bottom = new JPanel();
		bottom.setLayout(new BoxLayout(bottom, BoxLayout.Y_AXIS));
		bottom.add(bottomInfo);
		
		JPanel progressTray = new JPanel();
		progressTray.setLayout( new BoxLayout(progressTray, BoxLayout.X_AXIS));
		
		// The spinner exists only on Mac or Mac look and feel; elsewhere progressBar and
		// progressBarPanel stay null, and setProgressBar checks for that.
		if (showProgressBar())
			{
			progressBar = new JProgressBar();
			progressBar.putClientProperty("JProgressBar.style", "circular");
			progressBar.setIndeterminate(true);
			
			progressBarPanel = new JPanel();
			progressBarPanel.setLayout( new BoxLayout(progressBarPanel, BoxLayout.X_AXIS));
			progressBarPanel.add(progressBar);
			progressTray.add(progressBarPanel);
			}
		
		
		progressLabel = new JLabel("Loading the plugin data...");
		progressTray.add(progressLabel);
		progressTray.add(Box.createHorizontalGlue());
		
		bottom.add(progressTray);

		JPanel pluginDescriptionPanel = new JPanel(new BorderLayout());
		pluginDescriptionPanel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
		
		pluginDescription = new InfoPane();
		
		pluginDescription.setText(Lang.get("Downloadingdata"));
		if (Platform.isWindows) { pluginDescription.setFont(Fonts.getTextFont()); }		
		pluginDescription.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 2));
		JScrollPane descScroller = new JScrollPane(pluginDescription);
		descScroller.setPreferredSize(new Dimension(600, 160));
		descScroller.setMaximumSize(new Dimension(6000, 220));
		JPanel descScroller2 = new JPanel();
		descScroller2.setLayout( new BoxLayout(descScroller2, BoxLayout.Y_AXIS));
		descScroller2.add(descScroller);
		pluginDescriptionPanel.add(descScroller2, BorderLayout.CENTER);  
		
		pluginImage = new JLabel();
		pluginImage.setVerticalAlignment(SwingConstants.TOP);
		pluginImage.setHorizontalAlignment(SwingConstants.CENTER);
		pluginImage.setMaximumSize(new Dimension(190, 160));
		pluginImage.setMinimumSize(new Dimension(190, 160));
		pluginImage.setPreferredSize(new Dimension(190, 160));
		pluginImage.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 3));
		pluginDescriptionPanel.add(pluginImage, BorderLayout.WEST);
		
		pluginDescriptionPanel.add(bottom, BorderLayout.SOUTH);
		content.add(pluginDescriptionPanel, BorderLayout.SOUTH);
		
		
		
		// windowClosing disposes the frame, and windowClosed then reports the closing to
		// PluginEvents.
		pluginWindow.addWindowListener(this);
		
		pluginWindow.setJMenuBar( AppConfig.getMenuProvider().createMenuBar(pluginWindow) ); 
		}
				
	/**
	 * Packs and shows the frame before asking the manager to fetch, passing this window as the
	 * listener that gets dataReady and the user messages.
	 */
	public void showFrame()
		{
		pluginWindow.pack();
		pluginTable.requestFocusInWindow();
		pluginWindow.show();
		
		manager.fetchPluginList(this);
			
		// Picks the first row only when rows already exist and nothing is selected; on a first
		// open the table may still be empty, and dataReadyMain then does the same once the data
		// arrives.
		if (getSelectedRows().length == 0 && pluginTable.getRowCount() > 0)
			pluginTable.setRowSelectionInterval(0,0); // make sure something is selected
		}
	
	// shows the AI view
	public static void showAI()
		{
		show();
		
		// Calls show first, so the instance and its combo box exist before position 4 is selected;
		// the combo's listener then passes that mode to the manager.
		pluginMode.setSelectedIndex(4);
		}

	public static void show()
		{
		if (instance == null) instance = new PluginWindow();
		
		instance.showFrame();
		}

	public static void show(String searchText)
		{
		show();
		
		// Runs the search on the Swing thread after the frame is shown and the fetch has begun.
		SwingCaller.invoke(instance, "showSetMain", searchText);
		}

	/**
	 * Sets the field text and filters the manager at once, then fills the info panel for view row
	 * 0 without changing the table's own selection.
	 */
	public void showSetMain(Object searchTextObj)
		{
		String searchText = (String)searchTextObj;
		
		pluginSearch.setSearchText(searchText,true);
		manager.filterPlugins(searchText);
		
		// make sure something is selected
		selectRow(0);
		}


	public static PluginWindow getInstance()
		{
		if (instance == null) instance = new PluginWindow();
		
		return instance;
		}  
	
	
	/**
	 * Null is ignored, so selectRow and selectMultipleRows may call this with null at no cost.
	 */
	public void informUser(String s)
		{
		if (s == null) return;

		SwingCaller.invoke(this, "informUserMain", s);
		}	
	
	/**
	 * Drops the message when the window is closed or hidden; text over 150 characters counts as a
	 * full description and fills the description pane, clearing the label and hiding the spinner,
	 * while shorter text goes to the progress label.
	 */
	public void informUserMain(Object s)
		{
		if (pluginWindow != null && pluginWindow.isVisible()) 
			{			
			String str = s.toString();
			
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
	
	/**
	 * Saves the frame in the volatile field before handing off, because the prompt runs later on
	 * the Swing thread and reads it there.
	 */
	public static void askUserToInstallTheme(String name, PersistentFrame frame)
		{
		themeFrame = frame;
		System.out.println("askUserToInstallTheme: " + name + " - " + Thread.currentThread());
		SwingCaller.invoke(getInstance(), "askUserToInstallThemeMain", name, 500);
		}
	/**
	 * Used by the new-plugins prompt and cleared after it, so a second call before the first
	 * runs overwrites the frame. The theme prompt keeps its own frame in themeFrame.
	 */
	private static PersistentFrame activeFrame;
	private static volatile PersistentFrame themeFrame;
	
	/**
	 * Without a saved frame no dialog appears and the response stays CLOSED_OPTION, so nothing is
	 * installed; the field is cleared either way, so each call prompts at most once.
	 */
	public void askUserToInstallThemeMain(Object themeObj)
		{
		int response = JOptionPane.CLOSED_OPTION;
		PersistentFrame frame = themeFrame;
		if (frame != null)
			{
			response = Dialogs.confirm( (Component)frame, Lang.get("NewThemeFound"), Lang.get("newthemestart") + " '" + themeObj + "' " + Lang.get("newthemeend") );
			}
		
		themeFrame = null;
		
		if (response == JOptionPane.OK_OPTION)
			{
			PluginManager2.getInstance().installThemeInBackground( (String)themeObj);
			}
		}
	
	/**
	 * The count is boxed because SwingCaller passes arguments as Objects.
	 */
	public static void newPluginsAvailable(int count, PersistentFrame frame)
		{
		activeFrame = frame;
		SwingCaller.invoke(getInstance(), "newPluginsAvailableMain", new Integer(count) );
		}										  
	public void newPluginsAvailableMain(Object countObj)
		{
		// Runs showNew only if the user accepts the prompt, which opens the window in mode
		// position 2 with a set sort order.
		Runnable showNew = new Runnable() { public void run() { showNew(); } };
			
		// ask the user if they want to see this														 
		PromptDialog.show(Lang.get("NewPluginsAvailable"), Lang.get("newpluginstart") + " " + countObj + " " + Lang.get("newpluginend"), showNew);
		
		activeFrame = null;
		}
		
	public static void showNew()
		{
		show();
		pluginMode.setSelectedIndex(2);
		// Sets the order using the sorter's saved-order string format.
		instance.sorter.setSortOrder("6,1;");
		}
	
	public void doneInstalling()
		{
		SwingCaller.invoke(this, "doneInstallingMain");
		}
	/**
	 * Reloading all table data through fireTableDataChanged clears the JTable selection, so the
	 * selected rows are saved first and selected again afterwards, letting the button text show
	 * the new install state.
	 */
	public void doneInstallingMain()
		{
		int[] selected = pluginTable.getSelectedRows();
		manager.fireTableDataChanged();
		pluginTable.selectRows(selected);
		
									  
		validateInstallButton();
		}
	
	public void dataReady()
		{
		SwingCaller.invoke(this, "dataReadyMain");
		}
	/**
	 * Applies the saved mode and picks the first row only while the search field is empty or shows
	 * its placeholder, so an active search is not overwritten when data comes in.
	 */
	public void dataReadyMain()
		{	 
		if (manager != null && ( "".equals(pluginSearch.getText()) || Lang.get("Search").equals(pluginSearch.getText()) )  ) 
			{			
			manager.setPluginMode( Prefs.getInt("pluginMode", AppConfig.isVox ? 1 : 1) );
			if (getSelectedRows().length == 0 && pluginTable.getRowCount() > 0)
				pluginTable.setRowSelectionInterval(0,0); // make sure something is selected
			}
		setProgressBar(false);
		manager.refreshRatingsIfStale();
		}			   
	
	/**
	 * Several rows can be installed together but not rated together, so the rating box is reset
	 * and disabled while the install button stays enabled.
	 */
	public void selectMultipleRows()
		{
		informUser(null);
		pluginDescription.setText( Lang.get("Multipleselection") );
		buttonRate.setSelectedIndex(0);
		buttonRate.setEnabled(false);
		buttonInstall.setEnabled(true);
		linkURL.setLink("", "");
		
		// Sends -1 as the row; with more than one row selected, imageReady ignores the row and
		// shows the multiple-selection picture.
		imageReady(-1, new ImageIcon(ResourceLoader.getResource("multiple_selection.jpg") ) );
		
		}
		
	/**
	 * Takes a view row, or -1 for no selection, and maps it to a model row before reading manager
	 * columns 8 (description), 10 (image path) and 7 (URL).
	 */
	private void selectRow(int row)
		{	 
		progressLabel.setText(" ");		   
		pluginImage.setIcon(null); 
		
		if (row == -1)
			{
			informUser(null);
			pluginDescription.setText( Lang.get("Plugindescription") );
			buttonRate.setSelectedIndex(0);
			buttonRate.setEnabled(false);
			buttonInstall.setEnabled(false);
			linkURL.setLink("gamesite.example", "Example Studio");
			
			return;
			}
		row = sorter.modelIndex(row);
		
		pluginDescription.setText( (String)manager.getValueAt(row, 8) );	 
		// The image loads in the background and is tagged with the model row, so imageReady can
		// drop it if the selection has changed by the time it arrives.
		ImageLoader.load(PluginManager2.baseUrl + (String)manager.getValueAt(row, 10), row, this);  // load image		
		
		validateInstallButton();	 
		
		buttonRate.setSelectedIndex(manager.getSavedRating(row));
		
		// Scrolls the new description back to its top.
		pluginDescription.setCaretPosition(0);
		
		String url = (String)manager.getValueAt(row, 7);
		if (url == null || url.trim().equals(""))
			{
			linkURL.setLink("", "");
			}
		else
			{
			String name = url.substring( 7 );
			if (url.startsWith("https://"))
				name = url.substring( 8 );
			if (name.length() > 45)
				{
				linkURL.setLink(url, name.substring(0, 43) + "...");
				}
			else
				{
				linkURL.setLink(url, name);
				}
			}
		}
		
	/**
	 * Uses model rows from getSelectedRows; a single row whose status column (4) is INSTALLED gets
	 * the Remove label, and any other selection of one or more rows gets Install.
	 */
	private void validateInstallButton()
		{						
		int[] selected = getSelectedRows();

		if (selected.length == 0)  
			{
			buttonInstall.setEnabled(false);
			buttonRate.setEnabled(false);
			return;
			}

		if (selected.length > 1)
			buttonInstall.setText(InstallString);
		else
			{
			int row = selected[0];
			if (manager.getValueAt(row, 4).equals(INSTALLED) ) 
				{
				buttonInstall.setText(Lang.get("Remove"));
				}
			else
				{
				buttonInstall.setText(InstallString);
				}
			}

		buttonInstall.setEnabled(true);
		buttonRate.setEnabled(true);
		}
		
	/**
	 * Called by the image loader with a model row; when one row is selected, the image is shown
	 * only if that row is still the selected one, which drops results from earlier selections.
	 */
	public void imageReady(int row, Object image)
		{
		if (getSelectedRows().length > 1)
			{
			SwingCaller.invoke(this, "imageReadyMain", new ImageIcon(ResourceLoader.getResource("multiple_selection.jpg") ) );
			}
		else
			{
			if (row == getSelectedRow()) SwingCaller.invoke(this, "imageReadyMain", image);
			}
		}
		
	/**
	 * A value that is not an Icon fails the cast and is only logged with the selected row's image
	 * path, so the previous icon stays.
	 */
	public void imageReadyMain(Object image)
		{		 
		try
			{
			pluginImage.setIcon( (Icon)image);
			}
		catch (Exception e)
			{
			System.out.println("Exception displaying plugin image: " + manager.getValueAt(getSelectedRow(), 10) );
			}
		
		}								  
	
	/**
	 * Returns -1 with no selection, or the first selected view row mapped to its model row.
	 */
	private int getSelectedRow()
		{
		int row = pluginTable.getSelectedRow();
		if (row == -1) return row;
		
		row = sorter.modelIndex(row);
		return row;
		}
		
	/**
	 * Maps the view rows in place, so the returned array holds model indexes in view order.
	 */
	private int[] getSelectedRows()
		{
		int[] rows = pluginTable.getSelectedRows();
		if (rows.length == 0) return rows;
		
		for (int x=0;x<rows.length;x++)
			{														   
			rows[x] = sorter.modelIndex( rows[x] );
			}
		return rows;
		}
	
													   	   
	public void windowClosing(WindowEvent evt)
		{
		pluginWindow.dispose();
		}
	public void windowOpened(WindowEvent evt)
		{
		}				
	public void windowClosed(WindowEvent evt)
		{
		if (AppConfig.getMenuProvider().isDemo() == false)
			{
			PluginEvents.pluginWindowClosed();
			}
		}										
	public void windowActivated(WindowEvent evt)
		{
		}
	public void windowDeactivated(WindowEvent evt)
		{
		}
	public void windowIconified(WindowEvent evt)
		{
		}
	public void windowDeiconified(WindowEvent evt)
		{
		}
		
	/**
	 * Adds the spinner to its panel or removes it, and the parent check lets repeated calls with
	 * the same value do nothing; revalidate makes the layout update.
	 */
	public void setProgressBar(boolean bool)
		{
		if (pluginWindow != null && progressBar != null && showProgressBar())
			{
			if (bool) // show it
				{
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
		}
	  /**
	   * Used both when building the window and in setProgressBar, so the spinner exists and is
	   * toggled only on Mac or Mac look and feel.
	   */
	  public boolean showProgressBar()
		{
		return (Platform.isMac || Platform.isMacLookAndFeel);
		}
	}
