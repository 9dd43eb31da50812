/*
 * Button whose model plays a shared click sound each time it is armed while Settings.soundEnabled
 * is on; in Swing, a button is armed when pressed with the pointer over it. Every constructor
 * installs a ClickModel, and createSoundModel gives other buttons a model with the same behavior.
 * The text-and-icon constructor keeps the icon out of JButton and paints it itself on top of the
 * button.
 */
package com.sellaza.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import com.sellaza.tools.Settings;

public class SoundButton extends JButton
{
	private Image icon;
	public static final Sound clickSound = new Sound("buttonClick.wav");
	private int index = -99;
	
	public SoundButton()
	{
		super();
		setModel( new ClickModel() );
	}
	
	public SoundButton(String textString)
	{
		super(textString);
		setModel( new ClickModel() );
	}
	
	public SoundButton(Icon icon)
	{
		super(icon);
		setModel( new ClickModel() );
	}

	public SoundButton(String textString, ImageIcon iconImage)
	{
		super(textString);
		icon = iconImage.getImage();
		setModel( new ClickModel() );
	}
	
	public SoundButton(Action action)
	{
		super(action);
		setModel( new ClickModel() );
	}
	
	public void ensureMinWidth(int width)
	{
		Dimension d = super.getPreferredSize();
		// Only widens the button: the height, and any preferred width already larger, are kept.
		if (width > d.getWidth())
		{
			setPreferredSize(new Dimension(width, (int)d.getHeight()));
		}
	}
	
	public boolean isFocusable()
	{
		return super.isFocusable();
	}

	public static ButtonModel createSoundModel()
	{
		return new DefaultButtonModel()
		{
			public void setArmed(boolean b)
			{
				if (b && Settings.soundEnabled)
				{
					clickSound.play();
				}
				super.setArmed( b );
			}
		};
	}
	
	public void setIndex(int i)
	{
		index = i;
	}
		
	public class ClickModel extends DefaultButtonModel
	{
		public void setArmed(boolean b)
		{
			if (b && Settings.soundEnabled)
			{
				clickSound.play();
			}
			super.setArmed( b );
		}
	}

	public void paintComponent(Graphics g)
	{	
		super.paintComponent(g);
		
		if (icon == null)
			return;
		
		// lay the icon on top
		int y = getHeight() / 2 - icon.getHeight(null)/2 - 1;
		g.drawImage(icon, getWidth()/2-5, y, null);
	}
	

}
