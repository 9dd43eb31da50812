/*
 * Builds one preferences window whose sliders, check boxes, language list and turn-time field each
 * write their value to Prefs as soon as the user changes it, and shows that window on demand. The
 * static show() keeps one shared instance, so later calls bring back the same frame with its
 * controls as they were left. The constructor builds the controls top to bottom into a vertical
 * panel, sets each control's starting state from Prefs, then packs the frame. Most check boxes
 * share one listener that saves the box and then refreshes dependent state: the internet option's
 * enabled flag, the demo-mode block on public games, and music playback.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.MarketingScreen;
import com.sellaza.tools.ArrayTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.MusicEngine;
import com.sellaza.widgets.SSApp;
import com.sellaza.widgets.SSBindingControlManager;
import com.sellaza.widgets.SSCheckBoxBinding;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSSlider;
import com.sellaza.widgets.SSTextField;
import com.sellaza.widgets.SoundEffect;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreferencesWindowVox
	{
	/**
	 * Created lazily by show() and never cleared; show() has no synchronization, so it is meant to
	 * be called from one thread.
	 */
	private static PreferencesWindowVox instance = null;
	
	private SSFrame window;
	
	private SSCheckBoxBinding useSounds;
	
	private SSCheckBoxBinding allowNetworkPlayers;
	private SSCheckBoxBinding internetPublic;
	private SSCheckBoxBinding turnTimerSwitch;

	SSSlider gameSpeed;
	SSSlider volume;
	SSSlider soundVolume;
	SSTextField turnTime;
	
	private SSComboBox languageChoice;
	
	/**
	 * Parallel to languageCodes: the entry at index i names the language whose code is at index i.
	 * Adding a language needs an entry in both arrays at the same position, or the selection maps
	 * to the wrong locale.
	 */
	final Object[] languages = {"Deutsch", "English"};
	final String[] languageCodes = {"de", "en"};

	/**
	 * Only the first call builds the window; later calls reshow it. The public constructor
	 * bypasses this and builds a separate frame.
	 */
	public static void show()
		{
		if (instance == null)
			{
			instance = new PreferencesWindowVox();
			}
			
		instance.showFrame();
		}
	
	public void showFrame()
		{
		window.show();
		}
	
	public PreferencesWindowVox()
		{
		window =  new SSFrame("Castle Vox " +  Translator.getString("Preferences"));
		window.setLocationID("Prefs");
		window.setResizable(false);

		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(20,20,20,20) );
		
		// Reads internetPublic and allowNetworkPlayers, which are assigned further down. This
		// works because the listener runs only on user clicks, after the constructor has finished.
		ActionListener changeActionListener = new ActionListener() {
		                                       public void actionPerformed(ActionEvent e)
		                                           {
												   // The cast holds because every control this listener
												   // is attached to in this class is an
												   // SSCheckBoxBinding.
												   SSCheckBoxBinding source = (SSCheckBoxBinding)e.getSource();

		                                           source.saveAnyChanges();
		                                           
		                                           // Runs after any box changes, so the internet option
		                                           // is greyed out whenever network players are off.
		                                           internetPublic.setEnabled(allowNetworkPlayers.isSelected());
		                                           // In demo mode, public internet play is reverted in
		                                           // both the box and the stored pref before the
		                                           // marketing screen opens, so the setting never stays
		                                           // on.
		                                           if (VoxGUI.getInstance().isDemo() && internetPublic.isSelected())
		                                           	{
		                                           	internetPublic.setSelected(false);
		                                           	Prefs.putBoolean("internetPublic", false);
		                                           	MarketingScreen.show("online_vox","internetPublic", true, SSApp.getInstance());
		                                           	}
		                                           
		                                           // Runs on every check box action, not just music
		                                           // ones. "playMusic" defaults to true; when it is on,
		                                           // a new sequence starts only if nothing is playing,
		                                           // using the stored map name with "Tutorial Map" as
		                                           // the default.
		                                           if (!Prefs.getBoolean("playMusic", true))
		                                           	{
		                                           	MusicEngine.fadeOutMusic();
		                                           	}
		                                           else
		                                           	{
		                                           	// turn it on, but only if its not already on.
		                                           	if (!MusicEngine.isMusicPlaying())
			                                           	{			                                            
														MusicEngine.startTrackSequence( VoxClient.musicSequenceForMap( Prefs.get("mapSelector","Tutorial Map")) );
			                                           	}
		                                           	}
		                                           
		                                           }
								               };
	
		// Ticks every 35 put majors at 0, 35, 70, 105 and 140, with minors every 7, giving four
		// minors between majors. Text labels appear only at the two ends.
		volume = new SSSlider(0, 140, Prefs.getInt("musicVolume", MusicEngine.DEFAULT_VOLUME));
		volume.setMajorTickSpacing(35);
		volume.setMinorTickSpacing(7);
		volume.setPaintTicks(true);
		// A raw Hashtable of Integer position to JLabel, the form JSlider expects for
		// setLabelTable.
		Hashtable labelTable = new Hashtable();
		JLabel sideLabel = new JLabel(Translator.getString("off"));
		// The end labels use a plain font two points smaller than the label's default.
		sideLabel.setFont(new Font(sideLabel.getFont().getName(),Font.PLAIN,sideLabel.getFont().getSize() - 2) );
		labelTable.put( new Integer( volume.getMinimum() ), sideLabel );
		sideLabel = new JLabel(Translator.getString("loud"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(),Font.PLAIN,sideLabel.getFont().getSize() - 2) );
		labelTable.put( new Integer( volume.getMaximum() ), sideLabel );
		volume.setLabelTable( labelTable );
		volume.setPaintLabels(true);

		volume.addChangeListener(new ChangeListener() {
								               public void stateChanged(ChangeEvent e)
								                   {
								                   // Fires on every change, including each step of a
								                   // drag. The pref is written before
								                   // MusicEngine.setVolume() is called.
								                   Prefs.putInt("musicVolume", volume.getValue());
								                   System.out.println("volume = "+volume.getValue());
								                   MusicEngine.setVolume();
								                   }
								             });
		JPanel spacerPanel = new JPanel();
		spacerPanel.add(volume);
		panel.add( new JLabel("  " + Translator.getString("Musicvolume") + ":" ));
		panel.add(spacerPanel);

		// Range 0 to 200 with default 100, so the middle of the slider is the default level.
		soundVolume = new SSSlider(0, 200, Prefs.getInt("soundVolume", 100));
		soundVolume.setMajorTickSpacing(50);
		soundVolume.setMinorTickSpacing(10);
		soundVolume.setPaintTicks(true);
		labelTable = new Hashtable();
		sideLabel = new JLabel(Translator.getString("off"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(),Font.PLAIN,sideLabel.getFont().getSize() - 2) );
		labelTable.put( new Integer( soundVolume.getMinimum() ), sideLabel );
		sideLabel = new JLabel(Translator.getString("loud"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(),Font.PLAIN,sideLabel.getFont().getSize() - 2) );
		labelTable.put( new Integer( soundVolume.getMaximum() ), sideLabel );
		soundVolume.setLabelTable( labelTable );
		soundVolume.setPaintLabels(true);

		soundVolume.addChangeListener(new ChangeListener() {
                                               public void stateChanged(ChangeEvent e)
                                               	{
                                             	SS.debug("Set sound effect volume to be "+((double)soundVolume.getValue())/100);
                                             	Prefs.putInt("soundVolume", soundVolume.getValue());
                                             	// The slider value is divided by 100 as a double:
                                             	// 150 gives 1.5, 100 gives 1.0, 0 gives 0.0.
                                             	SoundEffect.setSoundVolume(((double)soundVolume.getValue())/100);
                                             	}
								             });
		spacerPanel = new JPanel();
		spacerPanel.add(soundVolume);
		panel.add( new JLabel("  " + Translator.getString("Soundsvolume") + ":" ));
		panel.add(spacerPanel);

		// The row count of 25 exceeds the two entries, so the whole list shows without scrolling.
		languageChoice = new SSComboBox(languages);
		languageChoice.setMaximumRowCount(25);
		ActionListener localeActionListener = new ActionListener() {
                                               public void actionPerformed(ActionEvent e)
                                               	{
                                           		// The stored code, or "unknown" if none is stored,
                                           		// is compared with the code at the selected index.
                                           		// Only a real change is saved and triggers the
                                           		// restart warning. Prefs is written before the
                                           		// constructor sets the selection, so if that fires
                                           		// this listener, the codes already match and no
                                           		// dialog appears.
                                           		if (!Prefs.get("locale","unknown").equals(languageCodes[languageChoice.getSelectedIndex()]))
                                           			{
                                           			Prefs.put("locale",languageCodes[languageChoice.getSelectedIndex()]);
                                           			
                                           			 // Strange code to only print the english translation if it's different from the foreign translation.
                                           			 // No need to print English twice in the English locale!
                                           			String translatedWarning = Translator.getString("Youmustrestart",languageCodes[languageChoice.getSelectedIndex()]);
                                           			// When English is chosen, or the key has the same
                                           			// text in both languages, the strings are equal and
                                           			// the message is shown once. Otherwise the chosen
                                           			// language's text comes first, then a blank line,
                                           			// then the English text.
                                           			String englishWarning = Translator.getString("Youmustrestart","en");
                                           			String warning = "";
                                           			if (englishWarning.equals(translatedWarning))
                                           				{
                                           				warning = translatedWarning;
                                           				}
                                           			else
                                           				{
                                           				warning = translatedWarning + "\n\n" + englishWarning;
                                           				}
                                           			// The dialog is owned by the preferences frame, so
                                           			// it opens over it.
                                           			SSOptionPane.showMessageDialog(window, warning);
                                           			}
                                           		
                                           		}
                                           	};
		languageChoice.addActionListener(localeActionListener);
		JPanel p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add( new JLabel("  " + Translator.getString("Language") + ":" ) );
		p.add( new JLabel(" ") );
		p.add(languageChoice);
		// The trailing blank label pads the row wider than its controls.
		p.add( new JLabel("                        " ) );
		// Left alignment lines this row up with the labels in the vertical panel.
		p.setAlignmentX( JComponent.LEFT_ALIGNMENT );
		panel.add(p);
		
		panel.add(new JLabel(" "));
		
		// With no stored locale, the system language code is looked up in languageCodes. For
		// example, "de" finds index 0 and selects Deutsch, while "fr" returns -1 and falls back to
		// "en" and English. The chosen code is also saved.
		if (Prefs.get("locale",null) == null)
			{
			// check if system local is one of our options, else put English
			String defaultLanguage = Locale.getDefault().getLanguage();
			int langIndex = ArrayTool.arrayIndex(languageCodes, defaultLanguage);
			if (langIndex == -1) // not found!
				{
				Prefs.put("locale","en");
				languageChoice.setSelectedItem("English");
				}
			else
				{
				Prefs.put("locale",languageCodes[langIndex]);
				languageChoice.setSelectedItem(languages[langIndex]);
				}
			}
		else
			{
			// A stored code not in the list, such as "fr", selects English (index 1) on screen,
			// but the stored pref itself is left unchanged.
			int languageIndex = ArrayTool.arrayIndex(languageCodes, Prefs.get("locale","en"));
			if (languageIndex == -1)
				{
				languageIndex = ArrayTool.arrayIndex(languageCodes, "en");
				}
			languageChoice.setSelectedItem(languages[languageIndex]);
			}

		

		// Each bound box takes a label, the Prefs key it saves to, and the default used when the
		// key is unset.
		SSCheckBoxBinding checkBox = new SSCheckBoxBinding(Translator.getString("Autoshrinklargemaps"), "autoShrink", true);
		checkBox.addActionListener(changeActionListener);
		panel.add(checkBox);

		checkBox = new SSCheckBoxBinding(Translator.getString("Autogrowmaps"), "autoGrow", false);
		checkBox.addActionListener(changeActionListener);
		panel.add(checkBox);


		checkBox = new SSCheckBoxBinding(Translator.getString("recruitpanelatstart"), "showRecruits", false);
		checkBox.addActionListener(changeActionListener);
		panel.add(checkBox);
		
		panel.add(new JLabel(" "));
		allowNetworkPlayers = new SSCheckBoxBinding(Translator.getString("AllowNetworkPlayers"), "allowNetworkPlayers", false);
		allowNetworkPlayers.addActionListener(changeActionListener);
		panel.add(allowNetworkPlayers);
		
		internetPublic = new SSCheckBoxBinding(Translator.getString("InternetPublic"), "internetPublic", false);
		internetPublic.addActionListener(changeActionListener);
		panel.add(internetPublic);
		
		// Sets the starting enabled state from the stored pref, because the shared listener
		// updates it only after a click.
		internetPublic.setEnabled( Prefs.getBoolean("allowNetworkPlayers", false) );
		
		panel.add(new JLabel(" "));
		// Gets two listeners: the shared one saves the box, and the second enables or disables the
		// minutes field to match it.
		turnTimerSwitch = new SSCheckBoxBinding(Translator.getString("Turntimelimitof") + " ", "turnTimer", false);
		turnTimerSwitch.addActionListener(changeActionListener);
		turnTimerSwitch.addActionListener(new ActionListener() {
                                               public void actionPerformed(ActionEvent e)
                                               	{
												boolean isActive = ( (SSCheckBoxBinding) e.getSource()).isSelected();
												
                                           		// turnTime is assigned just below; it is not null
                                           		// here because this only runs on a click.
                                           		turnTime.setEnabled(isActive);
                                           		}
                                           });

		turnTime = new SSTextField(4);
		// Runs on every caret move or edit, so the value is parsed and saved on each keystroke.
		// Minutes are parsed as a float, multiplied by 60, truncated, and raised to at least 15
		// seconds. For example, "2.5" saves 150, "0.1" saves 15, and "-3" saves 15. Text that
		// cannot be parsed, such as "" or "abc", saves the fallback 120.
		turnTime.addCaretListener( new CaretListener(){
                              public void caretUpdate(CaretEvent e)
                              	{
                          		float timeMinutes = 2;
                          		int timeSeconds = 120;
                          		try
                          			{
									timeMinutes = Float.parseFloat( turnTime.getText() );
                          			timeSeconds = (int)(timeMinutes * 60);
                          			int minTurnTime = 15;
                          			timeSeconds = Math.max(timeSeconds,minTurnTime);
                          			}
                          		catch (NumberFormatException exception)
                          			{
                          			System.out.println("Error: couldn't parse turn time");
                          			}
                          	
								Prefs.putInt("turnTimerSeconds", timeSeconds);
								System.out.println("Turn Timer in Seconds = "+timeSeconds);
                              	}
                              });

		p = new JPanel();
		p.setLayout(new BoxLayout(p, BoxLayout.X_AXIS));
		p.add(turnTimerSwitch);
		JPanel textSpacer = new JPanel(new FlowLayout());
		textSpacer.add(turnTime);
		// Caps the field's holder at 70 pixels wide so the box layout does not stretch it.
		textSpacer.setMaximumSize(new Dimension(70,100));
		p.add(textSpacer);
		p.add( new JLabel( Translator.getString("minutes") ) );
		p.setAlignmentX( JComponent.LEFT_ALIGNMENT );
		panel.add(p);


		// battle speed
		gameSpeed = new SSSlider(0, 1010, Prefs.getInt("battleDelay", 757));
		gameSpeed.setMajorTickSpacing(250);
		gameSpeed.setMinorTickSpacing(50);
		gameSpeed.setPaintTicks(true);
		labelTable = new Hashtable();
		sideLabel = new JLabel(Translator.getString("fast"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(),Font.PLAIN,sideLabel.getFont().getSize() - 2) );
		labelTable.put( new Integer( gameSpeed.getMinimum() ), sideLabel );
		sideLabel = new JLabel(Translator.getString("slow"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(),Font.PLAIN,sideLabel.getFont().getSize() - 2) );
		labelTable.put( new Integer( gameSpeed.getMaximum() ), sideLabel );
		gameSpeed.setLabelTable( labelTable );
		gameSpeed.setPaintLabels(true);

		gameSpeed.addChangeListener(new ChangeListener() {
										   public void stateChanged(ChangeEvent e)
                                              	{
                                              	Prefs.putInt("battleDelay", gameSpeed.getValue());
                                              	System.out.println("game speed = "+gameSpeed.getValue());
                                              	}
								        	});
		spacerPanel = new JPanel();
		spacerPanel.add(gameSpeed);
		panel.add( new JLabel("  " + Translator.getString("Battlespeed") + ":" ) );
		panel.add(spacerPanel);


        // Called only after every binding box exists. The turn-time field is filled and enabled
        // after this, using the switch's selection as it then stands.
        SSBindingControlManager.loadValues();
        
		// force the turn timer panel to show the right thing:
		String turnTimeString = ""+Prefs.getInt("turnTimerSeconds", 120) / 60f;
		if (turnTimeString.endsWith(".0"))
			{
			turnTimeString = turnTimeString.substring(0, turnTimeString.length()-2);
			}
		turnTime.setText(turnTimeString);
		turnTime.setEnabled( turnTimerSwitch.isSelected() );

		// The shared menu bar is attached only on Macintosh.
		if (SS.isMacintosh)
			{
			window.setJMenuBar( SSApp.getInstance().makeCommonMenuBar(window) );
			}

		
		// finalize
		window.setContentPane(panel);
		// Sizes the frame to the panel's preferred size. Because the frame is not resizable, this
		// is its final size.
		window.pack();		
		}
	
	
	}
