/*
 * Check box whose button model plays the shared click sound when it becomes armed, if the cached
 * button-sound setting and the useSound preference both allow it.
 */
package com.sellaza.widgets;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JToggleButton;

public class SSCheckBox extends JCheckBox {
  
  public SSCheckBox() {
    super();
    this.setModel(new ClickButtonModel());
  }

  public SSCheckBox(String text) {
    super(text);
    this.setModel(new ClickButtonModel());
  }

  public SSCheckBox(String text, boolean selected) {
    super(text, selected);
    this.setModel(new ClickButtonModel());
  }

  /**
   * Keeps the model the superclass installs, so a box built from an Action makes no click sound.
   */
  public SSCheckBox(Action a) {
    super(a);
  }

  public boolean isFocusable() {
    return super.isFocusable();
  }

  public class ClickButtonModel extends JToggleButton.ToggleButtonModel {

    /**
     * Sound plays only on arming, not on disarming; the normal toggle behavior then continues.
     */
    public void setArmed(boolean b) {
      if (b && PrefsCache.buttonSound && Prefs.getBoolean("useSound", true)) {
        SSButton.clickSound.play();
      }
      super.setArmed(b);
    }
  } // --------- end inner class ---------

}
