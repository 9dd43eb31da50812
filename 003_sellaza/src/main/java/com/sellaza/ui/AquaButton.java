/*
 * A custom-painted Swing button that draws its own rounded background, label, optional icon and
 * lock badge instead of leaving that to the look and feel. Each constructor ends in initSize,
 * which fixes a pixel size and registers the button as its own mouse listener. Mouse events then
 * drive hover colouring, sounds, an optional hover-text callback, toggle flipping and the one
 * stored action listener. Label fonts come from static per-size caches and are sized from the
 * height left after padding, unless a custom font is set. paintComponent reads the mutable state
 * on every repaint, so setters that do not call repaint take effect at the next paint.
 */
package com.sellaza.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.geom.Rectangle2D;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

import com.sellaza.tools.Localization;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SoundSystem;
import com.sellaza.tools.Utils;

public class AquaButton extends JButton implements MouseListener
	{
	public static final int ALIGN_CENTER = 0;
	public static final int ALIGN_LEFT = 1;
	public static final int ALIGN_RIGHT = 2;
	
	/**
	 * Shared by every button; each plays only when SoundSystem.enabled is true and the
	 * "soundButtons" preference is on (default true).
	 */
	public static Sound hoverSound = new Sound("mouseOver.wav");
	public static Sound clickSound = new Sound("buttonClick.wav");
	
	public static final Color blackColor = new Color(0, 0, 0);
	public static final Color hoverColor = new Color(194, 17, 0);
	private Image iconImage;
	private Image hoverIconImage;
	
	private Font customFont;
	private boolean useArialFont = false;
	
	/**
	 * Set by mouseEntered and cleared by mouseExited; it selects the hover colour and the hover
	 * icon.
	 */
	private boolean hovered = false;
	private int alignment;
	private int textOffset = 0;
	
	public boolean paintBackground = true;

	private Dimension size;
	private boolean toggle;
	/**
	 * Used only when toggle is true: it adds the ": ON" or ": OFF" suffix to the painted label,
	 * and mousePressed flips it.
	 */
	private boolean toggleState;		

	private StringCallback hoverListener;
	private String hoverText;
	
	private int padding = 3;
	private String text;
	public Color textColor;
	
	private boolean underlined = false;
	
	/**
	 * Refreshed on every paint from the drawn string, so after a paint it includes any toggle
	 * suffix.
	 */
	private int textWidth = 0;
	
	/**
	 * Raw maps keyed by Integer point size and shared by all buttons, so each size is built once
	 * per run.
	 */
	private static Map fontCacheBySize = new HashMap();
	private static Map arialFontCache = new HashMap();

	ActionListener actionListener;
	
	private boolean locked = false;	
	private boolean compact = false;
	private static Image lockIcon;
	
	public AquaButton(Action a)
		{
		this(a, 80);
		}
	
	public AquaButton(Action a, int width)
		{
		this(a, width, ALIGN_CENTER);
		}
	
	public AquaButton(boolean useArial, Action a, int width)
		{
		this(a, width, ALIGN_CENTER);
		useArialFont = useArial;
		}

	public AquaButton(boolean useArial, Action a, int width, int alignment)
		{
		this(a, width, alignment);
		useArialFont = useArial;
		}
	
	/**
	 * Takes the label from the action's NAME value and uses a fixed height of 40.
	 */
	public AquaButton(Action a, int width, int alignment)
		{
		super(a);
		
		this.text = (String) a.getValue(Action.NAME);
		this.alignment = alignment;
		
		initSize(width, 40);
		}

	public AquaButton(int width, int height, String string)
		{
		this(width, height, string, ALIGN_CENTER);
		}
	
	public AquaButton(String string)
		{
		// On a non-Mac system initSize adds 8, so the default width becomes 88.
		this(80, AppConfig.isVox ? 34 : 40, string);
		}

	public AquaButton(boolean useArial, int width, int height, String string, int alignment)
		{
		this(width, height, string, alignment);
		useArialFont = useArial;
		}

	public AquaButton(boolean useArial, int width, int height, String string, int alignment, Color color)
		{
		this(width, height, string, alignment);
		useArialFont = useArial;
		textColor = color;
		}
	
	/**
	 * Every constructor that takes a text label ends in this one or its toggle twin, and the
	 * useArial and colour variants set their fields after the chain returns.
	 */
	public AquaButton(int width, int height, String string, int alignment)
		{
		super(string);
		
		text = string;
		this.alignment = alignment;
		
		toggle = false;
		toggleState = false;
		
		initSize(width, height);
		}	
	
	public AquaButton(int width, int height, String string, int alignment, Color color)
		{
		this(width, height, string, alignment);
		textColor = color;
		}

	public AquaButton(int width, int height, String string, boolean toggleState)
		{
		this(width, height, string, toggleState, ALIGN_CENTER);
		}
	
	public AquaButton(boolean useArial, int width, int height, String string, boolean toggleState, int alignment)
		{
		this(width, height, string, toggleState, alignment);
		useArialFont = useArial;
		}
	
	public AquaButton(boolean useArial, int width, int height, String string, boolean toggleState, int alignment, Color color)
		{
		this(width, height, string, toggleState, alignment);
		useArialFont = useArial;
		textColor = color;
		}
	
	public AquaButton(int width, int height, String string, boolean toggleState, int alignment)
		{
		super(string);
		
		text = string;
		this.alignment = alignment;
		
		toggle = true;
		this.toggleState = toggleState;
		
		initSize(width, height);
		}	
	
	/**
	 * Pinning preferred, minimum and maximum to one Dimension stops layout managers from
	 * stretching or shrinking the button.
	 */
	private void initSize(int width, int height)
		{
		// The 8 px added off Mac pairs with the Vox background, which is drawn 8 px narrower than
		// the component.
		if (!Utils.isMac)
			width += 8;
		
		size = new Dimension(width, height);
		
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
		setSize(width, height);
		
		addMouseListener(this);
		
		setBorder(null);
		
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
	
    /**
     * Unlike initSize, this uses the given width as it is, with no platform padding.
     */
    public void setWidth(int width)
        {
        int height = size.height;
        size = new Dimension(width, height);
        
        setPreferredSize(size);
        setMinimumSize(size);
        setMaximumSize(size);
        setSize(width, height);  
        }
	
    public void fitWidthToText()
    	{
		// Measures with getFont, so the result follows either the custom font or the font derived
		// from the current height.
		FontMetrics fm = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
		// 22 px covers the margins around the text; a toggle leaves room for its ": OFF" suffix.
		int width = fm.stringWidth(toggle ? text + ": OFF" : text) + 22;
		setWidth(width);
    	}
    
    public void setImages(String imageName, String hoverImageName)
    	{
		if (imageName == null)
	    	{
			iconImage = null;
			hoverIconImage = null;
			return;
	    	}
    	// getResource resolves imageName against the class's package unless the name starts with
    	// "/".
    	iconImage = new ImageIcon(AquaButton.class.getResource(imageName)).getImage();
    	
    	if (hoverImageName == null)
	    	{
	    	hoverIconImage = null;
	    	}
    	else
	    	{		
	    	hoverIconImage = new ImageIcon(AquaButton.class.getResource(hoverImageName)).getImage();	    	
	    	}
    	}
    
    public Dimension getPreferredSize() 
        {
    	// size stays null until initSize runs, so any call made before then gets this 147x37
    	// fallback.
    	return size == null ? new Dimension(147, 37) : size;
    	}
	
	protected void paintComponent(Graphics g)
		{
		Graphics2D g2d = (Graphics2D) g;
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
		         RenderingHints.VALUE_ANTIALIAS_ON);			
		
		// A default button always gets the light-blue fill, even when paintBackground is false.
		if (isDefaultButton())
			{
			g2d.setColor(new Color(124, 176, 230));
			}
		else if (paintBackground)
			{
			g2d.setColor(new Color(30, 30, 30));
			}		
		
		if (paintBackground || isDefaultButton())
			{
			if (AppConfig.isVox)
				g2d.fillRoundRect(0, 2, getWidth() - 8, getHeight() - 4, 16, 16);
			else
				g2d.fillRoundRect(2, 3, getWidth()-4, getHeight()-4, 16, 16);
			}
		
		int width = getWidth();
		int height = getHeight();
		// The height minus padding on both sides; for height 40 and padding 3 it is 34, which
		// positions the icon below.
		int innerHeight = getHeight() - padding*2;			
		
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
	        RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
		        RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		
		if (text != null)
			{			
			// Colour priority: disabled is gray, then hovered is hoverColor, then locked is dark
			// gray, and otherwise textColor or black.
			if (!isEnabled())
				{
				g2d.setColor(Color.GRAY);
				}
			else if (hovered)
				{
				g2d.setColor(hoverColor);
				}			
			else
				{				
				if (locked)
					{
					g2d.setColor(Color.DARK_GRAY);
					}
				else
					{
					g2d.setColor(textColor == null ? blackColor : textColor);
					}
				}
							
			String string = text;
			if (toggle)
				string = text+": "+(toggleState ? "ON" : "OFF");
			
			g2d.setFont(getFont());
			FontMetrics fm = g2d.getFontMetrics();
			Rectangle2D r = fm.getStringBounds(string, g2d);
			textWidth = (int) r.getWidth();			
			// Centres the text's bounds vertically, then lifts the baseline by the descent. For
			// height 40, bounds height 20 and descent 4 it gives 20 + 10 - 4 = 26. height/2 is
			// integer division.
			float stringY = (float)(height/2+(r.getHeight()/2d))-fm.getDescent()+(AppConfig.isVox ? 1 : 0);
			
			float x;
			if (alignment == ALIGN_CENTER)
				{
				// Both halves use integer division; width 88 and textWidth 50 give 44 - 25 = 19.
				x = width/2 - textWidth/2;
				}
			else if (alignment == ALIGN_RIGHT)
				{
				x = width - textWidth;
				}
			else
				{
				// Left-aligned text starts at textOffset and moves right by 35 in compact mode, or
				// by 40 when an icon sits at the left edge.
				x = textOffset;
				if (compact)
					{
					x += 35;
					}
				else if (iconImage != null)
					{
					x += 40;
					}
				}
				    
			
			if (compact)
				{
				stringY += 6;
				}
			
			g2d.drawString(string, x, stringY);
			if (iconImage != null)
				{
				// For left alignment the icon stays at x = 0; for centre or right it sits 50 px
				// left of the text start.
				int imageX = 0;
				int imageY = innerHeight/2-13;
				if (alignment == ALIGN_RIGHT || alignment == ALIGN_CENTER)
					imageX = (int) x - 50;
				if (compact)
					imageY = -1;
				if (hovered && hoverIconImage != null)
					{
					g.drawImage(hoverIconImage, imageX, imageY, this);
					}
				else
					{
					g.drawImage(iconImage, imageX, imageY, this);
					}
				}
		
			}
		if (locked)
			{
			if (lockIcon == null)
				{
				// Loaded lazily once into the static field and then reused by every locked button.
				lockIcon = new ImageIcon(getClass().getResource("/lock.png")).getImage();
				}
			g.drawImage(lockIcon, 0, 7, this);
			}
		else if (compact)
			{
			}
						
		if (underlined)
			{
			// g is the same object as g2d, so when text is set this measures with the font chosen
			// above. The line runs from x 0 to the text width plus 2, at the font height plus 2.
			int lineWidth = g.getFontMetrics().stringWidth(text)+2;
			int lineHeight = g.getFontMetrics().getHeight()+2;
			g.drawLine(0, lineHeight, lineWidth, lineHeight);
			}
		
		}

	/**
	 * Returns the width cached by the last paint. Before the first paint it measures text with
	 * fontForHeight for the current height, which ignores customFont.
	 */
	public int getTextWidth()
		{
		if (textWidth == 0)
			{
			textWidth = getFontMetrics(fontForHeight(getHeight()-padding*2, useArialFont)).stringWidth(text);
			}
		return textWidth;
		}
	
	public static Font fontForHeight(float height)
		{
		return fontForHeight(height, false);
		}
	
	/**
	 * The font scales to 0.8 of the height, or to 0.95 when AppConfig.isVox is set. For height 34
	 * that gives sizes 27 and 32 (cast truncates).
	 */
	public static Font fontForHeight(float height, boolean useArial)
		{		
		if (useArial)
			{
			return getArialFont((int) (height*0.8));
			}
		else if (AppConfig.isVox)
			{
			return getDisplayFont((int) (height*0.95));
			}		
		else
			{
			return getDisplayFont((int) (height*0.8));
			}
		}
	
	public static Font getDisplayFont(int size)
		{
		Object fromCache = fontCacheBySize.get(new Integer(size));
		if (fromCache != null)
			{			
			return (Font) fromCache;
			}
		Font font;
        try
        	{
        	if (AppConfig.isVox)
        		{
	        	// For the listed language codes the locale takes precedence and Arial is used
	        	// instead of the bundled font file.
	        	if (Localization.getLocale() != null && 
	        			(Localization.getLocale().getLanguage().equals("ru") 
	        					|| Localization.getLocale().getLanguage().equals("ja") 
	        					|| Localization.getLocale().getLanguage().equals("vn") 
	        					|| Localization.getLocale().getLanguage().equals("ko")
	        					|| Localization.getLocale().getLanguage().equals("zh")
	        					|| Localization.getLocale().getLanguage().equals("el")))
	        		{
	        		Utils.log("Complex language, use Arial font");
	    			font = new Font("Arial", Font.PLAIN, size);
	        		}
	        	else
	        		{
	              	InputStream in = AquaButton.class.getResourceAsStream("/Chunkfive Ex-convert.otf");
	              	try
	              		{
	              		font = Font.createFont(Font.PLAIN, in).deriveFont(Font.PLAIN, size);
	              		}
	              	finally
	              		{
	              		// Runs even when createFont throws, so the resource stream is closed on
	              		// both paths.
	              		in.close();
	              		}
	        		}
        		}
        	else
        		{
        		if (Localization.getLocale() != null && 
            			(Localization.getLocale().getLanguage().equals("ru") 
            					|| Localization.getLocale().getLanguage().equals("ja") 
            					|| Localization.getLocale().getLanguage().equals("vn") 
            					|| Localization.getLocale().getLanguage().equals("ko")
            					|| Localization.getLocale().getLanguage().equals("zh")
            					|| Localization.getLocale().getLanguage().equals("el")))
            		{
            		font = new Font("Arial", Font.PLAIN, size);
            		}
            	else
            		{
            		InputStream in = AquaButton.class.getResourceAsStream("/Dirty Headline Custom Sellaza.ttf");
            		try
            			{
            			font = Font.createFont(Font.PLAIN, in).deriveFont(Font.PLAIN, size);
            			}
            		finally
            			{
            			in.close();
            			}
            		}
        		}
        	} 
        catch (Exception ex) 
        	{
            Utils.log("Unable to load the desired font for AquaButton: "+ex);
			// Any failure, including a missing resource, falls back to Arial. The fallback is
			// cached too, so that size is not loaded again.
			font = new Font("Arial", Font.PLAIN, size);
        	}
        
		fontCacheBySize.put(new Integer(size), font);
        
        return font;
		}

	public static Font getArialFont(int size)
		{
		Object fromCache = arialFontCache.get(new Integer(size));
		if (fromCache != null)
			{			
			return (Font) fromCache;
			}
		Font font;
    	font = new Font("Arial", Font.PLAIN, size);
		arialFontCache.put(new Integer(size), font);
        return font;
		}
	
	public boolean isOpaque()
    	{
    	return false;
    	}
	
	public void mouseClicked(MouseEvent e)
		{
		if (e.getClickCount() == 2)
			{	
			
			}
		}
	
	/**
	 * Stores only the most recent listener, replacing any earlier one; mousePressed fires only
	 * this field.
	 */
	public void addActionListener(ActionListener l)
		{
		actionListener = l;
		}
	
	public void mouseEntered(MouseEvent e)     
		{
		if (!isEnabled())
			return;
		
		hovered = true;
		repaint();
		
		// The hover sound and the hover text are skipped entirely while the button is disabled,
		// because of the early return above.
		if (SoundSystem.enabled && Prefs.getBoolean("soundButtons", true))
			{
			hoverSound.play();
			}
		if (hoverListener != null)
			{
			hoverListener.accept(hoverText);
			}
		}
    
	public void mouseExited(MouseEvent e)     
		{
		hovered = false;
		repaint();
		if (hoverListener != null)
			{
			// Passing null signals that the hover text should be cleared.
			hoverListener.accept(null);
			}
		}
    
	public void mousePressed(MouseEvent e)     
		{
		if (!isEnabled())
			return;

		if (SoundSystem.enabled && Prefs.getBoolean("soundButtons", true))
			{
			clickSound.play();
			}
		
		// The state is flipped before the listener fires, so a handler reading the toggle sees the
		// new value.
		if (toggle)
			toggleState = !toggleState;
		
		// Clears the hover colour and hover text once clicked; a null event is accepted because
		// mouseExited never reads it.
		mouseExited(null);
		
		// The action fires on press rather than release, with the action command that JButton
		// derives from its text or action.
		if (actionListener != null)
			actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
		}

	public void mouseReleased(MouseEvent e)     
		{
		
		}

	public void setHoverListener(String text, StringCallback hoverListener) 
		{
		this.hoverText = text;
		this.hoverListener = hoverListener;
		}

	/**
	 * JButton's own text is set as well, which getActionCommand falls back to.
	 */
	public void setText(String text)
		{
		this.text = text;
		super.setText(text);
		}

	public void setLocked(boolean locked)
		{
		this.locked = locked;
		}

	public void setCompact(boolean compact)
		{
		this.compact = compact;
		}

	public boolean isLocked()
		{
		return locked;
		}

	public boolean isFocusable()
		{
    	if (Utils.isMac)
    		return false;
    	else
    		return super.isFocusable();
    	}
	
	/**
	 * Only grows the preferred size. The minimum and maximum sizes keep their earlier values. For
	 * a preferred width of 88 and a request of 100, the preferred size becomes 100 wide at the
	 * same height.
	 */
	public void ensureMinWidth(int width)
		{
		Dimension old = getPreferredSize();
		if (width > old.getWidth())
			{
			size = new Dimension(width, (int) old.getHeight());
			super.setPreferredSize(size);
			}
		}

	public String toString()
		{
		return "<AquaButton text:"+text+">";
		}


	public void setUnderlined(boolean b)
		{
		underlined = b;
		repaint();
		}

	public void setCustomFont(Font font)
		{
		customFont = font;
		}


	public void setTextColor(Color color)
		{
		textColor = color;
		}


	public void setAlignment(int alignment)
		{
		this.alignment = alignment;
		
		}

	public void setTextOffset(int textOffset)
		{
		this.textOffset = textOffset;
		
		}


	/**
	 * Goes through mousePressed with no event, so a disabled button ignores it, and an enabled one
	 * plays the click sound, flips a toggle and fires the listener.
	 */
	public void doClick()
		{
		mousePressed(null);
		}

	public Font getFont()
		{
		if (customFont != null)
			{
			return customFont;
			}
		else
			{
	    	// With no custom font, the size follows the current height. For height 40 and padding
	    	// 3 the font is built for 34.
	    	return fontForHeight(getHeight()-padding*2, useArialFont);
			}
		}
	}
