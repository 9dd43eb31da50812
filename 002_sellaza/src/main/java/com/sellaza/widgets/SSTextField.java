/*
 * Text field that, on Macintosh, adds key bindings: Up and Down jump to the start and end of the
 * text, their shift forms extend the selection, and Alt-Delete and Alt-Backspace delete a word
 * forward or back. The two word actions are static and built once in a static initializer, which
 * runs before any constructor, so init can put them in each field's action map. The field can also
 * draw a growbox image near its right edge and offers helpers to read its text as an int and to
 * select everything when it has focus.
 */
package com.sellaza.widgets;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.Utilities;

/**
* To draw the growbox, use:
* setDrawGrowBox(true);
*
* Wants to fetch an Image named "growbox_white.gif"
*/
public class SSTextField extends JTextField
{
	
	public SSTextField()
	{
		super();
		init();
	}
	public SSTextField(int c)
	{
		super(c);
		init();
	}
	
	public SSTextField(String text)
	{
		super(text);
		init();
	}

	public SSTextField(String text, int columns)
	{
		super(text, columns);
		init();
	}
	
	
	
	/**
	 * Every constructor calls this, so each field gets the same Macintosh bindings; on other
	 * platforms it changes nothing.
	 */
	private void init()
	{
		if (SS.isMacintosh)
		{
			getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("UP"), "caret-begin");
			getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("shift UP"), "selection-begin");
			getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("DOWN"), "caret-end");
			getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("shift DOWN"), "selection-end");

			getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("alt DELETE"), "altDeleteAction");
			getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke("alt BACK_SPACE"), "altBackspaceAction");
			getActionMap().put("altDeleteAction", altDeleteAction);
			getActionMap().put("altBackspaceAction", altBackspaceAction);
		}
	}
	
	/** Parse the text to an int, returning 0 if parsing fails. */
	public int getTextAsInt()
	{
		try
		{
			// Integer.parseInt does not trim, so " 12" fails like "abc" or "3000000000"
			// (overflow); all of these return 0, as does an empty field.
			return Integer.parseInt(getText());
		}
		catch (Exception exc)
		{
			return 0;
		}
	}

	/** Did you ever notice that if you request focus to a JTextField, that the selection isn't set? And if you tab to the field, then it is set? */
	public void selectIfFocused()
	{
		if (isFocusOwner())
		{
			// JTextComponent.select clamps the end to the text length, so for text up to 1000
			// characters this selects everything; longer text is only selected up to 1000.
			select(0, 1000);
		}
	}
	
	
	//-------------------------------------------------------------------------
	/** "alt delete" action */
	static Action altDeleteAction;
	/** "alt backspace" action */
	static Action altBackspaceAction;
		
	static
	{
		if (SS.isMacintosh)
		{
			altDeleteAction = new AbstractAction() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					JTextComponent target = (JTextComponent)e.getSource();
					if (target != null) 
					{
						try 
						{
							int offs = target.getCaretPosition();
							// Deletes forward to the end of the current word: moving the caret
							// keeps the mark where it was, making a selection that
							// replaceSelection then removes.
							int endOffs = Utilities.getWordEnd(target, offs);
							target.moveCaretPosition(endOffs);
							target.replaceSelection("");
					 
						} 
						catch (BadLocationException exc)
						{
							exc.printStackTrace();
						}
					}
				}
			};

			altBackspaceAction = new AbstractAction() 
			{
				public void actionPerformed(ActionEvent e) 
				{
					JTextComponent target = (JTextComponent)e.getSource();
					if (target != null) 
					{
						int offs = target.getCaretPosition();
						boolean failed = false;
						try 
						{
							offs = Utilities.getPreviousWord(target, offs);
						}
						catch (BadLocationException bl)
						{
							// getPreviousWord can throw near the start of the text; if the caret
							// is past 0 the deletion falls back to everything before it, and if it
							// is already at 0 there is nothing to delete, so the action only logs.
							if (offs != 0)
							{
								offs = 0;
							} 
							else
							{
								failed = true;
							}
						}
						if (!failed)
						{
							target.moveCaretPosition(offs);
							target.replaceSelection("");
						} 
						else
						{
							SS.debug("altBackspaceAction failed");
						}		
					}
				}
			};
		}
	}
	
	//-------------------------------------------------------------------------
	private boolean drawGrowBox = false;

	private static Image growbox;
	
	// Static initializer
	static
	{
		if (SS.isMacintosh)
		{
			growbox = GraphicsTool.getImageFromJAR("growbox_white.gif");
		}
	}
	
	public void setDrawGrowBox(boolean value)
	{
		drawGrowBox = value;
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);

		if (drawGrowBox)
		{
			// The Macintosh 10.5 and 10.6 case puts the image 16 pixels in from the right and 12
			// down; all others use 13 in and 9 down.
			if (SS.isMacintosh105 || SS.isMacintosh106)
			{
				g.drawImage(growbox, getWidth()-16, 12, null);
			} 
			else
			{
				g.drawImage(growbox, getWidth()-13, 9, null);
			}
		}
	}

}
