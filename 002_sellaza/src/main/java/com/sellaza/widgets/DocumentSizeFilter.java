package com.sellaza.widgets;

import java.awt.Toolkit;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

/**
 * Keeps a document from growing past maxLength characters. Inserts trim old text from the start,
 * while oversized replacements are refused.
 */
public class DocumentSizeFilter extends DocumentFilter
{
    int maxLength;
    boolean debugLogging = false;

    /**
     * Checks maximum number of characters.
     *
     * @param maxNumCharacters the maximum number of characters for a document to contain.
     */

    public DocumentSizeFilter(int maxNumCharacters)
    {
        maxLength = maxNumCharacters;
    }


    public void insertString(FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
    {
        if (debugLogging)
            System.out.println("in DocumentSizeFilter's insertString method");

        //If the insertion would make the contents too long,
        //text is removed from the start of the document first.
        if ((fb.getDocument().getLength() + string.length()) > maxLength)
        {
            // Removes at least 4096 characters or twice the insert, capped at the document length.
            // Example: a 5000-character document and a 10-character insert removes 4096.
            int trashCount = Math.min(fb.getDocument().getLength(), Math.max(string.length() * 2, 4096));
            super.remove(fb, 0, trashCount);
            // The offset moves back by the number of removed characters that were before it.
            super.insertString(fb, Math.max(0, offset - trashCount), string, attr);
        }
        else
            super.insertString(fb, offset, string, attr);
    }

    public void replace(FilterBypass fb, int offset, int length, String string, AttributeSet attr) throws BadLocationException
    {
        if (debugLogging)
            System.out.println("in DocumentSizeFilter's replace method");

        //This rejects the entire replacement if it would make
        //the contents too long.
        if ((fb.getDocument().getLength() + string.length() - length) <= maxLength)
            super.replace(fb, offset, length, string, attr);
        else
            Toolkit.getDefaultToolkit().beep();
    }
}
