/*
 * Groups menu check items that share one string preference key so that they behave like radio
 * items. Each item stands for one value, shows as checked when the preference equals that value,
 * and stores its value when chosen. Items register in a static map keyed by preference key, which
 * actionPerformed uses to update the whole group.
 */
package com.sellaza.widgets;

import com.sellaza.tools.Prefs;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBoxMenuItem;

public class SSCheckBoxMenuItemSet extends JCheckBoxMenuItem implements ActionListener 
{
	private String prefsKey;
  private String prefsValue;
  private String prefsDefault;
  /**
   * Maps each preference key to the list of every item built for that key.
   */
  private static Map sets = new Hashtable();
      
  public SSCheckBoxMenuItemSet(String title, String prefsKey, String prefsValue, String prefsDefault) {
    super(title, prefsValue.equals(Prefs.get(prefsKey, prefsDefault)));
    this.prefsKey = prefsKey;
    this.prefsValue = prefsValue;
    this.prefsDefault = prefsDefault;
    
    addActionListener(this);
    
    Object itemSetObject = sets.get(prefsKey);
    List itemSet;
    if (itemSetObject == null) {
      itemSet = new ArrayList();
      sets.put(prefsKey, itemSet);
    } else {
      itemSet = (List) itemSetObject;
    }
    itemSet.add(this);
    
  }
  
  public boolean isSelected() {
    // prefsDefault is still null while the superclass constructor runs, or if null was passed in,
    // and then the item reports unchecked.
    if (prefsDefault == null) {
      return false;
    }
    return prefsValue.equals(Prefs.get(prefsKey, prefsDefault));
  }
    
  public void actionPerformed(ActionEvent e) {
    // For example, with items for "dark" and "light" under one key, choosing light stores light,
    // checks the light item and unchecks dark.
    Prefs.put(prefsKey,prefsValue);

    List itemSet = (List)sets.get(prefsKey);
    for (int i=0; i<itemSet.size(); i++) {
      SSCheckBoxMenuItemSet menuItem = (SSCheckBoxMenuItemSet) itemSet.get(i);
      if (menuItem.prefsValue.equals(prefsValue)) {
        menuItem.setSelected(true);
      } else {
        menuItem.setSelected(false);
      }
    }
  }
}
