/*
 * Shows a frame that asks for a retail name and key and checks the pair with validRegistration. On
 * success it stores the pair in Prefs and starts a new LuxController. Cancel and closing the frame
 * both end the process, so this window either accepts a valid key or exits. The static show
 * creates one shared instance lazily, and the static hide hides its frame only when that instance
 * exists.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.EsellerateWrapper;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSTextField;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/** This window lets the user enter a retail name and key.
*/
public class EnterRetailCodeWindow
{
    /**
     * Created on the first show call and reused after that.
     */
    private static EnterRetailCodeWindow instance = null;

    private SSFrame theFrame = null;

    /** The text field for the user to type their name in. */
    private SSTextField nameField = null;
    /** A silly little text field for the user to type in their code. */
    private SSTextField codeField = null;
    private SSButton okButton= null;
    private SSButton cancelButton= null;

    ActionListener okButtonPressed = new ActionListener()
    {
        public void actionPerformed( ActionEvent e )
        {
            registerCode();
        }
    };
    ActionListener cancelButtonPressed = new ActionListener()
    {
        public void actionPerformed( ActionEvent e )
        {
            theFrame.hide();

            // Cancel hides the frame and then ends the process with status 0, the same outcome as
            // closing the frame under EXIT_ON_CLOSE.
            System.exit(0);
        }
    };




    /** Default constructor.
    */
    public EnterRetailCodeWindow()
    {
        initGUI();
    }

    /**
     * Empty hook that showFrame calls after the frame is visible.
     */
    public void activate()
    {
    }


    /** Set up the GUI. This should be done on object initialization.
    */
    public void initGUI()
    {


        // Four rows in one column, so each label sits directly above its field.
        JPanel gridPanel = new JPanel( new GridLayout(4, 1) );
        JLabel label = new JLabel( Translator.getString("retailName") + ":  " );
        label.setHorizontalAlignment(SwingConstants.LEFT);
        gridPanel.add(label);
        nameField = new SSTextField(25);
        gridPanel.add(nameField);

        label = new JLabel( Translator.getString("retailKey") + ":  " );
        label.setHorizontalAlignment(SwingConstants.LEFT);
        gridPanel.add(label);
        codeField = new SSTextField(25);
        gridPanel.add(codeField);

        
        
        // content panel is "grid" panel and "button" panel
        JPanel contentPanel = new JPanel( new BorderLayout() );
        contentPanel.setBorder( BorderFactory.createEmptyBorder(10,10,10,10) );

        // Added without a constraint, which BorderLayout treats as CENTER, so the fields fill the
        // middle beside the west image.
        contentPanel.add( gridPanel );


        // button panel has the cancel and okay buttons.
        JPanel buttonPanel = new JPanel( new FlowLayout() );

        cancelButton = new SSButton( Translator.getString("Cancel") );
        cancelButton.addActionListener( cancelButtonPressed );
        JPanel cancelButtonPanel = new JPanel();
        cancelButtonPanel.setBorder( BorderFactory.createEmptyBorder(3,0,2,0) );
        cancelButtonPanel.add(cancelButton);
        buttonPanel.add(cancelButtonPanel);

        okButton = new SSButton( Translator.getString("OK") );
        okButton.addActionListener( okButtonPressed );
        JPanel okButtonPanel = new JPanel();
        // The 50-pixel left inset keeps OK clear of Cancel in the flow row.
        okButtonPanel.setBorder( BorderFactory.createEmptyBorder(3,50,2,0) );
        okButtonPanel.add(okButton);
        buttonPanel.add(okButtonPanel);

        contentPanel.add( buttonPanel, BorderLayout.SOUTH );
        // --- end button panel ---



        JLabel imageLabel = new JLabel( new ImageIcon(GraphicsTool.getImageFromJAR("globe64.png")) );
        imageLabel.setBorder( BorderFactory.createEmptyBorder(10,10,10,10) );
        contentPanel.add( imageLabel, BorderLayout.WEST );




        
        theFrame = new SSFrame( Translator.getString("Registration") );
        theFrame.setLocationID("EnterRetailCode");
        theFrame.setContentPane( contentPanel );
        theFrame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
        theFrame.setResizable( false );
    }


    public void showFrame()
    {
        theFrame.pack();
        theFrame.show();
        // Passing null centres the packed frame on the screen.
        theFrame.setLocationRelativeTo( null );
        activate();
        theFrame.getRootPane().setDefaultButton( okButton );
    }

    /** The static method to show the dialog.
    *@param luxconBridgeNEW the application bridge to remember.
    */
    static private SSApplicationGUI luxconBridge = null;
    /**
     * Creates the instance on the first call and shows the same frame on every call after that.
     */
    static public void show( SSApplicationGUI luxconBridgeNEW )
    {
        luxconBridge = luxconBridgeNEW;
        if ( instance == null )
        {
            instance = new EnterRetailCodeWindow();
        }

        instance.showFrame();
    }


    private void registerCode()
    {
        String regName = nameField.getText().trim();
        String retailCode = codeField.getText().trim();

        // A blank name is rejected before validation, and the error dialog reuses the retailName
        // label text as its message. A blank key still goes to retailKeyWorks.
        if ( "".equals(regName) )
        {
            SSOptionPane.showMessageDialog( theFrame,
                           Translator.getString("retailName"),
                           Translator.getString("ValidationError"),
                           JOptionPane.ERROR_MESSAGE );
        }
        else if ( retailKeyWorks(regName, retailCode) )
        {
            // if it works, say congrats, then close the window.
            SSOptionPane.showMessageDialog( theFrame,
                               Translator.getString("ValidationSuccessMessage"),
                               Translator.getString("ValidationSuccess"),
                               JOptionPane.INFORMATION_MESSAGE );

            // close the window.
            theFrame.hide();
            
            // A new LuxController is created only after a valid key, and this window keeps no
            // reference to it.
            new LuxController();
        }
        else
        {
            // if it doesn't work, say so, but leave the window open.
            SSOptionPane.showMessageDialog( theFrame,
                           Translator.getString("ValidationErrorMessageRetail"),
                           Translator.getString("ValidationError"),
                           JOptionPane.ERROR_MESSAGE );
        }

    }

    /**
     * Prefs are written only when validation succeeds, so a failed attempt leaves any previously
     * stored name and code untouched.
     */
    private boolean retailKeyWorks( String retailName, String retailCode )
    {
        // Validate the key and store it when it is valid.
        boolean result = EsellerateWrapper.validRegistration( retailName, retailCode );
        if ( result )
        {
            Prefs.put("regName",retailName);
            Prefs.put("regCode",retailCode);
            Prefs.sync();
        }
        return result;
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

}//end EnterRetailCodeWindow class
