/*
 * Chat panel with a read-only styled text pane in a scroll pane, which shows the log, and a text
 * field below it that takes input. Entered commands, key presses, completion requests and the solo
 * window's close request all go to the SSChatAreaParent. Every println variant ends in print.
 * print runs a pattern replacement, turns web addresses and backtick references into embedded
 * SSLink components, and appends the rest with a style. It also copies the text to chatLogFileOut
 * when that is set. goSolo can place the panel in its own frame, and kill releases the window,
 * listeners and document.
 */
package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.SwingTool;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.AbstractDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Serves as its own listener for the input field's actions and keys and for the solo window's
 * events.
 */
public class SSChatArea extends JPanel implements WindowListener,
		java.awt.event.ActionListener, java.awt.event.KeyListener {
	/**
	 * Created lazily by goSolo and then reused; null before that and after kill.
	 */
	private SSFrame chatWindow;
	public SSTextField chatField;

	public JTextPane textPane;
	private AbstractDocument doc;
	private JScrollPane scroller;
	/**
	 * Most recent nonblank command sent to the parent, after truncation; the Up arrow in an empty
	 * field brings it back.
	 */
	private String lastCommand;
	/**
	 * Character limit handed to the DocumentSizeFilter installed on the document.
	 */
	private final int MAX_CHARACTERS = 130000;

	private SSChatAreaParent parent;
	/**
	 * Lines that begin with this name followed by a colon skip the pattern replacement in print.
	 */
	private String userName;
	private static final String newline = "\n";

	public SSChatArea(SSChatAreaParent parent, String userName) {
		this.parent = parent;
		this.userName = userName;

		// Set up the main containing panel.
		setLayout(new BorderLayout());

		textPane = new JTextPane();
		textPane.setCaretPosition(0);
		// A small gap along the top and left sides, for space.
		textPane.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 2));

		// Set up the JTextPane so we can get an AbstractDocument for it.
		StyledDocument styledDoc = textPane.getStyledDocument();
		// If the styled document is not an AbstractDocument, doc stays null and every later print
		// returns without showing anything.
		if (styledDoc instanceof AbstractDocument) {
			doc = (AbstractDocument) styledDoc;
			doc.setDocumentFilter(new DocumentSizeFilter(MAX_CHARACTERS));
		} else {
			System.err.println("Text pane's document isn't an AbstractDocument!");
		}

		// Make the text pane unchangable.
		textPane.setEditable(false);

		// The text pane is put into a scroll pane at the center of this panel.
		scroller = new JScrollPane(textPane);
		scroller.setPreferredSize(new Dimension(350, 100));
		// With horizontal scrolling turned off, long lines wrap inside the pane.
		scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		add(scroller, BorderLayout.CENTER);

		chatField = new SSTextField("", 50);
		chatField.setDrawGrowBox(SS.isMacintosh);
		if (!SS.isMacintosh && !SS.isVista) {
			chatField.setFont(GraphicsTool.getDejaFontSized(12));
		}
		chatField.setMaximumSize(new Dimension((int) chatField.getMaximumSize()
				.getWidth(), 25));
		chatField.addActionListener(this);
		chatField.addKeyListener(this);
		// With focus traversal keys turned off, Tab reaches keyReleased as an ordinary key event
		// and triggers name completion instead of moving focus.
		chatField.setFocusTraversalKeysEnabled(false);
		add(chatField, BorderLayout.SOUTH);
	}

	/**
	 * Asks for focus only when the field lacks it, first re-enabling focus requests if they were
	 * turned off.
	 */
	public void focusChatField() {
		if (chatField.hasFocus() == false) {
			if (chatField.isRequestFocusEnabled() == false) {
				chatField.setRequestFocusEnabled(true);
			}
			chatField.requestFocus();
		}
	}

	// If the user types a command in the chat input field, or otherwise
	// causes it to resolve (like pressing return in the text field,
	// instead of the default button),
	// then this method is called.
	public void actionPerformed(java.awt.event.ActionEvent event) {
		// The text is trimmed before the empty check, so a field holding only spaces presses the
		// parent's default button instead of sending a command.
		String chat = chatField.getText().trim();
		chatField.setText("");
		if ("".equals(chat)) {
			// Is there a default button to press?
			try {
				JButton defaultButton = parent.getDefaultButton();
				if (defaultButton != null) {
					defaultButton.doClick();
				}
			} catch (Throwable t) {
				// Any failure in the parent's button lookup or click is printed and swallowed, so
				// the empty-input path never throws out of the handler.
				t.printStackTrace();
			}
			return;
		}
		// Commands are capped at 900 characters; a 1000-character entry sends only its first 900.
		if (chat.length() > 900)
			chat = chat.substring(0, 900);

		lastCommand = chat;
		parent.dealWithCommand(chat);
	}

	/**
	 * Creates and configures the frame only on the first call; later calls reuse it, fetch the Mac
	 * menu bar again, reinstall this panel as content, then retitle, pack and show it.
	 */
	public void goSolo(String windowTitle) {
		if (chatWindow == null) {
			chatWindow = new SSFrame();
			chatWindow.setResizeID("chatWindowResize");
			// Closing does nothing by itself; the request reaches windowClosing, which hands the
			// decision to the parent.
			chatWindow.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			chatWindow.setLocationID("Chat");
			chatWindow.addWindowListener(this);
		}
		if (SS.isMacintosh) {
			chatWindow.setJMenuBar(parent.getJMenuBarForChatArea(chatWindow));
		}
		chatWindow.setContentPane(this);
		chatWindow.setTitle(windowTitle);
		chatWindow.pack();
		chatWindow.show();
	}

	/**
	 * Hides the solo window, if one exists, without disposing it, so goSolo can show it again.
	 */
	public void prepForDrawer() {
		if (chatWindow != null)
			chatWindow.hide();
	}

	/**
	 * normalStyle holds no attributes; each set below copies it and then gets one attribute in a
	 * static block.
	 */
	private static final SimpleAttributeSet normalStyle = new SimpleAttributeSet();

	public static final SimpleAttributeSet emoteStyle = new SimpleAttributeSet(
			normalStyle);
	public static final SimpleAttributeSet heartStyle = new SimpleAttributeSet(
			normalStyle);

	static {
		StyleConstants.setItalic(emoteStyle, true);
		StyleConstants.setForeground(heartStyle, new Color(200, 20, 20));
	}

	public static final SimpleAttributeSet singStyle = new SimpleAttributeSet(
			normalStyle);
	static {
		StyleConstants.setForeground(singStyle, new Color(20, 100, 20));
	}

	public static final SimpleAttributeSet zemoteStyle = new SimpleAttributeSet(
			normalStyle);
	static {
		StyleConstants.setForeground(zemoteStyle, new Color(20, 20, 200));
	}

	/**
	 * println(String, int) recognises only these two codes; any other value is logged and shown in
	 * the normal style.
	 */
	public static final int normalStyleCode = 0;
	public static final int emoteStyleCode = 1;

	public void println(String line) {
		println(line, normalStyleCode);
	}

	/**
	 * Block character plus a space, used as a colored marker; the character differs on Macintosh.
	 */
	private final String colorBlock = SS.isMacintosh ? "\u2589 " : "\u2588 ";

	public void println(String line, Color blockColor) {
		println(line, blockColor, false);
	}

	/**
	 * The trailing block is inserted one character before the document end. That puts it ahead of
	 * the newline println appended.
	 */
	public void println(String line, Color blockColor, boolean doubleSided) {
		// A fresh attribute set is built per call, so the block color never leaks into
		// normalStyle.
		SimpleAttributeSet colored = new SimpleAttributeSet(normalStyle);
		StyleConstants.setForeground(colored, blockColor);
		try {
			doc.insertString(doc.getLength(), colorBlock, colored);
		} catch (Exception e) {
			e.printStackTrace();
		}

		println(line, normalStyleCode);

		if (doubleSided) {
			try {
				// Example: after the first block and "hi\n" are appended, inserting one before the
				// end gives block, "hi", block, newline.
				doc.insertString(doc.getLength() - 1, colorBlock, colored);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Case-insensitive pattern whose matches print replaces with a fixed word.
	 */
	private static Pattern racismRegex = Pattern.compile("n[il1|!]gg[e3]r",
			Pattern.CASE_INSENSITIVE);

	public void println(String line, int styleCode) {
		SimpleAttributeSet style;
		if (styleCode == normalStyleCode) {
			style = normalStyle;
		} else if (styleCode == emoteStyleCode) {
			style = emoteStyle;
		} else {
			SS.debug("UNKNOWN styleCode IN CHAT: " + styleCode);
			style = normalStyle;
		}

		// Make an educated guess about if the scroll bar is at the end or not
		JScrollBar sb = scroller.getVerticalScrollBar();

		// The view counts as at the bottom when value plus visible height plus 18 exceeds the
		// maximum, or when the bar has no height yet. For example, value 400, height 100 and
		// maximum 510 give 518 > 510, so a scroll to the end is queued. Otherwise the text is
		// appended and a reader who scrolled up keeps their place.
		if ((sb.getValue() + sb.getHeight() + 18 > sb.getMaximum())
				|| sb.getHeight() == 0) {
			// if true the scroll bar is at the end, so update the view.
			print(line + "\n", style);
			// invokeLater runs the scroll later on the event thread, after this append has
			// finished.
			SwingUtilities.invokeLater(scrollDownRunnable);
		} else {
			print(line + "\n", style);
		}
	}

	/**
	 * Uses the same bottom-of-view check as println(String, int), but with a style the caller
	 * supplies.
	 */
	public void println(String line, SimpleAttributeSet style) {
		// Make an educated guess about if the scroll bar is at the end or not
		JScrollBar sb = scroller.getVerticalScrollBar();

		if ((sb.getValue() + sb.getHeight() + 18 > sb.getMaximum())
				|| sb.getHeight() == 0) {
			// if true the scroll bar is at the end, so update the view.
			print(line + "\n", style);
			SwingUtilities.invokeLater(scrollDownRunnable);
		} else {
			print(line + "\n", style);
		}
	}

	private void printColorBlock(Color blockColor) {
		SimpleAttributeSet colored = new SimpleAttributeSet(normalStyle);
		StyleConstants.setForeground(colored, blockColor);
		try {
			doc.insertString(doc.getLength(), colorBlock, colored);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null blockColor skips the marker and prints the line alone.
	 */
	public void println(String line, Color blockColor,
			SimpleAttributeSet style) {
		if (blockColor != null) {
			printColorBlock(blockColor);
		}

		println(line, style);
	}

	/**
	 * Mirror of the appended chat text; logToFile writes only while it is non-null, and kill
	 * flushes it.
	 */
	private PrintWriter chatLogFileOut;

	private void logToFile(String text) {
		if (chatLogFileOut != null) {
			chatLogFileOut.print(text);
		}
	}

	/**
	 * Handles one link per call and recurses on the text before and after it, so a line with
	 * several links is split piece by piece.
	 */
	private void print(String line, SimpleAttributeSet style) {
		// Text that arrives while doc is null, because there is no AbstractDocument or kill has
		// run, is discarded.
		if (doc == null)
			return; // Too early in the game? Well, the text is lost....

		// Only pieces starting with userName plus a colon skip the replacement; the pieces passed
		// back into print by recursion are checked again on their own.
		if (!line.startsWith(userName + ":")) {
			Matcher matcher = racismRegex.matcher(line);
			line = matcher.replaceAll("ninny");
		}

		try {
			{
				int position = 0;
				String lowercase = line.toLowerCase();
				position = lowercase.indexOf("http://");
				if (position == -1) {
					position = lowercase.indexOf("www.");
				}
				if (position != -1) {
					// The text before the address goes back through print, so it still gets
					// backtick handling.
					print(line.substring(0, position), style);
					String URL;
					int endPosition = line.indexOf(' ', position);
					String endString;

					if (endPosition == -1) {
						int endLinePosition = line.indexOf('\n', position);
						if (endLinePosition == -1) {
							URL = line.substring(position);
							endString = null;
						} else {
							URL = line.substring(position, endLinePosition);
							endString = line.substring(endLinePosition);
						}
					} else {
						URL = line.substring(position, endPosition);
						endString = line.substring(endPosition);
					}

					SSLink link = new SSLink(URL);
					link.setAlignmentY(0.8f);
					SimpleAttributeSet componentStyle = new SimpleAttributeSet(
							normalStyle);
					StyleConstants.setComponent(componentStyle, link);
					// The link is embedded as a component attribute over its toString text, while
					// the log receives the raw address.
					doc.insertString(doc.getLength(), link.toString(),
							componentStyle);
					logToFile(URL);

					if (endString != null) {
						print(endString, style);
					}
					return;
				}
			}

			{
				int position = line.indexOf('`');
				if (position != -1) {
					// A backtick needs at least two characters after it and must not be followed
					// by a slash; otherwise the line falls through to plain insertion.
					if (position + 2 < line.length()) {
						if (!"/".equals(line.substring(position + 1,
								position + 2))) {
							print(line.substring(0, position), style);

							String username;
							String endString;
							// Double-backtick form: two backticks, a destination, a backtick, the
							// link text, a backtick. For example, "``x/y`Game`" links the text
							// "Game" to the fixed site prefix plus "x/y".
							if (line.charAt(position + 1) == '`') {
								int linkDestinationEndPosition = line.indexOf(
										'`', position + 2);
								// With no closing backtick or an empty destination, the first
								// backtick is dropped and the rest is printed again.
								if (linkDestinationEndPosition == -1
										|| linkDestinationEndPosition == position + 2) {
									endString = line.substring(position + 1);
								} else {
									String linkDestination = line.substring(
											position + 2,
											linkDestinationEndPosition);
									int linkTextEndPosition = line
											.indexOf(
													'`',
													linkDestinationEndPosition + 1);
									if (linkTextEndPosition == -1) {
										endString = line.substring(position
												+ 1);
									} else {
										String linkText = line
												.substring(
														linkDestinationEndPosition + 1,
														linkTextEndPosition);
										SSLink link = new SSLink(
												"http://games.example/"
														+ linkDestination,
												linkText);
										link.setAlignmentY(0.8f);
										SimpleAttributeSet componentStyle = new SimpleAttributeSet(
												normalStyle);
										StyleConstants.setComponent(
												componentStyle, link);
										doc.insertString(doc.getLength(),
												link.toString(), componentStyle);
										// The log gets a bracketed url tag rather than the
										// component.
										logToFile("[url=http://games.example/"
												+ linkDestination + "]"
												+ linkText + "[/url]");

										endString = line
												.substring(linkTextEndPosition + 1);
									}
								}
							} else {
								// Single backtick: a name ends at the next backtick if there is
								// one, else at the next space, newline or line end. "hi `Bob
								// rocks" links "Bob" and recurses on " rocks"; "`Ann B` ok" links
								// "Ann B" and drops the closing backtick.
								int endPosition = line.indexOf(' ', position);
								int secondTildePosition = line.indexOf('`',
										position + 1);
								if (secondTildePosition != -1) {
									endPosition = secondTildePosition;
								}

								if (endPosition == -1) {
									int endLinePosition = line.indexOf('\n',
											position);
									if (endLinePosition == -1) {
										username = line.substring(position + 1);
										endString = null;
									} else {
										username = line.substring(
												position + 1, endLinePosition);
										endString = line.substring(endLinePosition);
									}
								} else {
									if (secondTildePosition == -1) {
										username = line.substring(
												position + 1, endPosition);
										endString = line.substring(endPosition);
									} else {
										username = line.substring(
												position + 1,
												secondTildePosition);
										endString = line
												.substring(secondTildePosition + 1);
									}
								}

								// The name is URL-encoded as UTF-8 into a rankings path built from
								// SSApp.shortNameLower(); the visible text keeps the raw name.
								SSLink link = new SSLink(
										"http://games.example/"
												+ SSApp.shortNameLower()
												+ "/rankings/user/"
												+ URLEncoder.encode(username,
														"UTF-8"), username);
								link.setAlignmentY(0.8f);
								SimpleAttributeSet componentStyle = new SimpleAttributeSet(
										normalStyle);
								StyleConstants.setComponent(componentStyle,
										link);
								doc.insertString(doc.getLength(),
										link.toString(), componentStyle);
								logToFile("[url=http://games.example/"
										+ SSApp.shortNameLower()
										+ "/rankings/user/"
										+ URLEncoder.encode(username, "UTF-8")
										+ "]" + username + "[/url]");
							}

							if (endString != null) {
								print(endString, style);
							}
							return;
						}
					}
				}
			}

			// If we get here, no link was found. Just insert it normally.
			if (doc != null) {
				// Text with no qualifying address or backtick form is appended whole in the chosen
				// style.
				doc.insertString(doc.getLength(), line, style);
				logToFile(line);
			}
		} catch (Throwable t) {
			// A failure while parsing or inserting is logged and swallowed, and the piece being
			// printed is lost.
			SS.debug("Exception while printing in the chat area: " + t);
			t.printStackTrace();
		}
	}

	/**
	 * Moving the caret to the document end makes the text pane scroll there; it returns early once
	 * kill has cleared scroller.
	 */
	public Runnable scrollDownRunnable = new Runnable() {
		public void run() {
			try {
				if (scroller == null)
					return;
				JScrollBar sb = scroller.getVerticalScrollBar();
				textPane.setCaretPosition(textPane.getDocument().getLength());
			} catch (Throwable t) {
				SS.debug("Exception while scrolling down the chat area: " + t);
				t.printStackTrace();
			}
		}
	};

	/**
	 * The only window event acted on; it is forwarded to the parent because the frame itself does
	 * nothing on close.
	 */
	public void windowClosing(WindowEvent e) {
		if (parent != null) {
			parent.chatAreaWindowClosing(e);
		}
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public boolean isOpaque() {
		return true;
	}

	/**
	 * Flushes the log, detaches the children, strips and disposes the solo window, and then clears
	 * references so the panel, window and document can be collected.
	 */
	public void kill() {
		if (chatLogFileOut != null) {
			chatLogFileOut.flush();
		}
		remove(scroller);
		remove(chatField);
		if (chatWindow != null) {
			chatWindow.removeWindowListener(this);
			SwingTool.destroyMenu(chatWindow.getJMenuBar());
			chatWindow.setJMenuBar(null);
			chatWindow.setMenuBar(null);
			chatWindow.setContentPane(new JPanel());
			chatWindow.dispose();
		}
		chatWindow = null;
		parent = null;
		textPane = null;
		scroller = null;
		doc = null;
		SwingTool.removeActionListeners(chatField);
		SwingTool.removeKeyListeners(chatField);
		chatField = null;
		scrollDownRunnable = null;
	}

	public SSFrame getWindow() {
		return chatWindow;
	}

	/**
	 * 1 to 9 for the digit keys, 99 for Z and -1 otherwise; set on key press and cleared on
	 * release.
	 */
	private int placingKey = 0;

	// For playing moves via the numeric keys.
	public void keyPressed(java.awt.event.KeyEvent e) {
		if (e.getKeyCode() == KeyEvent.VK_1) {
			placingKey = 1;
		} else if (e.getKeyCode() == KeyEvent.VK_2) {
			placingKey = 2;
		} else if (e.getKeyCode() == KeyEvent.VK_3) {
			placingKey = 3;
		} else if (e.getKeyCode() == KeyEvent.VK_4) {
			placingKey = 4;
		} else if (e.getKeyCode() == KeyEvent.VK_5) {
			placingKey = 5;
		} else if (e.getKeyCode() == KeyEvent.VK_6) {
			placingKey = 6;
		} else if (e.getKeyCode() == KeyEvent.VK_7) {
			placingKey = 7;
		} else if (e.getKeyCode() == KeyEvent.VK_8) {
			placingKey = 8;
		} else if (e.getKeyCode() == KeyEvent.VK_9) {
			placingKey = 9;
		} else if (e.getKeyCode() == KeyEvent.VK_Z) {
			placingKey = 99;
		} else {
			placingKey = -1;
		}

		// Every press, including keys that don't place anything, updates the parent so it knows
		// which key is held.
		parent.setPlacingKey(placingKey);
		if (placingKey > 0) {
			SS.debug("placingKey = " + placingKey);
		}

		parent.cacheModKeys(e);
	}

	public void keyTyped(java.awt.event.KeyEvent e) {
	}

	// For tab completion of names in the chat field
	public void keyReleased(java.awt.event.KeyEvent e) {
		if (placingKey > 0) {
			// 99 maps back to "z"; the other codes become their digit.
			String placedKeyString = "" + (placingKey == 99 ? "z" : placingKey);
			placingKey = -1;
			parent.setPlacingKey(-1);
			SS.debug("placingKey = " + placingKey);

			// When the parent used the key for a move, every trailing copy of that character is
			// stripped from the field. For example, "gg33" after key 3 becomes "gg".
			if (parent.usedPlacedDividerKey() || parent.usedZeroAttack()) {
				String typed = chatField.getText();
				while (typed.endsWith(placedKeyString)) {
					typed = typed.substring(0, typed.length() - 1);
				}
				chatField.setText(typed);
			}
		}
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE
				|| e.getKeyCode() == KeyEvent.VK_TAB) {
			if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
				parent.escapeKeyPressed();
			}

			// Escape first notifies the parent; then both Escape and Tab ask it to complete the
			// field, and the field is rewritten only when the result differs.
			String completionResult = parent.getCompletionFor(chatField
					.getText());
			if (!completionResult.equals(chatField.getText())) {
				chatField.setText(completionResult);
			}
		} else if (e.getKeyCode() == KeyEvent.VK_UP) {
			// The last command is recalled only into a blank field, so text already typed is never
			// overwritten.
			if ("".equals(chatField.getText().trim())) {
				chatField.setText(lastCommand);
			}
		}
		// Called on release as well as press, so the parent sees modifiers come up as well as go
		// down.
		parent.cacheModKeys(e);
	}

	/**
	 * Returns the last n chars of the chat text. n=2000 by default.
	 * 
	 */
	public String tail() {
		return tail(2000);
	}

	/**
	 * Returns the last n chars of the chat text.
	 * 
	 */
	public String tail(int n) {
		try {
			// With a length of 500 and n of 2000 all 500 characters come back; with 5000 the last
			// 2000, from offset 3000. Any error, including doc being null after kill, returns the
			// exception's text instead of throwing.
			int length = Math.min(doc.getLength(), n);
			int offset = doc.getLength() - length;
			return doc.getText(offset, length);
		} catch (Exception e) {
			return e.toString();
		}
	}
}
