package com.sellaza.widgets;

import com.sellaza.tools.PrefsCache;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Every constructor installs ClickButtonModel, so arming any SSButton can play the click sound.
 */
public class SSButton extends JButton {

	private Image extraImage = null;
	
	/** Constructor **/
	public SSButton() {
		super();
		setModel(new ClickButtonModel());
	}

	/** Constructor **/
	public SSButton(String title) {
		super(title);
		setModel(new ClickButtonModel());
	}
   
   /** Constructor **/
   public SSButton (Icon icon) {
   		super(icon);
		setModel(new ClickButtonModel());
   }
   
   /** Constructor **/
   public SSButton (String title, ImageIcon image) {
   		// The icon is drawn over the button by paintComponent, not used as the button's own icon.
   		super(title);
   		extraImage = image.getImage();
		setModel(new ClickButtonModel());
   }
   
   /** Constructor **/
   public SSButton(Action action) {
   		super(action);
		setModel(new ClickButtonModel());
   }
   
  /**
   * Only ever widens the button; a width at or below the current preferred width is ignored.
   */
  public void setPreferredWidth(int width) {
  	Dimension pref = super.getPreferredSize();
  	
  	if (width > pref.getWidth()) {
  		setPreferredSize(new Dimension(width, (int)pref.getHeight()));
  	}
  }

  public boolean isFocusable() {
  	return super.isFocusable();
  }
  	
  public static final SoundEffect clickSound = new SoundEffect("buttonClick.wav");

  public class ClickButtonModel extends DefaultButtonModel {
  
  	  public void setArmed (boolean value) {
  	  	// Arming happens on mouse press, and the sound plays only when arming with button sounds
  	  	// enabled.
  	  	if (value && PrefsCache.buttonSound) {
  	  		SSButton.clickSound.play();
  	  	}
  	  	super.setArmed(value);
  	  }
  }
  
	/**
	 * Gives the same click behaviour to buttons that are not SSButtons.
	 */
	public static ButtonModel getClickButtonModel() {
		return new DefaultButtonModel() {
			public void setArmed (boolean value) {
				if (value && PrefsCache.buttonSound) {
					SSButton.clickSound.play();
				}
				super.setArmed(value);
			}
		};
	}

	private int extraImageHeightOffset = -99;

	public void setExtraImageHeightOffset(int height) {
		extraImageHeightOffset = height;
	}
		
	public void paintComponent(Graphics badg) {
		super.paintComponent(badg);
		
		// Drawn after normal painting so it sits on top: left edge 5 px left of centre, vertically
		// centred and raised 1 px, or shifted by the extra image height offset when one is set.
		if (extraImage == null) return;
			
		// Paint the extra image near the center of the button, vertically centered.
		int offset = (extraImageHeightOffset == -99) ? -1 : extraImageHeightOffset;
		badg.drawImage(extraImage, getWidth()/2-5, getHeight()/2-extraImage.getHeight(null)/2+offset, null);
	}
}
