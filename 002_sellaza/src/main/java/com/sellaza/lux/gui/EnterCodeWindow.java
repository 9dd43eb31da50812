/*
 * Lets the user type a name and registration code and passes them to the static appBridge,
 * reporting the outcome in message dialogs. The static show remembers the bridge, creates one
 * shared instance on first use and shows its frame. The static hide hides that frame only if an
 * instance exists. The Enter button and the frame's default button both run registerCode, which
 * takes one of three paths: the SSApp.isVox path, which can erase the stored registration; a
 * NaughtyList rejection; or the normal appBridge.registerCode check. setSpinner adds or removes an
 * indeterminate progress bar in a panel kept for it.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.NaughtyList;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.vox.VoxGUI;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSPopupMenu;
import com.sellaza.widgets.SSTextField;

import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingConstants;

/** Window where the user enters their registration name and code.
*/
public class EnterCodeWindow
{
    /**
     * One shared window, created lazily by show and null until then, which is why hide checks it
     * before use.
     */
    public static EnterCodeWindow instance = null;
    
    /**
     * Public so other code can reach the frame; it stays null until initGUI runs in the
     * constructor.
     */
    public SSFrame theFrame = null;

    /** The text field for the user to type their name in. */
    private SSTextField nameField = null;
    /** A silly little text field for the user to type in their code. */
    private SSTextField codeField = null;
    private SSButton okButton= null;
    private SSButton cancelButton= null;
    
    /**
     * Built once in initGUI, but placed in progressPanel only while setSpinner(true) is in effect.
     */
    private JProgressBar progressBar;
    private JPanel progressPanel;
    private JLabel progressLabel;

    
    
    /**
     * showFrame also makes okButton the root pane's default button, so pressing Return reaches
     * this listener too.
     */
    ActionListener okButtonPressed = new ActionListener()
    {
        public void actionPerformed( ActionEvent e )
        {
            registerCode();
        }
    };
    /**
     * Only hides the frame; the typed name and code stay in the fields and reappear the next time
     * show is called.
     */
    ActionListener cancelButtonPressed = new ActionListener()
    {
        public void actionPerformed( ActionEvent e )
        {
            theFrame.hide();
        }
    };
    
    
    ActionListener orderButtonPressed = new ActionListener()
    {
        public void actionPerformed( ActionEvent e )
        {
        	// Passes a fixed string naming this window to UpdateController.gotoBuy.
        	UpdateController.gotoBuy("enterCodeWindow");
        }
    };

    
    /** Default constructor. */
    public EnterCodeWindow()
    {
        initGUI();
    }
    
    
    /** Set up the GUI. This should be done on object initialization. */
    public void initGUI()
    {
        // Rows are built by toggling the shared constraints object c: gridwidth 1 places a cell
        // and keeps the row open, and REMAINDER ends the row. Because c is reused, each block must
        // reset gridwidth before the next component is added.
        GridBagLayout contentLayout = new GridBagLayout();
        JPanel contentPanel = new JPanel( contentLayout );
        contentPanel.setBorder( BorderFactory.createEmptyBorder(10,10,10,10) );
        GridBagConstraints c = new GridBagConstraints();
        // BOTH with weightx 1.0 lets every cell stretch to fill the width of its column.
        c.fill = GridBagConstraints.BOTH;
        c.weightx = 1.0;
        
        
        

      

        // Instructions label
        c.gridwidth = GridBagConstraints.REMAINDER;
        JLabel l = new JLabel( Translator.getString("Enteryournameandcode") );
        l.setHorizontalAlignment(SwingConstants.CENTER);
        contentLayout.setConstraints(l,c);
        contentPanel.add(l);
        c.gridwidth = 1;

        // A label and text field for the name.
        l = new JLabel( Translator.getString("Name") + ":  " );
        l.setHorizontalAlignment(SwingConstants.CENTER);
        contentLayout.setConstraints(l,c);
        contentPanel.add(l);
        c.gridwidth = GridBagConstraints.REMAINDER;
        nameField = new SSTextField(29);
        contentLayout.setConstraints(nameField,c);
        contentPanel.add(nameField);
        c.gridwidth = 1;

        // A label and text field for the code.
        l = new JLabel( Translator.getString("Code") + ":   " );
        l.setHorizontalAlignment(SwingConstants.CENTER);
        contentLayout.setConstraints(l,c);
        contentPanel.add(l);
        c.gridwidth = GridBagConstraints.REMAINDER;
        codeField = new SSTextField(29);
        contentLayout.setConstraints(codeField,c);
        contentPanel.add(codeField);
        
        
        
       	// progress bar content, shown by setSpinner
        
	    progressBar = new JProgressBar();
		// A look and feel that does not know this client property ignores it, so the bar falls
		// back to its normal style.
		progressBar.putClientProperty( "JProgressBar.style", "circular" );
		progressBar.setIndeterminate( true );
        progressLabel = new JLabel( "Validating...");
        
        // progressPanel is added empty as its own full-width row, so the layout already holds a
        // slot when setSpinner later fills it.
        c.gridwidth = GridBagConstraints.REMAINDER;
        progressPanel = new JPanel(new FlowLayout());
        contentLayout.setConstraints(progressPanel,c);
        contentPanel.add(progressPanel);
        
        
        
        

        // I Don't have a code? button
        c.gridwidth = 2;
        SSButton orderButton = new SSButton( Translator.getString("RegisterOnline") );
        orderButton.addActionListener( orderButtonPressed );
        JPanel orderButtonPanel = new JPanel();
        orderButtonPanel.setBorder( BorderFactory.createEmptyBorder(10,0,2,0) );
        orderButtonPanel.add(orderButton);
        contentLayout.setConstraints(orderButtonPanel,c);
        contentPanel.add(orderButtonPanel);
        // I lost my code button
        SSButton reminderButton = new SSButton( Translator.getString("ForgotCode") );
        reminderButton.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                String address = "http://vendor.example/contact/registration.php";
                // Opens a fixed contact page in the system browser instead of handling the lost
                // code inside the application.
                BrowserLauncher.openURL( address );
            }
            
        } );
        JPanel reminderButtonPanel = new JPanel();
        reminderButtonPanel.setBorder( BorderFactory.createEmptyBorder(10,0,2,0) );
        reminderButtonPanel.add(reminderButton);
        contentLayout.setConstraints(reminderButtonPanel,c);
        contentPanel.add(reminderButtonPanel);

        // button panel has the cancel and okay buttons.
        cancelButton = new SSButton( Translator.getString("Cancel") );
        cancelButton.addActionListener( cancelButtonPressed );
        JPanel cancelButtonPanel = new JPanel();
        cancelButtonPanel.setBorder( BorderFactory.createEmptyBorder(10,0,2,0) );
        cancelButtonPanel.add(cancelButton);
        contentLayout.setConstraints(cancelButtonPanel,c);
        contentPanel.add(cancelButtonPanel);

        c.gridwidth = GridBagConstraints.REMAINDER;
        okButton = new SSButton( Translator.getString("Enter") );
        okButton.addActionListener( okButtonPressed );
        JPanel okButtonPanel = new JPanel();
        okButtonPanel.setBorder( BorderFactory.createEmptyBorder(10,0,2,0) );
        okButtonPanel.add(okButton);
        contentLayout.setConstraints(okButtonPanel,c);
        contentPanel.add(okButtonPanel);
        // --- end button panel ---
        
        
        theFrame = new SSFrame( Translator.getString("Registration") );
        theFrame.setLocationID("EnterCode");
        theFrame.setContentPane( contentPanel );
        // Hiding instead of disposing keeps the single instance reusable, so show can display it
        // again without rebuilding the GUI.
        theFrame.setDefaultCloseOperation( JFrame.HIDE_ON_CLOSE );
        theFrame.setResizable( false );
        
        if ( SS.isMacintosh )
        {
            // appBridge must already be set when this runs, which show ensures by assigning it
            // before constructing the instance.
            theFrame.setJMenuBar( appBridge.makeCommonMenuBar( theFrame ) );
        }
        
        SS.debug("entercode initGUI");
        
        SSPopupMenu.addCutCopyPasteMenu( nameField );
        SSPopupMenu.addCutCopyPasteMenu( codeField );
    }
    
    
    public void showFrame()
    {
        // pack runs before show so the frame takes its preferred size, because setResizable(false)
        // stops the user from fixing it.
        theFrame.pack();
        theFrame.show();
        // Set on every show, so Return in either field submits through okButtonPressed.
        theFrame.getRootPane().setDefaultButton( okButton );
    }
    
    /** The static method to show the dialog.
    *@param appBridgeNEW the application bridge used for registering and menus.
    */
    static private SSApplicationGUI appBridge = null;
    /**
     * appBridge is replaced on every call, even when the instance already exists, so later
     * registrations use the most recently passed bridge.
     */
    static public void show( SSApplicationGUI appBridgeNEW )
    {
    	appBridge = appBridgeNEW;
        if ( instance == null )
        {
            instance = new EnterCodeWindow();
        }
        
        instance.showFrame();
    }
    
    
    private void registerCode()
    {
        // Only the code is trimmed here; the name is trimmed separately at each place it is read.
        String code = codeField.getText().trim();
        
        // Check for codes that should get rid of the registration.
        
        if ( SSApp.isVox )
        {
        	// Matching is exact and case-sensitive: "demo" erases the registration, while "Demo"
        	// falls through to appBridge.registerCode like any other code.
        	if ( "unreg".equals(code) || "unregister".equals(code) || "demo".equals(code) || "de-register".equals(code) )
        	{
    	        VoxGUI.getInstance().sharewareVersion = true;
    			// Empty strings overwrite the saved name and code, and sync flushes them before
    			// the plugin cache is touched.
    			Prefs.put("regCode", "");
    			Prefs.put("regName", "");
    			Prefs.sync();        	
    	        
    	    	// Any exception from deleting the cache is swallowed, so the rest of the
    	    	// unregistration (the setRegistration call, the message and hiding the frame)
    	    	// still runs.
    	    	try 
    	    	{
    	        	// Reset the plugin jar cache so the plugins get reloaded.
    	    		SS.debug("REGISTER: clearing out the plugin cache");
    				PluginManager.deleteCache(); 
    			} 
    	    	catch (Exception e) 
    			{
    			} 
    	        
    	        // Runs after the shareware flag and prefs have been reset.
    	        VoxGUI.getInstance().setRegistration();	        
    	        
    	        // tell the user.
                SSOptionPane.showMessageDialog( theFrame, 
                               "Your registration has been erased.",
                               "",
                               JOptionPane.ERROR_MESSAGE );
    
                // close the window.
                theFrame.hide();
	            return;
        	}

        	// On this path the boolean result is discarded: this window shows no message and does
        	// not hide itself.
        	appBridge.registerCode( nameField.getText().trim(), code );
            return;
        }
        
        
        
        // Checked before appBridge, so a name and code pair for which NaughtyList.contains returns
        // true never reaches registerCode, and the window stays open behind the dialog.
        if ( NaughtyList.contains(nameField.getText().trim(), code) )
        {
            SSOptionPane.showRegistrationDialog( "Registration Error",  
                            "Yarrrr, thar be pirates! Defend the Brightgame booty chest!!\n\n" +
                            "Avoid the hassle and buy "+SSApp.shortName()+" for the low price of $24.95 US. \n\n" +
                            "Support indie games, you scurvy dawg! \n\n"+
                            "Order online and you will get a real code instantly.",
                            null,"piratebuy",new UpdateController( false ) );
        }
        else
        {
            // A true result shows the success message and hides the frame; false leaves it open so
            // the user can correct the entry.
            if ( appBridge.registerCode( nameField.getText().trim(), code ) )
            {
                // if it works, say congrats, then close the window.
                SSOptionPane.showMessageDialog( theFrame, 
                                   Translator.getString("ValidationSuccessMessage"),
                                   Translator.getString("ValidationSuccess"),
                                   JOptionPane.INFORMATION_MESSAGE );

                // close the window.
                theFrame.hide();
            }
            else
            {
                // if it doesn't work, say so, but leave the window open.
            	if ( code.startsWith( "luxpack000") )
            	{
	                // A failed code that begins with this fixed prefix gets its own message, which
	                // points to the ForgotCode button, instead of the generic validation error.
	                SSOptionPane.showMessageDialog( theFrame, 
	                        "It looks like you're trying to use a very old serial number. \n\nUse the 'I Lost My Code' button to get sent a new one. \nSorry for the inconvienience.",
	                        Translator.getString("ValidationError"),
	                        JOptionPane.ERROR_MESSAGE );
            	}
	            else
            	{
	                SSOptionPane.showMessageDialog( theFrame, 
	                               Translator.getString("ValidationErrorMessage"),
	                               Translator.getString("ValidationError"),
	                               JOptionPane.ERROR_MESSAGE );
	            }
            }
        }
    }
    
    
    public void setSpinner( boolean value )
    {
    	// Adding a child that is already in the panel moves it instead of duplicating it, so
    	// repeated true calls do not stack spinners. The removal branch also repaints to clear the
    	// area the widgets leave.
    	if( value == true )
    	{
    		progressPanel.add( progressBar );
    		progressPanel.add(progressLabel);
    		progressPanel.revalidate();
        }
        else
        {
    		progressPanel.remove( progressBar );    		
    		progressPanel.remove(progressLabel);
        	progressPanel.revalidate();
        	progressPanel.repaint();
        }
    }
    
    
    public static void hide()
    {
        // Does nothing before the first show, since no instance exists yet.
        if ( instance != null )
	    {
	        instance.hideFrame();
	    }
    }
    
    private void hideFrame()
    {
        theFrame.hide();
    }

}//end EnterCodeWindow class
