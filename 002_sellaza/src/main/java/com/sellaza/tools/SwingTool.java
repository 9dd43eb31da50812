/*
 * Gathers Swing helpers: platform sizing constants set once at class load, teardown routines that
 * strip listeners and actions from menus and input components, a shared titled-border style,
 * screen-area queries, a lazily built default font, and a header-renderer wrapper that pads table
 * header cells. The platform branches read the SS flags. Macintosh is checked first, then Windows
 * with a Vista sub-case, and anything else gets the Linux values.
 */
package com.sellaza.tools;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.CaretListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.JTextComponent;

public class SwingTool
{
  public static final int windowBorder = 10;
  public static int WINDOW_VERTICAL_PADDING;
  public static int WINDOW_HORIZONTAL_PADDING;
  public static int SCROLLBAR_SIZE;
  public static int TABLE_HEADER_HEIGHT;

  /**
   * Pixel allowances for window decorations, scrollbars and table headers. They stay fixed for the
   * run because this block executes once, when the class is first used.
   */
  static
  {
    if (SS.isMacintosh)
    {
      // these control how much extra room windows must have for title bars etc. to make sure they dont get off the screen
      SCROLLBAR_SIZE = 15;
      WINDOW_HORIZONTAL_PADDING = 0;
      WINDOW_VERTICAL_PADDING = 22;
      TABLE_HEADER_HEIGHT = 20;
    }
    else if (SS.isWindows)
    {
      SCROLLBAR_SIZE = 25;
      if (SS.isVista)
      {
        WINDOW_HORIZONTAL_PADDING = 16;
        WINDOW_VERTICAL_PADDING = 74;
        TABLE_HEADER_HEIGHT = 30;
      }
      else
      {
        WINDOW_HORIZONTAL_PADDING = 8;
        WINDOW_VERTICAL_PADDING = 55;
        TABLE_HEADER_HEIGHT = 23;
      }
    }
    else // Linux
    {
      SCROLLBAR_SIZE = 25;
      WINDOW_HORIZONTAL_PADDING = 16;
      WINDOW_VERTICAL_PADDING = 34;
      TABLE_HEADER_HEIGHT = 28;
    }
  }

  /**
   * Manual Garbage Collection
   */
  public static void destroyMenu(JMenuBar menubar)
  {
    if (menubar == null)
    {
      return;
    }
    // Always takes and removes index 0, since each removal shifts the remaining menus down;
    // stepping through increasing indices would skip entries.
    while (menubar.getMenuCount() > 0)
    {
      JMenu menu = menubar.getMenu(0);
      destroyMenu(menu);
      menubar.remove(0);
    }
  }

  /**
   * Manual Garbage Collection
   */
  public static void destroyMenu(JMenu menu)
  {
    if (menu == null)
    {
      return;
    }
    while (menu.getItemCount() > 0)
    {
      // JMenu.getItem returns null for entries that are not menu items, such as separators, so
      // those are removed without listener cleanup.
      JMenuItem menuItem = menu.getItem(0);
      if (menuItem != null)
      {
        removeActionListeners(menuItem);
        // Clearing the Action detaches the item from it. A nested JMenu is then emptied
        // recursively before its own removal, so submenu items get the same treatment.
        menuItem.setAction(null);
        if (menuItem instanceof JMenu)
        {
          destroyMenu((JMenu) menuItem);
        }
      }
      menu.remove(0);
    }
  }

  /**
   * Manual Garbage Collection
   */
  public static void removeKeyListeners(JTextField component)
  {
    if (component == null)
    {
      return;
    }
    KeyListener[] keyListeners = component.getKeyListeners();
    for (int i = 0; i < keyListeners.length; i++)
    {
      component.removeKeyListener(keyListeners[i]);
    }
  }

  /**
   * Manual Garbage Collection
   */
  public static void removeActionListeners(JTextField component)
  {
    if (component == null)
    {
      return;
    }
    ActionListener[] actionListeners = component.getActionListeners();
    for (int i = 0; i < actionListeners.length; i++)
    {
      component.removeActionListener(actionListeners[i]);
    }
  }

  /**
   * Manual Garbage Collection
   */
  public static void removeActionListeners(JComboBox component)
  {
    if (component == null)
    {
      return;
    }
    ActionListener[] actionListeners = component.getActionListeners();
    for (int i = 0; i < actionListeners.length; i++)
    {
      component.removeActionListener(actionListeners[i]);
    }
  }

  /**
   * Manual Garbage Collection
   */
  public static void removeActionListeners(AbstractButton component)
  {
    if (component == null)
    {
      return;
    }
    ActionListener[] actionListeners = component.getActionListeners();
    for (int i = 0; i < actionListeners.length; i++)
    {
      component.removeActionListener(actionListeners[i]);
    }
  }

  public static void removeCaretListeners(JTextComponent component)
  {
    if (component == null)
    {
      return;
    }
    CaretListener[] caretListeners = component.getCaretListeners();
    for (int i = 0; i < caretListeners.length; i++)
    {
      component.removeCaretListener(caretListeners[i]);
    }
  }

  public static Border getBorderForText(String text)
  {
    // The outer titled border draws a blue-grey line with the title in bold 18-point type. The
    // inner empty border adds 1, 5, 3 and 5 pixels of padding on the top, left, bottom and right.
    return BorderFactory.createCompoundBorder(
      BorderFactory.createTitledBorder(
        BorderFactory.createLineBorder(new Color(100, 112, 164)), text,
        TitledBorder.LEADING, TitledBorder.DEFAULT_POSITION,
        new Font("Helvetica Neue", Font.BOLD, 18), new Color(19, 23, 70)),
      BorderFactory.createEmptyBorder(1, 5, 3, 5));
  }

  /**
   * Determines the usable area of the default screen
   */
  public static Rectangle getUsableRect()
  {
    // getMaximumWindowBounds is the primary screen minus areas such as task bars and docks, so
    // windows sized to it stay clear of them.
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
  }

  /**
   * Determines the usable dimension of the default screen
   */
  public static Dimension getUsableDimension()
  {
    // Same area as getUsableRect, without the origin.
    return GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds().getSize();
  }

  private static Font defaultFont;

  public static Font getGlobalFont()
  {
    // Built on the first call and reused afterwards, so the platform choice is made only once.
    if (defaultFont == null)
    {
      if (SS.isMacintosh)
      {
        defaultFont = new Font("Lucida Grande", Font.PLAIN, 13);
      }
      else if (SS.isWindows)
      {
        defaultFont = new Font("SansSerif", Font.PLAIN, 12);
      }
      else // Linux
      {
        defaultFont = new Font("Arial", Font.PLAIN, 12);
      }
    }
    return defaultFont;
  }

  /**
   * Lets the header's original renderer do the work and only replaces the returned component's
   * border with 5 pixels of padding on each side. The original renderer must return a JComponent
   * or the cast fails.
   */
  private static class CustomTableCellRenderer implements TableCellRenderer
  {
    private final TableCellRenderer orig;
    private final Border border = BorderFactory.createEmptyBorder(5, 5, 5, 5);

    private CustomTableCellRenderer(TableCellRenderer orig)
    {
      this.orig = orig;
    }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
      JComponent component = (JComponent) orig.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      component.setBorder(border);
      return component;
    }
  }


  public static void fixTableHeader(JTable table)
  {
    JTableHeader header = table.getTableHeader();
    if (header != null)
    {
      // Wraps whatever default renderer the header has at call time; a table without a header is
      // left as it is.
      header.setDefaultRenderer(new CustomTableCellRenderer(header.getDefaultRenderer()));
    }
  }

}
