/*
 * Builds and runs the game's preferences window: one frame with four tabs (general preferences,
 * game options, sounds, winning messages) whose controls mirror values kept in Preferences2.
 * showPreferences creates a single shared instance on first use, and each showDialog call first
 * copies the stored values into the controls through loadPreferences, then shows the frame. Almost
 * every control reports edits to enableApplyListener, which enables the Apply button and
 * recomputes which dependent controls are enabled. Apply and OK run savePreferences, which writes
 * each control back under its key, pushes border width, agent delay and volumes to the running
 * game, then calls Settings.save; Cancel only hides the frame, and the next showDialog reloads
 * stored values over any unsaved edits.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.LuxWorld;
import com.sellaza.lux.CardSequence;
import com.sellaza.lux.ContinentSequence;
import com.sellaza.tools.BrowserLauncher;
import com.sellaza.tools.Strings;
import com.sellaza.tools.Preferences2;
import com.sellaza.tools.ListUtil;
import com.sellaza.tools.Settings;
import com.sellaza.tools.Platform;
import com.sellaza.ui.AddressField;
import com.sellaza.ui.ExtraPreferences;
import com.sellaza.ui.MusicEngine;
import com.sellaza.ui.PersistentFrame;
import com.sellaza.ui.PreferenceCheckBox;
import com.sellaza.ui.Sound;
import com.sellaza.ui.SoundButton;
import com.sellaza.ui.SoundCheckBox;
import com.sellaza.ui.SoundComboBox;
import com.sellaza.ui.SoundSlider;
import com.sellaza.ui.Dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds one Swing control per setting. The constructor runs buildDialog, so every control field
 * exists before loadPreferences, savePreferences, updateEnabledStates or resetToDefaults touch it;
 * calling any of those on a half-built dialog would hit null fields.
 */
public class

PreferencesDialog
    {
    public static final int SHOW_CARDS_WHEN_FORCED = 1;
    public static final int SHOW_CARDS_WHEN_CAN_CASH = 2;
    public static final int SHOW_CARDS_WHEN_HAS_CARDS = 3;
    public static final int SHOW_CARDS_EVERY_TURN = 4;

	/**
	 * Display names for the language combo, parallel to localeCodes: entry i names the code at
	 * index i, so both arrays must keep the same length and order. The last entry is built from
	 * Strings when the dialog is created and pairs with the "--" code, which selects the
	 * translation-kit action rather than a language.
	 */
	final Object[] languageNames = { "\u010cesky", "Dansk", "Deutsch", "Eesti", "English", "Espa\u00f1ol", "E\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", "Fran\u00e7ais", "Hrvatski", "Italiano", "Nederlands (BE)", "Nederlands (NL)", "Portugu\u00eas (BR)", "Portugu\u00eas (PT)", "\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "Rom\u00e2n\u0103", "Sloven\u0161\u010dina", "Suomen kieli", "Svenska", "Ti\u1ebfng Vi\u1ec7t", "T\u00fcrk\u00e7e", "\u2f47\u672c\u8a9e (JA)", "\ud55c\uad6d\uc5b4 (KO)", "\u7b80\u4f53\u4e2d\u6587 (CH-S)", "\u4e2d\u570b\u50b3\u7d71\u7684 (CH-T)", " -- " + Strings.get("translationkit") + " --" };
    /**
     * Codes stored under the "locale" key. Every lookup finds a code's position with
     * ListUtil.indexOf and then reads the display name at that position in languageNames; a code
     * missing from this list falls back to "en".
     */
    final String[] localeCodes = { "cs", "da", "de", "et", "en", "es", "el", "fr", "hr", "it", "nl_BE", "nl_NL", "pt_BR", "pt_PT", "ru", "ro", "sl", "fi", "sv", "vn", "tr", "ja", "ko", "zh_CN", "zh_HK", "--" };

    
    /**
     * Shared instance, created lazily by showPreferences and reused for every later request; stays
     * null until the dialog is first asked for.
     */
    public static PreferencesDialog instance = null;
    
    /**
     * Top-level window for the whole dialog. buildDialog sets it to hide on close rather than
     * dispose, so this same frame is shown again by each showDialog.
     */
    public PersistentFrame dialog;
    
    private JTabbedPane tabbedPane;
    /**
     * Apply doubles as the "unsaved changes" flag: enableApplyListener turns it on after any edit,
     * applyListener and loadPreferences turn it off, and okListener saves only while it is on.
     */
    private SoundButton okButton, applyButton, cancelButton, explanationsButton, restoreDefaultsButton;
    private JPanel prefsPanel, gameOptionsPanel, winningMessagesPanel;
    
    private SoundCheckBox updateCheckBox;
    private SoundComboBox languageCombo;
    private SoundComboBox whenShowCardsCombo;
    private SoundComboBox explosionsCombo;
    private SoundCheckBox oneLessArmyBox;
    private SoundCheckBox useSoundBox;
    private SoundSlider volumeSlider;
    private SoundSlider musicVolumeSlider;
    private SoundCheckBox randomStartingOrderBox;
    private SoundCheckBox variableStartingArmiesBox;
    private SoundCheckBox turnTimerBox;
    private AddressField turnTimerSecondsField;
    private SoundCheckBox gameLimitBox;
    private AddressField gameLimitMinutesField;
    private SoundCheckBox rankedGameBox;
    private SoundCheckBox autoplayBox, autobootBox;
    private SoundComboBox shuffleCombo;
    private SoundSlider agentDelaySlider;
    private SoundSlider countryBorderSlider;
    private AddressField perAttackDeathsField;
    /**
     * Per-click attack mode, held in one ButtonGroup. savePreferences stores them as 0, 1 and 2 in
     * the declared order, and loadPreferences maps those numbers back.
     */
    private JRadioButton perAttackOnceButton, perAttackTillButton, perAttackTillDeadButton;
    /**
     * Stored as armyAdvancement: 0 for manual, 1 for automatic.
     */
    private JRadioButton armyAdvancementManualButton, armyAdvancementAutoButton;
    
    /**
     * These five are created as PreferenceCheckBox objects with their own preference keys and
     * defaults; savePreferences and loadPreferences never read or write them, though
     * updateEnabledStates still dims them when sound is off.
     */
    private SoundCheckBox soundEliminatedBox, soundCardCashBox, soundButtonsBox, soundSelectCountryBox, soundTimeUpBox;
    /**
     * These eight are plain SoundCheckBox objects that savePreferences writes and loadPreferences
     * reads explicitly under "sound..." keys.
     */
    private SoundCheckBox soundStartTurnBox, soundActiveCountryBox, soundArmiesBox, soundExplosionsBox, soundGameOverBox, soundChatBox, soundPlayerJoinedBox, soundAIBox;
    
    // Card Preferences
    private SoundCheckBox useCardsBox;
    /**
     * Its selected index is stored as cardSequence; the entries come from CardSequence.sequences,
     * so the stored number is a position in that array.
     */
    private SoundComboBox cardSequenceCombo;
    private SoundCheckBox cardTransferBox;
    private SoundCheckBox immediateCardCashBox;
    /**
     * Its selected index is stored as continentSequenceCode; the entries are
     * ContinentSequence.sequences with trailing spaces added for width, so only the position
     * matters.
     */
    private SoundComboBox continentSequenceCombo;

    // Winning messages
    private static final int WIN_MESSAGE_COUNT = 7;
    /**
     * Nickname stored as winningMessagesNick alongside the messages.
     */
    private AddressField winningNickField;
    /**
     * Exactly WIN_MESSAGE_COUNT fields, stored as winMessage0 upward; only the first starts
     * enabled and the rest open up as earlier ones are filled.
     */
    private AddressField[] winMessageFields;

    
    /**
     * Builds the full component tree but loads no values; showDialog does the loading each time
     * the dialog opens.
     */
    public
    PreferencesDialog()
        {
        buildDialog();
        }
        

    /**
     * Copies every control into Preferences2, then applies the settings that take effect
     * immediately, and finally calls Settings.save once after all the puts. Called only from
     * applyListener, which is also the path OK takes.
     */
    private void
    savePreferences()
        {
        Preferences2.putBoolean("updateCheck", updateCheckBox.isSelected());
        // Runs only when the chosen code differs from the stored one and is not the "--"
        // translation entry. It calls equals on the stored locale, so a locale must already be
        // stored; loadPreferences writes one when none exists, and showDialog always runs it
        // before the dialog can be saved.
        if (!Preferences2.getString("locale", null).equals(localeCodes[languageCombo.getSelectedIndex()]) && !"--".equals(localeCodes[languageCombo.getSelectedIndex()]))
            {
            Preferences2.putString("locale", localeCodes[languageCombo.getSelectedIndex()]);
            // The restart notice is fetched in the newly chosen language, and the English text is
            // appended after a blank line when it differs. Example: choosing "de" shows the "de"
            // text followed by the "en" text, while choosing "en" shows the English text once.
            String message = Strings.getInLocale("Youmustrestart", localeCodes[languageCombo.getSelectedIndex()]);
            String messageEnglish = Strings.getInLocale("Youmustrestart", "en");
            if (!messageEnglish.equals(message))
                message += "\n\n" + messageEnglish;
            Dialogs.showMessage(dialog, message);
            }
        Preferences2.putInt("countryBorderWidth", countryBorderSlider.getValue());
        Preferences2.putInt("explosions", explosionsCombo.getSelectedIndex());
        Preferences2.putInt("whenShowCards", whenShowCardsCombo.getSelectedIndex());
        Preferences2.putBoolean("oneLessArmy", oneLessArmyBox.isSelected());
        Preferences2.putBoolean("useSound", useSoundBox.isSelected());
        // On unparsable text (say "abc" or an empty field) only a console message is printed and
        // the previous perAttackDeaths value stays stored; no range check is applied here.
        try { Preferences2.putInt("perAttackDeaths", Integer.parseInt(perAttackDeathsField.getText())); } catch (NumberFormatException e) { System.out.println("Error: couldn't parse Int"); }
        // Maps the radio group to 0 for once, 1 for till and 2 for till dead; the switch in
        // loadPreferences reads these back, treating any value other than 0 or 1 as till dead.
        int perAttackNum = 0;
        if (perAttackTillButton.isSelected())
            perAttackNum = 1;
        else if (perAttackTillDeadButton.isSelected())
            perAttackNum = 2;
        Preferences2.putInt("perAttackClick", perAttackNum);
        
        if (armyAdvancementManualButton.isSelected()) Preferences2.putInt("armyAdvancement", 0);
        else Preferences2.putInt("armyAdvancement", 1);

        Preferences2.putInt("agentDelay", agentDelaySlider.getValue());
        Preferences2.putBoolean("useCards", useCardsBox.isSelected());
        Preferences2.putInt("cardSequence", cardSequenceCombo.getSelectedIndex());
        Preferences2.putBoolean("cardTransfer", cardTransferBox.isSelected());
        Preferences2.putBoolean("immediateCardCash", immediateCardCashBox.isSelected());
        Preferences2.putInt("continentSequenceCode", continentSequenceCombo.getSelectedIndex());
        Preferences2.putBoolean("randomStartingPlayer", randomStartingOrderBox.isSelected());
        Preferences2.putBoolean("variableStartingArmies", variableStartingArmiesBox.isSelected());
        Preferences2.putBoolean("turnTimer", turnTimerBox.isSelected());
        Preferences2.putBoolean("gameLimit", gameLimitBox.isSelected());
        
        // The timer is clamped to at least 8 seconds, matching the "(8 minimum)" label built in
        // buildDialog: "5" is stored as 8, "60" as 60, and text that is not a whole number stores
        // 45. Negative input such as "-3" also becomes 8.
        try { Preferences2.putInt("turnTimerSeconds", Math.max(Integer.parseInt(turnTimerSecondsField.getText()),8) ); }
        catch (NumberFormatException e) { System.out.println("Error: couldn't parse Float"); Preferences2.putInt("turnTimerSeconds", 45); }
        // Same pattern with a floor of 30 minutes: "10" is stored as 30, "90" as 90, and
        // unparsable text stores 45, matching the "(30 minimum)" label.
        try { Preferences2.putInt("gameLimitMinutes", Math.max(Integer.parseInt(gameLimitMinutesField.getText()), 30) ); }
        catch (NumberFormatException e) { System.out.println("Error: couldn't parse Float"); Preferences2.putInt("gameLimitMinutes", 45); }

        Preferences2.putBoolean("isRanked", rankedGameBox.isSelected());
        Preferences2.putBoolean("autoplay", autoplayBox.isSelected());
        Preferences2.putBoolean("autoboot", autobootBox.isSelected());
        Preferences2.putInt("shuffleState", shuffleCombo.getSelectedIndex());
        Preferences2.putBoolean("soundStartTurn", soundStartTurnBox.isSelected());
        Preferences2.putBoolean("soundActiveCountry", soundActiveCountryBox.isSelected());
        Preferences2.putBoolean("soundArmies", soundArmiesBox.isSelected());
        Preferences2.putBoolean("soundExplosions", soundExplosionsBox.isSelected());
        Preferences2.putBoolean("soundGameOver", soundGameOverBox.isSelected());
        Preferences2.putBoolean("soundChat", soundChatBox.isSelected());
        Preferences2.putBoolean("soundPlayerJoined", soundPlayerJoinedBox.isSelected());
        Preferences2.putBoolean("soundAI", soundAIBox.isSelected());
        // The slider runs from 0 to 180 and the sound system gets the value divided by 100, so 100
        // plays at 1.0, 150 at 1.5, and 180 at 1.8.
        Preferences2.putInt("volume", volumeSlider.getValue());
        Sound.setVolume(volumeSlider.getValue() / 100.0);
        // MusicEngine.applyVolume comes after the store, the same order used by the music slider's
        // live listener in buildDialog.
        Preferences2.putInt("musicVolume", musicVolumeSlider.getValue());
        MusicEngine.applyVolume();
        
        // All seven fields are written, empty ones included, so a cleared field overwrites an old
        // message. messageNum counts non-empty fields, not the last used position: with "gg", "",
        // "wp" and the rest empty, winMessage0 to winMessage6 are all written and winMessageNumber
        // becomes 2.
        int messageNum = 0;
        for (int x=0 ; x<WIN_MESSAGE_COUNT ; x++)
            {
            Preferences2.putString("winMessage"+x, winMessageFields[x].getText());
            if (!"".equals(winMessageFields[x].getText()))
                messageNum++;
            }        
        
        Preferences2.putString("winningMessagesNick", winningNickField.getText());
        Preferences2.putInt("winMessageNumber", messageNum);
            
        // Saves the settings handled by ExtraPreferences; it pairs with ExtraPreferences.load in
        // loadPreferences and ExtraPreferences.restoreDefaults in resetToDefaults.
        ExtraPreferences.save();        

        // Border width and agent delay are pushed to the live map and world now, so they change
        // mid-game rather than waiting for a new game.
        MapView.setAllLineWidths(countryBorderSlider.getValue());
        LuxWorld.setAgentDelay(agentDelaySlider.getValue());

        // Lets open chat windows pick up the new settings.
        LuxMainWindow.getGui().updateChatWindows();
        
        Settings.save();
        }       


    /**
     * Copies stored values, or the fallback defaults given here, into every control. Controls must
     * already exist, and the call order ends with updateEnabledStates because setSelected on
     * buttons does not notify action listeners.
     */
    private void
    loadPreferences()
        {
        updateCheckBox.setSelected(Preferences2.getBoolean("updateCheck", true));
        // First run: no locale stored yet, so one is derived from the JVM's default locale and
        // written immediately. Dutch alone takes the country suffix: language "nl" with country
        // "BE" becomes "nl_BE" and is found, while "nl" with any country not listed gives a code
        // absent from localeCodes. Any code not found, such as "pl", stores "en".
        if (Preferences2.getString("locale", null) == null)
            {
            String language = Locale.getDefault().getLanguage();
            if (language.equals("nl"))
                language = "nl_" + Locale.getDefault().getCountry();
            int index = ListUtil.indexOf(localeCodes, language);
            if (index == -1)
                {
                Preferences2.putString("locale", "en");
                languageCombo.setSelectedItem("English");
                }
            else
                {
                Preferences2.putString("locale", localeCodes[index]);
                languageCombo.setSelectedItem(languageNames[index]);
                }
            }
        else
            {
            // A stored code missing from localeCodes shows English in the combo but leaves the
            // stored value untouched.
            int index = ListUtil.indexOf(localeCodes, Preferences2.getString("locale", "en"));
            if (index == -1)
                index = ListUtil.indexOf(localeCodes, "en");
            languageCombo.setSelectedItem(languageNames[index]);
            }
        countryBorderSlider.setValue(Preferences2.getInt("countryBorderWidth", 7));
        // Combo indexes are trusted as stored; JComboBox.setSelectedIndex throws
        // IllegalArgumentException for an index outside its entries, so stored values must stay
        // within each combo's range.
        explosionsCombo.setSelectedIndex(Preferences2.getInt("explosions", 2));
        whenShowCardsCombo.setSelectedIndex(Preferences2.getInt("whenShowCards", 1));
        oneLessArmyBox.setSelected(Preferences2.getBoolean("oneLessArmy", true));
        useSoundBox.setSelected(Preferences2.getBoolean("useSound", true));
        
        // Any stored value other than 0 or 1 selects till dead, so unexpected numbers land on the
        // last option.
        switch (Preferences2.getInt("perAttackClick", 0))
            {
            case 0 : perAttackOnceButton.setSelected(true); break;
            case 1 : perAttackTillButton.setSelected(true); break;
            default: perAttackTillDeadButton.setSelected(true); break;
            }
            
        if (Preferences2.getInt("armyAdvancement") == 0) armyAdvancementManualButton.setSelected(true);
        else armyAdvancementAutoButton.setSelected(true);
        
        perAttackDeathsField.setText(Integer.toString(Preferences2.getInt("perAttackDeaths", 5)));
        agentDelaySlider.setValue(Preferences2.getInt("agentDelay", 400));
        useCardsBox.setSelected(Preferences2.getBoolean("useCards", true));
        // The fallback 3 needs CardSequence.sequences to have at least four entries, and the
        // continent fallback 1 needs at least two.
        cardSequenceCombo.setSelectedIndex(Preferences2.getInt("cardSequence", 3));
        cardTransferBox.setSelected(Preferences2.getBoolean("cardTransfer", true));
        immediateCardCashBox.setSelected(Preferences2.getBoolean("immediateCardCash", true));
        continentSequenceCombo.setSelectedIndex(Preferences2.getInt("continentSequenceCode", 1));
        randomStartingOrderBox.setSelected(Preferences2.getBoolean("randomStartingPlayer", true));
        variableStartingArmiesBox.setSelected(Preferences2.getBoolean("variableStartingArmies", true));
        turnTimerBox.setSelected(Preferences2.getBoolean("turnTimer", false));
        turnTimerSecondsField.setText(Integer.toString(Preferences2.getInt("turnTimerSeconds", 45)));
        gameLimitBox.setSelected(Preferences2.getBoolean("gameLimit", false));
        gameLimitMinutesField.setText(Integer.toString(Preferences2.getInt("gameLimitMinutes", 45)));
        
        rankedGameBox.setSelected(Preferences2.getBoolean("isRanked", true));
        autoplayBox.setSelected(Preferences2.getBoolean("autoplay", false));
        autobootBox.setSelected(Preferences2.getBoolean("autoboot", false));
        shuffleCombo.setSelectedIndex(Preferences2.getInt("shuffleState", 4));
        soundStartTurnBox.setSelected(Preferences2.getBoolean("soundStartTurn", true));
        soundActiveCountryBox.setSelected(Preferences2.getBoolean("soundActiveCountry", true));
        soundArmiesBox.setSelected(Preferences2.getBoolean("soundArmies", true));
        soundExplosionsBox.setSelected(Preferences2.getBoolean("soundExplosions", true));
        soundGameOverBox.setSelected(Preferences2.getBoolean("soundGameOver", true));
        soundChatBox.setSelected(Preferences2.getBoolean("soundChat", true));
        soundPlayerJoinedBox.setSelected(Preferences2.getBoolean("soundPlayerJoined", true));
        soundAIBox.setSelected(Preferences2.getBoolean("soundAI", true));
        // These slider setValue calls notify sliderListener, and the music slider's extra listener
        // also writes musicVolume back and reapplies it, which here stores the value just read.
        volumeSlider.setValue(Preferences2.getInt("volume", 100));
        musicVolumeSlider.setValue(Preferences2.getInt("musicVolume", 70));
        // ExtraPreferences loads its settings in step with the controls above.
        ExtraPreferences.load();
        
        // Missing messages load as empty strings, so all seven fields always get text set.
        for (int x=0 ; x<WIN_MESSAGE_COUNT ; x++)
            winMessageFields[x].setText(Preferences2.getString("winMessage"+x, ""));
        winningNickField.setText(Preferences2.getString("winningMessagesNick", ""));

        // Setting slider values and combo indexes above notifies the listeners that enable Apply,
        // so it is switched off here; a freshly opened dialog therefore shows no pending change
        // and OK will not save.
        applyButton.setEnabled(false);
        
        updateEnabledStates();
        }


    /**
     * Dims controls that mean nothing while their governing choice is off: the deaths count needs
     * the till option, the seconds and minutes fields need their checkboxes, three card controls
     * need useCards, and all the sound checkboxes plus the effects volume slider need useSound.
     * The continent combo and music slider are not governed here.
     */
    private void
    updateEnabledStates()
        {
        perAttackDeathsField.setEnabled( perAttackTillButton.isSelected() );
        turnTimerSecondsField.setEnabled( turnTimerBox.isSelected() );
        gameLimitMinutesField.setEnabled( gameLimitBox.isSelected() );

        cardTransferBox.setEnabled( useCardsBox.isSelected() );   
        immediateCardCashBox.setEnabled( useCardsBox.isSelected() ); 
        cardSequenceCombo.setEnabled( useCardsBox.isSelected() );
    
        soundStartTurnBox.setEnabled( useSoundBox.isSelected() );
        soundActiveCountryBox.setEnabled( useSoundBox.isSelected() ); 
        soundArmiesBox.setEnabled( useSoundBox.isSelected() );
        soundExplosionsBox.setEnabled( useSoundBox.isSelected() );
        soundGameOverBox.setEnabled( useSoundBox.isSelected() );
        soundChatBox.setEnabled( useSoundBox.isSelected() );
        soundPlayerJoinedBox.setEnabled( useSoundBox.isSelected() );
        soundEliminatedBox.setEnabled( useSoundBox.isSelected() );
        soundCardCashBox.setEnabled( useSoundBox.isSelected() );
        soundButtonsBox.setEnabled( useSoundBox.isSelected() );
        soundSelectCountryBox.setEnabled( useSoundBox.isSelected() );
        soundTimeUpBox.setEnabled( useSoundBox.isSelected() );
        soundAIBox.setEnabled( useSoundBox.isSelected() );
        volumeSlider.setEnabled( useSoundBox.isSelected() );
        }

    /**
     * OK saves through applyListener only when Apply is enabled, so pressing OK with nothing
     * edited closes without writing anything, and pressing it after Apply does not save twice.
     */
    ActionListener okListener = new ActionListener()
	    {
        public void actionPerformed(ActionEvent e)
            {
            // Apply if it hasn't been applied yet.
            if (applyButton.isEnabled())
                applyListener.actionPerformed(e);
            // And close the dialog...
            dialog.hide();
            }
        };
            
    /**
     * Only hides the frame; edited controls keep their state until the next showDialog, whose
     * loadPreferences overwrites them with stored values.
     */
    ActionListener cancelListener = new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
            {
            dialog.hide();
            }
        };
        
    /**
     * Apply is disabled before saving, so OK pressed afterwards skips a second save.
     */
    ActionListener applyListener = new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
            {
            applyButton.setEnabled(false);
            savePreferences();
            }
        };
        
    
    /**
     * Opens the preferences help through UpdateChecker.
     */
    ActionListener explanationsListener = new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
            {
            UpdateChecker.openPreferencesHelp();
            }
        };
        
    /**
     * Resets the controls, then marks the dialog as changed, so the defaults are stored only when
     * the user presses Apply or OK.
     */
    ActionListener restoreDefaultsListener = new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
            {
            resetToDefaults();
            enableApplyListener.actionPerformed(e);
            }
        };

    /**
     * Shared by nearly every control. Besides enabling Apply it reruns updateEnabledStates, so
     * checking or unchecking a governing box such as useCards or useSound immediately enables or
     * dims its dependent controls.
     */
    ActionListener enableApplyListener = new ActionListener()
        {
        public void actionPerformed(ActionEvent e)
            {
            applyButton.setEnabled(true);
            updateEnabledStates();
            }
        };

    /**
     * Adapts slider changes into the ActionEvent form enableApplyListener takes, with id 0 and
     * command "change made". It fires during drags as well, so every intermediate value enables
     * Apply.
     */
    ChangeListener sliderListener = new ChangeListener()
        {
        public void stateChanged(ChangeEvent e)
            {
            enableApplyListener.actionPerformed(new ActionEvent(e.getSource(), 0, "change made"));
            }
        };

    /**
     * Same adaptation for text fields. Caret events fire on caret moves as well as edits, so
     * clicking into a field can enable Apply without any text change.
     */
    CaretListener textFieldListener = new CaretListener()
        {
        public void caretUpdate(javax.swing.event.CaretEvent e)
            {
            enableApplyListener.actionPerformed(new ActionEvent(e.getSource(), 0, "change made"));
            }
        };


    /**
     * Creates every control, lays out the four tabs and two button rows, and registers the
     * listeners. GridBagLayout.setConstraints stores a copy of the constraints, which is why one
     * GridBagConstraints object can be changed and reused between components; each component keeps
     * the values in force when it was registered.
     */
    private void
    buildDialog()
    	{
		// The position key "Prefs" is handed to PersistentFrame together with the frame; the frame
		// is fixed-size, and pack at the end sets that size.
		dialog = new PersistentFrame(Strings.get("Preferences"));
		dialog.setPositionKey("Prefs");
        dialog.setResizable(false);
		            
        // The parent tabbed pane
		tabbedPane = new JTabbedPane();

		// Three of the tabs in the parent tabbed pane
		prefsPanel = new JPanel(new FlowLayout());
        winningMessagesPanel = new JPanel();
		gameOptionsPanel = new JPanel();

        // Layouts for the main panel and the preference sections
		GridBagConstraints	constraints	= new	GridBagConstraints();
		GridBagLayout	layout = new	GridBagLayout();
		constraints	= new	GridBagConstraints();
		GridBagLayout	windowPanelLayout =	new	GridBagLayout();
		constraints	= new	GridBagConstraints();
		GridBagLayout	windowPanelLayout2 =	new	GridBagLayout();
		constraints	= new	GridBagConstraints();
		GridBagLayout	windowPanelLayout3 =	new	GridBagLayout();
        
    	JPanel mainPanel = new JPanel(layout);   	

        // Two panels to hold the buttons
        JPanel[] buttonPanels = { new JPanel(new GridLayout(1,2)), new JPanel(new GridLayout(1,3)) };
        
        // && the buttons themselves
        okButton = new SoundButton(Strings.get("OK"));
        applyButton = new SoundButton(Strings.get("Apply"));
        cancelButton =  new SoundButton(Strings.get("Cancel"));
        restoreDefaultsButton =  new SoundButton(Strings.get("RestoreDefaults"));
        explanationsButton =  new SoundButton(Strings.get("Explanations"));
        
        // Give the buttons minimum widths for consistency.
        final int buttonWidth = 150;
        okButton.ensureMinWidth(buttonWidth);
        applyButton.ensureMinWidth(buttonWidth);
        cancelButton.ensureMinWidth(buttonWidth);
        restoreDefaultsButton.ensureMinWidth(buttonWidth);
        explanationsButton.ensureMinWidth(buttonWidth);
        
        // Layouts for the game option sections
    	new GridBagLayout();
    	GridBagLayout cardLayout = new GridBagLayout();
    	GridBagLayout continentsLayout = new GridBagLayout();
    	GridBagLayout turnsLayout = new GridBagLayout();
    	
        JPanel panelPanel = new JPanel(new GridLayout(2,1));
        
        JPanel spawnPanel1 = null; 
        
        // Full-width row constraints: with gridwidth REMAINDER each component registered with gbc
        // ends its row, so mainPanel stacks tabs, top buttons and bottom buttons vertically.
        GridBagConstraints gbc = new GridBagConstraints();
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
        
		mainPanel.setOpaque(true);
        
        dialog.setContentPane(mainPanel);
        // Hiding on close keeps the single shared instance usable for later showPreferences calls.
        dialog.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
        		
        mainPanel.setBorder(BorderFactory.createEmptyBorder( 0, 0, 10, 0));

        layout.setConstraints(tabbedPane, gbc);
        mainPanel.add(tabbedPane);
        
        // The two rows of buttons
        
        layout.setConstraints(buttonPanels[0], gbc);
        mainPanel.add(buttonPanels[0]);
        
        layout.setConstraints(buttonPanels[1], gbc);
        mainPanel.add(buttonPanels[1]);

        prefsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        
        JPanel soundsPanel = new JPanel();
        soundsPanel.setBorder(BorderFactory.createEmptyBorder(15,15,30,15));
        
        // Adding the actual tabs to the tabbed pane.
		tabbedPane.addTab(Strings.get("Prefs"), prefsPanel);
		tabbedPane.addTab(Strings.get("GameOptions"), gameOptionsPanel);
		tabbedPane.addTab(Strings.get("Sounds"), soundsPanel);
        tabbedPane.addTab(Strings.get("WinningMessages"), winningMessagesPanel);
        
        JPanel button1Panel = new JPanel();
        button1Panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        button1Panel.add(okButton);
        
        JPanel button2Panel = new JPanel();
        button2Panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        button2Panel.add(cancelButton);

        JPanel button3Panel = new JPanel();
        button3Panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        button3Panel.add(applyButton);
        
        JPanel button4Panel = new JPanel();
        // Padding of 70 pixels on the outer side of each top-row button pulls the pair toward the
        // centre.
        button4Panel.setBorder(BorderFactory.createEmptyBorder(0, 70, 0, 0));
        button4Panel.add(restoreDefaultsButton);

        JPanel button5Panel = new JPanel();
        button5Panel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 70));
        button5Panel.add(explanationsButton);
        
        // Top row: restore defaults and explanations
        buttonPanels[0].add(button4Panel);
        buttonPanels[0].add(button5Panel);
        
        // Bottom row: apply, cancel and OK
        buttonPanels[1].add(button3Panel);
        buttonPanels[1].add(button2Panel);
        buttonPanels[1].add(button1Panel);
        
        // Each button gets exactly one listener; OK also becomes the root pane's default button in
        // showDialog.
        okButton.addActionListener(okListener);
        cancelButton.addActionListener(cancelListener);
        applyButton.addActionListener(applyListener);
        explanationsButton.addActionListener(explanationsListener);
        restoreDefaultsButton.addActionListener(restoreDefaultsListener);

        // Panel with preferences related to general settings
        JPanel generalSettingsPanel = new JPanel(new BorderLayout());
        JPanel spawnPanel4 = new JPanel(new BorderLayout()); 
        // General section: three checkboxes on top, the language chooser in the middle and the
        // computer speed slider at the bottom of its BorderLayout.
        generalSettingsPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(Strings.get("General")), 
            BorderFactory.createEmptyBorder(1, 5, 0, 5)));

        updateCheckBox = new SoundCheckBox(Strings.get("Checkforupdatesonline"));
        updateCheckBox.addActionListener(enableApplyListener);
        spawnPanel4.add(updateCheckBox, BorderLayout.NORTH);
        // PreferenceCheckBox takes a label, a preference key and a default; these boxes are not
        // written by savePreferences, though clicking them still enables Apply.
        final PreferenceCheckBox pluginCheckBox = new PreferenceCheckBox(Strings.get("checkforpluginsonline"), "checkforpluginsonline", true);
        pluginCheckBox.addActionListener(enableApplyListener);
        spawnPanel4.add(pluginCheckBox, BorderLayout.CENTER);
        final PreferenceCheckBox missingThemesBox = new PreferenceCheckBox(Strings.get("lookformissingthemes"), "lookformissingthemes", true);
        missingThemesBox.addActionListener(enableApplyListener);
        spawnPanel4.add(missingThemesBox, BorderLayout.SOUTH);
        generalSettingsPanel.add(spawnPanel4, BorderLayout.NORTH);

        languageCombo = new SoundComboBox( languageNames );
        // Shows 25 rows at once, so with 26 entries the last, translation-kit entry needs a
        // scroll.
        languageCombo.setMaximumRowCount(25);
        languageCombo.addActionListener(enableApplyListener);
        JPanel languagePanel1 = new JPanel(new FlowLayout( FlowLayout.LEFT ));
        languagePanel1.add(new JLabel("Language:"));
        languagePanel1.add(languageCombo);
        generalSettingsPanel.add(languagePanel1, BorderLayout.CENTER);
        // Choosing the "--" entry opens a web page in the browser and then reselects the stored
        // language. It is registered after enableApplyListener, so Apply is still enabled. The
        // setSelectedItem call fires the combo's listeners again, but on a real language, so this
        // block does not repeat; savePreferences also skips "--".
        ActionListener translateListener = new ActionListener()
            {
            public void actionPerformed(ActionEvent e)
                {
                if ("--".equals(localeCodes[languageCombo.getSelectedIndex()]))
                    {
                    BrowserLauncher.openURL("https://translations.example/translate.php");

                    // Set it back to the old one...
                    int index = ListUtil.indexOf(localeCodes, Preferences2.getString("locale", "en"));
                    if (index == -1)
                        index = ListUtil.indexOf(localeCodes, "en");
                    languageCombo.setSelectedItem(languageNames[index]);
                    }
                }
            };
        languageCombo.addActionListener(translateListener);

        JPanel panelX;  // Panel holding the computer player speed slider

        panelX = new JPanel( windowPanelLayout3 );
        final JLabel textA = new JLabel(Strings.get("Computerplayerspeed")+":");
        textA.setHorizontalAlignment( SwingConstants.LEFT );
        windowPanelLayout3.setConstraints(textA, gbc);
        panelX.add(textA);

        // Delay handed to LuxWorld.setAgentDelay, from 10 at the "fast" end to 1010 at the "slow"
        // end. Ticks every 50 with snapping, so dragged values fall on 10, 60, 110 and so on.
        agentDelaySlider = new SoundSlider(10, 1010);
        agentDelaySlider.setMajorTickSpacing(250);
        agentDelaySlider.setMinorTickSpacing(50);
        agentDelaySlider.setPaintTicks(true);
        agentDelaySlider.setSnapToTicks(true);
        Hashtable labelTable = new Hashtable();
        JLabel fastLabel = new JLabel(Strings.get("fast"));
        // End labels are plain text two points smaller than the default label font.
        fastLabel.setFont( new Font( fastLabel.getFont().getName() , Font.PLAIN , fastLabel.getFont().getSize() - 2 ) );
        labelTable.put( new Integer( agentDelaySlider.getMinimum() ), fastLabel );
        JLabel slowLabel = new JLabel(Strings.get("slow"));
        slowLabel.setFont( new Font( slowLabel.getFont().getName() , Font.PLAIN , slowLabel.getFont().getSize() - 2 ) );
        labelTable.put( new Integer( agentDelaySlider.getMaximum() ), slowLabel );
        agentDelaySlider.setLabelTable( labelTable );
        agentDelaySlider.setPaintLabels(true);
        agentDelaySlider.addChangeListener(sliderListener);
        windowPanelLayout3.setConstraints(agentDelaySlider, gbc);
        panelX.add(agentDelaySlider);
        generalSettingsPanel.add(panelX, BorderLayout.SOUTH);
        
        // Panel with preferences related to map interaction and visuals
        JPanel mapPanel = new JPanel( windowPanelLayout );
        mapPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(Strings.get("Effects")), 
            BorderFactory.createEmptyBorder(0, 5, 0, 5)));
        
        // Resets gbc after the speed slider; the next lines narrow it for the explosions label.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;

		// The explosions label takes one cell with weight 0.5 and the combo takes the rest of the
		// row with weight 1.0, putting label and combo on one line.
		gbc.weightx = 0.5;
		gbc.gridwidth = 1;
        JLabel explosionsLabel = new JLabel( Strings.get("Explosions")+": " );
        explosionsLabel.setHorizontalAlignment( SwingConstants.LEFT );
        windowPanelLayout.setConstraints(explosionsLabel, gbc);
        mapPanel.add(explosionsLabel);

		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
        DefaultComboBoxModel model = new DefaultComboBoxModel();
        // Five explosion levels, saved by index 0 to 4; the default 2 is the normal level.
        String[] expStrings = { Strings.get("none"), Strings.get("few"), Strings.get("normal"), Strings.get("lots"), Strings.get("nuke'em") };
        for (int i=0 ; i<expStrings.length ; i++)
            model.addElement(expStrings[i]);
        explosionsCombo	= new SoundComboBox(model);
        windowPanelLayout.setConstraints(explosionsCombo, gbc);
        mapPanel.add(explosionsCombo);
        explosionsCombo.addActionListener(enableApplyListener);

        // Created here so its listener is set early, but it is placed at the top of the Sounds tab
        // later in this method.
        useSoundBox = new SoundCheckBox(Strings.get("Sounds"));
        useSoundBox.addActionListener(enableApplyListener);
        final PreferenceCheckBox conquerFlashBox = new PreferenceCheckBox(Strings.get("flashContinentTakeover"), "flashContinentTakeover", true);
        windowPanelLayout.setConstraints(conquerFlashBox, gbc);
        mapPanel.add(conquerFlashBox);
        conquerFlashBox.addActionListener(enableApplyListener);
        final PreferenceCheckBox turnStartFlashBox = new PreferenceCheckBox(Strings.get("flashTurnStart"), "flashTurnStart", true);
        windowPanelLayout.setConstraints(turnStartFlashBox, gbc);
        mapPanel.add(turnStartFlashBox);
        turnStartFlashBox.addActionListener(enableApplyListener);
        oneLessArmyBox = new SoundCheckBox( Strings.get("Showonelessarmy") );
        windowPanelLayout.setConstraints(oneLessArmyBox, gbc);
        mapPanel.add(oneLessArmyBox);
        oneLessArmyBox.addActionListener(enableApplyListener);
        final PreferenceCheckBox showArmyGraphicsBox = new PreferenceCheckBox(Strings.get("Showarmygraphics"), "showArmyGraphics", true);
        windowPanelLayout.setConstraints(showArmyGraphicsBox, gbc);
        mapPanel.add(showArmyGraphicsBox);
        showArmyGraphicsBox.addActionListener(enableApplyListener);
        final PreferenceCheckBox sizeBiggerBox = new PreferenceCheckBox(Strings.get("AutosizeMapsBigger"), "autosizeMapsBigger", false);
        windowPanelLayout.setConstraints(sizeBiggerBox, gbc);
        mapPanel.add(sizeBiggerBox);
        sizeBiggerBox.addActionListener(enableApplyListener);
        final PreferenceCheckBox sizeBox = new PreferenceCheckBox(Strings.get("AutosizeMaps"), "autosizeMaps", true);
        windowPanelLayout.setConstraints(sizeBox, gbc);
        mapPanel.add(sizeBox);
        sizeBox.addActionListener(enableApplyListener);
        final PreferenceCheckBox seperateChatWindowBox = new PreferenceCheckBox(Strings.get("SeperateChat"), "seperateChatWindow", false);
        windowPanelLayout.setConstraints(seperateChatWindowBox, gbc);
        mapPanel.add(seperateChatWindowBox);
        seperateChatWindowBox.addActionListener(enableApplyListener);
        final PreferenceCheckBox separatePlayerInfoWindowBox = new PreferenceCheckBox(Strings.get("PlayerInfoSeperateWindow"), "playerInfoSeperate", false);
        windowPanelLayout.setConstraints(separatePlayerInfoWindowBox, gbc);
        mapPanel.add(separatePlayerInfoWindowBox);
        separatePlayerInfoWindowBox.addActionListener(enableApplyListener);
        
        // Add some vertical padding
        Component verticalPadding = Box.createVerticalStrut(6);
        windowPanelLayout.setConstraints( verticalPadding, gbc);
        mapPanel.add(verticalPadding);

        JLabel showCardsLabel = new JLabel( Strings.get("Showcardsatstartofturn") );
        showCardsLabel.setBorder(BorderFactory.createEmptyBorder(4,0,0,0));
        showCardsLabel.setHorizontalAlignment( SwingConstants.LEFT );
        windowPanelLayout.setConstraints(showCardsLabel, gbc);
        mapPanel.add(showCardsLabel);

        
        DefaultComboBoxModel model2 = new DefaultComboBoxModel();
        // Four choices saved by index 0 to 3; the default 1 is the second entry.
        String[] showStrings = { Strings.get("whenyouMUSTcashaset"),  Strings.get("whenyouhaveaset"), Strings.get("whenyouhavecards"), Strings.get("everyturn") };
        for (int i=0 ; i<showStrings.length ; i++)
            model2.addElement(showStrings[i]);
        whenShowCardsCombo = new SoundComboBox( model2 );
        windowPanelLayout.setConstraints(whenShowCardsCombo, gbc);
        mapPanel.add(whenShowCardsCombo);
        whenShowCardsCombo.addActionListener(enableApplyListener);
        
        // Restores full-row constraints for the border label and slider.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        JLabel borderLabel = new JLabel(Strings.get("Countryborderwidth")+":");
        borderLabel.setBorder(BorderFactory.createEmptyBorder(3,0,0,0));
        borderLabel.setHorizontalAlignment( SwingConstants.LEFT );
        windowPanelLayout.setConstraints(borderLabel, gbc);
        mapPanel.add(borderLabel);
        
        // Border width from 0 to 14, labelled thin and thick at the ends; ticks every 1 with major
        // ticks every 7, so the default 7 sits at the middle major tick.
        countryBorderSlider = new SoundSlider(0, 14);
        countryBorderSlider.setMajorTickSpacing(7);
        countryBorderSlider.setMinorTickSpacing(1);
        countryBorderSlider.setPaintTicks(true);
        countryBorderSlider.setSnapToTicks(true);
        countryBorderSlider.setBorder(BorderFactory.createEmptyBorder( 0, 0, 0, 0));
        Hashtable borderLabelTable = new Hashtable();
        JLabel thinLabel = new JLabel(Strings.get("thin"));
        thinLabel.setFont( new Font( thinLabel.getFont().getName() , Font.PLAIN , thinLabel.getFont().getSize() - 2 ) );
        borderLabelTable.put( new Integer( countryBorderSlider.getMinimum() ), thinLabel );
        JLabel thickLabel = new JLabel(Strings.get("thick"));
        thickLabel.setFont( new Font( thickLabel.getFont().getName() , Font.PLAIN , thickLabel.getFont().getSize() - 2 ) );
        borderLabelTable.put( new Integer( countryBorderSlider.getMaximum() ), thickLabel );
        countryBorderSlider.setLabelTable( borderLabelTable );
        countryBorderSlider.setPaintLabels(true);     
        countryBorderSlider.addChangeListener(sliderListener);
        windowPanelLayout.setConstraints(countryBorderSlider, gbc);
        mapPanel.add(countryBorderSlider);

        
        // A fresh GridBagConstraints so changes made above do not carry into the sections that
        // follow.
        gbc = new GridBagConstraints();
        GridBagLayout generalLayouter = new GridBagLayout();
        JPanel middleSectionTest = new JPanel(generalLayouter);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
        generalLayouter.setConstraints(mapPanel, gbc);
        middleSectionTest.add(mapPanel);

        // prefsPanel uses FlowLayout, so this effects section and entirePanel, added later, sit
        // side by side when width allows.
        prefsPanel.add(middleSectionTest);

        JPanel attacksPanel = new JPanel( windowPanelLayout2 );
        attacksPanel.setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createTitledBorder(Strings.get("Attacks")), 
            BorderFactory.createEmptyBorder(0, 5, 0, 5)));

        // The attack label takes one cell, right-aligned, with the radio panel filling the rest of
        // the row.
        gbc.fill = GridBagConstraints.BOTH;
        gbc.weightx = 1.0;
		gbc.gridwidth = 1;
        JLabel attackLabel = new JLabel( Strings.get("Attackperclick")+": " );
        attackLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        windowPanelLayout2.setConstraints(attackLabel, gbc);
        attacksPanel.add(attackLabel);

        // Enables the deaths field only while till is selected; it duplicates that rule from
        // updateEnabledStates so the field reacts on the click itself.
        ActionListener enableDisabeTillListener = new ActionListener()
        	{													
        	public void actionPerformed(ActionEvent e)			
        		{												
        		perAttackDeathsField.setEnabled( perAttackTillButton.isSelected() );
    			}												
    		};

        GridBagConstraints gbcY = new GridBagConstraints();
        GridBagLayout windowPanelLayoutY = new GridBagLayout();
        
        // Three rows: once alone, then till, the deaths field and the "deaths" label on one row,
        // then till dead. gridwidth switches between 1 and REMAINDER to end each row.
        JPanel panelY = new JPanel(windowPanelLayoutY);
        gbcY.fill = GridBagConstraints.HORIZONTAL;
        gbcY.weightx = 1.0;
		gbcY.gridwidth = GridBagConstraints.REMAINDER;
        perAttackOnceButton = new JRadioButton( Strings.get("once"));
        perAttackOnceButton.addActionListener(enableDisabeTillListener);
        windowPanelLayoutY.setConstraints( perAttackOnceButton, gbcY);
        panelY.add(perAttackOnceButton);
        perAttackOnceButton.addActionListener(enableApplyListener);
		gbcY.gridwidth = 1;
        perAttackTillButton = new JRadioButton( Strings.get("till"));
        perAttackTillButton.addActionListener(enableDisabeTillListener);
        windowPanelLayoutY.setConstraints( perAttackTillButton, gbcY);
        panelY.add(perAttackTillButton);
        perAttackTillButton.addActionListener(enableApplyListener);
        // Sized for three characters; savePreferences parses the text as an int.
        perAttackDeathsField	= new AddressField(3);
        windowPanelLayoutY.setConstraints( perAttackDeathsField, gbcY);
        panelY.add(perAttackDeathsField);
        perAttackDeathsField.addCaretListener(textFieldListener);
		gbcY.gridwidth = GridBagConstraints.REMAINDER;
        JLabel textY =  new JLabel(" "+Strings.get("deaths"));
        windowPanelLayoutY.setConstraints( textY, gbcY);
        panelY.add(textY);
        perAttackTillDeadButton = new JRadioButton( Strings.get("tilldead"));
        perAttackTillDeadButton.addActionListener(enableDisabeTillListener);
        windowPanelLayoutY.setConstraints( perAttackTillDeadButton, gbcY);
        panelY.add(perAttackTillDeadButton);
        perAttackTillDeadButton.addActionListener(enableApplyListener);

        // The group lets at most one mode be selected; loadPreferences and resetToDefaults always
        // select one.
        ButtonGroup perAttackGroup = new ButtonGroup();
        perAttackGroup.add(perAttackOnceButton);
        perAttackGroup.add(perAttackTillButton);
        perAttackGroup.add(perAttackTillDeadButton);

        // The radio panel ends the attack-label row; the blank label below adds a gap row.
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        windowPanelLayout2.setConstraints(panelY, gbc);
        attacksPanel.add(panelY);

        JLabel verticalSpacer = new JLabel(" ");
        windowPanelLayout2.setConstraints(verticalSpacer, gbc);
        attacksPanel.add( verticalSpacer );

        JLabel armyAdvancementLabel = new JLabel( Strings.get("Advancearmies")+": " );
        armyAdvancementLabel.setHorizontalAlignment( SwingConstants.RIGHT );
        gbc.gridwidth = 1;
        windowPanelLayout2.setConstraints(armyAdvancementLabel, gbc);
        attacksPanel.add(armyAdvancementLabel);

        // Manual and automatic stack in a two-row grid beside their label.
        panelPanel.add(armyAdvancementManualButton	= new JRadioButton( Strings.get("manually")));
        armyAdvancementManualButton.addActionListener(enableApplyListener);
        panelPanel.add(armyAdvancementAutoButton	= new JRadioButton( Strings.get("automatically")));
        armyAdvancementAutoButton.addActionListener(enableApplyListener);
        ButtonGroup armyAdvancementGroup = new ButtonGroup();
        armyAdvancementGroup.add(armyAdvancementManualButton);
        armyAdvancementGroup.add(armyAdvancementAutoButton);
        windowPanelLayout2.setConstraints( panelPanel, gbc);
        attacksPanel.add(panelPanel);

        GridBagConstraints gbcWhole = new GridBagConstraints();
		gbcWhole.fill = GridBagConstraints.BOTH;
		gbcWhole.weightx = 1.0;
		gbcWhole.gridwidth = GridBagConstraints.REMAINDER;
        
        GridBagLayout wholeLayout = new GridBagLayout();
        JPanel entirePanel = new JPanel(wholeLayout);
        gbcWhole.fill = GridBagConstraints.BOTH;
		gbcWhole.weightx = 1.0;
		gbcWhole.gridwidth = GridBagConstraints.REMAINDER;

        // Attacks above General in the right-hand column of the Prefs tab.
        wholeLayout.setConstraints(attacksPanel, gbcWhole);
        entirePanel.add(attacksPanel);
        wholeLayout.setConstraints(generalSettingsPanel, gbcWhole);
        entirePanel.add(generalSettingsPanel);

        prefsPanel.add(entirePanel);

        // Cards section for the Game Options tab; items stack top-down with full-row constraints
        // anchored north.
        JPanel cardPanel = new JPanel(cardLayout);
        cardPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Strings.get("Cards")), BorderFactory.createEmptyBorder(5,5,5,5)));
        
        GridBagConstraints gbc3 = new GridBagConstraints();
        gbc3.fill = GridBagConstraints.BOTH;
        gbc3.weightx = 1.0;
        gbc3.gridwidth = GridBagConstraints.REMAINDER;
        gbc3.anchor = GridBagConstraints.NORTH;
        
        useCardsBox = new SoundCheckBox(Strings.get("Usecards"));
        cardLayout.setConstraints( useCardsBox, gbc3);
        cardPanel.add(useCardsBox);
        useCardsBox.addActionListener(enableApplyListener);
        
        cardTransferBox = new SoundCheckBox(Strings.get("Transfercardstoconqueringplayer"));
        cardLayout.setConstraints( cardTransferBox, gbc3);
        cardPanel.add(cardTransferBox);
        cardTransferBox.addActionListener(enableApplyListener);

        immediateCardCashBox = new SoundCheckBox(Strings.get("Forceimmediatecashfor5ormore")); 
        cardLayout.setConstraints( immediateCardCashBox, gbc3);
        cardPanel.add(immediateCardCashBox);
        immediateCardCashBox.addActionListener(enableApplyListener);
        
		gbc3.gridwidth = GridBagConstraints.REMAINDER;
        JLabel cardSequenceLabel = new JLabel("  " + Strings.get("Cardsequence")+":" );
        cardLayout.setConstraints( cardSequenceLabel, gbc3 );
        cardPanel.add(cardSequenceLabel);

		// A three-space label in its own cell indents the card sequence combo under its caption.
		gbc3.gridwidth = 1;
        JLabel emptyLabel = new JLabel("   ");
        cardLayout.setConstraints( emptyLabel, gbc3 );
        cardPanel.add(emptyLabel);
        gbc3.gridwidth = GridBagConstraints.REMAINDER;
        
        DefaultComboBoxModel model3 = new DefaultComboBoxModel();
        // Entries are taken from CardSequence.sequences in order, so the saved index refers to
        // that array.
        for (int i=0 ; i<CardSequence.sequences.length ; i++)
            model3.addElement(CardSequence.sequences[i]);
        cardSequenceCombo = new SoundComboBox( model3 );
        cardSequenceCombo.addActionListener(enableApplyListener);
        cardLayout.setConstraints( cardSequenceCombo, gbc3 );
        cardPanel.add(cardSequenceCombo);

        // Turns section: starting order, starting armies and the turn timer with its seconds
        // field.
        JPanel gameTurnsPanel = new JPanel(turnsLayout);
        gameTurnsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Strings.get("Turns")), BorderFactory.createEmptyBorder(5,5,5,5)));
        gameTurnsPanel.setAlignmentX(Component.RIGHT_ALIGNMENT);
        
        GridBagConstraints gbc5 = new GridBagConstraints();        
        
        gbc5.fill = GridBagConstraints.BOTH;
        gbc5.weightx = 1.0;
        gbc5.gridwidth = GridBagConstraints.REMAINDER;
        randomStartingOrderBox = new SoundCheckBox(Strings.get("Randomstartingorder"));
        turnsLayout.setConstraints(randomStartingOrderBox, gbc5);
        gameTurnsPanel.add(randomStartingOrderBox);
        randomStartingOrderBox.addActionListener(enableApplyListener);
        
        variableStartingArmiesBox = new SoundCheckBox(Strings.get("variableStartingArmies"));
        turnsLayout.setConstraints(variableStartingArmiesBox, gbc5);
        gameTurnsPanel.add(variableStartingArmiesBox);
        variableStartingArmiesBox.addActionListener(enableApplyListener);
        
        turnTimerBox = new SoundCheckBox(Strings.get("Turntimelimit"));
        // Enables the seconds field as soon as the box is clicked, before enableApplyListener also
        // reruns updateEnabledStates.
        turnTimerBox.addActionListener(new ActionListener() 
        	{
        	public void actionPerformed(ActionEvent e) { turnTimerSecondsField.setEnabled( turnTimerBox.isSelected() ); }
    		});
        turnsLayout.setConstraints(turnTimerBox, gbc5);
        gameTurnsPanel.add(turnTimerBox);
        turnTimerBox.addActionListener(enableApplyListener);

		// A spacer cell, then the two-column seconds field, then the label ending the row.
		gbc5.gridwidth = 1;
        emptyLabel	= new JLabel("   ");
        turnsLayout.setConstraints(emptyLabel, gbc5);
        gameTurnsPanel.add(emptyLabel);

		gbc5.gridwidth = 1;
        turnTimerSecondsField	= new AddressField(2);
        turnsLayout.setConstraints(turnTimerSecondsField, gbc5);
        gameTurnsPanel.add(turnTimerSecondsField);
        turnTimerSecondsField.addCaretListener(textFieldListener);
		gbc5.gridwidth = GridBagConstraints.REMAINDER;
        // The "8 minimum" text matches the clamp in savePreferences; change both together.
        JLabel textF5 =  new JLabel("  "+Strings.get("seconds")+" (8 "+Strings.get("minimum")+")");
        turnsLayout.setConstraints(textF5, gbc5);
        gameTurnsPanel.add(textF5);

        // Hosting section: ranked, autoplay and autoboot checkboxes on top, the game limit in the
        // middle and the remote player order at the bottom.
        JPanel hostingPanel = new JPanel(new BorderLayout());
        JPanel hostingPanel2 = new JPanel(new BorderLayout());

        hostingPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Strings.get("Hosting")), BorderFactory.createEmptyBorder(5,5,5,5)));        

        rankedGameBox = new SoundCheckBox(Strings.get("Rankedgame"));	
        rankedGameBox.addActionListener(enableApplyListener);
        hostingPanel2.add(rankedGameBox, BorderLayout.NORTH);

        autoplayBox = new SoundCheckBox(Strings.get("AutoplayMode"));
        autoplayBox.addActionListener(enableApplyListener);

        hostingPanel2.add(autoplayBox, BorderLayout.CENTER);
        autobootBox = new SoundCheckBox(Strings.get("AutobootMode"));
        autobootBox.addActionListener(enableApplyListener);
        hostingPanel2.add(autobootBox, BorderLayout.SOUTH);
        hostingPanel.add(hostingPanel2, BorderLayout.NORTH);

        DefaultComboBoxModel model4 = new DefaultComboBoxModel();
        // Five ordering choices saved by index 0 to 4; the default 4 is the last entry.
        String[] shuffleTypes = { Strings.get("firstcome"), Strings.get("shuffleplayers"), Strings.get("shufflewithwinner"), Strings.get("highestrankedfirst"), Strings.get("cyclelosers") };
        for (int i=0 ; i<shuffleTypes.length ; i++)
            model4.addElement(shuffleTypes[i]);
        shuffleCombo = new SoundComboBox(model4);
        shuffleCombo.addActionListener(enableApplyListener);
        JPanel orderPanel = new JPanel (new BorderLayout());
        orderPanel.add(new JLabel("  "+Strings.get("remoteplayerorder")), BorderLayout.NORTH);
        orderPanel.add(new JLabel("   "), BorderLayout.WEST);
        orderPanel.add(shuffleCombo, BorderLayout.CENTER);
        hostingPanel.add(orderPanel, BorderLayout.SOUTH);


        gameLimitBox = new SoundCheckBox(Strings.get("gamelimit"));
        gameLimitBox.addActionListener( enableApplyListener );
        // Enables the minutes field as soon as the box is clicked.
        gameLimitBox.addActionListener( new ActionListener() 
            {
            public void actionPerformed(ActionEvent e) { gameLimitMinutesField.setEnabled( gameLimitBox.isSelected() ); }
            });
        gameLimitMinutesField = new AddressField(2); 
        gameLimitMinutesField.addCaretListener(textFieldListener);
        JPanel gameLimitPanel = new JPanel();
        gameLimitPanel.add(gameLimitMinutesField);
            
        JPanel gameLimitPanel2 = new JPanel(new BorderLayout());
        gameLimitPanel2.add(gameLimitBox, BorderLayout.NORTH);
        gameLimitPanel2.add(gameLimitPanel, BorderLayout.CENTER);
        // The "30 minimum" text matches the clamp in savePreferences.
        gameLimitPanel2.add(new JLabel("  "+Strings.get("minutes")+" (30 "+Strings.get("minimum")+")"), BorderLayout.EAST);
        gameLimitPanel2.add(new JLabel("   "), BorderLayout.WEST);
        hostingPanel.add( gameLimitPanel2 , BorderLayout.CENTER);

        JPanel continentsPanel = new JPanel(continentsLayout);
        continentsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Strings.get("Continents")), BorderFactory.createEmptyBorder(5,5,5,5)));
        
        GridBagConstraints gbc4 = new GridBagConstraints();
        
        gbc4.fill = GridBagConstraints.BOTH;
        gbc4.weightx = 1.0;
        gbc4.gridwidth = GridBagConstraints.REMAINDER;
        
        // This PreferenceCheckBox carries its own key and default; clicking it enables Apply.
        final PreferenceCheckBox aboveExpectedFirstBox = new PreferenceCheckBox(Strings.get("firstTurnContBonus"), "firstTurnContBonus", true);
        aboveExpectedFirstBox.addActionListener(enableApplyListener);
        continentsLayout.setConstraints(aboveExpectedFirstBox, gbc4);
        continentsPanel.add(aboveExpectedFirstBox);
        
        gbc4.gridwidth = GridBagConstraints.REMAINDER;
        JLabel ghgh =  new JLabel("  "+Strings.get("Continentsgoup")+":");
        continentsLayout.setConstraints(ghgh, gbc4);
        continentsPanel.add(ghgh);

		// Three-space spacer indenting the continent combo under its caption.
		gbc4.gridwidth = 1;
        JLabel emptyLabel4 = new JLabel("   ");
        continentsLayout.setConstraints(emptyLabel4, gbc4);
        continentsPanel.add(emptyLabel4);
        gbc4.gridwidth = GridBagConstraints.REMAINDER;
        
        DefaultComboBoxModel model5	= new DefaultComboBoxModel();
        for (int i=0 ; i<ContinentSequence.sequences.length ; i++)
            model5.addElement(ContinentSequence.sequences[i] + "     ");
        continentSequenceCombo = new SoundComboBox( model5 );
        continentSequenceCombo.addActionListener(enableApplyListener);
        continentsLayout.setConstraints( continentSequenceCombo , gbc4);
        continentsPanel.add(continentSequenceCombo);
        
        GridBagConstraints gbc6 = new GridBagConstraints();
        GridBagLayout constrainPrefs2 = new GridBagLayout();
        JPanel spawnPanel6 = new JPanel(constrainPrefs2);

        // Cards over continents, both anchored north with vertical weight so extra height collects
        // below them.
        gbc6.fill = GridBagConstraints.HORIZONTAL;
        gbc6.weightx = 1.0;
        gbc6.weighty = 1.0;
        gbc6.gridwidth = GridBagConstraints.REMAINDER;
        gbc6.anchor = GridBagConstraints.NORTH;
        constrainPrefs2.setConstraints( cardPanel, gbc6);
        spawnPanel6.add(cardPanel);

        constrainPrefs2.setConstraints( continentsPanel, gbc6);
        spawnPanel6.add(continentsPanel);
        
        // Turns fill the centre of the right column, hosting sits below.
        JPanel spawnPanel7 = new JPanel(new BorderLayout());
        spawnPanel7.add(gameTurnsPanel, BorderLayout.CENTER);
        spawnPanel7.add(hostingPanel, BorderLayout.SOUTH);
            
        GridBagLayout stupidLayout = new GridBagLayout();
        JPanel wtf = new JPanel(stupidLayout);
		// gridwidth 1 places spawnPanel6 and spawnPanel7 side by side in wtf.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridwidth = 1;
        stupidLayout.setConstraints( spawnPanel6, gbc);
        wtf.add(spawnPanel6);
        stupidLayout.setConstraints( spawnPanel7, gbc);
        wtf.add(spawnPanel7);
        
        GridBagLayout Lol = new GridBagLayout();
        JPanel scheisse = new JPanel(Lol);
		// Full-row constraints put wtf on one row and the bold notice on the row below it.
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.weightx = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
        Lol.setConstraints( wtf, gbc);
        scheisse.add(wtf);
        JLabel woRdS = new JLabel(Strings.get("Changestotheseoptionsonlytakeeffectinthenextgame"));
        woRdS.setHorizontalAlignment( SwingConstants.CENTER );
        woRdS.setVerticalAlignment( SwingConstants.CENTER );
        // The notice is bold at a fixed 14 points, independent of the default label size.
        woRdS.setFont( new Font( woRdS.getFont().getFontName() , Font.BOLD , 14 ) );
        woRdS.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0 ));
        Lol.setConstraints( woRdS , gbc );
        scheisse.add(woRdS);

        gameOptionsPanel.setAlignmentY(Component.BOTTOM_ALIGNMENT);
        gameOptionsPanel.add(scheisse);

        // Layout inside the soundsPanel is a flow layout by default.
        soundsPanel.setLayout( new BorderLayout() );
        
        soundStartTurnBox = new SoundCheckBox(Strings.get("soundStartTurn"));
        soundActiveCountryBox = new SoundCheckBox(Strings.get("soundActiveCountry"));
        soundArmiesBox = new SoundCheckBox(Strings.get("soundArmies"));
        soundExplosionsBox = new SoundCheckBox(Strings.get("soundExplosions"));
        soundGameOverBox = new SoundCheckBox(Strings.get("soundGameOver"));
        soundChatBox = new SoundCheckBox(Strings.get("soundChat"));
        soundPlayerJoinedBox = new SoundCheckBox(Strings.get("soundJoin"));
        soundAIBox = new SoundCheckBox(Strings.get("soundAI"));
        // PreferenceCheckBox objects stored in SoundCheckBox fields, which the compiler accepts
        // only if PreferenceCheckBox is a SoundCheckBox subtype; they keep their own keys and are
        // not saved by savePreferences.
        soundEliminatedBox = new PreferenceCheckBox(Strings.get("soundEliminated"), "soundEliminated", true);
        soundCardCashBox = new PreferenceCheckBox(Strings.get("soundCardCash"), "soundCardCash", true);
        soundButtonsBox = new PreferenceCheckBox(Strings.get("soundButtons"), "soundButtons", true); 
        soundSelectCountryBox = new PreferenceCheckBox(Strings.get("soundSelectCountry"), "soundSelectCountry", true);
        soundTimeUpBox = new PreferenceCheckBox(Strings.get("soundTimeUp"), "soundTimeUp", true);
        
        soundStartTurnBox.addActionListener(enableApplyListener);
        soundActiveCountryBox.addActionListener(enableApplyListener);
        soundArmiesBox.addActionListener(enableApplyListener);
        soundExplosionsBox.addActionListener(enableApplyListener);
        soundGameOverBox.addActionListener(enableApplyListener);
        soundChatBox.addActionListener(enableApplyListener);
        soundPlayerJoinedBox.addActionListener(enableApplyListener);
        soundAIBox.addActionListener(enableApplyListener);
        soundEliminatedBox.addActionListener(enableApplyListener);
        soundCardCashBox.addActionListener(enableApplyListener);
        soundButtonsBox.addActionListener(enableApplyListener);
        soundSelectCountryBox.addActionListener(enableApplyListener);
        soundTimeUpBox.addActionListener(enableApplyListener);
        
        soundsPanel.add(useSoundBox, BorderLayout.NORTH);

        // middleSoundPanel divides out the middle section of the sound menu
        // and makes everything line up nicely.
        // It's a two panel grid layout
        JPanel middleSoundPanel = new JPanel(new GridLayout(1, 2));
        
        // But the left half of it is a column of components...
        JPanel middleLeftPanel = new JPanel();
        // Left column lists the game-event sounds; the right column lists chat, join, time-up, AI
        // and button sounds.
        middleLeftPanel.setLayout( new BoxLayout( middleLeftPanel, BoxLayout.Y_AXIS ) );
        middleLeftPanel.add( soundStartTurnBox );
        middleLeftPanel.add( soundSelectCountryBox );
        middleLeftPanel.add( soundActiveCountryBox );
        middleLeftPanel.add( soundArmiesBox );
        middleLeftPanel.add( soundExplosionsBox );
        middleLeftPanel.add( soundCardCashBox );
        middleLeftPanel.add( soundEliminatedBox );
        middleLeftPanel.add( soundGameOverBox );
        
        // ...as is the right half.
        JPanel middleRightPanel = new JPanel();
        middleRightPanel.setLayout( new BoxLayout( middleRightPanel, BoxLayout.Y_AXIS ) );
        middleRightPanel.add( soundChatBox );
        middleRightPanel.add( soundPlayerJoinedBox );
        middleRightPanel.add( soundTimeUpBox );
        middleRightPanel.add( soundAIBox );
        middleRightPanel.add( soundButtonsBox );
        
        middleSoundPanel.add(middleLeftPanel);
        middleSoundPanel.add(middleRightPanel);
        
        // Add a bit of horizontal padding before the middle section
        soundsPanel.add( new JLabel( "     " ), BorderLayout.WEST );
        soundsPanel.add( middleSoundPanel, BorderLayout.CENTER );
 
        
		// Range 0 to 180, read by savePreferences as value divided by 100, so 100 means normal
		// volume. Ticks every 30 without snapping, and the width is capped at 300 pixels.
		volumeSlider = new SoundSlider(0, 180);
        volumeSlider.setMaximumSize(new Dimension(300, 1000));
		volumeSlider.setMajorTickSpacing(30);
		volumeSlider.setMinorTickSpacing(6);
		volumeSlider.setPaintTicks(true);
		volumeSlider.setSnapToTicks(false);
        volumeSlider.setBorder(BorderFactory.createEmptyBorder( 0, 0, 10, 0 ));
        Hashtable volumeLabelTable = new Hashtable();
        JLabel quietLabel = new JLabel(Strings.get("quiet"));
        quietLabel.setFont( new Font( quietLabel.getFont().getName() , Font.PLAIN , quietLabel.getFont().getSize() - 2 ) );
        volumeLabelTable.put( new Integer( volumeSlider.getMinimum() ), quietLabel );
        JLabel loudLabel = new JLabel(Strings.get("loud"));
        loudLabel.setFont( new Font( loudLabel.getFont().getName() , Font.PLAIN , loudLabel.getFont().getSize() - 2 ) );
        volumeLabelTable.put( new Integer( volumeSlider.getMaximum() ), loudLabel );
        volumeSlider.setLabelTable( volumeLabelTable );
        volumeSlider.setPaintLabels(true);     
        volumeSlider.addChangeListener(sliderListener);
        
        JPanel volumeOuterPanel = new JPanel( new BorderLayout() );
        volumeOuterPanel.add( new JLabel( Strings.get("Volume")+":" ), BorderLayout.NORTH );
        volumeOuterPanel.add( volumeSlider, BorderLayout.CENTER );
        volumeOuterPanel.add( new JLabel("     "), BorderLayout.WEST );
        volumeOuterPanel.add( new JLabel("     "), BorderLayout.EAST );
        
        JPanel volumePanelWrapper = new JPanel();
        volumePanelWrapper.add(volumeOuterPanel);
        
        
		musicVolumeSlider = new SoundSlider(0, 180);
        musicVolumeSlider.setMaximumSize(new Dimension(300, 1000));
		musicVolumeSlider.setMajorTickSpacing(30);
		musicVolumeSlider.setMinorTickSpacing(6);
		musicVolumeSlider.setPaintTicks(true);
		musicVolumeSlider.setSnapToTicks(false);
        musicVolumeSlider.setBorder(BorderFactory.createEmptyBorder( 0, 0, 10, 0 ));
        Hashtable musicVolumeLabelTable = new Hashtable();
        JLabel quietLabel2 = new JLabel(Strings.get("quiet"));
        quietLabel2.setFont( new Font( quietLabel2.getFont().getName() , Font.PLAIN , quietLabel2.getFont().getSize() - 2 ) );
        musicVolumeLabelTable.put( new Integer( musicVolumeSlider.getMinimum() ), quietLabel2 );
        JLabel loudLabel2 = new JLabel(Strings.get("loud"));
        loudLabel2.setFont( new Font( loudLabel2.getFont().getName() , Font.PLAIN , loudLabel2.getFont().getSize() - 2 ) );
        musicVolumeLabelTable.put( new Integer( musicVolumeSlider.getMaximum() ), loudLabel2 );
        musicVolumeSlider.setLabelTable( musicVolumeLabelTable );
        musicVolumeSlider.setPaintLabels(true);     
        musicVolumeSlider.addChangeListener(sliderListener);
        // Unlike the other controls, this second listener stores musicVolume and applies it on
        // every change, so the music level is heard while dragging. The stored value therefore
        // changes before Apply, and Cancel does not put it back.
        musicVolumeSlider.addChangeListener( new ChangeListener() 
            {
            public void stateChanged(ChangeEvent e) { Preferences2.putInt("musicVolume", musicVolumeSlider.getValue()); MusicEngine.applyVolume(); }
            } );
        
        JPanel musicVolumeOuterPanel = new JPanel( new BorderLayout() );
        musicVolumeOuterPanel.add( new JLabel( Strings.get("MusicVolume")+":" ), BorderLayout.NORTH );
        musicVolumeOuterPanel.add( musicVolumeSlider, BorderLayout.CENTER );
        musicVolumeOuterPanel.add( new JLabel("     "), BorderLayout.WEST );
        musicVolumeOuterPanel.add( new JLabel("     "), BorderLayout.EAST );
        volumePanelWrapper.add(musicVolumeOuterPanel);
        
        
        soundsPanel.add( volumePanelWrapper , BorderLayout.SOUTH );

        //
        // Winning messages tab
        //
        
        GridBagLayout windowPanelLayout4a = new GridBagLayout();
        JPanel winPanel = new JPanel(windowPanelLayout4a);
        // Weights 2 and 8 split the message row so a blank spacer cell indents the fields by about
        // a fifth of the width.
        GridBagConstraints gbc8 = new GridBagConstraints();
        gbc8.fill = GridBagConstraints.HORIZONTAL;
        gbc8.weightx = 10.0;
        gbc8.gridwidth	= GridBagConstraints.REMAINDER;
        JLabel winMessageMessage1 = new JLabel(Strings.get("Entersomemessagestosaytootherplayerswhenyouwin")+":");
        winMessageMessage1.setFont( new Font( winMessageMessage1.getFont().getFontName() , Font.PLAIN , 14 ) );
        windowPanelLayout4a.setConstraints( winMessageMessage1 , gbc8 );
        winPanel.add(winMessageMessage1);
        
        JLabel winMessageDummy1 = new JLabel(" ");
        windowPanelLayout4a.setConstraints( winMessageDummy1 , gbc8 );
        winPanel.add(winMessageDummy1);
        
        gbc8.gridwidth = 1;
        gbc8.weightx = 2.0;
 
        JLabel winMessageDummy3 = new JLabel(" ");
        windowPanelLayout4a.setConstraints( winMessageDummy3 , gbc8 );
        winPanel.add(winMessageDummy3);
        
        gbc8.gridwidth = GridBagConstraints.REMAINDER;
        gbc8.weightx = 8.0;
        
        winMessageFields = new AddressField[WIN_MESSAGE_COUNT];
        // Seven grid rows, one per message field, matching WIN_MESSAGE_COUNT.
        JPanel winPanel2 = new JPanel( new GridLayout(7,1) );
        // Keeps the filled messages contiguous. Example with seven fields where 0 and 1 hold text:
        // typing in 1 enables 2, then the backward scan from 5 finds 5 and 6 empty and disables 6,
        // disables 5, 4 and 3 the same way, and stops at the pair 1 and 2 because 1 has text,
        // leaving fields 0 to 2 enabled.
        CaretListener callspec = new CaretListener()
            {
            public void caretUpdate(javax.swing.event.CaretEvent e)
                {
                // Typing into a field enables the next one;
                // trailing empty fields are disabled again.
                
                int i=0;
                // A source not found among the fields leaves i at 0.
                for (int x=0 ; x<winMessageFields.length ; x++)
                    if (e.getSource() == winMessageFields[x])
                        i = x;
                
                try{
                    // For the last field there is no next one; the return still runs the finally
                    // scan.
                    if (i >= winMessageFields.length - 1)
                        return;
    
                    // When the source is emptied, the next field stays enabled only if the one
                    // after it is enabled; for the second-to-last field the last stays enabled
                    // only if it holds text.
                    if ( ((AddressField)e.getSource()).getText().equals("") )
                        {
                        if (i < winMessageFields.length - 2)
                            winMessageFields[i+1].setEnabled( winMessageFields[i+2].isEnabled() ); 
                        else
                            winMessageFields[i+1].setEnabled( !winMessageFields[i+1].getText().equals("") ); 
                        }
                    else
                        {
                        winMessageFields[i+1].setEnabled(true);
                        }
                    }
                finally
                    {
                    // Walks pairs from the end, disabling field x+1 while both x and x+1 are
                    // empty; setting x to 0 ends the loop at the first pair with text. Field 0 is
                    // never disabled.
                    for (int x=winMessageFields.length-2 ; x>=0 ; x--)
                        {
                        if (winMessageFields[x].getText().equals("") && winMessageFields[x+1].getText().equals(""))
                            winMessageFields[x+1].setEnabled(false);
                        else
                            x = 0;
                        }
                    }
                }
            };
        for (int i=0 ; i<WIN_MESSAGE_COUNT ; i++)
            {
            winMessageFields[i]	= new AddressField(20);
            winMessageFields[i].addCaretListener(callspec);
            // Each field gets the chaining listener first, then the listener that enables Apply.
            winMessageFields[i].addCaretListener(textFieldListener);
            winPanel2.add( winMessageFields[i] );
            }
            
        windowPanelLayout4a.setConstraints( winPanel2 , gbc8 );
        winPanel.add(winPanel2);
        
        JLabel winMessageDummy2 = new JLabel(" ");
        windowPanelLayout4a.setConstraints( winMessageDummy2 , gbc8 );
        winPanel.add(winMessageDummy2);
        
        gbc8.weightx = 10.0;
        JLabel winMessageMessage2 = new JLabel(Strings.get("Onlyusethesemessageswhenplayingwiththenickname")+":");
        winMessageMessage2.setFont( new Font( winMessageMessage2.getFont().getFontName() , Font.PLAIN , 14 ) );
        windowPanelLayout4a.setConstraints( winMessageMessage2 , gbc8 );
        winPanel.add(winMessageMessage2);

        JLabel winMessageDummy5 = new JLabel(" ");
        windowPanelLayout4a.setConstraints( winMessageDummy5 , gbc8 );
        winPanel.add(winMessageDummy5);
        
        gbc8.gridwidth = 1;
        gbc8.weightx = 2.0;
 
        JLabel winMessageDummy4 = new JLabel(" ");
        windowPanelLayout4a.setConstraints( winMessageDummy4 , gbc8 );
        winPanel.add(winMessageDummy4);
        
        gbc8.gridwidth = GridBagConstraints.REMAINDER;
        gbc8.weightx = 8.0;

        winningNickField = new AddressField(15);
        windowPanelLayout4a.setConstraints( winningNickField , gbc8 );
        winPanel.add(winningNickField);
        winningNickField.addCaretListener(textFieldListener);
        
        
        winningMessagesPanel.setAlignmentX(2.0F);
        winningMessagesPanel.add(winPanel);
        // Only the first message field starts enabled; typing into it opens the next.
        for (int i=1 ; i<winMessageFields.length ; i++)
            winMessageFields[i].setEnabled(false);
        
        // Building the controls can fire listeners, so Apply is turned off before the dialog is
        // first shown.
        applyButton.setEnabled(false);
        
        // Work out the menu bar.
        if (Platform.isMac)
			dialog.setJMenuBar( LuxMainWindow.getGui().buildMenuBar(dialog) );

        // Sizes the frame to its content once; since it is not resizable, this packed size stays.
        dialog.pack();
    	}
    	

    /**
     * Reloads stored values before showing, which discards edits left over from a cancelled visit,
     * then makes OK the default button so Enter runs okListener.
     */
    public void
    showDialog()
    	{
        loadPreferences();
        dialog.show();
        dialog.getRootPane().setDefaultButton( okButton );
    	}
    	
    
    /**
     * The first call builds the dialog; every later call reuses the same instance and reloads its
     * values through showDialog.
     */
    public static void
    showPreferences()
    	{
        if (instance == null)
        	instance = new PreferencesDialog();
        	
        instance.showDialog();
    	}
    	
    	
    /**
     * Puts literal default values into the controls without storing them; Apply or OK stores them.
     * Agent delay and border width are also pushed to the live world and map at once, before any
     * Apply. The turn timer text becomes 120 and the music slider 100, and that slider's own
     * listener stores and applies the music volume immediately.
     */
    public void
    resetToDefaults()
        {
        updateCheckBox.setSelected(true);
        
        agentDelaySlider.setValue(400);
        LuxWorld.setAgentDelay(agentDelaySlider.getValue());
        
        countryBorderSlider.setValue(7);
        MapView.setAllLineWidths(countryBorderSlider.getValue());
        
        perAttackDeathsField.setText( Integer.toString(5) );
        perAttackOnceButton.setSelected(true);
        armyAdvancementManualButton.setSelected(true);
        whenShowCardsCombo.setSelectedIndex(1);
        explosionsCombo.setSelectedIndex(2);
        oneLessArmyBox.setSelected(true);
        useSoundBox.setSelected(true);
        randomStartingOrderBox.setSelected(true);
        variableStartingArmiesBox.setSelected(true);
        rankedGameBox.setSelected(true);
        autoplayBox.setSelected(false);
        autobootBox.setSelected(false);
        shuffleCombo.setSelectedIndex(4);
        turnTimerBox.setSelected(false);
        turnTimerSecondsField.setText("" + 120);
        gameLimitBox.setSelected(false);
        gameLimitMinutesField.setText("45");
        
        useCardsBox.setSelected(true);
        cardSequenceCombo.setSelectedIndex(3);
        cardTransferBox.setSelected(true);
        immediateCardCashBox.setSelected(true);
        continentSequenceCombo.setSelectedIndex(1);

        soundStartTurnBox.setSelected(true);
        soundActiveCountryBox.setSelected(true);
        soundArmiesBox.setSelected(true);
        soundExplosionsBox.setSelected(true);
        soundGameOverBox.setSelected(true);
        soundChatBox.setSelected(true);
        soundPlayerJoinedBox.setSelected(true);
        soundAIBox.setSelected(true);
        volumeSlider.setValue(100);
        musicVolumeSlider.setValue(100);
        ExtraPreferences.restoreDefaults();

        // Needed because setSelected on the checkboxes above does not notify action listeners, so
        // dependent controls would otherwise keep their old enabled state.
        updateEnabledStates();
        }
	}
