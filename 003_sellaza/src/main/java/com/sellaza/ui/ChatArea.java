/*
 * A Swing chat panel: a read-only styled transcript in a vertically scrolling pane, with a
 * one-line input field below it, shown either inside another container or in its own
 * PersistentFrame. Pressing Enter sends the trimmed text through the ChartObserver host, and an
 * empty field clicks the host's next button instead. Key presses in the field and transcript go to
 * the host for shortcut handling. Incoming text goes through the append methods into
 * insertFormatted, which filters words, turns URLs and backtick markup into embedded
 * HyperlinkLabel components, and recurses on the text that remains. release() removes listeners
 * and nulls most fields, so the panel is not usable after it.
 */
package com.sellaza.ui;

import java.awt.AWTException;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.tools.AppEnv;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Strings;

/**
 * WindowListener is used only for this panel's own pop-out frame, where just windowClosing acts.
 * ActionListener fires on Enter in the input field. KeyListener is registered on both the input
 * field and the transcript pane.
 */
public class ChatArea extends JPanel implements WindowListener, ActionListener,  KeyListener  {

	/**
	 * Null until openInWindow runs. Later openInWindow calls reuse it, and prepForDrawer2 and
	 * release dispose of it and clear it.
	 */
	private PersistentFrame window;
	public AddressField inputField;
	public JTextPane textPane;
	private AbstractDocument document;
	private JScrollPane scrollPane;
	/**
	 * Holds the last message sent, after truncation. The Up arrow restores it into an empty input
	 * field.
	 */
	private String lastMessage;
	/**
	 * Set when playerName is the literal "teamchat", or by enableTeamChat. While set,
	 * actionPerformed prefixes messages that are not commands with "/t ".
	 */
	private boolean teamChat = false;
	
	/**
	 * Character cap that the MaxLengthFilter enforces on the transcript document.
	 */
	private final int maxDocumentLength = 130000;

	private ChartObserver host;

	/**
	 * Lines that begin with this name followed by a colon are exempt from the word filter.
	 */
	private String playerName;

	private static final String NEWLINE = "\n";
	/**
	 * Every other style is built from this set, so each starts with its attributes; no attributes
	 * are put on it here.
	 */
	private static final SimpleAttributeSet baseStyle = new SimpleAttributeSet();
	public static final SimpleAttributeSet italicStyle = new SimpleAttributeSet(baseStyle);
	public static final SimpleAttributeSet redStyle  = new SimpleAttributeSet( baseStyle );
	public static final SimpleAttributeSet greenStyle   = new SimpleAttributeSet( baseStyle );
	public static final SimpleAttributeSet darkGreenStyle   = new SimpleAttributeSet( baseStyle );
	public static final SimpleAttributeSet lightGreenStyle   = new SimpleAttributeSet( baseStyle );
	public static final SimpleAttributeSet blueStyle  = new SimpleAttributeSet( baseStyle );
	
	public static final int STYLE_PLAIN = 0;
	public static final int STYLE_ITALIC = 1;
	
	/**
	 * A block glyph and a space, inserted in a chosen colour as a line marker; Mac uses a
	 * different block character.
	 */
	private final String blockPrefix = AppEnv.isMac?"\u2589 ":"\u2588 ";
	/**
	 * Compiled once in the static block and matched case-insensitively anywhere in a line.
	 */
	private static Pattern filterPattern;
	/**
	 * When non-null, logLine copies each inserted piece of text here, with links written as
	 * [url=target]text[/url]. release flushes it.
	 */
	private PrintWriter logWriter;
	
	static {
		StyleConstants.setItalic(italicStyle, true);
		StyleConstants.setForeground(redStyle, new Color(200,20,20));
		StyleConstants.setForeground(greenStyle, new Color(20,100,20));
		StyleConstants.setForeground(blueStyle, new Color(20,20,200));
		StyleConstants.setForeground(lightGreenStyle, new Color(20,200,20));
		
		StyleConstants.setForeground(darkGreenStyle, new Color(24,124,12));
		
		
		// The character classes let one pattern match several spellings. insertFormatted replaces
		// every match with a fixed word.
		filterPattern = Pattern.compile("n[il1|!]gg[e3]r", Pattern.CASE_INSENSITIVE);
	}

	public ChatArea(ChartObserver host, String playerName) {
		this.host = host;
		this.playerName = playerName;
		
		this.setLayout(new BorderLayout());
		
		textPane = new JTextPane();
		textPane.setCaretPosition(0);
		textPane.setBorder(BorderFactory.createEmptyBorder(2,4,0,2));
		
		// Limit the maximum text size to prevent endless lag increases
		StyledDocument sdoc = textPane.getStyledDocument();
		// Only an AbstractDocument accepts a DocumentFilter. Otherwise document stays null, and
		// insertFormatted then drops all text without inserting it.
		if ( sdoc instanceof AbstractDocument ) {
			document = (AbstractDocument)sdoc;
			document.setDocumentFilter(new MaxLengthFilter( maxDocumentLength ));
		} else {
			System.err.println("Text pane's document isn't an AbstractDocument!");
		}
		// Users cannot type into the transcript. The panel's own code still adds text through
		// document.insertString.
		textPane.setEditable(false);
		
		scrollPane = new JScrollPane(textPane);
		scrollPane.setPreferredSize(new Dimension(350, 100));
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

		this.add(scrollPane, BorderLayout.CENTER);
		
		inputField = new AddressField("", 50);
		// The player name "teamchat" marks a team-only chat panel rather than a real player.
		if( playerName.equals("teamchat") ) {
			teamChat = true;
		}
		if( teamChat ){
			new PlaceholderHandler(inputField, " " + Strings.get("teamchatghost"));
		} else if (AppConfig.isVox) {
			new PlaceholderHandler(inputField, " " + Strings.get("allchatghost"));
		}
		
		if( AppEnv.isMac && !AppConfig.isVox ) {
			inputField.setNativeLook(true);
		} else {
			inputField.setNativeLook(false);
		}
		if (AppEnv.useCustomFont) {
			inputField.setFont(FontFactory.getChatFont());
			textPane.setFont(FontFactory.getChatFont());
		} else if( !AppEnv.isMac ) {
			inputField.setFont( GraphicsUtil.getFont(12) );
		}
		if (AppConfig.isVox) {
			// Both branches cap the field's maximum height at 25 pixels; the Vox build also halves
			// the maximum width.
			inputField.setMaximumSize(new Dimension((int)inputField.getMaximumSize().getWidth()/2, 25));
		} else {
			inputField.setMaximumSize(new Dimension((int)inputField.getMaximumSize().getWidth(), 25));
		}
		
		inputField.addActionListener(this);
		inputField.addKeyListener(this);
		textPane.addKeyListener(this);
		
		if (!AppConfig.isVox) {
			// With traversal keys off, Tab no longer moves focus. It reaches keyReleased, which
			// uses it for host text completion.
			inputField.setFocusTraversalKeysEnabled(false);
		}
		this.add(inputField, BorderLayout.SOUTH);
	}
	
	/**
	 * Tries stronger steps in turn: raise the game frame (not in Vox), request focus, on Mac flash
	 * a throwaway frame and cycle focus, post a real Tab key, then cycle focus six more times on
	 * the event queue.
	 */
	public void focusChatField() {
		System.out.println("SSChatArea.focusChatField() - hasFocus:" + inputField.hasFocus()
				+ " - isRequestFocusEnabled:" + inputField.isRequestFocusEnabled());
		
		// Bring frame to the front before moving focus
		try {
			if (!AppConfig.isVox) {
				// Assumes the host's controller is a GameControllerGUI. Any exception here,
				// including a failed cast, is printed and the focus attempts go on.
				GameControllerGUI gameController = (GameControllerGUI) host.getGameController();
				
				gameController.gameFrame.toFront();
				gameController.gameFrame.requestFocus();
				
				System.out.println("control.boardWindow isFocused:" + gameController.gameFrame.isFocused() + " - isFocusableWindow:"
						+ gameController.gameFrame.isFocusableWindow());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if( ! inputField.hasFocus() ) {
			
			if( ! inputField.isRequestFocusEnabled() ) {
				inputField.setRequestFocusEnabled( true  );
			}
			inputField.requestFocus();
			inputField.requestFocusInWindow();
		}
		
		// Mac fallback: a temporary frame is shown, raised, lowered, hidden and disposed, then
		// focus moves forward three times.
		if( ! inputField.hasFocus() && AppEnv.isMac ) {
			System.out.println("FAILED to focus chat field !!! Attempt plan B");
			PersistentFrame f = new PersistentFrame("Focus change Window");
			f.setDefaultCloseOperation(PersistentFrame.DISPOSE_ON_CLOSE);
			f.show();
			f.toFront();
			f.toBack();
			f.hide();
			f.dispose();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
			KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
		}
		// Simulate a tab key press to move the focus
		try {
			// Robot sends an operating-system-level Tab. Where the field has traversal keys
			// disabled, that Tab reaches keyReleased and triggers completion. If the Robot cannot
			// be created, the AWTException is only printed.
			Robot r = new Robot();
			r.keyPress(KeyEvent.VK_TAB);
			r.keyRelease(KeyEvent.VK_TAB);
		} catch (AWTException e) {
			e.printStackTrace();
		}
		
		// Runs after the events already queued, including the synthetic Tab, and moves focus
		// forward six times.
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				try {
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
					KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * The field is cleared before anything else. Empty text clicks the host's next button, and any
	 * error from that is printed.
	 */
	public void actionPerformed(ActionEvent ae) {
		String message = inputField.getText().trim();
		inputField.setText("");
		if( "".equals(message) ) {
			try {
				JButton nextButton = host.getNextButton();
				if( nextButton != null ) {
					nextButton.doClick();
				}
			} catch (Throwable t ) {
				t.printStackTrace();
			}
			return;
		}
		// Limit to 900 characters
		if( message.length() > 900 ) {
			message = message.substring( 0, 900 );
		}
		lastMessage = message;
		// Example: "hi" is sent as "/t hi", while "/w bob" is sent unchanged because it already
		// starts with a slash.
		if( teamChat && ! message.startsWith("/")) {
			host.sendChat("/t " + message);
		} else {
			host.sendChat( message );
		}
	}



	/**
	 * The frame is created once and remembers its size and position under fixed keys. As a
	 * listener it forwards closing to the host. On Mac the menu bar is rebuilt on every call.
	 * Setting this panel as the content pane moves it out of its previous parent.
	 */
	public void openInWindow(String title) {
		AppEnv.log( "goSolo()", 5);
		if( window == null ) {
			window = new PersistentFrame();
			window.setSizeKey("chatWindowResize");
			window.setDefaultCloseOperation(PersistentFrame.DISPOSE_ON_CLOSE);
			window.setPositionKey("Chat");
			window.addWindowListener(this);
		}
		if( AppEnv.isMac ) {
			window.setJMenuBar(host.createMenuBar(window));
		}
		window.setContentPane(this);
		window.setTitle(title);
		window.pack();
		window.show();
	}

	/**
	 * Focuses first. If a pop-out window exists, it is made unfocusable and hidden, then its
	 * content is swapped for an empty panel so this ChatArea is detached and can be placed
	 * elsewhere. Focus is tried again after the teardown events are processed.
	 */
	public void prepForDrawer2() {
		// Hide and dispose the separate chat window
		AppEnv.log( "prepForDrawer()", 5);
		
		// Focus the input field
		focusChatField();
		if( window != null ) {
			window.setFocusableWindowState(false);
			window.hide();
			window.setContentPane(new JPanel());
			window.dispose();
			window = null;
		}
		SwingUtilities.invokeLater(new Runnable() {

			public void run() {
				Thread.yield();
				focusChatField();
			}
			
		});
	}
	
	public void append( String s ) {
		appendStyled(s, STYLE_PLAIN);
	}
	public void appendColored( String s, Color color ) {
		appendColoredBlock(s, color, false );
	}
	/**
	 * Inserts a coloured marker, then the text in plain style with a newline. With addEnd, a
	 * second marker goes at length minus one, just before that trailing newline, so the line reads
	 * marker, text, marker.
	 */
	public void appendColoredBlock( String s, Color color, boolean addEnd ) {
		SimpleAttributeSet coloredStyle = new SimpleAttributeSet( baseStyle );
		StyleConstants.setForeground( coloredStyle, color );

		try {
			document.insertString(document.getLength(),  blockPrefix, coloredStyle );
		} catch (Exception e) {
			e.printStackTrace();
		}
		appendStyled(s, STYLE_PLAIN);
		if( addEnd ) {
			try {
				document.insertString(document.getLength() - 1,  blockPrefix, coloredStyle );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Unknown style codes are logged, and baseStyle is used for them.
	 */
	public void appendStyled( String s, int style ) {
		SimpleAttributeSet thisStyle = baseStyle;
		
		if( style == STYLE_PLAIN ) {
			thisStyle = baseStyle;
		} else if ( style == STYLE_ITALIC ) {
			thisStyle = italicStyle;
		} else {
			// unknown style code
			AppEnv.log( "UNKNOWN styleCode IN CHAT: " + style );
		}
		
		JScrollBar bar = scrollPane.getVerticalScrollBar();
		// The check runs before inserting, because inserting raises the maximum. Example: maximum
		// 1000 and height 200, value 790 gives 1008 > 1000, so it scrolls; value 700 gives 918, so
		// a reader looking at older text is not moved. Zero height means the bar is not laid out
		// yet.
		if( bar.getValue() + bar.getHeight() + 18 > bar.getMaximum() || bar.getHeight() == 0) {
			insertFormatted(s + NEWLINE, thisStyle);
			
			// Deferred so the caret moves only after the inserted text is in the document's
			// length.
			SwingUtilities.invokeLater(scrollToBottom);

		} else {
			insertFormatted(s + NEWLINE, thisStyle);
		}
		
	}

	/**
	 * Applies the same auto-scroll rule as appendStyled, but with a caller-supplied style.
	 */
	public void appendAndScroll( String s, SimpleAttributeSet style ) {
		JScrollBar bar = scrollPane.getVerticalScrollBar();
		if( bar.getValue() + bar.getHeight() + 18 > bar.getMaximum() || bar.getHeight() == 0) {
			insertFormatted(s + NEWLINE, style);
			
			SwingUtilities.invokeLater(scrollToBottom);

		} else {
			insertFormatted(s + NEWLINE, style);
		}
	}

	/**
	 * Inserts the coloured marker only, with no newline. appendColoredStyled then adds the text
	 * after it.
	 */
	private void insertColorBlock( Color color) {
		SimpleAttributeSet coloredStyle = new SimpleAttributeSet( baseStyle );
		StyleConstants.setForeground( coloredStyle, color );
		try {
			document.insertString(document.getLength(),  blockPrefix, coloredStyle );
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * A null colour skips the marker.
	 */
	public void appendColoredStyled( String s, Color color, SimpleAttributeSet style ) {
		if( color != null ) {
			insertColorBlock(color);
		}
		appendAndScroll(s, style);
	}
	
	
	private void logLine( String s ) {
		if( logWriter != null ) { 
			logWriter.print( s );
		}
	}
	
	/**
	 * Each call handles the first link it finds. The text before the link and the text after it go
	 * back through this method, so several links on one line are all handled.
	 */
	private void insertFormatted( final String s, SimpleAttributeSet style ) {
		if( document == null ) {
			return;
		}
		
		//filter swearing and slurs
		String filteredString = s;
		// The exemption needs the exact "name:" prefix. Every other line has all matches replaced.
		if(!s.startsWith(playerName + ":"))	{   //allow player to swear in his own voice
			Matcher m = filterPattern.matcher(s);
			filteredString = m.replaceAll("ninny");
		}
		
		try {
			// search for various URLs
			String lowerStr = filteredString.toLowerCase();
			int startPos = lowerStr.indexOf("http://");
			if( startPos == -1 ) {
				startPos = lowerStr.indexOf("https://");
			}
			if( startPos == -1 ) {
				// last chance, see if they only did www
				startPos = lowerStr.indexOf("www.");
			}
			if( startPos != -1 ) {
				// Insert pre-url text first
				insertFormatted( filteredString.substring( 0, startPos), style);
				// now find where the url ends (and where the post-url text starts)
				int spacePos = filteredString.indexOf(' ', startPos);
				String urlString;
				String postString;
				// The append methods add a newline, so a URL with no later space normally ends at
				// that newline, and the remaining text starts with it.
				if( spacePos == -1 ) {
					// it ends at the newline
					spacePos = filteredString.indexOf('\n', startPos);
					if( spacePos == -1 ) {
						// no newline either, the url runs to the end of the string
						urlString = filteredString.substring( startPos);
						postString = null;
					} else {
						urlString = filteredString.substring( startPos, spacePos);
						postString = filteredString.substring( spacePos);
					}
					
				} else {
					urlString = filteredString.substring( startPos, spacePos);
					postString = filteredString.substring( spacePos);
				}
				// The component attribute makes the pane show the label in place of the inserted
				// label.toString() text. Those characters still count toward the document length
				// and getLastText.
				HyperlinkLabel label = new HyperlinkLabel( urlString );
				label.setAlignmentY( 0.8f );
				SimpleAttributeSet coloredStyle = new SimpleAttributeSet( baseStyle );
				StyleConstants.setComponent( coloredStyle, label );
				document.insertString(document.getLength(),  label.toString(), coloredStyle );
				logLine( urlString );

				// Print remaining text (recursively call ourselves if there is text left)
				if( postString != null ) {
					insertFormatted( postString, style);
				}
			} else {
				// no URLs in the text, look for backtick links
				int firstTickPos = filteredString.indexOf( '`');
				// A backtick is left as plain text when none exists, when fewer than two
				// characters follow it, or when a slash follows it. Example: "`\n" stays plain,
				// while "`a\n" becomes a name link. The whole remaining text is then inserted as
				// is.
				if( firstTickPos== -1 || firstTickPos + 2 >= filteredString.length() ||
						"/".equals(filteredString.substring(firstTickPos + 1, firstTickPos + 2))) {
					// no link found, insert the text as is
					if( document != null ) {
						document.insertString(document.getLength(),  filteredString, style);
						logLine( filteredString );
					}
				} else {
					// found a `, it could be the first of two ``, find a possible ending `
					insertFormatted( filteredString.substring(0, firstTickPos), style);

					// go for the next character:
					//  - if its another `, the text up to the next ` is a site path and
					//          the text up to the third ` is the link text
					//  - otherwise, it is a player name linking to their rankings page
					if( filteredString.charAt(firstTickPos + 1 ) == '`') {
						// looks like double ``...  look for closing
						int secondTickPos = filteredString.indexOf('`', firstTickPos + 2);
						// With no closing tick, or an empty path ("```"), the first tick is
						// dropped and the rest is reprocessed. For example, "``x" is reprocessed
						// as "`x", which becomes a single-tick name link.
						if( secondTickPos == -1 || secondTickPos == (firstTickPos + 2)) {
							// no second tick found, do the rest of the text
							insertFormatted( filteredString.substring(firstTickPos + 1 ), style);
						} else {
							// Example: "``help`Help page` rest" gives cmd "help", link text "Help
							// page", and " rest" is recursed. The link target is a fixed site base
							// with cmd appended.
							String cmd = filteredString.substring( firstTickPos + 2, secondTickPos );
							
							// the text between the second and third ` is the link text
							int thirdTickPos = filteredString.indexOf('`', secondTickPos +1);
							if( thirdTickPos == -1 ) {
								insertFormatted( filteredString.substring(firstTickPos + 1 ), style);
							} else {
								String text = filteredString.substring( secondTickPos + 1, thirdTickPos );
								HyperlinkLabel label = new HyperlinkLabel( "https://games.example/" + cmd, text );
								label.setAlignmentY( 0.8f );
								SimpleAttributeSet coloredStyle = new SimpleAttributeSet( baseStyle );
								StyleConstants.setComponent( coloredStyle, label );
								document.insertString(document.getLength(),  label.toString(), coloredStyle );
								logLine( "[url=https://games.example/" + cmd + "]" + text + "[/url]");
								// do the rest of the text
								insertFormatted( filteredString.substring(thirdTickPos + 1 ), style);
							}
						}
					} else {
						// single tick, the player name ends at a second tick or a space
						int secondTickPos = filteredString.indexOf('`', firstTickPos + 1 );
						// A later backtick anywhere in the text wins over an earlier space.
						// Example: "`bob said" links "bob" and keeps " said", while "`bob`: hi"
						// links "bob" and keeps ": hi".
						int spacePos = filteredString.indexOf(' ', firstTickPos);
						
						int cmdEnd = secondTickPos == -1 ? spacePos : secondTickPos;
						if( cmdEnd == -1 ) {
							// it ends at the newline (or EOF)
							int newlinePos = filteredString.indexOf('\n', firstTickPos);
							if( newlinePos == -1 ) {
								// no newline either, the name runs to the end of the string
								String urlString = filteredString.substring( firstTickPos + 1 );
								HyperlinkLabel label = new HyperlinkLabel(
										"https://games.example/"+AppConfig.getVariantKey()+"/rankings/user/" + URLEncoder.encode( urlString, "UTF-8"),	urlString);
								label.setAlignmentY( 0.8f );
								SimpleAttributeSet coloredStyle = new SimpleAttributeSet( baseStyle );
								StyleConstants.setComponent( coloredStyle, label );
								document.insertString(document.getLength(),  label.toString(), coloredStyle );
								logLine( "[url=https://games.example/"+AppConfig.getVariantKey()+"/rankings/user/" + URLEncoder.encode( urlString, "UTF-8") + "]" + urlString + "[/url]" );
								// don't do the post string, we hit the end
							} else {
								// The name stops before the newline, and the remainder starts at
								// the newline, so the line break is kept.
								String urlString = filteredString.substring( firstTickPos + 1, newlinePos );
								HyperlinkLabel label = new HyperlinkLabel(
										"https://games.example/"+AppConfig.getVariantKey()+"/rankings/user/" + URLEncoder.encode( urlString, "UTF-8"),	urlString);
								label.setAlignmentY( 0.8f );
								SimpleAttributeSet coloredStyle = new SimpleAttributeSet( baseStyle );
								StyleConstants.setComponent( coloredStyle, label );
								document.insertString(document.getLength(),  label.toString(), coloredStyle );
								logLine( "[url=https://games.example/"+AppConfig.getVariantKey()+"/rankings/user/" + URLEncoder.encode( urlString, "UTF-8") + "]" + urlString + "[/url]" );
								// append the rest (newline onwards)
								insertFormatted( filteredString.substring( newlinePos ), style);
							}
						} else {
							String cmd;
							String cmdLabel;
							String postString;
							if( secondTickPos == -1 ) {
								cmd = filteredString.substring( firstTickPos + 1,  spacePos );
								cmdLabel = cmd;
								postString = filteredString.substring( spacePos );
							} else {
								// the closing tick is dropped from the remaining text
								cmd = filteredString.substring( firstTickPos + 1, secondTickPos );
								cmdLabel = cmd;
								postString = filteredString.substring( secondTickPos + 1 );
							}
							// do the url link
							HyperlinkLabel label = new HyperlinkLabel(
									"https://games.example/"+AppConfig.getVariantKey()+"/rankings/user/" + URLEncoder.encode( cmd, "UTF-8"),	cmdLabel);
							label.setAlignmentY( 0.8f );
							SimpleAttributeSet coloredStyle = new SimpleAttributeSet( baseStyle );
							StyleConstants.setComponent( coloredStyle, label );
							document.insertString(document.getLength(),  label.toString(), coloredStyle );
							logLine( "[url=https://games.example/"+AppConfig.getVariantKey()+"/rankings/user/" + URLEncoder.encode( cmd, "UTF-8") + "]" + cmdLabel + "[/url]" );
							// do the post link
							insertFormatted( postString, style);
						}
					}
				}


			}
		} catch (Throwable t ) {
			AppEnv.log( "Exception while printing in the chat area: " + t );
			t.printStackTrace();
		}
		
	}
	
    /**
     * The host check covers events that arrive after release has cleared host.
     */
    public void windowClosing(WindowEvent e) {
    	if( host != null ) {
    		host.chatWindowClosing(e);
    	}
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowDeactivated(WindowEvent e) {
	}
	
	/**
	 * Reports opaque whatever setOpaque was given.
	 */
	public boolean isOpaque() {
	return true;
	}
	
	/**
	 * Moving the caret to the end makes the pane scroll there. A run queued before release still
	 * executes, and it returns early because release nulls scrollPane.
	 */
	public Runnable scrollToBottom = new Runnable() {
		public void run() {
			try {
				if( scrollPane == null ) {
					return;
				}
				JScrollBar bar = scrollPane.getVerticalScrollBar();
				textPane.setCaretPosition( textPane.getDocument().getLength() );
			} catch (Throwable t) {
				AppEnv.log( "Exception while scrolling down the chat area: " + t );
				t.printStackTrace();
			}
		}
	};
	
	
	
	/**
	 * Flushes the log, detaches the components, frees the pop-out frame's menu bar and disposes
	 * the frame, then drops references. Later key, focus and append calls dereference the nulled
	 * fields, so they belong before this call.
	 */
	public void release() {
		if (logWriter != null) {
			logWriter.flush();
		}
		remove( scrollPane);
		remove( inputField );
		if( window != null ) {
			window.removeWindowListener(this);
			FontFactory.release(window.getJMenuBar());
			window.setJMenuBar(null);
			window.setMenuBar(null);
			window.setContentPane(new JPanel());
			window.dispose();
		}
		window = null;
		host = null;
		textPane.removeKeyListener(this);
		textPane = null;
		scrollPane = null;
		document = null;
		FontFactory.removeListeners(inputField);
		FontFactory.release(inputField);
		inputField = null;
		scrollToBottom = null;
	}

	public PersistentFrame getWindow() {
		return window;
	}
	
	/**
	 * Digits 1 to 9 map to themselves, Z to 99, backquote to 98, and any other key to -1. The
	 * value is shared with the host and used in keyReleased.
	 */
	private int pendingKey = 0;
	
	public void keyPressed(KeyEvent ke) {
		if( ke.getKeyCode() == KeyEvent.VK_1) {
			pendingKey = 1;
		} else if( ke.getKeyCode() == KeyEvent.VK_2) {
			pendingKey = 2;
		} else if( ke.getKeyCode() == KeyEvent.VK_3) {
			pendingKey = 3;
		} else if( ke.getKeyCode() == KeyEvent.VK_4) {
			pendingKey = 4;
		} else if( ke.getKeyCode() == KeyEvent.VK_5) {
			pendingKey = 5;
		} else if( ke.getKeyCode() == KeyEvent.VK_6) {
			pendingKey = 6;
		} else if( ke.getKeyCode() == KeyEvent.VK_7) {
			pendingKey = 7;
		} else if( ke.getKeyCode() == KeyEvent.VK_8) {
			pendingKey = 8;
		} else if( ke.getKeyCode() == KeyEvent.VK_9) {
			pendingKey = 9;
		} else if( ke.getKeyCode() == KeyEvent.VK_Z) {
			pendingKey = 99;
		} else if( ke.getKeyCode() == KeyEvent.VK_BACK_QUOTE) {
			pendingKey = 98;
		} else {
			pendingKey = -1;
		}
		host.setPendingKey( pendingKey );
		host.handleChatKey( ke );
		
	}

	public void keyTyped(KeyEvent ke) {
	}

	public void keyReleased(KeyEvent ke) {

		// After a mapped key in shortcut or hotkey mode, trailing copies of its character are
		// stripped so the shortcut leaves no text. Example: "hi33" with key 3 becomes "hi".
		// pendingKey is reset even when neither mode is active.
		if( pendingKey > 0 ) {
			// look for typing this disabled key into the text, and remove it if found
			// it would only appear at the end
			String key = ( pendingKey == 99 ? "z" : (pendingKey == 98 ? "`" : ""+pendingKey) );
			pendingKey = -1;
			host.setPendingKey( pendingKey );
			
			if( host.isShortcutModeActive() || host.isHotkeyModeActive() ) {
				String curText = inputField.getText();
				while( curText.endsWith( key ) ) {
					curText = curText.substring(0, curText.length() - 1);
				}
				inputField.setText( curText );
			}
		}
		
		// See if this was tab or escape
		if( ke.getKeyCode() == KeyEvent.VK_ESCAPE || ke.getKeyCode() == KeyEvent.VK_TAB ) {
			if( ke.getKeyCode() == KeyEvent.VK_ESCAPE ) {
				host.onChatEscape();
			}
			String text = inputField.getText();
			String newText = host.completeChatText( text );
			if( ! newText.equals( inputField.getText() ) ) {
				inputField.setText( newText );
			}
		} else if(ke.getKeyCode() == KeyEvent.VK_UP) {
			String text = inputField.getText();
			if( "".equals(text.trim() )) {
				inputField.setText(lastMessage);
			}
		}
		// In the Vox build the host also receives key releases, not just presses.
		if( AppConfig.isVox ) {
			host.handleChatKey( ke );
		}
			
	}
	
	public String getRecentText() {
		return getLastText( 2000 );
	}

	/**
	 * The count is clamped to the document length. Example: a 500-character document asked for
	 * 2000 returns all 500. On failure it returns the exception's text instead of chat text.
	 */
	public String getLastText( int charCount ) {
		try {
			charCount = Math.min( document.getLength(), charCount );
			return document.getText( document.getLength() - charCount, charCount);
		} catch (Exception e) {
			return e.toString();
		}
	}

	/**
	 * Affects later sends only; the placeholder chosen in the constructor stays as it was.
	 */
	public void enableTeamChat() {
		teamChat = true;
	}
	
}
