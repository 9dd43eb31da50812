/*
 * Builds and shows a frame for editing a map's descriptive settings, filling every field from the
 * MapEditor when the constructor runs. The constructor stacks the labelled rows top to bottom,
 * shows the window, and keeps each input in a field so that save can copy the values back when
 * Save is pressed. The army set combo and the empty-player field are created only when voxEnabled
 * is false, and save checks the same flag before reading them. Cancel and the window's close
 * button both dispose the frame without writing anything to the editor.
 */
package com.sellaza.lux.editor;

import com.sellaza.lux.gui.PluginLocalMemory;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApplicationGUI;
import com.sellaza.widgets.SSButton;
import com.sellaza.widgets.SSComboBox;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSOptionPane;
import com.sellaza.widgets.SSTextField;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;

public class EditorInfoPanel{

	// Displays itself when built
	// no need to keep a reference to an EditorInfoPanel object

	private SSFrame window;

	private SSTextField titleField;
	private SSTextField versionField;

	private SSTextField widthField;
	private SSTextField heightField;

	/**
	 * Holds "Black" followed by the local theme list; save writes its selected string back as the
	 * theme.
	 */
	private SSComboBox themeCombo;
	/**
	 * Stays null when the editor has voxEnabled set, because the constructor skips building it.
	 */
	private SSComboBox armyCombo;

	private SSTextField authorField;
	private SSTextField emailField;
	private SSTextField webpageField;
	/**
	 * Also left null in vox mode, so only save's guarded branch may read it.
	 */
	private SSTextField emptyPlayerField;

	private JTextArea desc;

	/**
	 * The left-aligned FlowLayout keeps the label at its preferred size against the left edge of
	 * its cell instead of stretching it.
	 */
	public static JPanel getJPanelAround(String text) {
		JPanel jpanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		jpanel.add( new JLabel(text, SwingConstants.LEFT) );
		return jpanel;
	}
	
	public static JPanel getJPanelAroundTextField() {
		JPanel jpanel = new JPanel();
		jpanel.add( new SSTextField(7) );
		return jpanel;
	}
	
	public static JPanel getJPanelAroundTextField(String startingText) {
		JPanel jpanel = new JPanel();
		jpanel.add( new SSTextField(startingText, 7) );
		return jpanel;
	}

	/**
	 * A default JPanel uses a centred FlowLayout, so c keeps its preferred size rather than
	 * filling the BorderLayout or GridLayout cell it is placed in.
	 */
	public static JPanel getJPanelAround(Component c) {
		JPanel jpanel = new JPanel();
		jpanel.add(c);
		return jpanel;
	}
	
	public EditorInfoPanel(final MapEditor editor, SSApplicationGUI luxconBridge) {
		
		// Build the layout
	 	
	 	JPanel contentPanel = new JPanel();
 		contentPanel.setLayout( new BoxLayout(contentPanel, BoxLayout.Y_AXIS) );
 		contentPanel.setBorder( BorderFactory.createEmptyBorder(15, 15, 15, 15));
    	
    	JPanel panel = new JPanel(new BorderLayout());
    	panel.add( getJPanelAround( Translator.getString("Title:")), BorderLayout.WEST );
    	// The assignment inside the argument stores the field for save while it is being wrapped
    	// for layout.
    	panel.add( getJPanelAround(titleField = new SSTextField(editor.getTitle(), 20) ), BorderLayout.CENTER );
    	contentPanel.add( panel );
    	
    	// GridLayout fills row by row: Version label, field and two blank labels make the first
    	// row, so Width and Height with their fields land together on the second.
    	JPanel topPanel = new JPanel(new GridLayout(2,4));
    	topPanel.add( getJPanelAround( Translator.getString("Version:") ) );
    	topPanel.add( getJPanelAround(versionField = new SSTextField(editor.getVersion(), 7)) );
    	topPanel.add(new JLabel(" "));
    	topPanel.add(new JLabel(" "));
    	topPanel.add( getJPanelAround( Translator.getString("Width:") ) );
    	topPanel.add( getJPanelAround(widthField = new SSTextField(editor.getBoardWidth(), 7)) );
    	topPanel.add( getJPanelAround( Translator.getString("Height:") ) );
    	topPanel.add( getJPanelAround(heightField = new SSTextField(editor.getBoardHeight(), 7)) );

    	contentPanel.add( topPanel );
    	
    	String[] themes = PluginLocalMemory.getLocalThemeList(false);
    	themeCombo = new SSComboBox(themes);
    	// Putting "Black" at index 0 makes it selectable even though it is not part of the local
    	// theme list.
    	themeCombo.insertItemAt("Black",0);
    	themeCombo.setMaximumRowCount(30);
    	// pick current theme
		String theTheme = editor.getTheme();
		// With no stored theme the default is "Black" for vox maps and "Ocean" otherwise.
		if (theTheme == null) {
			theTheme = (editor.voxEnabled ? "Black" : "Ocean");
		}
		themeCombo.setSelectedItem(theTheme);
    	
    	panel = new JPanel(new BorderLayout());
    	panel.add( getJPanelAround( Translator.getString("Theme")+":   "), BorderLayout.WEST );
    	panel.add( getJPanelAround(themeCombo), BorderLayout.CENTER );
    	contentPanel.add( panel );

		// The army set choices are offered only for non-vox maps; save skips them under the same
		// condition.
		if (editor.voxEnabled == false) {
			armyCombo = new SSComboBox();
			armyCombo.insertItemAt("Ancient",0);
			armyCombo.insertItemAt("Ancient-Oriental",1);
			armyCombo.insertItemAt("Medieval",2);
			armyCombo.insertItemAt("Colonial",3);
			armyCombo.insertItemAt("Pre-Modern",4);
			armyCombo.insertItemAt("Modern",5);
			armyCombo.insertItemAt("Future Mech",6);
			armyCombo.insertItemAt("Space Ships",7);
			armyCombo.insertItemAt("None",8);



			String theSet = editor.getArmySet();
			// A missing set or the value "Normal" both select index 5, which is "Modern".
			if (theSet == null || theSet.equals("Normal") ) {
				armyCombo.setSelectedIndex(5);
			} else {
				armyCombo.setSelectedItem(theSet);
			}
			
			panel = new JPanel(new BorderLayout());
			panel.add( getJPanelAround( Translator.getEditorString("ArmySet")+":   "), BorderLayout.WEST );
			panel.add( getJPanelAround(armyCombo), BorderLayout.CENTER );
			contentPanel.add( panel );
		}
    	
    	
    	panel = new JPanel(new BorderLayout());
    	panel.add( getJPanelAround( Translator.getString("Author")+":   "), BorderLayout.WEST );
    	panel.add( getJPanelAround(authorField = new SSTextField(editor.getAuthor(), 20)), BorderLayout.CENTER );
    	contentPanel.add( panel );
    	
    	panel = new JPanel(new BorderLayout());
    	panel.add( getJPanelAround( Translator.getString("Email")+":     "), BorderLayout.WEST );
    	panel.add( getJPanelAround(emailField = new SSTextField(editor.getEmail(), 20)), BorderLayout.CENTER );
		contentPanel.add( panel );
    	
    	panel = new JPanel(new BorderLayout());
    	panel.add( getJPanelAround( Translator.getString("Webpage:")), BorderLayout.WEST );
    	panel.add( getJPanelAround(webpageField = new SSTextField(editor.getWebpage(), 20)), BorderLayout.CENTER );
    	contentPanel.add( panel );
    	
    	contentPanel.add( getJPanelAround( Translator.getString("Description:") ) );
    	
		// Eight rows by 35 columns, with wrapping at word boundaries so long descriptions grow
		// downward inside the scroll pane.
		desc = new JTextArea(editor.getDescription(),8,35);
		desc.setLineWrap(true);
		desc.setWrapStyleWord(true);
		contentPanel.add( new JScrollPane(desc) );

		if (editor.voxEnabled == false) {
			panel = new JPanel(new BorderLayout());
			panel.add( getJPanelAround( Translator.getEditorString("emptyPlayerField")), BorderLayout.WEST );
			panel.add( getJPanelAround(emptyPlayerField = new SSTextField(editor.getEmptyPlayer(), 4)), BorderLayout.CENTER );
			contentPanel.add( panel );
		}


	 	SSButton cancelButton = new SSButton(Translator.getString("Cancel"));
	 	cancelButton.setPreferredWidth(100);
 		cancelButton.addActionListener( new ActionListener() {
 	 		// Cancel only closes the frame; nothing is written back to the editor.
 	 		public void actionPerformed(ActionEvent e) {	window.dispose();	} } );
 	 	JPanel buttonPanel = new JPanel(new FlowLayout());
 	 	buttonPanel.add( getJPanelAround(cancelButton) );
	 	
 		SSButton saveButton = new SSButton(Translator.getString("Save"));
 		saveButton.setPreferredWidth(100);
 		saveButton.addActionListener( new ActionListener() {
 	 		// save disposes the window only after the width and height parse, so a bad size leaves
 	 		// the frame open.
 	 		public void actionPerformed(ActionEvent e) {	save(editor);	} } );
 		buttonPanel.add( getJPanelAround(saveButton) );
 		contentPanel.add( buttonPanel );

		window = new SSFrame(Translator.getEditorString("SetMapInfo"));
		window.setLocationID("editorSave");
		window.setContentPane(contentPanel);
		window.setDefaultCloseOperation(SSFrame.DISPOSE_ON_CLOSE);
		// On Macintosh the frame gets the shared menu bar built by luxconBridge.
		if (SS.isMacintosh) {
		window.setJMenuBar( luxconBridge.makeCommonMenuBar(window) );
		}
		window.pack();
		window.show();
		// Making Save the default button lets Enter in any field trigger save.
		window.getRootPane().setDefaultButton(saveButton);
	}

	/**
	 * Copies every field into the editor, and the board size last. If the size cannot be parsed,
	 * the text values already written stay applied, changedSinceSave stays true, and the frame
	 * remains open for correction.
	 */
	private void save(MapEditor editor) {
		editor.changedSinceSave = true;
		editor.setBoardName(titleField.getText());
		editor.setVersion(versionField.getText());
		editor.setTheme(themeCombo.getSelectedString());
		editor.setAuthor(authorField.getText());
		editor.setEmail(emailField.getText());
		editor.setWebpage(webpageField.getText());
		editor.setDescription(desc.getText());

		if (editor.voxEnabled == false) {
			// armyCombo and emptyPlayerField exist only in this mode, so reading them outside the
			// check would fail.
			editor.setArmySet(armyCombo.getSelectedString());
			editor.setEmptyPlayer(emptyPlayerField.getText());
		}


		try {
			// Both numbers are parsed before setBoardSize runs; for width "800" and height "6x0"
			// the parse throws and the size is left unchanged. Any exception from setBoardSize is
			// reported with the same message.
			editor.setBoardSize(Integer.parseInt(widthField.getText()), Integer.parseInt(heightField.getText()) );
		} catch (Exception e) {
			SSOptionPane.showMessageDialog(window, Translator.getEditorString("The width and height must be integers."));
			return;
		}

		// Close the window
		window.dispose();
	}
}
