/*
 * Shows a placeholder string, in light gray or a chosen color, inside an empty text component
 * while it lacks focus, and removes it when focus arrives. Document and foreground listeners call
 * refreshState, which tracks whether the real text is empty and records the component's own
 * foreground color. The focus handlers swap the text and color with those listeners detached, so
 * writing the placeholder is not mistaken for user text.
 */
package com.sellaza.ui;

import java.awt.Color;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

/**************************************************************************************
 *                                                                 
 * Add placeholder text and color for empty fields
 * 
 *************************************************************************************/
public class PlaceholderHandler implements FocusListener, DocumentListener, PropertyChangeListener
{
   private final JTextComponent textComponent;
   /**
    * True when the real text is empty. It stays true while the placeholder is shown, because the
    * placeholder is written with the listeners removed.
    */
   private boolean showingPlaceholder;
   /** True while the placeholder text is in the document. */
   private boolean placeholderDisplayed;
   private Color placeholderColor;
   private Color originalColor;
   private final String placeholder;

   public PlaceholderHandler(JTextComponent textComponent, String placeholder)
   {
      this.textComponent = textComponent;
      this.placeholder = placeholder;
      this.placeholderColor = Color.LIGHT_GRAY; // default value

      textComponent.addFocusListener(this);
      installListeners();
      refreshState();
      // focusLost ignores its event, so passing null shows the placeholder at once for an empty,
      // unfocused field.
      if (!this.textComponent.hasFocus())
      {
         focusLost(null);
      }
   }

   public void uninstall()
   {
      removeListeners();
      textComponent.removeFocusListener(this);
   }

   private void installListeners()
   {
      textComponent.getDocument().addDocumentListener(this);
      textComponent.addPropertyChangeListener("foreground", this);
   }

   private void removeListeners()
   {
      textComponent.getDocument().removeDocumentListener(this);
      textComponent.removePropertyChangeListener("foreground", this);
   }

   public Color getPlaceholderColor()
   {
      return placeholderColor;
   }

   public void setPlaceholderColor(Color placeholderColor)
   {
      this.placeholderColor = placeholderColor;
   }

   private void refreshState()
   {
      this.showingPlaceholder = (textComponent.getText().length() == 0);
      // A text change made while the placeholder is up, such as a setText call from code, clears
      // the placeholder flag and restores the real color.
      if (placeholderDisplayed && !placeholder.equals(textComponent.getText()))
      {
         placeholderDisplayed = false;
         textComponent.setForeground(originalColor);
      }
      // Captures any foreground the application sets, so focusGained restores that color rather
      // than the placeholder color.
      originalColor = textComponent.getForeground();
   }

   public void focusGained(FocusEvent e)
   {
      if (showingPlaceholder)
      {
         removeListeners();
         try
         {
            textComponent.setText("");
            textComponent.setForeground(originalColor);
            placeholderDisplayed = false;
         }
         finally
         {
            installListeners();
         }
      }
   }

   public void focusLost(FocusEvent e)
   {
      if (showingPlaceholder)
      {
         // With the listeners attached, setText(placeholder) would run refreshState and set
         // showingPlaceholder to false, so the next focusGained would leave the placeholder in
         // place. The finally block reattaches the listeners even if a call throws.
         removeListeners();
         try
         {
            textComponent.setText(placeholder);
            textComponent.setForeground(placeholderColor);
            placeholderDisplayed = true;
         }
         finally
         {
            installListeners();
         }
      }
   }

   public void propertyChange(PropertyChangeEvent evt)
   {
      refreshState();
   }

   public void changedUpdate(DocumentEvent e)
   {
      refreshState();
   }

   public void insertUpdate(DocumentEvent e)
   {
      refreshState();
   }

   public void removeUpdate(DocumentEvent e)
   {
      refreshState();
   }
}
