/*
 * A fixed-size Swing button that paints its own rounded background, its label, an optional icon
 * and an optional lock image, and handles its own mouse events instead of relying on the standard
 * button model. Its label font is derived from the button's current height and comes from two
 * static caches keyed by point size. When the mouse enters, the button highlights itself, may play
 * a sound and pushes help text to a receiver. Pressing it plays a click sound, flips the switch
 * state for switcher buttons, clears the highlight and then calls the single stored action
 * listener. The two sounds, the font caches and the lock image are static and shared by every
 * instance.
 */
package com.sellaza.widgets;

import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;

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
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;

/**
 * Registers itself as its own MouseListener, so the action is fired from mousePressed rather than
 * from the usual press-and-release cycle of JButton.
 */
public class AquaButton extends JButton implements MouseListener {
  public static final int CENTER_ALIGN = 0;
  public static final int LEFT_ALIGN = 1;
  public static final int RIGHT_ALIGN = 2;

  /**
   * These sounds are shared by every button and play only when PrefsCache.useSound is set and the
   * "soundButtons" preference, which defaults to true, is also true.
   */
  public static SoundEffect enterSound = new SoundEffect("mouseOver.wav");
  public static SoundEffect clickSound = new SoundEffect("buttonClick.wav");

  public static final Color defaultTextColor = new Color(0, 0, 0);
  /**
   * Used whenever an enabled button is highlighted, taking precedence over textColor and the lock
   * colour.
   */
  public static final Color textColorOnMouseOver = new Color(194, 17, 0);


  private Image icon; // this button's icon
  private Image iconHighlighted; // the highlighted version of this button's icon
  private Font customFont;
  private boolean plainFont = false;
  private boolean highlighted = false; // true if the mouse is over this button
  /**
   * Any value other than CENTER_ALIGN or RIGHT_ALIGN is painted with the left-aligned layout.
   */
  private int textAlignment; // can be CENTER_ALIGN, LEFT_ALIGN, or RIGHT_ALIGN
  /**
   * The one Dimension used as preferred, minimum and maximum size, and the value getPreferredSize
   * returns.
   */
  private Dimension size;
  private boolean switcher; // if true then the text will show the state of switchedOn
  private boolean switchedOn; // if this is a switcher and the switch is on then this is true, and false otherwise
  private HelpTextReciever helpTextReciever;
  private String helpText;
  /**
   * Subtracted from both the top and the bottom to get the height that drives font sizing; a
   * 40-pixel button gives 34, which becomes a 27-point font.
   */
  private int inset = 3;
  private String text;
  /**
   * A null value means the label is painted in defaultTextColor.
   */
  public Color textColor;
  private boolean underline = false;


  // these constructors use the action name as the button's text
  public AquaButton(Action a) {
    this(a, 80);
  }

  public AquaButton(Action a, int width) {
    this(a, width, CENTER_ALIGN);
  }


  public AquaButton(boolean plainFont, Action a, int width) {
    this(a, width, CENTER_ALIGN);
    this.plainFont = plainFont;
  }


  public AquaButton(boolean plainFont, Action a, int width, int textAlignment) {
    this(a, width, textAlignment);
    this.plainFont = plainFont;
  }


  /**
   * The height is fixed at 40, the label comes from the Action's NAME value, and switcher keeps
   * its default of false.
   */
  public AquaButton(Action a, int width, int textAlignment) {
    super(a);
    text = (String) a.getValue(Action.NAME);
    this.textAlignment = textAlignment;
    init(width, 40);
  }

  // these are the main constructors
  // height should probably be ~40 (or so) in general
  public AquaButton(int width, int height, String text) {
    this(width, height, text, CENTER_ALIGN);
  }

  public AquaButton(String text) {
    this(80, 40, text);
  }

  public AquaButton(boolean plainFont, int width, int height, String text, int textAlignment) {
    this(width, height, text, textAlignment);
    this.plainFont = plainFont;
  }


  public AquaButton(boolean plainFont, int width, int height, String text, int textAlignment, Color c) {
    this(width, height, text, textAlignment);
    this.plainFont = plainFont;
    textColor = c;
  }

  public AquaButton(int width, int height, String text, int textAlignment) {
    super(text);
    this.text = text;
    this.textAlignment = textAlignment;
    switcher = false;
    switchedOn = false;
    init(width, height);
  }

  public AquaButton(int width, int height, String text, int textAlignment, Color textColor) {
    this(width, height, text, textAlignment);
    this.textColor = textColor;
  }

  // these constructors make a switcher: the text will show the state of switchedOn,
  // e.g. "Sound: ON" or "Sound: OFF"
  public AquaButton(int width, int height, String text, boolean switchedOn) {
    this(width, height, text, switchedOn, CENTER_ALIGN);
  }

  public AquaButton(boolean plainFont, int width, int height, String text, boolean switchedOn, int textAlignment) {
    this(width, height, text, switchedOn, textAlignment);
    this.plainFont = plainFont;
  }

  public AquaButton(boolean plainFont, int width, int height, String text, boolean switchedOn, int textAlignment, Color c) {
    this(width, height, text, switchedOn, textAlignment);
    this.plainFont = plainFont;
    textColor = c;
  }


  /**
   * Switcher buttons paint ": ON" or ": OFF" after the text, and each press flips switchedOn.
   */
  public AquaButton(int width, int height, String text, boolean switchedOn, int textAlignment) {
    super(text);
    this.text = text;
    this.textAlignment = textAlignment;
    switcher = true;
    this.switchedOn = switchedOn;
    init(width, height);
  }

  /**
   * Every constructor chain reaches this method exactly once, so the mouse listener is added only
   * once. Off the Mac the width grows by 8 (80 becomes 88), and setting preferred, minimum and
   * maximum to the same size keeps layouts from stretching the button.
   */
  private void init(int width, int height) {
    // the perfect size varies between the Mac and Windows
    if (!SS.isMacintosh) {
      width += 8;
    }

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
   * Keeps the current height. Unlike init, it does not add the extra 8 pixels off the Mac.
   */
  public void setWidth(int width) {
    int height = size.height;

    size = new Dimension(width, height);
    setPreferredSize(size);
    setMinimumSize(size);
    setMaximumSize(size);
    setSize(width, height);
  }

  // sets the width to just barely contain this button's text in the default font
  public void setWidthForText() {
    // getFont depends on the current height, so the measured width follows the size set by init.
    FontMetrics fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(getFont());
    int width = fontMetrics.stringWidth(text);
    if (switcher) {
      // Switchers paint a state suffix, so room is left for the wider of the two.
      width = Math.max(fontMetrics.stringWidth(text + ": ON"), fontMetrics.stringWidth(text + ": OFF"));
    }
    // Adds 22 pixels of padding, so text 60 pixels wide gives a width of 82.
    setWidth(width + 22);
  }

  /**
   * Resource paths are resolved through AquaButton.class. A null first argument clears both
   * images, so no highlighted image can remain without a normal one.
   */
  public void setIcon(String resourceLocation, String resourceLocationHighlighted) {
    if (resourceLocation == null) {
      icon = null;
      iconHighlighted = null;
      return;
    }

    icon = new ImageIcon(AquaButton.class.getResource(resourceLocation)).getImage();
    if (resourceLocationHighlighted == null)
      iconHighlighted = null;
    else
      iconHighlighted = new ImageIcon(AquaButton.class.getResource(resourceLocationHighlighted)).getImage();
  }

  public Dimension getPreferredSize() {

    // Falls back to 147 by 37 while size has not yet been assigned.
    return size == null ? new Dimension(147, 37) : size;
  }

  protected void paintComponent(Graphics g) {
    Graphics2D g2 = (Graphics2D) g;
    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    // Non-default buttons 201 pixels wide or wider get no background, so only the label and icon
    // show.
    boolean drawButtonBackground = getWidth() < 201;

    if (isDefaultButton()) {
      g2.setColor(new Color(124, 176, 230));
      // The 2 and 3 pixel offsets leave a margin inside the bounds, and 16 sets the corner
      // rounding.
      g2.fillRoundRect(2, 3, getWidth() - 4, getHeight() - 4, 16, 16);
    } else if (drawButtonBackground) { // draw the standard background
      g2.setColor(new Color(30, 30, 30));
      g2.fillRoundRect(2, 3, getWidth() - 4, getHeight() - 4, 16, 16);
    }

    int width = getWidth();
    int height = getHeight();

    // Used only to centre the icon vertically.
    int buttonHeight = height - inset * 2;

    g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

    if (text != null) {

      // The colour is chosen in this order: disabled gray, then the mouse-over colour, then dark
      // gray when the lock is shown, then textColor or the default.
      if (!isEnabled()) {
        g2.setColor(Color.GRAY);
      } else if (highlighted) {
        g2.setColor(textColorOnMouseOver);
      } else if (showLock) {
        g2.setColor(Color.DARK_GRAY);
      } else {
        g2.setColor(textColor == null ? defaultTextColor : textColor);
      }

      String drawText = text;
      if (switcher) {
        drawText += ": " + (switchedOn ? "ON" : "OFF");
      }
      g2.setFont(getFont());
      FontMetrics metrics = g2.getFontMetrics();
      Rectangle2D stringBounds = metrics.getStringBounds(drawText, g2);
      // Stored so that getTextWidth can return the width measured during the last paint.
      textWidth = (int) stringBounds.getWidth();
      // Centres the text vertically; with height 40, bounds height 20 and descent 5, the baseline
      // is 20 + 10 - 5 = 25.
      float y = (float) (height / 2 + (stringBounds.getHeight() / 2)) - metrics.getDescent();
      float x = 0;
      if (textAlignment == CENTER_ALIGN) {
        // Uses integer halves; with width 88 and textWidth 41, x is 44 - 20 = 24.
        x = (width / 2) - (textWidth / 2);
      } else if (textAlignment == RIGHT_ALIGN) {
        x = width - textWidth;
      } else {
        x = 0;
        // Left-aligned text moves 35 pixels right for a lockable button, or 40 pixels when there
        // is an icon, so it clears the lock or icon drawn at the left edge.
        if (isLockable) {
          x += 35;
        } else if (icon != null)
          x += 40;
      }
      if (isLockable) {
        // Lockable buttons draw their text 6 pixels lower, and their icon is pinned to the top
        // (see iconY below).
        y += 6;
      }
      g2.drawString(drawText, x, y);

      if (icon != null) {
        int iconX = 0;
        int iconY = (buttonHeight / 2) - 13;

        if (textAlignment == RIGHT_ALIGN || textAlignment == CENTER_ALIGN) {
          // For centred or right-aligned text the icon sits 50 pixels left of the text; for left
          // alignment it stays at x = 0.
          iconX = (int) x - 50;
        }

        if (isLockable) {
          iconY = -1;
        }

        if (highlighted && iconHighlighted != null) {
          g.drawImage(iconHighlighted, iconX, iconY, this);
        } else {
          g.drawImage(icon, iconX, iconY, this);
        }
      }
    }

    if (showLock) {
      // Loaded once from the classpath on first use and then shared by all buttons.
      if (lock == null) lock = new ImageIcon(getClass().getResource("/lock.png")).getImage();

      int x = 0;

      g.drawImage(lock, x, 7, this);
    } else if (isLockable) {
    }

    if (underline) {
      // The underline runs 2 pixels past the text width and sits 2 pixels below one line height
      // from the top.
      int prefWidth = g.getFontMetrics().stringWidth(text) + 2;
      int lineHeight = g.getFontMetrics().getHeight();
      g.drawLine(0, 2 + lineHeight, prefWidth, 2 + lineHeight);
    }
  }

  private int textWidth = 0;


  /**
   * Returns the width from the most recent paint. Before any paint, when it is still 0, it
   * measures the text with the font for the current height.
   */
  public int getTextWidth() {
    if (textWidth == 0) {
      FontMetrics metrics = getFontMetrics(getFontForHeight(getHeight() - inset * 2, plainFont));
      textWidth = metrics.stringWidth(text);
    }
    return textWidth;
  }

  /**
   * The first map holds the headline TrueType font and the second holds plain Arial, each keyed by
   * point size.
   */
  private static Map fontCache = new HashMap();
  private static Map fontCache2 = new HashMap();

  public static Font getFontForHeight(float buttonHeight) {
    return getFontForHeight(buttonHeight, false);
  }


  /**
   * Both branches use 0.8 of the height, truncated, so a height of 34 gives 27 points; the flag
   * only chooses the cache.
   */
  public static Font getFontForHeight(float buttonHeight, boolean plainFont) {
    if (plainFont) {
      int integerSize = (int) (buttonHeight * .8);
      return getPlainFontSized(integerSize);
    } else {
      int integerSize = (int) (buttonHeight * .8);
      return getFontSized(integerSize);
    }
  }

  public static Font getFontSized(int pointSize) {
    Object cachedFont = fontCache.get(new Integer(pointSize));
    if (cachedFont != null) return (Font) cachedFont;

    Font font = null;
    InputStream in = null;

    // On any failure to read or create the TrueType font, Arial is used instead. The fallback is
    // cached too, so that size is never retried.
    try {
      in = AquaButton.class.getResourceAsStream("/Dirty Headline Commercial.ttf");
      font = Font.createFont(Font.TRUETYPE_FONT, in);
      font = font.deriveFont(Font.PLAIN, pointSize);
    } catch (Exception e) {
      SS.debug("Unable to load the desired font for AquaButton: " + e);
      font = new Font("Arial", Font.PLAIN, pointSize);
    } finally {
      // The stream is closed whether or not creating the font succeeded.
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignored) {
        }
      }
    }

    fontCache.put(new Integer(pointSize), font);

    return font;
  }

  public static Font getPlainFontSized(int pointSize) {
    Object cachedFont = fontCache2.get(new Integer(pointSize));
    if (cachedFont != null) return (Font) cachedFont;

    Font font = new Font("Arial", Font.PLAIN, pointSize);
    fontCache2.put(new Integer(pointSize), font);

    return font;
  }

  /**
   * Returning false lets the parent show through around the rounded corners and wherever no
   * background is painted.
   */
  public boolean isOpaque() {
    return false;
  }

  public void mouseClicked(MouseEvent e) {
    if (e.getClickCount() == 2) {
    }
  }

  ActionListener actionListener;

  /**
   * Holds only one listener, and each call replaces the previous one. mousePressed notifies only
   * this listener.
   */
  public void addActionListener(ActionListener al) {
    actionListener = al;
  }

  public void mouseEntered(MouseEvent e) {
    // Disabled buttons neither highlight nor play the sound.
    if (!isEnabled()) return;
    highlighted = true;
    repaint();

    if (PrefsCache.useSound && Prefs.getBoolean("soundButtons", true)) {
      enterSound.play();
    }

    if (helpTextReciever != null) {
      // Sends this button's help text to the receiver while the mouse is over it.
      helpTextReciever.setHelpText(helpText);
    }
  }

  /**
   * Runs even when the button is disabled, so a button disabled under the cursor still loses its
   * highlight and clears its help text.
   */
  public void mouseExited(MouseEvent e) {
    highlighted = false;
    repaint();

    if (helpTextReciever != null) {
      helpTextReciever.setHelpText(null);
    }
  }

  /**
   * The action fires on press, not on release. The switch flips before the listener runs, so the
   * listener sees the new state.
   */
  public void mousePressed(MouseEvent e) {
    if (!isEnabled()) return;

    if (PrefsCache.useSound && Prefs.getBoolean("soundButtons", true)) {
      clickSound.play();
    }

    if (switcher) {
      switchedOn = !switchedOn;
    }

    // Passing null works because mouseExited never reads its event; the call clears the highlight
    // and the help text after a click.
    mouseExited(null);

    if (actionListener != null) {
      actionListener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, getActionCommand()));
    }
  }

  public void mouseReleased(MouseEvent e) {
  }

  /**
   * Both values are used only on mouse enter and exit.
   */
  public void addHelpText(String text, HelpTextReciever reciever) {
    helpText = text;
    helpTextReciever = reciever;
  }

  public void setText(String text) {
    // JButton's own text is set as well, which getActionCommand falls back to.
    this.text = text;
    super.setText(text);
  }

  private boolean showLock = false;
  private boolean isLockable = false;
  private static Image lock;

  public void showLock(boolean newState) {
    // No repaint happens here, unlike in setUnderline, so the change appears at the next paint.
    showLock = newState;
  }

  public void setIsLockable(boolean newState) {
    isLockable = newState;
  }

  public boolean isLocked() {
    return showLock;
  }


  public boolean isFocusable() {
    // On the Mac the button never takes keyboard focus.
    if (SS.isMacintosh) return false;
    return super.isFocusable();
  }


  /**
   * Only widens the button, never narrows it, and changes only the preferred size while minimum
   * and maximum stay as they were.
   */
  public void setPreferredWidth(int width) {
    Dimension pref = super.getPreferredSize();
    if (width > pref.getWidth()) {
      size = new Dimension(width, (int) pref.getHeight());
      setPreferredSize(size);
    }
  }

  public String toString() {
    return "<AquaButton text:" + text + ">";
  }


  public void setUnderline(boolean value) {
    underline = value;
    repaint();
  }

  public void setCustomFont(Font newFont) {
    customFont = newFont;
  }

  public void setTextColor(Color c) {
    textColor = c;
  }

  /**
   * Goes through mousePressed with a null event, so disabled buttons do nothing, and an enabled
   * one plays its sound, toggles if it is a switcher, and notifies the listener.
   */
  public void doClick() {
    mousePressed(null);
  }


  /**
   * A custom font always wins. Otherwise the font follows the current height, so resizing the
   * button changes its text size; a height of 40 gives 34 and then 27 points.
   */
  public Font getFont() {
    if (customFont != null) return customFont;

    int buttonHeight = getHeight() - inset * 2;
    return getFontForHeight(buttonHeight, plainFont);
  }

}
