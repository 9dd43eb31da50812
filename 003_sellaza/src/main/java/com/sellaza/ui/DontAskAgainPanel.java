/*
 * Wraps a dialog message with a right-aligned "Don't ask me again" check box and keeps the chosen
 * option in Prefs under a key the caller supplies. If a choice is stored, showDialog returns it
 * without showing anything. Otherwise it shows an option dialog around the panel and stores the
 * answer only if the box was ticked.
 */
package com.sellaza.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSOptionPane;

public class DontAskAgainPanel extends JPanel
{
   private JCheckBox checkBox;

   
   public DontAskAgainPanel(Object content)
   {
      setLayout( new BorderLayout() );
      if (content instanceof Component)
      {
         add((Component)content);
      }
      else if (content != null)
      {
         // Messages that are not components become a label, with newlines turned into HTML breaks
         // so the label shows several lines: A, newline, B becomes <html>A<br>B</html>.
         String text = content.toString();
         if (text.contains("\n"))
         {
            text = text.replaceAll("\n", "<br>");
            text = "<html>" + text + "</html>";
         }
         JLabel label = new JLabel(text);
         add(label);
      }
      checkBox = new JCheckBox( Translator.getString("Don't ask me again"));
      JPanel southPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
      southPanel.add( checkBox );
      add( southPanel, BorderLayout.SOUTH );
   }
   
   public boolean isChecked()
   {
      return checkBox.isSelected();
   }
   
   public static int showDialog(Component parentComponent, Object message, String title, Object[] options, String dontAskAgainKey)
   {
      int savedReturnValue = Prefs.getInt(dontAskAgainKey, -1);
      // -1 means no saved answer, and a saved 2 is ignored for the dialog_exitGameMulti key, so
      // that dialog is shown again.
      if (savedReturnValue != -1 && !(savedReturnValue == 2 && "dialog_exitGameMulti".equals(dontAskAgainKey)))
      {
         SS.debug("Dialog using saved 'Don't ask me again' setting: " + savedReturnValue);
         return savedReturnValue;
      }
      DontAskAgainPanel panel = new DontAskAgainPanel(message);
      // options must hold at least one entry, because options[0] is passed as the default choice.
      int returnValue = JOptionPane.showOptionDialog(parentComponent, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE, SSOptionPane.getDefaultIcon(), options, options[0]);
      // Closing the dialog returns -1, which still reads back as no saved answer even if it is
      // stored.
      if (panel.isChecked())
      {
         Prefs.putInt(dontAskAgainKey, returnValue);
      }
      return returnValue;
   }
}
