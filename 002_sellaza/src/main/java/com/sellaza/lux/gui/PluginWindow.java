/*
 * Builds and drives the plugin manager window, a single shared frame with a mode selector, a live
 * search field, a sortable table, and a description, image, link, rating and install area. The
 * table shows PluginManager's data through a TableSorter, so every selected view row is turned
 * into a model row with modelIndex before the manager is queried. Callbacks from the manager and
 * the image fetcher are handed to EventThread.callMethod with the name of a matching *Main method,
 * which then updates the widgets. The static show methods create the instance lazily and then act
 * on it.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.EsellerateWrapper;
import com.sellaza.lux.plugin.PluginListener;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.lux.plugin.PluginRater;
import com.sellaza.tools.EventThread;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.RemoteImageFetcher;
import com.sellaza.tools.RemoteImageListener;
import com.sellaza.tools.SS;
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
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class PluginWindow implements PluginListener, WindowListener, RemoteImageListener{
  /**
   * Status strings that the code compares with the manager's column 4 values to tell installed
   * rows from others.
   */
  public final static String INSTALLED = Translator.getString("Installed");
  public final static String NOT_INSTALLED = Translator.getString("Available");
  public final static String NEW_VERSION = Translator.getString("NewVersion");
  public final static String INSTALLING= "Installing...";

  /**
   * Created on first use by show() or getInstance() and reused after the window is closed.
   */
  private static PluginWindow instance = null;

  private SSFrame pluginWindow;
  /**
   * Static so that the static showAI and showNew can select a mode. The selected index is passed
   * as is to manager.changeSet, so each index depends on which list was built.
   */
  private static SSComboBox pluginMode;
  private SearchField pluginSearch;
  private SSTable pluginTable;
  private JTextPane pluginDescription;
  private JLabel pluginImage,progressLabel;
  private JProgressBar progressBar;
  private JPanel progressBarPanel;
  private JLabel lblRate;
  private SSComboBox buttonRate;
  private SSLink linkURL;
  private SSButton buttonInstall;
  private TableSorter sorter;
  private static final String InstallString = Translator.getString("Install");

  private PluginManager manager;

  private boolean changedRating = false;
  
  
  /**
   * Parent frame for the next theme prompt. It is set by askUserToInstallTheme and cleared once
   * the dialog returns.
   */
  private static SSFrame activeFrame;
  
  /* Constructors */

  public PluginWindow(){
    // Has to be set before initGUI, because the sorter and the listeners built there use the
    // manager.
    manager = PluginManager.getInstance();
    
    initGUI();
  }

  private void initGUI(){
    pluginWindow = new SSFrame(Translator.getString("PluginManager"));
    pluginWindow.setLocationID("pluginWindow");
    pluginWindow.setResizeID("pluginWindow");

    JPanel rootPane=new SSRootPane(new BorderLayout());
    rootPane.setBorder(BorderFactory.createEmptyBorder(0,10,10,10));
    pluginWindow.setContentPane(rootPane);

    // North

    JPanel modePanel = new JPanel();
    modePanel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
    modePanel.setLayout( new BoxLayout(modePanel, BoxLayout.X_AXIS) );
    modePanel.add(new JLabel( Translator.getString("ShowPlugins")+"    " ));
    pluginMode = new SSComboBox(new String[]{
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
      Translator.getString("pluginmode16") });

    // The shorter list shifts the indices. Here index 4 shows pluginmode6, where the full list
    // shows pluginmode5.
    if(SSApp.isVox){
      // The VOX version leaves out modes 5, 13 and 14
      pluginMode = new SSComboBox(new String[]{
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
        Translator.getString("pluginmode16") });
    }

    // Restores the saved mode index, which defaults to 2 in VOX and 0 otherwise. The listener is
    // added only after this line, so restoring the index does not call changeSet.
    pluginMode.setSelectedIndex( Prefs.getInt("pluginMode",SSApp.isVox?2:0) );
    pluginMode.setFocusable(false);
    pluginMode.addActionListener( new ActionListener() { public void actionPerformed(ActionEvent e) {
      // Clears the search first, so that a change of mode replaces any filtered set with the
      // chosen category.
      pluginSearch.setText("");
      manager.changeSet( ((SSComboBox)e.getSource()).getSelectedIndex() );
    }});
    modePanel.add(pluginMode);
    modePanel.add( Box.createHorizontalStrut(20) );
    modePanel.add( Box.createHorizontalGlue() );

    // On Mac 10.5 the placeholder is empty; elsewhere it is the translated "Search". dataReadyMain
    // treats both values as an empty search.
    pluginSearch = new SearchField( SS.isMacintosh105?"":Translator.getString("Search") );
    // Each keystroke fires the action below, so the manager filters the list as the user types.
    pluginSearch.setSendsNotificationForEachKeystroke(true);
    pluginSearch.addActionListener( new ActionListener(){ public void actionPerformed( ActionEvent e ){
      manager.changeSetToSearch( pluginSearch.getText() );
    }});
    
		JPanel spacer = new JPanel(new FlowLayout(FlowLayout.RIGHT));
    spacer.add(pluginSearch,"East");
		modePanel.add( spacer );
    rootPane.add(modePanel,"North");
    
    // Center

    sorter = new TableSorter("PluginWindowSortOrder", manager);
    pluginTable = new SSTable(sorter);
    pluginTable.setShowVerticalLines(false);
    pluginTable.setShowHorizontalLines(false);
    pluginTable.setShowGrid(false);
    pluginTable.setAlternatingRowColors();

    sorter.setTableHeader(pluginTable.getTableHeader());
    pluginTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    pluginTable.setColumnWidth(0,200);
    pluginTable.setColumnWidth(1,45);
    pluginTable.setColumnWidth(2,180);
    pluginTable.setColumnWidth(3,60);
    pluginTable.setColumnWidth(4,85);
    pluginTable.setColumnWidth(5,115);
    pluginTable.setColumnWidth(6,100);

    //Ask to be notified of selection changes.
    ListSelectionModel rowSM = pluginTable.getSelectionModel();
    // selectRow is given a view index and converts it itself.
    rowSM.addListSelectionListener(new ListSelectionListener() { public void valueChanged(ListSelectionEvent e) {
              //Ignore extra messages.
              if (e.getValueIsAdjusting()){ return;}
              ListSelectionModel lsm = (ListSelectionModel)e.getSource();
              if (lsm.isSelectionEmpty()) {
                  selectRow(-1);//no rows are selected
              } else {
                  int selectedRow = lsm.getMinSelectionIndex();
                  int maxRow = lsm.getMaxSelectionIndex();
                  // One row selected gives min equal to max. For example, selecting rows 2 through
                  // 5 gives min 2 and max 5 and goes to selectMultipleRows.
                  if(selectedRow == maxRow){
                    selectRow(selectedRow);
                  }else{
                    selectMultipleRows();
                  }
              }
    }});

    JScrollPane tablePane= new JScrollPane(pluginTable);
    // Height is min(380, usable height minus 500). With 800 px usable it is 300; with 1000 px it
    // is 380.
    tablePane.setPreferredSize(new Dimension(750, (int) Math.min(380,SwingTool.getUsableDimension().getHeight()-500)));
    rootPane.add(tablePane,"Center");

    
    lblRate = new JLabel(Translator.getString("Ratethisplugin"));

    // Index 0 means no rating and indices 1 to 5 match the star count. The index is passed
    // unchanged to rateChange.
    buttonRate= new SSComboBox(new String[]{"--","1 \u2605","2 \u2605\u2605","3 \u2605\u2605\u2605","4 \u2605\u2605\u2605\u2605","5 \u2605\u2605\u2605\u2605\u2605"});
    buttonRate.setFocusable(false);
		buttonRate.setMaximumSize(new Dimension(200,30) );
    buttonRate.addActionListener(new ActionListener(){ public void actionPerformed(ActionEvent e){
      // Ignores selection events while the combo is disabled, for example when selectMultipleRows
      // sets it back to index 0 after disabling it.
      if(!buttonRate.isEnabled()){ return; }
      manager.rateChange(getSelectedRow(),buttonRate.getSelectedIndex());
    }});

    buttonInstall = new SSButton(InstallString);
    buttonInstall.setPreferredWidth(150);
    buttonInstall.addActionListener(new ActionListener() {public void actionPerformed(ActionEvent e){
			if( (SS.isMacintosh || SS.isWindows) && EsellerateWrapper.validRegistration("mapStart","DE-222222-4444-5555-6666-7777-8888")){
				SSOptionPane.showMessageDialog("Corruption error 357.");
				SSApp.getInstance().terminate();
				return;
			}

      int[] rows = getSelectedRows();

      // Removes only when every selected row is INSTALLED. A mixed selection, such as one
      // installed and one available, passes false for all rows.
      boolean uninstall = true;
      for(int i=0;i<rows.length;i++){
        if( !manager.getValueAt(rows[i],4).equals(PluginWindow.INSTALLED) ){
          uninstall = false;
        }
      }

      for(int i=0;i<rows.length;i++){
        // In demo mode the first row that is not a URL row ends the loop with the marketing
        // screen. Rows before it have already been passed to installPlugin.
        if(SSApp.getInstance().isDemo() && !manager.isRowURL(rows[i])){
          setProgressBar(false);
          MarketingScreen.show("plugins","pluginManagerInstall",true,SSApp.getInstance());
          return;
        }
        manager.installPlugin(rows[i],uninstall);
        // Stays disabled until doneInstallingMain calls validateInstallButton.
        buttonInstall.setEnabled(false);
      }
      pluginTable.requestFocusInWindow();
		}});
    buttonRate.setEnabled(false);
    buttonInstall.setEnabled(false);

    linkURL = new SSLink("games.example","Acme Studio");
    
		JPanel bottomPanel= new JPanel();
		bottomPanel.setBorder(BorderFactory.createEmptyBorder(0,10,0,0));
    bottomPanel.setLayout(new BoxLayout(bottomPanel,BoxLayout.X_AXIS));
    bottomPanel.add(linkURL);
    bottomPanel.add( Box.createHorizontalGlue() );
    bottomPanel.add(lblRate);
		bottomPanel.add( buttonRate );
		bottomPanel.add( buttonInstall );


      JPanel bottomPanelWithProgress = new JPanel();
      bottomPanelWithProgress.setLayout(new BoxLayout(bottomPanelWithProgress,BoxLayout.Y_AXIS));
      bottomPanelWithProgress.add( bottomPanel );

      JPanel panel=new JPanel();
      panel.setLayout(new BoxLayout(panel,BoxLayout.X_AXIS));
      // The spinner is built only on Mac 10.5 and 10.6. Elsewhere progressBar stays null and
      // setProgressBar returns at once.
      if(showProgressBar()){
        progressBar = new JProgressBar();
        progressBar.putClientProperty("JProgressBar.style", "circular");
        progressBar.setIndeterminate(true);

        progressBarPanel = new JPanel();
        progressBarPanel.setLayout(new BoxLayout(progressBarPanel,BoxLayout.X_AXIS));

        progressBarPanel.add(progressBar);

        panel.add( progressBarPanel );
      }
      // informUserMain and selectRow later overwrite this status text.
      progressLabel = new JLabel("Loading the plugin data..."); 
      panel.add( progressLabel );
      panel.add( Box.createHorizontalGlue() );
      bottomPanelWithProgress.add( panel );

    JPanel controlsPanel = new JPanel(new BorderLayout());
    controlsPanel.setBorder(BorderFactory.createEmptyBorder(4,0,0,0));

    pluginDescription = new SSLinkingTextPane();
    pluginDescription.setText(Translator.getString("Downloadingdata"));
    if(SS.isWindows)
      pluginDescription.setFont(SwingTool.getGlobalFont());
    pluginDescription.setBorder(BorderFactory.createEmptyBorder(2,4,0,2));
    JScrollPane descscrollpane = new JScrollPane(pluginDescription);
    descscrollpane.setPreferredSize(new Dimension(600,160));
    descscrollpane.setMaximumSize(new Dimension(6000,220));



    JPanel controlsCenterPanel = new JPanel();
    controlsCenterPanel.setLayout( new BoxLayout(controlsCenterPanel,BoxLayout.Y_AXIS) );
    
    controlsCenterPanel.add( descscrollpane );

    controlsPanel.add( controlsCenterPanel , BorderLayout.CENTER);

    // Fixed 190x160 area that holds the fetched plugin image, or the multiple-selection picture.
    pluginImage = new JLabel();
    pluginImage.setVerticalAlignment(SwingConstants.TOP);
    pluginImage.setHorizontalAlignment(SwingConstants.CENTER);
		pluginImage.setMaximumSize(new Dimension(190,160));
		pluginImage.setMinimumSize(new Dimension(190,160));
		pluginImage.setPreferredSize(new Dimension(190,160));
    pluginImage.setBorder(BorderFactory.createEmptyBorder(2,0,0,3));
    controlsPanel.add(pluginImage,BorderLayout.WEST);

    controlsPanel.add(bottomPanelWithProgress,BorderLayout.SOUTH);
    rootPane.add(controlsPanel,"South");


    pluginWindow.addWindowListener(this);
    pluginWindow.setJMenuBar(SSApp.getInstance().makeCommonMenuBar(pluginWindow));
  }

  /* State Methods */

  // Show the plugin window
  public void showFrame(){
    // The window is packed and shown before the list is requested. The first row is selected only
    // if nothing is selected and the table already has rows.
    pluginWindow.pack();
    pluginTable.requestFocusInWindow();
    pluginWindow.show();
    manager.getPluginList(this);
    if( getSelectedRows().length == 0 && pluginTable.getRowCount() > 0){
      pluginTable.setRowSelectionInterval(0,0);
    }
  }

  // show the AI plugins.
  public static void showAI(){
    show();
    // Setting the index fires the mode listener, which clears the search and calls changeSet(4).
    // In VOX this index is pluginmode6.
    pluginMode.setSelectedIndex(4);
  }

  public static void show(){
    if(instance==null){
      instance = new PluginWindow();
    }
    instance.showFrame();
  }

  // Show the window with the plugins matching a search for the given name
  public static void show(String selectName){
    show();
    // Deferred through EventThread, so the search runs in showSetMain after show() has returned.
    EventThread.callMethod(instance,"showSetMain",selectName);
  }

  public void showSetMain(Object message){
    String selectName = (String)message;
    pluginSearch.setText(selectName,true);
    manager.changeSetToSearch(selectName);
    // Selects view row 0, the first row of the filtered set.
    selectRow(0);
  }

  public static PluginWindow getInstance(){
    if(instance==null){
      instance = new PluginWindow();
    }
    return instance;
  }

  /* Utility Methods */

  // tell the user what's happening
  public void informUser(String info){
    // selectRow(-1) and selectMultipleRows pass null, so for them this call has no effect.
    if(info == null ){
        return;
    }
    EventThread.callMethod(this,"informUserMain",info);
  }

  public void informUserMain(Object message){
    if(pluginWindow == null || !pluginWindow.isVisible()){
      return;
    }    
    String str = message.toString();
    // Long messages replace the description and stop the spinner, while short ones go to the
    // status line. A 200-character message goes to the description pane and a 40-character one
    // goes to the label.
    if(str.length() > 150){
      pluginDescription.setText( str );
      progressLabel.setText(" ");
      setProgressBar(false);
    }else{
      progressLabel.setText( str );
    }
  }

  // Ask the user whether to install this new theme and install it in the background if so.
  public static void askUserToInstallTheme(String themeName, SSFrame activeFrameWindow){
    activeFrame = activeFrameWindow;
    System.out.println("askUserToInstallTheme: "+themeName + " - " +Thread.currentThread());
    EventThread.callMethod(getInstance(),"askUserToInstallThemeMain",themeName, 500);
  }

  public void askUserToInstallThemeMain(Object themeName){
    // The dialog uses the frame stored by askUserToInstallTheme.
    int result = SSOptionPane.showYesNoDialog(
      activeFrame,
      Translator.getString("NewThemeFound"),
      Translator.getString("newthemestart")+" '"+themeName+"' "+Translator.getString("newthemeend"));
    activeFrame = null;
    if( result == JOptionPane.YES_OPTION ){
      PluginManager.getInstance().installThemeInBackground( (String)themeName );
    }
  }

  // Ask the user if he wishes to see the new plugin(s) and show him the plugin window if so.
  public static void newPluginsAvailable(int numberOfNewPlugins, SSFrame activeFrameWindow){
    // activeFrame belongs to the theme prompt; this prompt has no parent frame.
    EventThread.callMethod(getInstance(),"newPluginsAvailableMain",new Integer(numberOfNewPlugins));
  }

  public void newPluginsAvailableMain(Object count){

    Runnable yesRunnable = new Runnable() { public void run() {
      showNew();
    }};

    // Non-modal prompt. Answering yes runs showNew, which opens the window on mode index 2.
    SSNonModalOptionPane.showYesNoDialog(
          Translator.getString("NewPluginsAvailable"),
          Translator.getString("newpluginstart")+" "+count+" "+Translator.getString("newpluginend"),
          yesRunnable);
  }

  public static void showNew(){
    show();
    // Selecting index 2 fires the mode listener before the sort order is set.
    pluginMode.setSelectedIndex(2);
    instance.sorter.setSortingsFromString("6,1;");
  }

  public void doneInstalling(){
    EventThread.callMethod(this,"doneInstallingMain");
  }

  public void doneInstallingMain(){
    // Saves the model selection first, because a full data change clears the table selection
    // and may re-sort the rows; the same plugins are selected again after the refresh.
    int[] modelRows = getSelectedRows();
    manager.fireTableDataChanged();
    // Finds every view row whose model row was selected before the refresh. For example, if model
    // row 7 was selected and now sits at view row 3, view row 3 is selected again.
    for (int view = 0; view < pluginTable.getRowCount(); view++)
      for (int i = 0; i < modelRows.length; i++)
        if (sorter.modelIndex(view) == modelRows[i])
          pluginTable.addRowSelectionInterval(view, view);
    validateInstallButton();
  }

  public void dataReady(){
    EventThread.callMethod(this,"dataReadyMain");
  }

  public void dataReadyMain(){
    // Reloads the saved mode only when no real search text is present, so an active search keeps
    // its filtered rows. It uses the saved preference, not the combo's current index.
    if(manager!=null && ("".equals(pluginSearch.getText())  || Translator.getString("Search").equals(pluginSearch.getText())) ){
      manager.changeSet( Prefs.getInt("pluginMode",SSApp.isVox?2:0) ); // force refresh
      if( getSelectedRows().length == 0 && pluginTable.getRowCount() > 0){
        pluginTable.setRowSelectionInterval(0,0);
      }
    }
    setProgressBar(false);
    // Runs after the spinner is removed, whether or not the set was reloaded.
    manager.refreshRatingsCheck();
  }

  public void selectMultipleRows(){
    informUser(null);
    pluginDescription.setText(Translator.getString("Multipleselection"));
    buttonRate.setEnabled(false);
    buttonRate.setSelectedIndex(0);
    buttonInstall.setEnabled(true);

    linkURL.setText("","");
    // With several rows selected, imageReady takes its multiple-rows branch and shows this
    // picture, whatever row number it is given.
    imageReady(-1, new ImageIcon( GraphicsTool.getImageFromJAR("multiple_selection.jpg") ));
  }

  private void selectRow( int row ){
    progressLabel.setText(" ");
    pluginImage.setIcon(null);
    if(row == -1){
      informUser(null);
      pluginDescription.setText(Translator.getString("Plugindescription"));
      buttonRate.setSelectedIndex(0);
      buttonRate.setEnabled(false);
      buttonInstall.setEnabled(false);
      linkURL.setText("games.example","Acme Studio");
      return;
    }
    // From here on, row is a model index. Columns 8, 10 and 7 supply the description, the image
    // path and the link.
    row = sorter.modelIndex(row);
    pluginDescription.setText( (String)manager.getValueAt(row,8) );

    // The row is passed to the fetcher and comes back in imageReady, so a late image for a row
    // that is no longer selected is dropped.
    RemoteImageFetcher.getImage( PluginManager.base_URL+(String)manager.getValueAt(row,10), row, this );
    validateInstallButton();
    buttonRate.setSelectedIndex( manager.getRate(row) );

    // Put the caret at the beginning so long text is shown from its start
    pluginDescription.setCaretPosition(0);
    String URL = (String)manager.getValueAt(row,7);
    if( URL == null || URL.trim().equals("") ){
	    linkURL.setText("","");
    }else{
      int schemeEnd = URL.indexOf("://");
      String URLnoHTTP = schemeEnd >= 0 ? URL.substring(schemeEnd+3) : URL;
      if(URLnoHTTP.length()>45){
        linkURL.setText(URL,URLnoHTTP.substring(0,43)+"...");
      }else{
        linkURL.setText(URL,URLnoHTTP);
      }
    }
  }

  /**
   * Also sets the label. It shows Remove only for a single INSTALLED row and Install for several
   * rows. Both buttons are enabled whenever any row is selected.
   */
  private void validateInstallButton(){
    int[] rows = getSelectedRows();
    if(rows.length==0){
      buttonInstall.setEnabled(false);
      buttonRate.setEnabled(false);
      return;
    }

    if(rows.length > 1){
      buttonInstall.setText(PluginWindow.InstallString);
    }else{
      // This is a model row, because getSelectedRows has already converted it.
      int row = rows[0];
      if( manager.getValueAt(row,4).equals(PluginWindow.INSTALLED) ){
        buttonInstall.setText( Translator.getString("Remove") );
      }else{
        buttonInstall.setText(PluginWindow.InstallString);
      }
    }
    buttonInstall.setEnabled(true);
    buttonRate.setEnabled(true);
  }

  public void imageReady( int row, Object image ){
    int[] rows = getSelectedRows();
    if( rows.length > 1 ){
      EventThread.callMethod(this,"imageReadyMain", new ImageIcon( GraphicsTool.getImageFromJAR("multiple_selection.jpg") ));
      return;
    }
    // Compares model rows. If the selection moved while the image was loading, the image is
    // discarded.
    if(row == getSelectedRow()){
      EventThread.callMethod(this,"imageReadyMain",image);
    }
  }

  public void imageReadyMain(Object image){
      try{
        pluginImage.setIcon((Icon)image);
      }catch(Exception e){
        // Logs the image path of the selected row when the icon cannot be set.
        System.out.println("Exception displaying plugin image: "+manager.getValueAt(getSelectedRow(),10));
      }
  }

  /* Convenience Methods */

  private int getSelectedRow(){
    int viewRow = pluginTable.getSelectedRow();
    // -1 means no selection and is returned without conversion.
    if(viewRow==-1){return viewRow;}
    return sorter.modelIndex(viewRow);
  }

  private int[] getSelectedRows(){
    int[] viewRow = pluginTable.getSelectedRows();

    if(viewRow.length==0){return viewRow;}

    int[] realRow = new int[viewRow.length];

    for(int i=0;i<realRow.length;i++){
      realRow[i] = sorter.modelIndex(viewRow[i]);
    }
    return realRow;
  }

  /* Window and PluginListener Methods */

  public void windowClosing( WindowEvent e ){
    // Disposing fires windowClosed, which sends the ratings outside demo mode. The instance keeps
    // its frame, so show() opens it again.
    pluginWindow.dispose();
  }

  public void windowOpened( WindowEvent e ){
  }

  public void windowClosed( WindowEvent e ){
    if(SSApp.getInstance().isDemo()){
      return;
    }
    PluginRater.sendRatings();
  }

  public void windowIconified( WindowEvent e ){
  }

  public void windowDeiconified( WindowEvent e ){
  }

  public void windowActivated( WindowEvent e ){
  }

  public void windowDeactivated( WindowEvent e ){
  }

  /**
   * Adds or removes the spinner instead of hiding it. The parent check makes repeated calls with
   * the same value do nothing.
   */
  public void setProgressBar(boolean on){
    if(pluginWindow == null || progressBar == null){
      return;
    }
    if( !showProgressBar() ){
      return;
    }
    if(on){
      if(progressBar.getParent() != progressBarPanel){
        progressBarPanel.add(progressBar);
        progressBarPanel.revalidate();
      }
    }else{
      if(progressBar.getParent() == progressBarPanel){
        progressBarPanel.remove(progressBar);
        progressBarPanel.revalidate();
      }
    }
  }

  /**
   * True only on Mac 10.5 or 10.6. Both initGUI and setProgressBar depend on it.
   */
  public boolean showProgressBar(){
    return (SS.isMacintosh105 || SS.isMacintosh106);
  }

}
