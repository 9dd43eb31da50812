/*
 * Menu item that always reports itself checked and uses SSButton's click model.
 */
package com.sellaza.widgets;

import javax.swing.JCheckBoxMenuItem;

public class SSCheckBoxMenuItemAlwaysOn extends JCheckBoxMenuItem {
  
  public SSCheckBoxMenuItemAlwaysOn(String title ) {
    super(title ,true);
    setModel(SSButton.getClickButtonModel());
  }
  
  public boolean isSelected() {
    return true;
  }
}
