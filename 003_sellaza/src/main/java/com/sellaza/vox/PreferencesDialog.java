/*
 * Builds and shows one shared Swing preferences window whose controls write to Preferences2 the
 * moment the user changes them. showPreferences creates the instance on first use and reuses it
 * afterwards. The constructor lays out volume sliders, a language chooser, a column of
 * PrefCheckBox options, a turn-time field and a battle-speed slider, and wires each control to a
 * listener that stores its value and applies side effects at once. All checkboxes share one
 * listener that also ties the internet option to the network option and starts or stops music. A
 * restore button clears saved defaults and resets the controls that are not checkboxes.
 */
package com.sellaza.vox;

import com.sellaza.lux.gui.GuiReporter;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.ListUtil;
import com.sellaza.tools.Log;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.Strings;
import com.sellaza.ui.AddressField;
import com.sellaza.ui.AppConfig;
import com.sellaza.ui.Dialogs;
import com.sellaza.ui.MusicEngine;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.PrefCheckBox;
import com.sellaza.ui.PreferenceDefaults;
import com.sellaza.ui.Sound;
import com.sellaza.ui.SettingSlider;
import com.sellaza.ui.SoundButton;
import com.sellaza.ui.SoundComboBox;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreferencesDialog {
	/**
	 * Created on the first showPreferences call and kept afterwards, so the frame and its
	 * listeners are built only once.
	 */
	private static PreferencesDialog instance = null;
	
	private PersistentFrame frame;

	private PrefCheckBox networkPlayersCheck;
	private PrefCheckBox internetPublicCheck;
	private PrefCheckBox turnTimerCheck;
	private PrefCheckBox chatOnRightCheck;
	private PrefCheckBox spareCheck;
	private PrefCheckBox networkBackgroundCheck;
	private PrefCheckBox autoShrinkCheck;
	private PrefCheckBox autoGrowCheck;
	private PrefCheckBox recruitsAtStartCheck;
	private PrefCheckBox aiSurrenderCheck;
	private PrefCheckBox graphicsCompatCheck;
	
	AddressField turnTimerField;
	
	SettingSlider battleDelaySlider;
	SettingSlider musicVolumeSlider;
	SettingSlider soundVolumeSlider;
	private SoundComboBox languageCombo;

	/**
	 * Parallel to languageCodes: entry i here is the display name for code i there. Adding a
	 * language means inserting into both arrays at the same index. The last entry is a sentinel
	 * that opens a page instead of choosing a locale.
	 */
	final Object[] languageNames = {
			"Deutsch",
			"English",
			"Español",
			"Français",
			"Polskie",
			"Русский",
			"Svenska",
			"简体中文 (CH-S)",
			" -- Add your language --",
	};
	final String[] languageCodes = {
			"de",
			"en",
			"es",
			"fr",
			"pl",
			"ru",
			"sv",
			"zh_CN",
			"--",
	};

	/**
	 * Later calls reuse the frame built the first time.
	 */
	public static void showPreferences() {
        if (instance == null) {
            instance = new PreferencesDialog();
        }
        instance.show();
    }
	
    public void show() {
        frame.show();
    }
	
	public PreferencesDialog() {

		frame = new PersistentFrame("Lux Alliance "+Strings.translate("Preferences"));
		frame.setPositionKey("Prefs");
		frame.setResizable(false);
		
		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
		
		// Shared by every checkbox. The clicked box stores itself first, then the internet option
		// is re-enabled or disabled, trial mode is enforced, and music is started or stopped to
		// match playMusic.
		ActionListener checkListener = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				((PrefCheckBox)e.getSource()).store();
				// Turning network players off only disables the internet option; its stored value
				// stays as it was.
				internetPublicCheck.setEnabled( networkPlayersCheck.isSelected() );
				// store() has already saved true, so in trial mode both the box and the stored
				// preference are set back to false before the report.
				if(MainMenu.getInstance().getTrialMode() && internetPublicCheck.isSelected())
				{
					internetPublicCheck.setSelected(false);
					Preferences2.setBoolean("internetPublic", false);
					GuiReporter.report("online_vox", "internetPublic", true, AppConfig.getMenuProvider());
				}

				if (!Preferences2.getBoolean("playMusic", true)) {
					MusicEngine.requestStopAll();
				} else if (!MusicEngine.isAnyPlaying()) {
					// Music starts only when it is enabled and nothing is playing. The track
					// sequence is chosen from the saved map selector, with "Tutorial Map" as the
					// default.
					MusicEngine.startTrackSequence(GameClientFrame.trackIndexOf(Preferences2.getString("mapSelector", "Tutorial Map")));
				}
			}
		};
		
		//	Music Volume
		int volume = Preferences2.getInt("musicVolume", 70);
		// Clamped to the slider's 0–140 range before use, so a saved 200 shows as 140 and a saved
		// -5 as 0.
		volume = Math.min(volume, 140);
		volume = Math.max(volume, 0);
		musicVolumeSlider = new SettingSlider(0, 140, volume);
		// Major ticks every 35 split the 0–140 range into quarters; minor ticks every 7 split each
		// quarter into five.
		musicVolumeSlider.setMajorTickSpacing(35);
		musicVolumeSlider.setMinorTickSpacing(7);
		musicVolumeSlider.setPaintTicks(true);
		
		// Labels appear only at the two ends of the slider.
		Hashtable musicLabelTable = new Hashtable();
		JLabel offL = new JLabel(Strings.translate("off"));
		offL.setFont(new Font(offL.getFont().getName(), Font.PLAIN, offL.getFont().getSize()-2));
		musicLabelTable.put(new Integer(musicVolumeSlider.getMinimum()), offL );
		JLabel maxL = new JLabel(Strings.translate("loud"));
		maxL.setFont(new Font(maxL.getFont().getName(), Font.PLAIN, maxL.getFont().getSize()-2));
		musicLabelTable.put(new Integer(musicVolumeSlider.getMaximum()), maxL );
		musicVolumeSlider.setLabelTable( musicLabelTable );
		musicVolumeSlider.setPaintLabels(true);
		
		// Fires on every value change, including while dragging, so the volume is saved and
		// applied continuously.
		musicVolumeSlider.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent event) {
				Preferences2.setInt("musicVolume", musicVolumeSlider.getValue());
				System.out.println("volume = "+musicVolumeSlider.getValue());
				MusicEngine.applyVolume();
			}
		});
		JPanel musicSliderPanel = new JPanel();
		musicSliderPanel.add(musicVolumeSlider);
		
		panel.add(new JLabel("  "+Strings.translate("Musicvolume")+":"));
		panel.add(musicSliderPanel);
		
		// Sound volume
		soundVolumeSlider = new SettingSlider(0, 200, Preferences2.getInt("soundVolume", 100));
		soundVolumeSlider.setMajorTickSpacing(50);
		soundVolumeSlider.setMinorTickSpacing(10);
		soundVolumeSlider.setPaintTicks(true);
		
		Hashtable soundLabelTable = new Hashtable();
		JLabel offL2 = new JLabel(Strings.translate("off"));
		offL2.setFont(new Font(offL2.getFont().getName(), Font.PLAIN, offL2.getFont().getSize()-2));
		soundLabelTable.put(new Integer(soundVolumeSlider.getMinimum()), offL2 );
		JLabel maxL2 = new JLabel(Strings.translate("loud"));
		maxL2.setFont(new Font(maxL2.getFont().getName(), Font.PLAIN, maxL2.getFont().getSize()-2));
		soundLabelTable.put(new Integer(soundVolumeSlider.getMaximum()), maxL2 );
		soundVolumeSlider.setLabelTable( soundLabelTable );
		soundVolumeSlider.setPaintLabels(true);
		
		soundVolumeSlider.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent event) {
	            Log.info("Set sound effect volume to be " + soundVolumeSlider.getValue() / 100.0);
				Preferences2.setInt("soundVolume", soundVolumeSlider.getValue());
				Sound.setVolume(soundVolumeSlider.getValue()/100.0);
			}
		});
		JPanel soundSliderPanel = new JPanel();
		soundSliderPanel.add(soundVolumeSlider);
		
		panel.add(new JLabel("  "+Strings.translate("Soundsvolume")+":"));
		panel.add(soundSliderPanel);
		
        languageCombo = new SoundComboBox(languageNames);
        languageCombo.setMaximumRowCount(25);
        ActionListener languageListener = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The sentinel opens the translation page and then reselects the stored locale, or
                // English if the stored locale is not listed. The return keeps the locale
                // unchanged. When the stored locale is listed, setSelectedItem fires this listener
                // again, and that pass sees no change and does nothing.
                if ("--".equals(languageCodes[languageCombo.getSelectedIndex()])) {
                    // Add your language.
                    BrowserLauncher.openURL("https://games.example/vox/translate.php");
                    int i = ListUtil.indexOf(languageCodes, Preferences2.getString("locale", "en"));
                    if (i == -1) {
                        i = ListUtil.indexOf(languageCodes, "en");
                    }
                    languageCombo.setSelectedItem(languageNames[i]);
                    return;
                }
                
                // The "unknown" default makes the first real choice always count as a change.
                // Choosing the current language again does nothing.
                if (!Preferences2.getString("locale", "unknown").equals(languageCodes[languageCombo.getSelectedIndex()])) {
                	Preferences2.setString("locale", languageCodes[languageCombo.getSelectedIndex()]);

                	// Tell them to restart, adding the English text when it differs
                	String trans = Strings.translateIn("Youmustrestart", languageCodes[languageCombo.getSelectedIndex()]);
                	String trans2 = Strings.translateIn("Youmustrestart", "en");
                	String msg = trans;
                	if (!trans2.equals(trans)) {
                        msg = msg + "\n\n" + trans2;
                	}
                    Dialogs.showMessage(frame, msg);
                }
            }
        };
        languageCombo.addActionListener(languageListener);
        JPanel languagePanel = new JPanel();
        languagePanel.setLayout(new BoxLayout(languagePanel, BoxLayout.X_AXIS));
        languagePanel.add(new JLabel("  "+Strings.translate("Language")+":"));
        languagePanel.add(new JLabel(" "));
        languagePanel.add(languageCombo);
        languagePanel.add(new JLabel("                        "));
        languagePanel.setAlignmentX(0);
        
        panel.add(languagePanel);
        panel.add(new JLabel(" "));

        // On a first run the JVM's language code picks the entry: "de" selects Deutsch, and an
        // unlisted code stores "en".
        if (Preferences2.getString("locale", null) == null) {
        	// First run, select a default
        	String currentLocale = Locale.getDefault().getLanguage();
            int i = ListUtil.indexOf(languageCodes, currentLocale);
            if (i == -1) {
                // The locale is stored before the combo is set. The listener is already attached,
                // so it sees the selection as no change and shows no restart message.
                Preferences2.setString("locale", "en");
                languageCombo.setSelectedItem("English");
            } else {
                Preferences2.setString("locale", languageCodes[i]);
                languageCombo.setSelectedItem(languageNames[i]);
            }
        } else {
            // An unlisted stored locale falls back to English for the display.
            int i = ListUtil.indexOf(languageCodes, Preferences2.getString("locale", "en"));
            if (i == -1) {
                i = ListUtil.indexOf(languageCodes, "en");
            }
            languageCombo.setSelectedItem(languageNames[i]);
        }

        // Each PrefCheckBox takes a translated label, its preference key and its default value.
        autoShrinkCheck = new PrefCheckBox(Strings.translate("Autoshrinklargemaps"), "autoShrink", true);
		autoShrinkCheck.addActionListener(checkListener);
		panel.add(autoShrinkCheck);
		
		autoGrowCheck = new PrefCheckBox(Strings.translate("Autogrowmaps"), "autoGrow", true);
		autoGrowCheck.addActionListener(checkListener);
		panel.add(autoGrowCheck);
		
		graphicsCompatCheck = new PrefCheckBox(Strings.translate("graphicsCompat"), "graphicsCompat", false);
		graphicsCompatCheck.addActionListener(checkListener);
		panel.add(graphicsCompatCheck);
		
		recruitsAtStartCheck = new PrefCheckBox(Strings.translate("recruitpanelatstart"), "showRecruits", false);
		recruitsAtStartCheck.addActionListener(checkListener);
		panel.add(recruitsAtStartCheck);
		
		aiSurrenderCheck = new PrefCheckBox(Strings.translate("AIsurrender"), "AIsurrender", false);
		aiSurrenderCheck.addActionListener(checkListener);
		panel.add(aiSurrenderCheck);
		
		panel.add(new JLabel(" "));
		
		networkPlayersCheck = new PrefCheckBox(Strings.translate("AllowNetworkPlayers"), "allowNetworkPlayers", false);
		networkPlayersCheck.addActionListener(checkListener);
		panel.add(networkPlayersCheck);
		
		internetPublicCheck = new PrefCheckBox(Strings.translate("InternetPublic"), "internetPublic", false);
		internetPublicCheck.addActionListener(checkListener);
		panel.add(internetPublicCheck);
		// Starts from the stored network preference; after that, checkListener keeps it in step.
		internetPublicCheck.setEnabled( Preferences2.getBoolean("allowNetworkPlayers", false) );
		
		chatOnRightCheck = new PrefCheckBox(Strings.translate("chatOnRight"), "chatOnRight", false);
		chatOnRightCheck.addActionListener(checkListener);
		panel.add(chatOnRightCheck);
		
		networkBackgroundCheck = new PrefCheckBox(Strings.translate("networkBackgroundMode"), "networkBackgroundMode", false);
		networkBackgroundCheck.addActionListener(checkListener);
		panel.add(networkBackgroundCheck);
		
		panel.add(new JLabel(" "));
		
		turnTimerCheck = new PrefCheckBox(Strings.translate("Turntimelimitof")+" ", "turnTimer", false);
		turnTimerCheck.addActionListener(checkListener);
		// A second listener, added after the shared one, enables the minutes field only while the
		// timer box is ticked.
		turnTimerCheck.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				turnTimerField.setEnabled( ((PrefCheckBox)e.getSource()).isSelected() );
			}
		});
		
		turnTimerField = new AddressField(4);
		// Runs on every caret update, so each edit is re-parsed and saved immediately. Minutes
		// become seconds with a floor of 15: "1.5" gives 90, "0.1" gives 15, and unparsable text
		// saves 120.
		turnTimerField.addCaretListener(new CaretListener(){
			@Override
			public void caretUpdate(CaretEvent e) {
				float turnMinutes = 2;
				int turnSeconds = 2*60;
				try {
					turnSeconds = (int) ( Float.parseFloat( turnTimerField.getText() ) * 60 );
					turnSeconds = Math.max(turnSeconds, 15);
				}
				catch (NumberFormatException nfe){
					System.out.println("Error: couldn't parse turn time");
				}
				Preferences2.setInt("turnTimerSeconds", turnSeconds);
				System.out.println("Turn Timer in Seconds = "+turnSeconds);
			}
		});

		JPanel turnTimePanel = new JPanel();
		turnTimePanel.setLayout(new BoxLayout(turnTimePanel, BoxLayout.X_AXIS));
		turnTimePanel.add(turnTimerCheck);
		JPanel fieldPanel = new JPanel(new FlowLayout());
		fieldPanel.add(turnTimerField);
		// The size cap stops the box layout from stretching the small field across the row.
		fieldPanel.setMaximumSize(new Dimension(70, 100));
		turnTimePanel.add(fieldPanel);
		turnTimePanel.add(new JLabel(Strings.translate("minutes")));
		turnTimePanel.setAlignmentX(0);
		panel.add(turnTimePanel);
		
		//	Battle Speed
		battleDelaySlider = new SettingSlider(0, 1010, Preferences2.getInt("battleDelay", 1010-253));
		battleDelaySlider.setMajorTickSpacing(250);
		battleDelaySlider.setMinorTickSpacing(50);
		battleDelaySlider.setPaintTicks(true);
		
		Hashtable labelTable = new Hashtable();
		JLabel fastL = new JLabel(Strings.translate("fast"));
		fastL.setFont(new Font(fastL.getFont().getName(), Font.PLAIN, fastL.getFont().getSize()-2));
		labelTable.put(new Integer(battleDelaySlider.getMinimum()), fastL );
		JLabel slowL = new JLabel(Strings.translate("slow"));
		slowL.setFont(new Font(slowL.getFont().getName(), Font.PLAIN, slowL.getFont().getSize()-2));
		labelTable.put(new Integer(battleDelaySlider.getMaximum()), slowL );
		battleDelaySlider.setLabelTable( labelTable );
		battleDelaySlider.setPaintLabels(true);
		
		battleDelaySlider.addChangeListener(new ChangeListener(){
			@Override
			public void stateChanged(ChangeEvent event) {
				Preferences2.setInt("battleDelay", battleDelaySlider.getValue());
				System.out.println("game speed = "+battleDelaySlider.getValue());
			}
		});
		JPanel speedSliderPanel = new JPanel();
		speedSliderPanel.add(battleDelaySlider);
		panel.add(new JLabel("  "+Strings.translate("Battlespeed")+":"));
		panel.add(speedSliderPanel);
	
		// Defaults are cleared and re-applied first. The sliders are then set, which fires their
		// change listeners, so the default values are saved and applied as well.
		ActionListener defaultsListener = new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent event) {
				Log.info("RESTORE DEFAULTS");
				
				PreferenceDefaults.clearSaved();
				PreferenceDefaults.applyDefaults();
				
				battleDelaySlider.setValue(1010-253);
				musicVolumeSlider.setValue(70);
				soundVolumeSlider.setValue(100);
				
				// (float)2 prints as "2.0"; the trailing ".0" is cut so the field shows "2".
				String turnTime = ""+(float)(2);
				if (turnTime.endsWith(".0"))
					turnTime = turnTime.substring(0,turnTime.length()-2);
				

				turnTimerField.setText(turnTime);
				turnTimerField.setEnabled( turnTimerCheck.isSelected() );
			}
		};

		
		SoundButton defaultsButton = new SoundButton(Strings.translate("RestoreDefaults"));
		defaultsButton.addActionListener(defaultsListener);
		
		panel.add(new JLabel("  "));
		panel.add(defaultsButton);
		
		PreferenceDefaults.loadSaved();
		
		// The turn time is stored in seconds but shown in minutes
		String turnTime = ""+(float)Preferences2.getInt("turnTimerSeconds", 120)/60;
		if (turnTime.endsWith(".0"))
			turnTime = turnTime.substring(0,turnTime.length()-2);

		turnTimerField.setText(turnTime);
		// The field's enabled state follows the timer checkbox as it stands after loadSaved.
		turnTimerField.setEnabled( turnTimerCheck.isSelected() );
		
		// The menu bar is added only in debug mode.
		if (Log.debug)
		{
			frame.setJMenuBar(AppConfig.getMenuProvider().createMenuBar(frame));
		}
			
		frame.setContentPane(panel);
		// The frame is not resizable, so pack fixes its size from the panel's preferred layout.
		frame.pack();
	}
}
