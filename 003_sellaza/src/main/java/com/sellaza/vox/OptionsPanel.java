/*
 * Builds an in-game options screen that overlays the map. Three sliders and five toggle buttons
 * take their starting state from Preferences2 and write each change back at once, and two more
 * buttons open the fuller preferences dialog or close the screen. show swaps the frame's content
 * pane for this panel and remembers the old one, and dismiss puts it back, so show must run before
 * dismiss. The panel draws the live map under a translucent black layer, and its layout sizes come
 * from the map panel and the screen size.
 */
package com.sellaza.vox;

import com.sellaza.lux.LuxWorld;
import com.sellaza.tools.Log;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AquaButton;
import com.sellaza.ui.AquaSlider;
import com.sellaza.ui.ColoredLabel;
import com.sellaza.ui.MusicEngine;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.Sound;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class OptionsPanel extends JPanel implements MouseListener, KeyListener
{
	
	/**
	 * release clears frame and gameUI along with the saved content pane.
	 */
	PersistentFrame frame;
	/**
	 * The content pane that show replaced and dismiss restores.
	 */
	Container previousContent;
	
	GameClientFrame gameUI;
	
	public OptionsPanel(PersistentFrame frame, final GameClientFrame gameUI)
	{
		setBackground(Color.BLACK);
		this.frame = frame;
		this.gameUI = gameUI;
		
		JPanel content = new JPanel();
		content.setOpaque(false);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
	    
	    final int leftPadding = 100;
	    
	    // Buttons are as wide as the narrower of map and screen, less 100 pixels on each side: a
	    // 1000-wide map on a 1920-wide screen gives 800.
	    final int buttonWidth  = Math.min(gameUI.mapPanel.width - leftPadding*2,Toolkit.getDefaultToolkit().getScreenSize().width - leftPadding*2);
	    // Takes the smaller of map and screen height, less 300, and splits it into ten rows: an
	    // 800-high map on a 1080-high screen gives min(500, 780)/10 = 50.
	    final int buttonHeight = Math.min(gameUI.mapPanel.height- leftPadding*3,Toolkit.getDefaultToolkit().getScreenSize().height- leftPadding*3)/10;
	    
	    content.add(Box.createVerticalStrut(leftPadding));
	    
	    // Labels use 80% of the button height, so 50 gives a 40-point font.
	    int labelTextSize = (int)((float)buttonHeight*0.8);
	    
		// Music:
		final AquaSlider musicVolSlider = new AquaSlider(0, 180);	
	    musicVolSlider.setOpaque(false);
	    // The slider runs from 0 to 180 and starts at 70 when no music volume is stored; only the
	    // two end values are labelled, from the table built below.
	    musicVolSlider.setValue(Preferences2.getInt("musicVolume", 70));
	    musicVolSlider.setMaximumSize(new Dimension(330, 1000));
	    musicVolSlider.setMajorTickSpacing(30);
	    musicVolSlider.setMinorTickSpacing(10);
	    musicVolSlider.setPaintTicks(true);
	    musicVolSlider.setSnapToTicks(false);
	    musicVolSlider.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
	    Hashtable musicLabelTable = new Hashtable();
	    musicLabelTable.put( new Integer( musicVolSlider.getMinimum() ), new ColoredLabel(Strings.get("off"), Color.WHITE) );
	    musicLabelTable.put( new Integer( musicVolSlider.getMaximum() ), new ColoredLabel(Strings.get("loud"), Color.WHITE) );
	    musicVolSlider.setLabelTable( musicLabelTable );
	    musicVolSlider.setPaintLabels(true);
	    // Stores the value first, then calls MusicEngine.applyVolume, which is passed no argument.
	    musicVolSlider.addChangeListener(new ChangeListener()
	    {
			public void stateChanged(ChangeEvent arg0)
			{
				Preferences2.setInt("musicVolume", musicVolSlider.getValue() );
				MusicEngine.applyVolume();
			}
	    });
	    
	    JLabel musicLabel = new JLabel( Strings.get("Musicvolume")+":  " );
	    musicLabel.setForeground(GameClientFrame.accentColor);
	    musicLabel.setFont(AquaButton.getDisplayFont(labelTextSize));
	    JPanel musicVolumePannel = new JPanel(new FlowLayout(FlowLayout.LEFT));
	    musicVolumePannel.setLayout(new BoxLayout(musicVolumePannel, BoxLayout.X_AXIS));
	    musicVolumePannel.setOpaque(false);
	    musicVolumePannel.add(musicLabel);
	    musicVolumePannel.add(musicVolSlider);
	    content.add(musicVolumePannel);
	    
	    	    
		// Sound:
	    final AquaSlider effectVolSlider = new AquaSlider(0, 180);	
	    effectVolSlider.setOpaque(false);
	    // Sound effects use the same 0 to 180 scale and start at 100 when nothing is stored.
	    effectVolSlider.setValue(Preferences2.getInt("volume", 100));
	    effectVolSlider.setMaximumSize(new Dimension(330, 1000));
	    effectVolSlider.setMajorTickSpacing(30);
	    effectVolSlider.setMinorTickSpacing(10);
	    effectVolSlider.setPaintTicks(true);
	    effectVolSlider.setSnapToTicks(false);
	    effectVolSlider.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
	    effectVolSlider.setAlignmentY(0.5f);
	    Hashtable labelTable = new Hashtable();
	    labelTable.put( new Integer( effectVolSlider.getMinimum() ), new ColoredLabel(Strings.get("off"), Color.WHITE) );
	    labelTable.put( new Integer( effectVolSlider.getMaximum() ), new ColoredLabel(Strings.get("loud"), Color.WHITE) );
	    effectVolSlider.setLabelTable( labelTable );
	    effectVolSlider.setPaintLabels(true);
	    // The value is divided by 100 before it reaches Sound, so 100 plays at 1.0 and the top
	    // value, 180, at 1.8; unlike the music slider, this one also calls Settings.save on every
	    // change.
	    effectVolSlider.addChangeListener(new ChangeListener()
	    {
			public void stateChanged(ChangeEvent arg0)
			{
				Log.log("Set sound effect volume to be "+(effectVolSlider.getValue()/100.0));
				Preferences2.setInt("volume", effectVolSlider.getValue() );
				Sound.setVolume(effectVolSlider.getValue()/100.0);
				com.sellaza.tools.Settings.save();
			}
	    });
	    
	    JLabel effectLabel = new JLabel( Strings.get("Soundsvolume")+":  " );
	    effectLabel.setForeground(GameClientFrame.accentColor);
	    effectLabel.setFont(AquaButton.getDisplayFont(labelTextSize));
	    JPanel soundVolumePannel = new JPanel();
	    soundVolumePannel.setLayout(new BoxLayout(soundVolumePannel, BoxLayout.X_AXIS));
	    soundVolumePannel.setOpaque(false);
	    soundVolumePannel.add(effectLabel);
	    soundVolumePannel.add(effectVolSlider);
	    soundVolumePannel.setAlignmentX(0.5f);
	    content.add(soundVolumePannel);
	    
	    content.add(Box.createVerticalStrut(5));
	    
	    // --------------------------------
	    // Battle speed
	    // --------------------------------
	    final AquaSlider battleSpeed = new AquaSlider(1, 1010);	
	    battleSpeed.setOpaque(false);
	    // The value is passed to LuxWorld.setAgentDelay, which is why the low end is labelled fast
	    // and the high end slow; 400 is used until a value is stored.
	    battleSpeed.setValue(Preferences2.getInt("battleDelay", 400));
	    battleSpeed.setMaximumSize(new Dimension(330, 1000));
	    battleSpeed.setMajorTickSpacing(150);
	    battleSpeed.setMinorTickSpacing(50);
	    battleSpeed.setPaintTicks(true);
	    battleSpeed.setSnapToTicks(false);
	    battleSpeed.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));
	    Hashtable battleSpeedLabelTable = new Hashtable();
	    battleSpeedLabelTable.put( new Integer( battleSpeed.getMinimum() ), new ColoredLabel(Strings.get("fast"), Color.WHITE) );
	    battleSpeedLabelTable.put( new Integer( battleSpeed.getMaximum() ), new ColoredLabel(Strings.get("slow"), Color.WHITE) );
	    battleSpeed.setLabelTable( battleSpeedLabelTable );
	    battleSpeed.setPaintLabels(true);
	    battleSpeed.addChangeListener(new ChangeListener()
	    {
			public void stateChanged(ChangeEvent arg0)
			{
				Preferences2.setInt("battleDelay", battleSpeed.getValue() );
				LuxWorld.setAgentDelay( battleSpeed.getValue() );
			}
	    });
	    
	    JLabel battleSpeedLabel = new JLabel( Strings.get("Battlespeed")+":  " );
	    battleSpeedLabel.setForeground(GameClientFrame.accentColor);
	    battleSpeedLabel.setFont(AquaButton.getDisplayFont(labelTextSize));
	    JPanel battleSpeedPannel = new JPanel();
	    battleSpeedPannel.setLayout(new BoxLayout(battleSpeedPannel, BoxLayout.X_AXIS));
	    battleSpeedPannel.setOpaque(false);
	    battleSpeedPannel.add(battleSpeedLabel);
	    battleSpeedPannel.add(battleSpeed);
	    battleSpeedPannel.setAlignmentX(0.5f);
	    content.add(battleSpeedPannel);   	    
	    
	    // Each toggle button shows the stored flag when it is built, and its listener flips that
	    // flag; the default given to getBoolean is the same in both places, so an unset key is
	    // treated alike.
	    AquaButton showRecruitsOnStartCheck = new AquaButton(false, buttonWidth, buttonHeight, Strings.get("recruitpanelatstartshort"), Preferences2.getBoolean("showRecruits", false), 0, GameClientFrame.accentColor);
	    showRecruitsOnStartCheck.setAlignmentX(0.5f);
	    showRecruitsOnStartCheck.addActionListener(new ActionListener()
	   	{
	   		public void actionPerformed(ActionEvent evt)
	   		{
	   			// Reads the saved flag rather than the button's own state, so each click inverts
	   			// whatever is stored.
	   			if (!Preferences2.getBoolean("showRecruits", false))
	   			{
	   				Preferences2.setBoolean("showRecruits", true);
	   			}
	   			else
	   			{
	   				Preferences2.setBoolean("showRecruits", false);
	   			}
	
	   		}
	
	   	});

    	content.add(showRecruitsOnStartCheck);
	    
    	content.add(Box.createVerticalStrut(5));

	    AquaButton graphicsCompatCheckbox = new AquaButton(false, buttonWidth, buttonHeight, Strings.get("graphicsCompat"), Preferences2.getBoolean("graphicsCompat", false), 0, GameClientFrame.accentColor);
	    graphicsCompatCheckbox.setAlignmentX(0.5f);
	    graphicsCompatCheckbox.addActionListener(new ActionListener()
	   	{
	   		public void actionPerformed(ActionEvent evt)
	   		{
	   			if (!Preferences2.getBoolean("graphicsCompat", false))
	   			{
	   				Preferences2.setBoolean("graphicsCompat", true);
	   			}
	   			else
	   			{
	   				Preferences2.setBoolean("graphicsCompat", false);
	   			}
	
	   		}
	
	   	});

    	content.add(graphicsCompatCheckbox);
    	
    	content.add(Box.createVerticalStrut(5));

	    AquaButton aiSurrenderCheckbox = new AquaButton(false, buttonWidth, buttonHeight, Strings.get("AIsurrender"), Preferences2.getBoolean("AIsurrender", false), 0, GameClientFrame.accentColor);
	    aiSurrenderCheckbox.setAlignmentX(0.5f);
	    aiSurrenderCheckbox.addActionListener(new ActionListener()
	   	{
	   		public void actionPerformed(ActionEvent evt)
	   		{
	   			if (!Preferences2.getBoolean("AIsurrender", false))
	   			{
	   				Preferences2.setBoolean("AIsurrender", true);
	   			}
	   			else
	   			{
	   				Preferences2.setBoolean("AIsurrender", false);
	   			}
	
	   		}
	
	   	});

    	content.add(aiSurrenderCheckbox);

    	
    	content.add(Box.createVerticalStrut(5));

	    // Unlike the three toggles above, auto-shrink and auto-grow default to on, so when no
	    // value is stored the first click turns them off.
	    AquaButton autoShrinkCheckbox = new AquaButton(false, buttonWidth, buttonHeight, Strings.get("Autoshrinklargemaps"), Preferences2.getBoolean("autoShrink", true), 0, GameClientFrame.accentColor);
	    autoShrinkCheckbox.setAlignmentX(0.5f);
	    autoShrinkCheckbox.addActionListener(new ActionListener()
	   	{
	   		public void actionPerformed(ActionEvent evt)
	   		{
	   			if (!Preferences2.getBoolean("autoShrink", true))
	   			{
	   				Preferences2.setBoolean("autoShrink", true);
	   			}
	   			else
	   			{
	   				Preferences2.setBoolean("autoShrink", false);
	   			}
	
	   		}
	
	   	});

    	content.add(autoShrinkCheckbox);

    	
    	content.add(Box.createVerticalStrut(5));

	    AquaButton autoGrowCheckbox = new AquaButton(false, buttonWidth, buttonHeight, Strings.get("Autogrowmaps"), Preferences2.getBoolean("autoGrow", true), 0, GameClientFrame.accentColor);
	    autoGrowCheckbox.setAlignmentX(0.5f);
	    autoGrowCheckbox.addActionListener(new ActionListener()
	   	{
	   		public void actionPerformed(ActionEvent evt)
	   		{
	   			if (!Preferences2.getBoolean("autoGrow", true))
	   			{
	   				Preferences2.setBoolean("autoGrow", true);
	   			}
	   			else
	   			{
	   				Preferences2.setBoolean("autoGrow", false);
	   			}
	
	   		}
	
	   	});

    	content.add(autoGrowCheckbox);
    	content.add(Box.createVerticalStrut(5));
    	AquaButton openPreferencesButton = new AquaButton(false, buttonWidth, buttonHeight, Strings.get("MoreOptions"), 0, GameClientFrame.accentColor);
    	openPreferencesButton.setAlignmentX(0.5f);
		openPreferencesButton.setImages("/options.png", "/optionsHOT.png");
    	
    	openPreferencesButton.addActionListener(new ActionListener() 
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			PreferencesDialog.showPreferences();
    		}
    	});
    	
    	content.add(openPreferencesButton);
    	
    	content.add(Box.createVerticalStrut(5));
    	
    	AquaButton closeButton = new AquaButton(false, buttonWidth, buttonHeight, Strings.get("ContinueGame"), 0, GameClientFrame.accentColor);
    	closeButton.setAlignmentX(0.5f);
    	closeButton.setImages("/continue.png", "/continueHOT.png");
    	
    	// The order matters: dismiss uses frame, previousContent and gameUI, and release sets all
    	// three to null.
    	closeButton.addActionListener(new ActionListener()
    	{
    		public void actionPerformed(ActionEvent e)
    		{
    			dismiss();
    			release();
    		}
    	});
    	content.add(closeButton);
    	    	
    	content.add(Box.createVerticalStrut(5));
    	
    	content.add(Box.createVerticalGlue());
    	
    	content.add(Box.createVerticalStrut(leftPadding));
	    
	    this.setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
	    // The side struts centre the column: min(1000 - 800, 1920 - 800)/2 = 100 pixels on each
	    // side in the example above, and never less than 0.
	    int hPadding = Math.max(0, Math.min(gameUI.mapPanel.width - buttonWidth,Toolkit.getDefaultToolkit().getScreenSize().width - buttonWidth)/2);
	    add(Box.createHorizontalStrut(hPadding));	    
	    add(content);
	    add(Box.createHorizontalStrut(hPadding));
	    
	    add(Box.createHorizontalGlue());
	}
	
	/**
	 * The listeners are added on every call, so showing the same panel twice registers them twice.
	 */
	public void show(Container oldContent)
	{
		previousContent = oldContent;
		
		addMouseListener(this);
	    addKeyListener(this);		
	    
	    // Sizes the panel to the map panel so the overlay covers the map exactly.
	    setMaximumSize(new Dimension(gameUI.mapPanel.width, gameUI.mapPanel.height));
	    setPreferredSize(new Dimension(gameUI.mapPanel.width, gameUI.mapPanel.height));
		
		// A new black vertical box becomes the frame's content pane, with this panel as its only
		// child.
		JPanel content = new JPanel();
		content.setBackground(Color.BLACK);
		content.setLayout(new BoxLayout(content, BoxLayout.Y_AXIS));
		content.add(this);
		
		frame.setContentPane( content );
		frame.validate();
		repaint();
		// Needs focus so that keyPressed receives the Escape key.
		requestFocus();
	}
	
	/**
	 * Restores the saved content pane and returns focus to the map; previousContent is set only by
	 * show.
	 */
	public void dismiss()
	{
		frame.setContentPane( previousContent );
		frame.validate();
		gameUI.mapPanel.requestFocus();
	}
	
	public void onOpen()
	{
		
	}
	
	public void mousePressed(MouseEvent arg0) {}
	public void mouseClicked(MouseEvent arg0) {}
	public void mouseReleased(MouseEvent arg0) {}

	public void mouseEntered(MouseEvent arg0) {}
	public void mouseExited(MouseEvent arg0) {}
	
	/**
	 * Escape only dismisses; unlike the continue button it does not call release, so the fields
	 * stay set.
	 */
	public void keyPressed(KeyEvent evt) 
	{
		// Check for escape
		if (evt.getKeyCode() == 27)
		{
			dismiss();
		}
	}
	
	public void keyReleased(KeyEvent arg0)
	{}

	public void keyTyped(KeyEvent arg0) {}	
	
	public void paintComponent(Graphics g)
	{
		Graphics2D g2 = (Graphics2D)g;
		// The map is drawn first because this panel replaces it as the content pane.
		gameUI.mapPanel.paintComponent(g2);
		// Blacken out the map under the text, for readability
		g2.setColor(new Color(0,0,0,200));
		// Alpha 200 out of 255 leaves the map faintly visible behind the options.
		g2.fill(g2.getClipBounds());
	}
	
	/**
	 * Clears the references so the panel no longer holds the frame, the game client or the old
	 * content.
	 */
	private void release()
	{
		previousContent = null;
		
		frame = null;
		gameUI = null;
		
		removeKeyListener(this);
	}
}
