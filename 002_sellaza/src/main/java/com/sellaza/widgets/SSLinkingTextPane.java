package com.sellaza.widgets;

import com.sellaza.tools.SS;

import javax.swing.JTextPane;
import javax.swing.text.AbstractDocument;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class SSLinkingTextPane extends JTextPane {

	private AbstractDocument doc;


	public SSLinkingTextPane() {
		StyledDocument styledDoc = getStyledDocument();
		if (styledDoc instanceof AbstractDocument) {
			doc = (AbstractDocument)styledDoc;
		} else {
			System.err.println("SSLinkingTextPane.Text pane's document isn't an AbstractDocument!");
		}
	}

	/**
	 * Clears the pane first, so setText replaces the content rather than appending.
	 */
	public void setText(String line) {
		super.setText("");
		print(line);
	}


	/**
	 * Recursive. It prints the text before the first link, then the link, then recurses on the
	 * remainder. Any error is logged and the rest of the line is dropped.
	 */
	private void print(String line) {
		try {
			int position = 0;

			String lowercase = line.toLowerCase();
			position = lowercase.indexOf("http://");
			if (position==-1) {
				position = lowercase.indexOf("www.");
			}

			if (position!=-1) {
				// The line contains a link, break it up.
				print( line.substring(0,position) );

				// A link ends at the first space or newline after its start, whichever comes
				// first.
				int spaceEndPosition = line.indexOf(' ', position);
				int lineEndPosition = line.indexOf('\n', position);
				int endPosition = -1;
				if (spaceEndPosition==-1) {
					endPosition = lineEndPosition;
				} else if (lineEndPosition==-1) {
					endPosition = spaceEndPosition;
				} else {
					endPosition = Math.min(spaceEndPosition, lineEndPosition);
				}

				int parenStartPosition = line.indexOf('(', position);
				int parenEndPosition = line.indexOf(')', position);
				if ( parenEndPosition!=-1 && (parenStartPosition==-1 || parenStartPosition>parenEndPosition)
						&& (endPosition==-1 || parenEndPosition<endPosition) ) {
					endPosition = parenEndPosition;
				}


				String URL, endString=null;

				if ( endPosition==-1 ) {
					int endLinePosition = line.indexOf('\n', position);
					if (endLinePosition==-1) {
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

				// The component attribute makes the document display the SSLink in place of the
				// inserted text.
				SimpleAttributeSet componentStyle = new SimpleAttributeSet(new SimpleAttributeSet());
					StyleConstants.setComponent(componentStyle, link);
				doc.insertString(doc.getLength(), link.toString(), componentStyle);

				if (endString!=null) {
					print(endString);
				}

			}
			else {
				// There's no plain old link in there, check for a LUX Shorthand link

				position = line.indexOf( '`');

				String endString = null;

				// Shorthand form is ``destination`text`, which becomes a link to the vendor site
				// path destination, showing text.
				if ( position!=-1 && position+2<line.length() && line.charAt(position+1)=='`') {
					int linkDestinationEndPosition = line.indexOf( '`', position+2 ); // position of the end of the shorthand notation (there shoud be one more `)

					// An unterminated or empty destination leaves endString null, so the whole
					// line is printed as plain text.
					if ( linkDestinationEndPosition==-1 || linkDestinationEndPosition== position+2 ) {
						// If there's no shorthand notation end or there's an empty shorthand notation, just print all and end.
						// If the if statement doesn't pass, then just print the entire line	

					} else {
						print(line.substring(0, position));

						String linkDestination = line.substring(position+2, linkDestinationEndPosition);
						int linkTextEndPosition = line.indexOf( '`', linkDestinationEndPosition+1);

						// With no closing backtick for the text, the rest is reprinted starting
						// from the second backtick. That drops one backtick, so this spot no
						// longer reads as a shorthand link.
						if (linkTextEndPosition==-1) {
							endString = line.substring(position+1);
						} else {
							// The link might fail, with weird chars like '(', but it should at least parse.
							String linkText = line.substring(linkDestinationEndPosition+1, linkTextEndPosition);

							SSLink link = new SSLink("http://vendor.example/"+linkDestination, linkText);
							link.setAlignmentY(0.8f);

							SimpleAttributeSet componentStyle = new SimpleAttributeSet(new SimpleAttributeSet());
								StyleConstants.setComponent(componentStyle, link);
							doc.insertString(doc.getLength(), link.toString(), componentStyle);

							endString = line.substring(linkTextEndPosition+1);
						}
					}
				}
				if (endString!=null) {
					print(endString);
				}

				else {
					// We didn't find a LUX Shorthand link
					if (doc!=null) {
						doc.insertString(doc.getLength(), line, new SimpleAttributeSet(new SimpleAttributeSet()));
					}
				}
			}
		}
		catch (Throwable t) {
			SS.debug("Exception while printing in the chat area: "+t);
			t.printStackTrace();
		}
	}
}
