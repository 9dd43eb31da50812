/*
 * Shows a tabbed preferences dialog whose widgets mirror values stored through Prefs, and writes
 * those widgets back on Apply or OK. showFrame first copies stored values into the widgets through
 * getPreferences, so initGUI must already have built them. Any widget edit goes through
 * changeActionListener, which enables Apply and reruns validateUI to grey out dependent controls.
 * publishChanges then writes each plain widget under its own key and saves every SSCheckBoxBinding
 * through SSBindingControlManager. It also pushes the border width, the agent delay and the game
 * preferences to the running game. The static show method lazily builds a single shared instance
 * and reuses it.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.CardSequence;
import com.sellaza.lux.ContinentSequence;
import com.sellaza.lux.LuxWorld;
import com.sellaza.tools.ArrayTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSBindingControlManager;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSCheckBox;
import com.sellaza.widgets.SSCheckBoxBinding;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSSlider;
import com.sellaza.widgets.SSTextField;
import com.sellaza.widgets.SoundEffect;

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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class PreferencesWindow
{
	// All of the languages available
	final Object[] languages = { "\u010cesky", "Dansk", "Deutsch", "Eesti", "English", "Espa\u00f1ol",
							"E\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", "Fran\u00e7ais", "Hrvatski",
							"Italiano", "Nederlands (BE)", "Nederlands (NL)", "Portugu\u00eas (BR)", "Portugu\u00eas (PT)",
							"\u0420\u0443\u0441\u0441\u043a\u0438\u0439", "Rom\u00e2n\u0103", "Sloven\u0161\u010dina", "Suomen kieli",
							"Svenska", "T\u00fcrk\u00e7e", "\u2f47\u672c\u8a9e" };
	/**
	 * Parallel to languages: the display name at index i belongs to the code at index i. Both
	 * arrays must keep the same length and order, because the combo box index is used directly as
	 * an index into this array.
	 */
	final String[]		languageCodes	= { "cs", "da", "de", "et", "en", "es", "el", "fr", "hr", "it", "nl_BE", "nl_NL",
					"pt_BR", "pt_PT", "ru", "ro", "sl", "fi", "sv", "tr", "ja" };

	/**
	 * Built by the first call to show() and reused afterwards, so the frame and its widgets are
	 * built only once.
	 */
	private static PreferencesWindow instance = null;

	// Constants
	public static final int	SHUFFLE			= 1;
	/**
	 * SHUFFLE and these values equal the item positions in the shuffleState combo box built in
	 * initGUI, whose selected index is what publishChanges stores under shuffleState. Index 0 is
	 * the first-come entry.
	 */
	public static final int	SHUFFLE_WINNER	= 2;
	public static final int	SHUFFLE_RAWFIRST	= 3;
	public static final int	SHUFFLE_CYCLE		= 4;

	/**
	 * Sizes the winningMessages array and the grid that holds it. It also sets how many
	 * winMessageN keys are read and written, here winMessage0 through winMessage6.
	 */
	private static final int number_winning_messages = 7;

	// Widgets
	private SSFrame			prefsFrame;
	private JTabbedPane		tabs;

	private SSButton			okButton, cancelButton, applyButton, explanationsButton, restoreDefaultsButton;

	private JPanel			prefsPanel, gameOptionsPanel, winningMessagesPanel;

	// Preferences and Game Options tabs
	private SSCheckBox		updateCheck;
	private SSComboBox		languageChoice;
	/**
	 * Slider from 0 to 14 that snaps to every integer; on apply its value is also handed straight
	 * to LuxView.setBorderWidth.
	 */
	private SSSlider			countryBorderWidth;
	private SSComboBox		explosions;
	private SSCheckBox		fullExplosions;
	private SSCheckBox		useSound;
	private SSCheckBox		oneLessArmy;
	private SSComboBox		whenShowCards;

	/**
	 * Three radio buttons in one ButtonGroup; publishChanges saves them as perAttackClick 0, 1 or
	 * 2, in this order.
	 */
	private JRadioButton		perAttackClick_once, perAttackClick_tillDeaths, perAttackClick_tillDead;
	/**
	 * Only enabled while the "till" radio button is selected; its text is parsed as an int when
	 * the changes are published.
	 */
	private SSTextField		perAttackDeaths;
	/**
	 * Saved as armyAdvancement 0 for manual and 1 for automatic.
	 */
	private JRadioButton		armyAdvancement_manually, armyAdvancement_automatically;
	/**
	 * Slider from 10 to 1000 labelled fast at the low end and slow at the high end; on apply the
	 * value also goes to LuxWorld.setDelay.
	 */
	private SSSlider			agentDelay;

	private SSCheckBox		useCards;
	private SSCheckBox		cardTransfer;
	private SSCheckBox		immediateCardCash;
	private SSComboBox		cardSequence;
	private SSCheckBox		randomStartingPlayer;
	private SSCheckBox		turnTimerSwitch;
	/**
	 * Turn length in seconds as typed text; publishChanges raises any parsed value below 8 up to
	 * 8.
	 */
	private SSTextField		turnTimerWords;
	private SSCheckBox		isRanked;
	private SSCheckBox		autoplay;
	/**
	 * Its selected index is stored as shuffleState; see the SHUFFLE constants for what each
	 * position means.
	 */
	private SSComboBox		shuffleState;
	private SSComboBox		continentSequence;

	// Sound tab
	private SSCheckBox		soundStartTurn;
	private SSCheckBox		soundActiveCountry;
	private SSCheckBox		soundArmies;
	/**
	 * soundEliminated, soundCardCash, soundButtons, soundSelectCountry and soundTimeUp are built
	 * as SSCheckBoxBinding. Because of that, publishChanges and getPreferences have no explicit
	 * keys for them; they are saved, loaded and defaulted through SSBindingControlManager instead.
	 */
	private SSCheckBox		soundEliminated;
	private SSCheckBox		soundCardCash;
	private SSCheckBox		soundButtons;
	private SSCheckBox		soundSelectCountry;

	private SSCheckBox		soundTimeUp;
	private SSCheckBox		soundExplosions;

	private SSCheckBox		soundGameOver;
	private SSCheckBox		soundChat;
	private SSCheckBox		soundJoin;
	private SSCheckBox		soundAI;
	/**
	 * Slider from 0 to 180; publishChanges divides it by 100 for SoundEffect, so 100 gives 1.0 and
	 * 180 gives 1.8.
	 */
	private SSSlider			volume;

	/**
	 * Seven message slots in which only the first starts enabled; enableListener in initGUI
	 * unlocks each following slot as text is typed.
	 */
	private SSTextField[]		winningMessages;
	private SSTextField 		winningMessagesNick;

	// Button Actions
	ActionListener okButtonPressed = new ActionListener()
	{
		// Applies only when Apply is enabled, that is when edits are unsaved. It reuses the Apply
		// listener so OK and Apply take the same save path, and then hides the frame in both
		// cases.
		public void actionPerformed(ActionEvent e)
		{
			boolean doApply = applyButton.isEnabled();
			if (doApply)
			{
				applyButtonPressed.actionPerformed(e);
			}
			prefsFrame.hide();
		}
	};

	ActionListener cancelButtonPressed = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Hides without writing anything. Edits left in the widgets are discarded later,
			// because showFrame reloads every widget from Prefs before the next showing.
			prefsFrame.hide();
		}
	};
	ActionListener applyButtonPressed = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Disabled first, so that a later edit re-enables it through changeActionListener and
			// marks new unsaved changes.
			applyButton.setEnabled(false);
			publishChanges();
		}
	};

	// ActionListener to show the notes explaining the preferences
	ActionListener explanationsButtonPressed = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Delegates to UpdateController to show the notes; no widget or preference changes.
			UpdateController.notesPrefs();
		}
	};
	
	ActionListener restoreDefaultsButtonPressed = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// restoreDefaultsPrefs only sets widget values, so firing the change listener
			// afterwards enables Apply. The defaults are written to Prefs only when Apply or OK is
			// pressed.
			restoreDefaultsPrefs();
			changeActionListener.actionPerformed(e);
		}
	};
	/*
	 * Listener used for all ActionEvent types. (ie: menu selections, and some Changes).
	 */
	ActionListener changeActionListener = new ActionListener()
	{
		public void actionPerformed(ActionEvent e)
		{
			// Every edit funnels here. An enabled Apply button is the only record of unsaved
			// changes, and okButtonPressed checks it.
			applyButton.setEnabled(true);
			validateUI();
		}
	};
	/*
	 * Listener for all ChangeEvent types.
	 */
	ChangeListener changeChangeListener = new ChangeListener()
	{
		public void stateChanged(ChangeEvent e)
		{
			// Adapts slider ChangeEvents into an ActionEvent with id 0 so that sliders share the
			// same change path as buttons and combo boxes.
			changeActionListener.actionPerformed(new ActionEvent(e.getSource(), 0, "change made"));
		}
	};
	CaretListener changeCaretListener = new CaretListener()
	{
		public void caretUpdate(CaretEvent e)
		{
			// Caret events fire whenever the caret moves, including when the text is set from code
			// or the field is merely clicked, so any of these enables Apply.
			changeActionListener.actionPerformed(new ActionEvent(e.getSource(), 0, "change made"));
		}
	};

	public PreferencesWindow()
	{
		// Only builds the widgets; no stored value is read until showFrame calls getPreferences.
		initGUI();
	}

	private void publishChanges()
	{
		// Each plain widget is written under its own key, and getPreferences must read back the
		// same key names.
		Prefs.putBoolean("updateCheck", updateCheck.isSelected());

		// getPreferences always stores a locale when none exists, so after showFrame this lookup
		// has a value to compare. The restart warning appears only when the selected code differs
		// from the stored one.
		if (!Prefs.get("locale", null).equals(languageCodes[languageChoice.getSelectedIndex()]))
		{
			Prefs.put("locale", languageCodes[languageChoice.getSelectedIndex()]);
			// The warning is fetched in the newly chosen language and in English. Both are shown,
			// separated by a blank line, unless they are equal; picking English, for example,
			// gives a single copy.
			String translatedWarning = Translator.getString("Youmustrestart", languageCodes[languageChoice.getSelectedIndex()]);
			String englishWarning = Translator.getString("Youmustrestart", "en");
		    String warning = (englishWarning.equals(translatedWarning) ? translatedWarning : translatedWarning + "\n\n" + englishWarning);
	    	SSOptionPane.showMessageDialog(prefsFrame, warning);
		}

		Prefs.putInt("countryBorderWidth", countryBorderWidth.getValue());
		// Combo boxes are stored by selected index, so reordering their items changes what
		// already-stored numbers mean.
		Prefs.putInt("explosions", explosions.getSelectedIndex());
		Prefs.putInt("whenShowCards", whenShowCards.getSelectedIndex());
		Prefs.putBoolean("fullExplosions", fullExplosions.isSelected());
		Prefs.putBoolean("oneLessArmy", oneLessArmy.isSelected());
		Prefs.putBoolean("useSound", useSound.isSelected());

		// When the text is not an integer, for example "abc", nothing is written and the
		// previously stored value stays, with only a console message.
		try
		{
			Prefs.putInt("perAttackDeaths", Integer.parseInt(perAttackDeaths.getText()));
		} catch (NumberFormatException e)
		{
			System.out.println("Error: couldn't parse Int");
		}

		// Mapping 0 = once, 1 = till N deaths, 2 = till dead; the switch in getPreferences reads
		// it back with the same numbers.
		int perAttackClick = 0;
		if (perAttackClick_tillDeaths.isSelected())
		{
			perAttackClick = 1;
		} else if (perAttackClick_tillDead.isSelected())
		{
			perAttackClick = 2;
		}
		Prefs.putInt("perAttackClick", perAttackClick);

		if (armyAdvancement_manually.isSelected())
		{
			Prefs.putInt("armyAdvancement", 0);
		} else
		{
			Prefs.putInt("armyAdvancement", 1);
		}

		// Stored as the raw slider value.
		Prefs.putInt("agentDelay", agentDelay.getValue());

		Prefs.putBoolean("useCards", useCards.isSelected());
		// Index into the CardSequence.sequences entries that fill the combo box.
		Prefs.putInt("cardSequence", cardSequence.getSelectedIndex());
		Prefs.putBoolean("cardTransfer", cardTransfer.isSelected());
		Prefs.putBoolean("immediateCardCash", immediateCardCash.isSelected());

		// Stored under continentSequenceCode as an index into ContinentSequence.sequences.
		Prefs.putInt("continentSequenceCode", continentSequence.getSelectedIndex());

		Prefs.putBoolean("randomStartingPlayer", randomStartingPlayer.isSelected());
		Prefs.putBoolean("turnTimer", turnTimerSwitch.isSelected());
		// Worked values: "5" is raised to 8, "60" stays 60, and "" or "1.5" fails to parse, so 45
		// is stored instead.
		try
		{
			int timeLength = Integer.parseInt(turnTimerWords.getText());
			int minTurnTime = 8; // the smallest allowable turn time
			timeLength = Math.max(timeLength, minTurnTime);
			Prefs.putInt("turnTimerSeconds", timeLength);
		} catch (NumberFormatException e)
		{
			System.out.println("Error: couldn't parse Float");
			Prefs.putInt("turnTimerSeconds", 45);
		}
		Prefs.putBoolean("isRanked", isRanked.isSelected());
		Prefs.putBoolean("autoplay", autoplay.isSelected());

		// Stored as a position in the shuffle list; see the SHUFFLE constants.
		Prefs.putInt("shuffleState", shuffleState.getSelectedIndex());
		// These are only the plain SSCheckBox sound toggles; the bound ones are written by
		// SSBindingControlManager.publishChanges further down.
		Prefs.putBoolean("soundStartTurn", soundStartTurn.isSelected());
		Prefs.putBoolean("soundActiveCountry", soundActiveCountry.isSelected());
		Prefs.putBoolean("soundArmies", soundArmies.isSelected());
		Prefs.putBoolean("soundExplosions", soundExplosions.isSelected());
		Prefs.putBoolean("soundGameOver", soundGameOver.isSelected());
		Prefs.putBoolean("soundChat", soundChat.isSelected());
		// The key is soundPlayerJoined, not the widget's name, and getPreferences uses the same
		// key.
		Prefs.putBoolean("soundPlayerJoined", soundJoin.isSelected());
		Prefs.putBoolean("soundAI", soundAI.isSelected());
		Prefs.putInt("volume", volume.getValue());
		// The slider runs from 0 to 180, so 100 gives a volume factor of 1.0 and 180 gives 1.8.
		SoundEffect.setSoundVolume((double)volume.getValue()/100);
		
		// Every slot is written, empty ones included, so stale text is overwritten. The count
		// covers the non-empty slots wherever they sit; text in slots 0 and 2 only gives 2.
		int winningMessagesCount = 0;
		for (int i = 0; i < number_winning_messages; i++)
		{
			Prefs.put("winMessage" + i, winningMessages[i].getText());
			if (!"".equals(winningMessages[i].getText()))
					winningMessagesCount++;
		}
		Prefs.put("winningMessagesNick", winningMessagesNick.getText());
		Prefs.putInt("winMessageNumber", winningMessagesCount);
		
		// Saves all SSCheckBoxBinding widgets, including those on the Prefs and Sounds tabs that
		// have no explicit key above.
		SSBindingControlManager.publishChanges();
		
		// Hands the new values to the running game. Reloading PrefsCache comes last, after every
		// value above has been stored.
		LuxView.setBorderWidth(countryBorderWidth.getValue());
		LuxWorld.setDelay(agentDelay.getValue());
		LuxController.getInstance().refreshGamePrefs();
		PrefsCache.reloadStatics();
	}

	private void getPreferences()
	{
		// Defaults passed to Prefs apply only when a key has never been stored;
		// restoreDefaultsPrefs sets widget values directly instead.
		updateCheck.setSelected(Prefs.getBoolean("updateCheck", true));

		// First run, with no stored locale. The JVM default language is matched against
		// languageCodes, and the result is stored at once, so a locale exists even if the dialog
		// is cancelled.
		if (Prefs.get("locale", null) == null)
		{
			String defaultLanguage = Locale.getDefault().getLanguage();
            // Locale doesn't distinguish between Flemish and Dutch,
            // so we get the country and use it to tell them apart.
			if ( defaultLanguage.equals("nl"))
				defaultLanguage = "nl_" + Locale.getDefault().getCountry();
			// The -1 case covers any language missing from the list. Plain "pt", for example,
			// matches neither pt_BR nor pt_PT and falls back to English, and so does "nl" with a
			// country other than BE or NL.
			int langIndex = ArrayTool.arrayIndex(languageCodes, defaultLanguage);
			if (langIndex == -1)
			{
				Prefs.put("locale", "en");
				languageChoice.setSelectedItem("English");
			}
			else
			{
				Prefs.put("locale", languageCodes[langIndex]);
				languageChoice.setSelectedItem(languages[langIndex]);
			}
		}
		else
		{
			// A stored code that is not in the list falls back to the English entry, so the lookup
			// below always gets a valid index.
			int languageIndex = ArrayTool.arrayIndex(languageCodes, Prefs.get("locale", "en"));
			if (languageIndex == -1){
				languageIndex = ArrayTool.arrayIndex(languageCodes, "en");
			}
			languageChoice.setSelectedItem(languages[languageIndex]);
		}
		
		countryBorderWidth.setValue(Prefs.getInt("countryBorderWidth", 7));
		explosions.setSelectedIndex(Prefs.getInt("explosions", 2));
		whenShowCards.setSelectedIndex(Prefs.getInt("whenShowCards", 1));
		fullExplosions.setSelected(Prefs.getBoolean("fullExplosions", true));
		oneLessArmy.setSelected(Prefs.getBoolean("oneLessArmy", true));
		useSound.setSelected(Prefs.getBoolean("useSound", true));

		// Any stored value other than 0 or 1 selects "till dead".
		switch (Prefs.getInt("perAttackClick", 0))
		{
			case 0:
				perAttackClick_once.setSelected(true);
				break;
			case 1:
				perAttackClick_tillDeaths.setSelected(true);
				break;
			default:
				perAttackClick_tillDead.setSelected(true);
				break;
		}
		// Any non-zero stored value selects automatic advancement.
		if (Prefs.getInt("armyAdvancement") == 0)
		{
			armyAdvancement_manually.setSelected(true);
		} else
		{
			armyAdvancement_automatically.setSelected(true);
		}
		// Stored ints are shown as text; publishChanges parses them back.
		perAttackDeaths.setText(Integer.toString(Prefs.getInt("perAttackDeaths", 5)));
		agentDelay.setValue(Prefs.getInt("agentDelay", 400));

		useCards.setSelected(Prefs.getBoolean("useCards", true));
		cardSequence.setSelectedIndex(Prefs.getInt("cardSequence", 3));
		cardTransfer.setSelected(Prefs.getBoolean("cardTransfer", true));
		immediateCardCash.setSelected(Prefs.getBoolean("immediateCardCash", true));

		continentSequence.setSelectedIndex(Prefs.getInt("continentSequenceCode", 1));
		randomStartingPlayer.setSelected(Prefs.getBoolean("randomStartingPlayer", true));
		turnTimerSwitch.setSelected(Prefs.getBoolean("turnTimer", false));
		turnTimerWords.setText(Integer.toString(Prefs.getInt("turnTimerSeconds", 45)));
		isRanked.setSelected(Prefs.getBoolean("isRanked", true));
		autoplay.setSelected(Prefs.getBoolean("autoplay", false));

		shuffleState.setSelectedIndex(Prefs.getInt("shuffleState", 0));

		soundStartTurn.setSelected(Prefs.getBoolean("soundStartTurn", true));
		soundActiveCountry.setSelected(Prefs.getBoolean("soundActiveCountry", true));
		soundArmies.setSelected(Prefs.getBoolean("soundArmies", true));
		soundExplosions.setSelected(Prefs.getBoolean("soundExplosions", true));
		soundGameOver.setSelected(Prefs.getBoolean("soundGameOver", true));
		soundChat.setSelected(Prefs.getBoolean("soundChat", true));
		soundJoin.setSelected(Prefs.getBoolean("soundPlayerJoined", true));
		soundAI.setSelected(Prefs.getBoolean("soundAI", true));
		volume.setValue(Prefs.getInt("volume", 100));

		// Loads every SSCheckBoxBinding from its own key.
		SSBindingControlManager.loadValues();

		// Missing keys give empty text. Setting text can move the caret and fire enableListener,
		// which re-enables the slot after each filled one.
		for (int i = 0; i < number_winning_messages; i++)
		{
			winningMessages[i].setText(Prefs.get("winMessage" + i, ""));
		}
		winningMessagesNick.setText( Prefs.get("winningMessagesNick", ""));

		// The combo selections, slider values and texts set above can fire the change listeners,
		// which enable Apply. Disabling it here leaves freshly loaded values marked as unchanged.
		applyButton.setEnabled(false);

		// Brings the enabled state of dependent controls in line with the loaded values.
		validateUI();
	}

	/**
	 * Only sets enabled flags and never a value. A greyed-out checkbox keeps its selection, so
	 * switching useSound off and on again restores the earlier choices.
	 */
	private void validateUI()
	{
		// The deaths count only matters for the "till" radio button.
		perAttackDeaths.setEnabled(perAttackClick_tillDeaths.isSelected());

		turnTimerWords.setEnabled(turnTimerSwitch.isSelected());
		// The card options depend on useCards.
		cardTransfer.setEnabled(useCards.isSelected());
		immediateCardCash.setEnabled(useCards.isSelected());
		cardSequence.setEnabled(useCards.isSelected());

		// When no sounds are used, kill the other choices
		soundStartTurn.setEnabled(useSound.isSelected());
		soundActiveCountry.setEnabled(useSound.isSelected());
		soundArmies.setEnabled(useSound.isSelected());
		soundExplosions.setEnabled(useSound.isSelected());
		soundGameOver.setEnabled(useSound.isSelected());
		soundChat.setEnabled(useSound.isSelected());
		soundJoin.setEnabled(useSound.isSelected());
		soundEliminated.setEnabled(useSound.isSelected());
		soundCardCash.setEnabled(useSound.isSelected());
		soundButtons.setEnabled(useSound.isSelected());
		soundSelectCountry.setEnabled(useSound.isSelected());
		soundTimeUp.setEnabled(useSound.isSelected());
		soundAI.setEnabled(useSound.isSelected());
		volume.setEnabled(useSound.isSelected());
	}

	/**
	 * Builds the four tabs and the two button rows, and wires every widget to the shared change
	 * listeners. The Apply button and all message slots but the first start disabled; values are
	 * filled in later by getPreferences.
	 */
	private void initGUI()
	{
		prefsFrame = new SSFrame(Translator.getString("Preferences"));
		prefsFrame.setLocationID("Prefs"); //remember it's location
		prefsFrame.setResizable(false);

		tabs = new JTabbedPane();
		
		prefsPanel = new JPanel(new FlowLayout());
		winningMessagesPanel = new JPanel();

		gameOptionsPanel = new JPanel();

		GridBagConstraints c = new GridBagConstraints();
		GridBagLayout contentLayout = new GridBagLayout();
		GridBagConstraints effectsConstraints = new GridBagConstraints();
		GridBagLayout effectsLayout = new GridBagLayout();
		GridBagConstraints attacksConstraints = new GridBagConstraints();
		GridBagLayout attacksLayout = new GridBagLayout();
		GridBagConstraints computerSpeedConstraints = new GridBagConstraints();
		GridBagLayout computerSpeedLayout = new GridBagLayout();

		JPanel contentPanel = new JPanel(contentLayout);
		JPanel effectsPanel = new JPanel(effectsLayout);
		JPanel attacksPanel = new JPanel(attacksLayout);

		// Row 0 holds Restore Defaults and Explanations; row 1 holds Apply, Cancel and OK.
		JPanel actionButtonPanels[] = { new JPanel(new GridLayout(1, 2)), new JPanel(new GridLayout(1, 3)) };

		okButton = new SSButton(Translator.getString("OK"));
		applyButton = new SSButton(Translator.getString("Apply"));
		cancelButton = new SSButton(Translator.getString("Cancel"));
		restoreDefaultsButton = new SSButton(Translator.getString("RestoreDefaults"));
		explanationsButton = new SSButton(Translator.getString("Explanations"));
		
		// All five buttons get the same preferred width of 150.
		okButton.setPreferredWidth(150);
		applyButton.setPreferredWidth(150);
		cancelButton.setPreferredWidth(150);
		restoreDefaultsButton.setPreferredWidth(150);
		explanationsButton.setPreferredWidth(150);

		GridBagConstraints gameConstraints = new GridBagConstraints();
		GridBagLayout gameLayout = new GridBagLayout();

		GridBagLayout cardsLayout = new GridBagLayout();
		GridBagLayout turnsLayout = new GridBagLayout();

		JPanel cardsPanel = new JPanel(cardsLayout);
		JPanel turnsPanel = new JPanel(turnsLayout);

		GridBagLayout attackRadioLayout = new GridBagLayout();
		JPanel attackRadioPanel = new JPanel(attackRadioLayout);
		JPanel advArmiesRadioPanel = new JPanel(new GridLayout(2, 1));

		JLabel l = null;

		// contentPanel contains Tabs and Buttons
		c = new GridBagConstraints();
		// Shared constraints: fill both ways and end the row, so the tabs and each button row
		// stack vertically at full width.
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		contentPanel.setOpaque(true);
		prefsFrame.setContentPane(contentPanel);
		// Closing the window only hides it, like Cancel, so the shared instance can be shown
		// again.
		prefsFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		
		// add a little space below the buttons
		contentPanel.setBorder(BorderFactory.createEmptyBorder(0,0,10,0));

		// The tabs and both button rows each end their own row, so they stack in that order.
		contentLayout.setConstraints(tabs, c);
		contentPanel.add(tabs);
		contentLayout.setConstraints(actionButtonPanels[0], c);
		contentPanel.add(actionButtonPanels[0]);
		contentLayout.setConstraints(actionButtonPanels[1], c);
		contentPanel.add(actionButtonPanels[1]);

		prefsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		JPanel soundPanel = new JPanel();
		soundPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 30, 15));

		// Tabs in order: Prefs, GameOptions, Sounds, WinningMessages.
		tabs.addTab(Translator.getString("Prefs"), prefsPanel);
		tabs.addTab(Translator.getString("GameOptions"), gameOptionsPanel);
		tabs.addTab(Translator.getString("Sounds"), soundPanel);
		tabs.addTab(Translator.getString("WinningMessages"), winningMessagesPanel);

		// Add the buttons and listeners
		JPanel okButtonPanel = new JPanel();
		okButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		okButtonPanel.add(okButton);

		JPanel cancelButtonPanel = new JPanel();
		cancelButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		cancelButtonPanel.add(cancelButton);

		JPanel applyButtonPanel = new JPanel();
		applyButtonPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		applyButtonPanel.add(applyButton);

		JPanel restoreDefaultsPanel = new JPanel();
		// In the two-cell row, the 70-pixel left inset here and the 70-pixel right inset on the
		// explanations panel push both buttons toward the middle.
		restoreDefaultsPanel.setBorder(BorderFactory.createEmptyBorder(0, 70, 0, 0));
		restoreDefaultsPanel.add(restoreDefaultsButton);
		
		JPanel explanationsPanel = new JPanel();
		explanationsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 70));
		explanationsPanel.add(explanationsButton);

		actionButtonPanels[0].add(restoreDefaultsPanel);
		actionButtonPanels[0].add(explanationsPanel);

		actionButtonPanels[1].add(applyButtonPanel);
		actionButtonPanels[1].add(cancelButtonPanel);
		actionButtonPanels[1].add(okButtonPanel);

		// OK, Cancel and Apply each get their own listener; none of them is wired to
		// changeActionListener.
		okButton.addActionListener(okButtonPressed);
		cancelButton.addActionListener(cancelButtonPressed);
		applyButton.addActionListener(applyButtonPressed);

		explanationsButton.addActionListener(explanationsButtonPressed);
		restoreDefaultsButton.addActionListener(restoreDefaultsButtonPressed);

		//
		// Preferences Tab Panel
		//
		JPanel generalPanel = new JPanel(new BorderLayout());
		// The update checkbox and the two bound checkboxes sit in the north, center and south of
		// this panel.
		JPanel updatePanel = new JPanel(new BorderLayout());
		JPanel bottomGeneral;

		generalPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Translator
						.getString("General")), BorderFactory.createEmptyBorder(1, 5, 0, 5)));

		// Plain checkbox saved under updateCheck by publishChanges.
		updateCheck = new SSCheckBox(Translator.getString("Checkforupdatesonline"));
		updateCheck.addActionListener(changeActionListener);
		updatePanel.add(updateCheck, BorderLayout.NORTH);
		
		// Built from a display label, a preference key string and a boolean. Its value is loaded,
		// saved and reset only through SSBindingControlManager, never by explicit code in this
		// class.
		SSCheckBoxBinding box = new SSCheckBoxBinding(Translator.getString("checkforpluginsonline"), "checkforpluginsonline", true);
		box.addActionListener(changeActionListener);
		updatePanel.add(box, BorderLayout.CENTER);
		
		// The same local variable is reused for each new bound checkbox; once added and wired, the
		// earlier box no longer needs the reference.
		box = new SSCheckBoxBinding(Translator.getString("lookformissingthemes"), "lookformissingthemes", true);
		box.addActionListener(changeActionListener);
		updatePanel.add(box, BorderLayout.SOUTH);

		generalPanel.add(updatePanel, BorderLayout.NORTH);

		// Built from the languages array, so the selected index lines up with languageCodes.
		languageChoice = new SSComboBox(languages);
		// The list holds fewer than 25 entries, so it opens without a scroll bar.
		languageChoice.setMaximumRowCount(25);
		languageChoice.addActionListener(changeActionListener);

		bottomGeneral = new JPanel(new FlowLayout(FlowLayout.LEFT));
		bottomGeneral.add(new JLabel("Language:"));
		bottomGeneral.add(languageChoice);
		generalPanel.add(bottomGeneral, BorderLayout.CENTER);

		JPanel computerSpeedPanel = new JPanel(computerSpeedLayout);

		// Reuses the full-row constraints c, so the label and the slider sit on separate rows.
		JLabel computerPlayerSpeed = new JLabel(Translator.getString("Computerplayerspeed") + ":");
		computerPlayerSpeed.setHorizontalAlignment(JLabel.LEFT);
		computerSpeedLayout.setConstraints(computerPlayerSpeed, c);
		computerSpeedPanel.add(computerPlayerSpeed);

		// Snaps to ticks, with major ticks every 250 and minor ticks every 50.
		agentDelay = new SSSlider(10, 1000);
		agentDelay.setMajorTickSpacing(250);
		agentDelay.setMinorTickSpacing(50);
		agentDelay.setPaintTicks(true);
		agentDelay.setSnapToTicks(true);
		// Raw Hashtable keyed by Integer; only the minimum and maximum get a label, each in a font
		// two points smaller.
		Hashtable labelTable = new Hashtable();
		JLabel sideLabel = new JLabel(Translator.getString("fast"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(), Font.PLAIN, sideLabel.getFont().getSize() - 2));
		labelTable.put(new Integer(agentDelay.getMinimum()), sideLabel);
		sideLabel = new JLabel(Translator.getString("slow"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(), Font.PLAIN, sideLabel.getFont().getSize() - 2));
		labelTable.put(new Integer(agentDelay.getMaximum()), sideLabel);
		agentDelay.setLabelTable(labelTable);
		agentDelay.setPaintLabels(true);
		agentDelay.addChangeListener(changeChangeListener);
		computerSpeedLayout.setConstraints(agentDelay, c);
		computerSpeedPanel.add(agentDelay);

		generalPanel.add(computerSpeedPanel, BorderLayout.SOUTH);

		effectsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Translator
						.getString("Effects")), BorderFactory.createEmptyBorder(0, 5, 0, 5)));

		effectsConstraints = new GridBagConstraints();
		effectsConstraints.fill = GridBagConstraints.BOTH;
		effectsConstraints.weightx = 1.0;
		effectsConstraints.gridwidth = GridBagConstraints.REMAINDER;
		
		// Explosions row
		effectsConstraints.weightx = 0.5;
		// A width of 1 puts the label in one cell; the combo box then takes the rest of the row
		// with REMAINDER.
		effectsConstraints.gridwidth = 1;
		JLabel explosionsLabel = new JLabel(Translator.getString("Explosions") + ": ");
		explosionsLabel.setHorizontalAlignment(JLabel.LEFT);
		effectsLayout.setConstraints(explosionsLabel, effectsConstraints);
		effectsPanel.add(explosionsLabel);
		// Restored to full width; every later component in effectsPanel reuses this same
		// constraints object and so takes a whole row.
		effectsConstraints.weightx = 1.0;
		effectsConstraints.gridwidth = GridBagConstraints.REMAINDER;
		// Item order defines the stored index 0 to 4; the default of 2 selects the third entry.
		DefaultComboBoxModel explosionsModel = new DefaultComboBoxModel();
		explosionsModel.addElement(Translator.getString("none"));
		explosionsModel.addElement(Translator.getString("few"));
		explosionsModel.addElement(Translator.getString("normal"));
		explosionsModel.addElement(Translator.getString("lots"));
		explosionsModel.addElement(Translator.getString("nuke'em"));
		explosions = new SSComboBox(explosionsModel);
		effectsLayout.setConstraints(explosions, effectsConstraints);
		effectsPanel.add(explosions);
		explosions.addActionListener(changeActionListener);

		fullExplosions = new SSCheckBox(Translator.getString("Fullexplosionanimations"));
		effectsLayout.setConstraints(fullExplosions, effectsConstraints);
		effectsPanel.add(fullExplosions);
		fullExplosions.addActionListener(changeActionListener);

		// Created here but placed at the top of the Sounds tab later on, where it acts as the
		// master switch.
		useSound = new SSCheckBox(Translator.getString("Sounds"));
		useSound.addActionListener(changeActionListener);

		oneLessArmy = new SSCheckBox(Translator.getString("Showonelessarmy"));
		effectsLayout.setConstraints(oneLessArmy, effectsConstraints);
		effectsPanel.add(oneLessArmy);
		oneLessArmy.addActionListener(changeActionListener);

		// Bound checkbox keyed showArmyGraphics; its default is true.
		SSCheckBoxBinding showArmyGraphics = new SSCheckBoxBinding(Translator.getString("Showarmygraphics"),
					"showArmyGraphics", true);
		effectsLayout.setConstraints(showArmyGraphics, effectsConstraints);
		effectsPanel.add(showArmyGraphics);
		showArmyGraphics.addActionListener(changeActionListener);
	
		SSCheckBoxBinding flashContinentTakeover = new SSCheckBoxBinding(Translator.getString("flashContinentTakeover"),
				"flashContinentTakeover", true);
		effectsLayout.setConstraints(flashContinentTakeover, effectsConstraints);
		effectsPanel.add(flashContinentTakeover);
		flashContinentTakeover.addActionListener(changeActionListener);
		
		// Only the growing option defaults to false; the shrinking one below defaults to true.
		SSCheckBoxBinding autoGrowMaps = new SSCheckBoxBinding(Translator.getString("AutosizeMapsBigger"), "autosizeMapsBigger", false);
		effectsLayout.setConstraints(autoGrowMaps, effectsConstraints);
		effectsPanel.add(autoGrowMaps);
		autoGrowMaps.addActionListener(changeActionListener);

		SSCheckBoxBinding autoShrinkMaps = new SSCheckBoxBinding(Translator.getString("AutosizeMaps"), "autosizeMaps", true);
		effectsLayout.setConstraints(autoShrinkMaps, effectsConstraints);
		effectsPanel.add(autoShrinkMaps);
		autoShrinkMaps.addActionListener(changeActionListener);

		box = new SSCheckBoxBinding(Translator.getString("PlayerInfoInsideMap"), "playerInfoInsideMap", true);
		effectsLayout.setConstraints(box, effectsConstraints);
		effectsPanel.add(box);
		box.addActionListener(changeActionListener);

		// Bound checkbox keyed seperateChatWindow, spelled exactly as it is stored.
		box = new SSCheckBoxBinding(Translator.getString("SeperateChat"), "seperateChatWindow", false);
		effectsLayout.setConstraints(box, effectsConstraints);
		effectsPanel.add(box);
		box.addActionListener(changeActionListener);

		// A 6-pixel strut separates the checkboxes from the show-cards row.
		Component verticalStrut = Box.createVerticalStrut(6);
		effectsLayout.setConstraints(verticalStrut, effectsConstraints);
		effectsPanel.add(verticalStrut);

		// 'Show Cards' row
		JLabel showCardsLabel = new JLabel(Translator.getString("Showcardsatstartofturn"));
		showCardsLabel.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
		showCardsLabel.setHorizontalAlignment(JLabel.LEFT);
		effectsLayout.setConstraints(showCardsLabel, effectsConstraints);
		effectsPanel.add(showCardsLabel);

		// Item order defines the stored whenShowCards index; the default of 1 selects the second
		// entry.
		DefaultComboBoxModel cardRulesModel = new DefaultComboBoxModel();
		cardRulesModel.addElement(Translator.getString("whenyouMUSTcashaset"));
		cardRulesModel.addElement(Translator.getString("whenyouhaveaset"));
		cardRulesModel.addElement(Translator.getString("whenyouhavecards"));
		cardRulesModel.addElement(Translator.getString("everyturn"));
		whenShowCards = new SSComboBox(cardRulesModel);
		effectsLayout.setConstraints(whenShowCards, effectsConstraints);
		effectsPanel.add(whenShowCards);
		whenShowCards.addActionListener(changeActionListener);

		// country border width row
		effectsConstraints.fill = GridBagConstraints.BOTH;
		effectsConstraints.weightx = 1.0;
		effectsConstraints.gridwidth = GridBagConstraints.REMAINDER;
		JLabel countryBorderWidthLabel = new JLabel(Translator.getString("Countryborderwidth") + ":");
		countryBorderWidthLabel.setBorder(BorderFactory.createEmptyBorder(5, 0, 0, 0));
		countryBorderWidthLabel.setHorizontalAlignment(JLabel.LEFT);
		effectsLayout.setConstraints(countryBorderWidthLabel, effectsConstraints);
		effectsPanel.add(countryBorderWidthLabel);
		// The major spacing of 7 puts ticks at 0, 7 and 14. Minor spacing 1 makes snapping land on
		// every integer, and the default of 7 sits on the middle tick.
		countryBorderWidth = new SSSlider(0, 14);
		countryBorderWidth.setMajorTickSpacing(7);
		countryBorderWidth.setMinorTickSpacing(1);
		countryBorderWidth.setPaintTicks(true);
		countryBorderWidth.setSnapToTicks(true);
		countryBorderWidth.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		labelTable = new Hashtable();
		sideLabel = new JLabel(Translator.getString("thin"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(), Font.PLAIN, sideLabel.getFont().getSize() - 2));
		labelTable.put(new Integer(countryBorderWidth.getMinimum()), sideLabel);
		sideLabel = new JLabel(Translator.getString("thick"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(), Font.PLAIN, sideLabel.getFont().getSize() - 2));
		labelTable.put(new Integer(countryBorderWidth.getMaximum()), sideLabel);
		countryBorderWidth.setLabelTable(labelTable);
		countryBorderWidth.setPaintLabels(true);
		countryBorderWidth.addChangeListener(changeChangeListener);
		effectsLayout.setConstraints(countryBorderWidth, effectsConstraints);
		effectsPanel.add(countryBorderWidth);

		// Add everything to the Preferences Tab Panel
		c = new GridBagConstraints();
		// A single full-row cell holds the effects panel, forming the left column of the Prefs
		// tab.
		GridBagLayout prefsLeftLayout = new GridBagLayout();
		JPanel prefsLeftPanel = new JPanel(prefsLeftLayout);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		prefsLeftLayout.setConstraints(effectsPanel, c);
		prefsLeftPanel.add(effectsPanel);

		// prefsPanel uses FlowLayout, so the left and right columns sit side by side.
		prefsPanel.add(prefsLeftPanel);

		// Add attacks panel stuff here...
		attacksPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Translator
						.getString("Attacks")), BorderFactory.createEmptyBorder(0, 5, 0, 5)));

		// Width 1 keeps the "Attack per click" label in its own cell on the left of the radio
		// panel.
		attacksConstraints = new GridBagConstraints();
		attacksConstraints.fill = GridBagConstraints.BOTH;
		attacksConstraints.weightx = 1.0;
		attacksConstraints.gridwidth = 1;
		l = new JLabel(Translator.getString("Attackperclick") + ": ");
		l.setHorizontalAlignment(JLabel.RIGHT);
		attacksLayout.setConstraints(l, attacksConstraints);
		attacksPanel.add(l);

		// Updates the deaths field as soon as a radio button is clicked. changeActionListener,
		// added to the same buttons, then repeats this through validateUI.
		ActionListener enable_perAttackDeathsTextField = new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				perAttackDeaths.setEnabled(perAttackClick_tillDeaths.isSelected());
			}
		};

		c = new GridBagConstraints();
		// Radio grid: "once" fills the first row. "till", the deaths field and the "deaths" label
		// share the second row, and "till dead" takes the third, because the label's REMAINDER
		// ends the second row.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		perAttackClick_once = new JRadioButton(Translator.getString("once"));
		perAttackClick_once.addActionListener(enable_perAttackDeathsTextField);
		attackRadioLayout.setConstraints(perAttackClick_once, c);
		attackRadioPanel.add(perAttackClick_once);
		perAttackClick_once.addActionListener(changeActionListener);
		c.gridwidth = 1;
		perAttackClick_tillDeaths = new JRadioButton(Translator.getString("till"));
		perAttackClick_tillDeaths.addActionListener(enable_perAttackDeathsTextField);
		attackRadioLayout.setConstraints(perAttackClick_tillDeaths, c);
		attackRadioPanel.add(perAttackClick_tillDeaths);
		perAttackClick_tillDeaths.addActionListener(changeActionListener);
		// Three columns wide; its caret listener marks changes as the user types.
		perAttackDeaths = new SSTextField(3);
		attackRadioLayout.setConstraints(perAttackDeaths, c);
		attackRadioPanel.add(perAttackDeaths);
		perAttackDeaths.addCaretListener(changeCaretListener);
		c.gridwidth = GridBagConstraints.REMAINDER;
		JLabel deathsLabel = new JLabel(" " + Translator.getString("deaths"));
		attackRadioLayout.setConstraints(deathsLabel, c);
		attackRadioPanel.add(deathsLabel);
		perAttackClick_tillDead = new JRadioButton(Translator.getString("tilldead"));
		perAttackClick_tillDead.addActionListener(enable_perAttackDeathsTextField);
		attackRadioLayout.setConstraints(perAttackClick_tillDead, c);
		attackRadioPanel.add(perAttackClick_tillDead);
		perAttackClick_tillDead.addActionListener(changeActionListener);
		// Makes the three choices mutually exclusive; none is selected until getPreferences picks
		// one.
		ButtonGroup group = new ButtonGroup();
		group.add(perAttackClick_once);
		group.add(perAttackClick_tillDeaths);
		group.add(perAttackClick_tillDead);
		attacksConstraints.gridwidth = GridBagConstraints.REMAINDER;
		attacksLayout.setConstraints(attackRadioPanel, attacksConstraints);
		attacksPanel.add(attackRadioPanel);

		// A blank label adds a spacer row between the two attack settings.
		l = new JLabel(" ");
		attacksLayout.setConstraints(l, attacksConstraints);
		attacksPanel.add(l);

		l = new JLabel(Translator.getString("Advancearmies") + ": ");
		l.setHorizontalAlignment(JLabel.RIGHT);
		// Back to width 1, so the "Advance armies" label sits beside the two-row radio panel.
		attacksConstraints.gridwidth = 1;
		attacksLayout.setConstraints(l, attacksConstraints);
		attacksPanel.add(l);
		
		armyAdvancement_manually = new JRadioButton(Translator.getString("manually"));		
		advArmiesRadioPanel.add(armyAdvancement_manually);
		armyAdvancement_manually.addActionListener(changeActionListener);

		armyAdvancement_automatically = new JRadioButton(Translator.getString("automatically"));
		advArmiesRadioPanel.add(armyAdvancement_automatically);
		armyAdvancement_automatically.addActionListener(changeActionListener);

		// The ButtonGroup variable is reused for the second radio group.
		group = new ButtonGroup();
		group.add(armyAdvancement_manually);
		group.add(armyAdvancement_automatically);
		attacksLayout.setConstraints(advArmiesRadioPanel, attacksConstraints);
		attacksPanel.add(advArmiesRadioPanel);

		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		c = new GridBagConstraints();
		GridBagLayout prefsRightLayout = new GridBagLayout();
		// Right column: the attacks panel above the general panel.
		JPanel prefsRightPanel = new JPanel(prefsRightLayout);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		prefsRightLayout.setConstraints(attacksPanel, c);
		prefsRightPanel.add(attacksPanel);

		prefsRightLayout.setConstraints(generalPanel, c);
		prefsRightPanel.add(generalPanel);

		prefsPanel.add(prefsRightPanel);

		//
		// Game Options Tab Panel
		//

		// cards panel (top left on Game Options tab)
		cardsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Translator
						.getString("Cards")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// All card controls share full-row constraints, except for the indent before the sequence
		// combo box.
		useCards = new SSCheckBox(Translator.getString("Usecards"));
		cardsLayout.setConstraints(useCards, c);
		cardsPanel.add(useCards);
		useCards.addActionListener(changeActionListener);

		cardTransfer = new SSCheckBox(Translator.getString("Transfercardstoconqueringplayer"));
		cardsLayout.setConstraints(cardTransfer, c);
		cardsPanel.add(cardTransfer);
		cardTransfer.addActionListener(changeActionListener);

		immediateCardCash = new SSCheckBox(Translator.getString("Forceimmediatecashfor5ormore"));
		cardsLayout.setConstraints(immediateCardCash, c);
		cardsPanel.add(immediateCardCash);
		immediateCardCash.addActionListener(changeActionListener);

		c.gridwidth = GridBagConstraints.REMAINDER;
		l = new JLabel(Translator.getString("Cardsequence") + ":");
		cardsLayout.setConstraints(l, c);
		cardsPanel.add(l);

		// indent the card sequence on its own line
		c.gridwidth = 1;
		// A three-space label in its own cell indents the combo box on the next line.
		l = new JLabel("   ");
		cardsLayout.setConstraints(l, c);
		cardsPanel.add(l);
		c.gridwidth = GridBagConstraints.REMAINDER;

		DefaultComboBoxModel cardSequenceModel = new DefaultComboBoxModel();
		// Items are the CardSequence.sequences entries in array order, so the stored cardSequence
		// index points into that array; 3 is the default.
		for (int i = 0; i < CardSequence.sequences.length; i++)
		{
			cardSequenceModel.addElement(CardSequence.sequences[i]);
		}

		cardSequence = new SSComboBox(cardSequenceModel);
		cardSequence.addActionListener(changeActionListener);

		cardsLayout.setConstraints(cardSequence, c);
		cardsPanel.add(cardSequence);

		//
		// turns Panel (top right on Game Options tab)
		//
		turnsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Translator
						.getString("Turns")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));
		turnsPanel.setAlignmentX(1.0f);

		c = new GridBagConstraints();
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		// The Turns panel stacks its rows with the same full-row constraints, apart from the timer
		// field row.
		randomStartingPlayer = new SSCheckBox(Translator.getString("Randomstartingorder"));
		turnsLayout.setConstraints(randomStartingPlayer, c);
		turnsPanel.add(randomStartingPlayer);
		randomStartingPlayer.addActionListener(changeActionListener);

		turnTimerSwitch = new SSCheckBox(Translator.getString("Turntimelimit"));
		// Enables the seconds field as soon as the checkbox is toggled; changeActionListener does
		// the same through validateUI.
		turnTimerSwitch.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent a)
			{
				turnTimerWords.setEnabled(turnTimerSwitch.isSelected());
			}
		});
		turnsLayout.setConstraints(turnTimerSwitch, c);
		turnsPanel.add(turnTimerSwitch);
		turnTimerSwitch.addActionListener(changeActionListener);

		c.gridwidth = 1;
		l = new JLabel("   ");
		turnsLayout.setConstraints(l, c);
		turnsPanel.add(l);

		c.gridwidth = 1;
		// Two columns wide. Typed text is parsed and clamped only when the changes are published.
		turnTimerWords = new SSTextField(2);
		turnsLayout.setConstraints(turnTimerWords, c);
		turnsPanel.add(turnTimerWords);
		turnTimerWords.addCaretListener(changeCaretListener);

		c.gridwidth = GridBagConstraints.REMAINDER;
		// The minimum of 8 in this label must match minTurnTime in publishChanges.
		l = new JLabel("  " + Translator.getString("seconds") + " (8 " + Translator.getString("minimum") + ")");
		turnsLayout.setConstraints(l, c);
		turnsPanel.add(l);

		//
		// hosts Panel (combined bottom right on Game Options tab)
		//
		JPanel hostsPanel = new JPanel(new BorderLayout());

		// isRanked goes north and autoplay goes south in this inner panel.
		JPanel checkPanel = new JPanel(new BorderLayout());
		hostsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Translator
						.getString("Hosting")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		isRanked = new SSCheckBox(Translator.getString("Rankedgame"));
		isRanked.addActionListener(changeActionListener);
		checkPanel.add(isRanked, BorderLayout.NORTH);

		autoplay = new SSCheckBox(Translator.getString("AutoplayMode"));
		autoplay.addActionListener(changeActionListener);
		checkPanel.add(autoplay, BorderLayout.SOUTH);

		hostsPanel.add(checkPanel, BorderLayout.NORTH);

		// shuffle states
		DefaultComboBoxModel shuffleModel = new DefaultComboBoxModel();
		// The order of these five entries sets the stored shuffleState index and must match the
		// SHUFFLE constants.
		shuffleModel.addElement(Translator.getString("firstcome"));
		shuffleModel.addElement(Translator.getString("shuffleplayers"));
		shuffleModel.addElement(Translator.getString("shufflewithwinner"));
		shuffleModel.addElement(Translator.getString("highestrankedfirst"));
		shuffleModel.addElement(Translator.getString("cyclelosers"));
		shuffleState = new SSComboBox(shuffleModel);
		shuffleState.addActionListener(changeActionListener);

		// The three-space label in the west indents the combo box under its caption.
		JPanel shufflePanel = new JPanel(new BorderLayout());
		shufflePanel.add(new JLabel(Translator.getString("remoteplayerorder")), BorderLayout.NORTH);
		shufflePanel.add(new JLabel("   "), BorderLayout.WEST);
		shufflePanel.add(shuffleState, BorderLayout.CENTER);
		hostsPanel.add(shufflePanel, BorderLayout.CENTER);

		//
		// Continent Panel combined (bottom left on Game Options Tab)
		//
		JPanel continentPanel = new JPanel(new BorderLayout());
		// Caption north, indent west, combo box center and an 8-pixel strut south.
		continentPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(Translator
						.getString("Continents")), BorderFactory.createEmptyBorder(5, 5, 5, 5)));

		continentPanel.add(new JLabel(Translator.getString("Continentsgoup")), BorderLayout.NORTH);
		continentPanel.add(new JLabel("   "), BorderLayout.WEST);
		
		DefaultComboBoxModel continentSequenceModel = new DefaultComboBoxModel();
		// Items are the ContinentSequence.sequences entries in order, so the stored
		// continentSequenceCode indexes that array; 1 is the default.
		for (int i = 0; i < ContinentSequence.sequences.length; i++)
		{
			continentSequenceModel.addElement(ContinentSequence.sequences[i]);
		}

		continentSequence = new SSComboBox(continentSequenceModel);
		continentSequence.addActionListener(changeActionListener);
		continentPanel.add(continentSequence, BorderLayout.CENTER);

		continentPanel.add(Box.createVerticalStrut(8), BorderLayout.SOUTH);

		//
		// All panels are into game Options Tab Panel
		//
		c = new GridBagConstraints();
		GridBagLayout gameOptionsLeftLayout = new GridBagLayout();
		JPanel gameOptionsLeftPanel = new JPanel(gameOptionsLeftLayout);

		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;
		// Cards above continents in the left column, both anchored to the top.
		c.anchor = GridBagConstraints.NORTH;

		gameOptionsLeftLayout.setConstraints(cardsPanel, c);
		gameOptionsLeftPanel.add(cardsPanel);

		gameOptionsLeftLayout.setConstraints(continentPanel, c);
		gameOptionsLeftPanel.add(continentPanel);

		// Turns in the center and hosting at the bottom of the right column.
		JPanel gameOptionsRightPanel = new JPanel(new BorderLayout());
		gameOptionsRightPanel.add(turnsPanel, BorderLayout.CENTER);
		gameOptionsRightPanel.add(hostsPanel, BorderLayout.SOUTH);

		GridBagLayout gameOptionsMainLayout = new GridBagLayout();
		JPanel gameOptionsMainPanel = new JPanel(gameOptionsMainLayout);

		// Width 1 for both columns puts left and right on one row, sharing the extra width
		// equally.
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridwidth = 1;

		gameOptionsMainLayout.setConstraints(gameOptionsLeftPanel, c);
		gameOptionsMainPanel.add(gameOptionsLeftPanel);

		gameOptionsMainLayout.setConstraints(gameOptionsRightPanel, c);
		gameOptionsMainPanel.add(gameOptionsRightPanel);

		GridBagLayout gameOptionsContentLayout = new GridBagLayout();
		JPanel gameOptionsContentPanel = new JPanel(gameOptionsContentLayout);

		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.weightx = 1.0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		gameOptionsContentLayout.setConstraints(gameOptionsMainPanel, c);
		gameOptionsContentPanel.add(gameOptionsMainPanel);

		// A bold 12-point note sits under the options, separated by 20 pixels of empty space
		// above.
		l = new JLabel(Translator.getString("Changestotheseoptionsonlytakeeffectinthenextgame"));
		l.setHorizontalAlignment(JLabel.CENTER);
		l.setVerticalAlignment(JLabel.CENTER);
		l.setFont(new Font(l.getFont().getFontName(), Font.BOLD, 12));
		l.setBorder(BorderFactory.createEmptyBorder(20, 0, 0, 0));
		gameOptionsContentLayout.setConstraints(l, c);
		gameOptionsContentPanel.add(l);

		gameOptionsPanel.setAlignmentY(1.0f);

		gameOptionsPanel.add(gameOptionsContentPanel);

		//
		// Sound tab
		//
		soundPanel.setLayout(new BorderLayout());
		// These eight are plain checkboxes with explicit keys in publishChanges and
		// getPreferences.
		soundStartTurn = new SSCheckBox(Translator.getString("soundStartTurn"));
		soundActiveCountry = new SSCheckBox(Translator.getString("soundActiveCountry"));
		soundArmies = new SSCheckBox(Translator.getString("soundArmies"));
		soundExplosions = new SSCheckBox(Translator.getString("soundExplosions"));
		soundGameOver = new SSCheckBox(Translator.getString("soundGameOver"));
		soundChat = new SSCheckBox(Translator.getString("soundChat"));
		soundJoin = new SSCheckBox(Translator.getString("soundJoin"));
		soundAI = new SSCheckBox(Translator.getString("soundAI"));
		// These five are bound checkboxes, handled only through SSBindingControlManager.
		soundEliminated = new SSCheckBoxBinding(Translator.getString("soundEliminated"), "soundEliminated", true);
		soundCardCash = new SSCheckBoxBinding(Translator.getString("soundCardCash"), "soundCardCash", true);
		soundButtons = new SSCheckBoxBinding(Translator.getString("soundButtons"), "soundButtons", true);
		soundSelectCountry = new SSCheckBoxBinding(Translator.getString("soundSelectCountry"), "soundSelectCountry", true);
		soundTimeUp = new SSCheckBoxBinding(Translator.getString("soundTimeUp"), "soundTimeUp", true);
		
		// All thirteen sound toggles report edits through the shared listener.
		soundStartTurn.addActionListener(changeActionListener);
		soundActiveCountry.addActionListener(changeActionListener);
		soundArmies.addActionListener(changeActionListener);
		soundExplosions.addActionListener(changeActionListener);
		soundGameOver.addActionListener(changeActionListener);
		soundChat.addActionListener(changeActionListener);
		soundJoin.addActionListener(changeActionListener);
		soundAI.addActionListener(changeActionListener);
		soundEliminated.addActionListener(changeActionListener);
		soundCardCash.addActionListener(changeActionListener);
		soundButtons.addActionListener(changeActionListener);
		soundSelectCountry.addActionListener(changeActionListener);
		soundTimeUp.addActionListener(changeActionListener);
		
		// Master switch on top; validateUI enables or disables every toggle and the volume slider
		// from it.
		soundPanel.add(useSound, BorderLayout.NORTH);
		
		// Two columns of toggles: eight on the left, five on the right.
		JPanel togglePanel = new JPanel(new GridLayout(1, 2));
		JPanel togglePanelLeft = new JPanel();
		togglePanelLeft.setLayout(new BoxLayout(togglePanelLeft, BoxLayout.Y_AXIS));
		
		togglePanelLeft.add(soundStartTurn);
		togglePanelLeft.add(soundSelectCountry);
		togglePanelLeft.add(soundActiveCountry);
		togglePanelLeft.add(soundArmies);
		togglePanelLeft.add(soundExplosions);
		togglePanelLeft.add(soundCardCash);
		togglePanelLeft.add(soundEliminated);
		togglePanelLeft.add(soundGameOver);
		
		JPanel togglePanelRight = new JPanel();
		togglePanelRight.setLayout(new BoxLayout(togglePanelRight, BoxLayout.Y_AXIS));
		
		togglePanelRight.add(soundChat);
		togglePanelRight.add(soundJoin);
		togglePanelRight.add(soundTimeUp);
		togglePanelRight.add(soundAI);
		togglePanelRight.add(soundButtons);
		
		togglePanel.add(togglePanelLeft);
		togglePanel.add(togglePanelRight);
		
		soundPanel.add(new JLabel("     "), BorderLayout.WEST);
		soundPanel.add(togglePanel, BorderLayout.CENTER);
		
		// Major ticks every 30 give 0, 30 and so on up to 180. Snapping is off, so any integer can
		// be chosen; 100 is the level that publishChanges turns into a factor of 1.0.
		volume = new SSSlider(0, 180);
		// The maximum width of 300 limits how wide the slider can be stretched.
		volume.setMaximumSize(new Dimension(300, 1000));
		volume.setMajorTickSpacing(30);
		volume.setMinorTickSpacing(6);
		volume.setPaintTicks(true);
		volume.setSnapToTicks(false);
		volume.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
		labelTable = new Hashtable();
		sideLabel = new JLabel(Translator.getString("quiet"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(), Font.PLAIN, sideLabel.getFont().getSize() - 2));
		labelTable.put(new Integer(volume.getMinimum()), sideLabel);
		sideLabel = new JLabel(Translator.getString("loud"));
		sideLabel.setFont(new Font(sideLabel.getFont().getName(), Font.PLAIN, sideLabel.getFont().getSize() - 2));
		labelTable.put(new Integer(volume.getMaximum()), sideLabel);
		volume.setLabelTable(labelTable);
		volume.setPaintLabels(true);
		volume.addChangeListener(changeChangeListener);

		JPanel volumePanel = new JPanel(new BorderLayout());
		volumePanel.add(new JLabel(Translator.getString("Volume") + ":"), BorderLayout.NORTH);
		volumePanel.add(volume, BorderLayout.CENTER);
		volumePanel.add(new JLabel("     "), BorderLayout.WEST);
		volumePanel.add(new JLabel("     "), BorderLayout.EAST);
		
		soundPanel.add(volumePanel, BorderLayout.SOUTH);

		//
		// Winning Messages Tab Panel
		//
		GridBagLayout winningMessagesContentLayout = new GridBagLayout();
		JPanel winningMessagesContentPanel = new JPanel(winningMessagesContentLayout);

		// The heading and the blank line take whole rows with a weight of 10.
		c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		// Horizontal weight 10 on these full-row items.
		c.weightx = 10.0;
		c.gridwidth = GridBagConstraints.REMAINDER;

		l = new JLabel(Translator.getString("Entersomemessagestosaytootherplayerswhenyouwin") + ":");
		l.setFont(new Font(l.getFont().getFontName(), Font.PLAIN, 14));
		winningMessagesContentLayout.setConstraints(l, c);
		winningMessagesContentPanel.add(l);

		l = new JLabel(" ");
		winningMessagesContentLayout.setConstraints(l, c);
		winningMessagesContentPanel.add(l);

		// A spacer cell with weight 2 and the fields with weight 8 share the extra width in a 2 to
		// 8 ratio, indenting the message grid.
		c.gridwidth = 1; // act as 1 column
		c.weightx = 2.0;
		l = new JLabel(" ");
		winningMessagesContentLayout.setConstraints(l, c);
		winningMessagesContentPanel.add(l);

		c.gridwidth = GridBagConstraints.REMAINDER; // act as 2 columns
		c.weightx = 8.0;

		// Collect them all in a grid
		winningMessages = new SSTextField[number_winning_messages];

		// One column with one row per message slot.
		JPanel winningMessagesGrid = new JPanel(new GridLayout(number_winning_messages, 1));

		// Make an enable listener - if there's one blank, and another not
		// blank, then let the blank one be turned on, otherwise turn
		// off all the ones after this one.
		CaretListener enableListener = new CaretListener()
		{
			// Keeps the enabled slots a contiguous run from the top. Typing in a slot enables the
			// next one, and emptying a slot keeps the next one enabled only if something after it
			// is still usable. The cleanup then disables trailing empty slots.
			public void caretUpdate(CaretEvent e)
			{
				// Find out which message was just edited
				int index = 0;
				// Finds which slot fired the event; if none matches, index stays 0.
				for (int i = 0; i < winningMessages.length; i++)
				{
					if (e.getSource() == winningMessages[i])
					{
						index = i;
					}
				}
				
				// The try and finally run the trailing cleanup even when the last slot returns
				// early.
				try {
					// stop if the message came from the last textfield
					if (index >= winningMessages.length - 1)
					{
						return;
					}
					// The source is one of the SSTextField slots, because this listener is only
					// attached to them.
					String text = ((SSTextField) e.getSource()).getText();
					// if this TextField is now empty
					//   if the one after next is enabled, then keep the next one enabled too
					//   else only keep the next one enabled if it has text
					if (text.equals(""))
					{
						//make next one enabled if the one after it is enabled (fills in the gap)
						if (index < winningMessages.length - 2) // Not 2nd to last
						{
							// Example: slot 2 is emptied while slot 4 is enabled, so slot 3 stays
							// enabled and the gap can still be filled.
							winningMessages[index+1].setEnabled( winningMessages[index+2].isEnabled());
						} else // it's 2nd to last
						{
							// With seven slots, index 5 lands here: slot 6 stays enabled only if
							// it still holds text.
							winningMessages[index+1].setEnabled( ! winningMessages[index+1].getText().equals(""));
						}
					
					// else there's text (not blank), so turn on the next message
					} else {
						// Any text unlocks the following slot.
						winningMessages[index+1].setEnabled(true);
					}
					 
					
				} finally {
					// turn off any now stranded extra ones at the end of the list
					for (int i = winningMessages.length -2 ; i >= 0 ; i -=1 ){
						// Walks backward from the last pair and disables the later slot while both
						// are empty; the first pair with text stops the loop by setting i to 0.
						// Example with text only in slots 0 and 1: slots 6, 5, 4 and 3 are
						// disabled, and slot 2 stays as it was.
						if ( winningMessages[i].getText().equals("") && winningMessages[i+1].getText().equals("") ){
						winningMessages[i+1].setEnabled(false);
						} else
							i = 0;  //if there's text in this one, then don't turn the next one off.
						
					}
				}
			}
		};
		
		for (int i = 0; i < number_winning_messages; i++)
		{
			// Twenty columns wide. enableListener is added before the change listener, so the slot
			// unlocking runs first.
			winningMessages[i] = new SSTextField(20);
			winningMessages[i].addCaretListener(enableListener);
			winningMessages[i].addCaretListener(changeCaretListener);
			winningMessagesGrid.add(winningMessages[i]);
		}
		// The grid spans the remaining width, weight 8, beside the spacer cell.
		winningMessagesContentLayout.setConstraints(winningMessagesGrid, c);
		winningMessagesContentPanel.add(winningMessagesGrid);


		l = new JLabel(" ");
		winningMessagesContentLayout.setConstraints(l, c);
		winningMessagesContentPanel.add(l);

		// The nickname heading goes back to a full row of weight 10.
		c.weightx = 10.0;
		l = new JLabel(Translator.getString("Onlyusethesemessageswhenplayingwiththenickname") + ":");
		l.setFont(new Font(l.getFont().getFontName(), Font.PLAIN, 14));
		winningMessagesContentLayout.setConstraints(l, c);
		winningMessagesContentPanel.add(l);

		l = new JLabel(" ");
		winningMessagesContentLayout.setConstraints(l, c);
		winningMessagesContentPanel.add(l);

		c.gridwidth = 1; // act as 1 column
		c.weightx = 2.0;
		l = new JLabel(" ");
		winningMessagesContentLayout.setConstraints(l, c);
		winningMessagesContentPanel.add(l);

		c.gridwidth = GridBagConstraints.REMAINDER; // act as 2 columns
		c.weightx = 8.0;
		// Fifteen columns wide, indented by the same 2 to 8 spacer split as the message grid.
		winningMessagesNick = new SSTextField(15);
		winningMessagesContentLayout.setConstraints(winningMessagesNick, c);
		winningMessagesContentPanel.add(winningMessagesNick);
		winningMessagesNick.addCaretListener( changeCaretListener);
					
		// Alignment value 2.0 for the winning messages tab panel.
		winningMessagesPanel.setAlignmentX(2.0f);

		winningMessagesPanel.add(winningMessagesContentPanel);

		// Turn off all but the top one
		for (int i = 1; i < winningMessages.length; i++)
		{
			// Only slot 0 starts enabled; loading saved text in getPreferences can unlock the
			// following slots through enableListener.
			winningMessages[i].setEnabled(false);
		}

		// the apply button defaults to false
		applyButton.setEnabled(false);
		
		// On Macintosh the frame gets the shared menu bar from LuxController.
		if( SS.isMacintosh )
			prefsFrame.setJMenuBar( LuxController.getInstance().makeCommonMenuBar( prefsFrame ));

		// Sizes the frame to its contents once; setResizable(false) keeps that size.
		prefsFrame.pack();
	}

	/**
	 * Reloads every widget from Prefs before showing, so edits left over from a cancelled session
	 * are dropped. Enter then triggers OK, which saves only when Apply is enabled.
	 */
	public void showFrame()
	{
		getPreferences();
		prefsFrame.show();
		prefsFrame.getRootPane().setDefaultButton(okButton);
	}

	/**
	 * Builds the window on the first call only; later calls reuse it and just reload and show it.
	 */
	public static void show()
	{
		if (instance == null)
		{
			instance = new PreferencesWindow();
		}
		instance.showFrame();
	}
	
	/**
	 * Resets widgets to fixed values and resets the bound checkboxes through
	 * SSBindingControlManager.loadDefaults. The agent delay and the border width are pushed to
	 * LuxWorld and LuxView at once, while everything else waits for Apply or OK. Language, winning
	 * messages and the nickname are not touched.
	 */
	public void restoreDefaultsPrefs()
	{
		updateCheck.setSelected(true);
		agentDelay.setValue(400);
		LuxWorld.setDelay(agentDelay.getValue());
		countryBorderWidth.setValue(7);
		LuxView.setBorderWidth(countryBorderWidth.getValue());
 		perAttackDeaths.setText(Integer.toString(5));
		perAttackClick_once.setSelected(true);
		armyAdvancement_manually.setSelected(true);
		whenShowCards.setSelectedIndex(1);
		explosions.setSelectedIndex(2);
		fullExplosions.setSelected(true);
		oneLessArmy.setSelected(true);
		useSound.setSelected(true);
		randomStartingPlayer.setSelected(true);
		isRanked.setSelected(true);
		autoplay.setSelected(false);
		shuffleState.setSelectedIndex(0);
		turnTimerSwitch.setSelected(false);
		// The seconds field is set to 120 even though the timer checkbox is switched off above.
		turnTimerWords.setText(Integer.toString(120));
		useCards.setSelected(true);
		cardSequence.setSelectedIndex(3);
		cardTransfer.setSelected(true);
		immediateCardCash.setSelected(true);
		continentSequence.setSelectedIndex(1);
		soundStartTurn.setSelected(true);
		soundActiveCountry.setSelected(true);
		soundArmies.setSelected(true);
		soundExplosions.setSelected(true);
		soundGameOver.setSelected(true);
		soundChat.setSelected(true);
		soundJoin.setSelected(true);
		soundAI.setSelected(true);
		volume.setValue(100);
		
		// Resets every SSCheckBoxBinding, including the five bound sound toggles and the bound
		// checkboxes on the Prefs tab.
		SSBindingControlManager.loadDefaults();
		
		// Re-derives the enabled states, since useSound, useCards, the timer switch and the radio
		// buttons were all changed.
		validateUI();
	}
}
