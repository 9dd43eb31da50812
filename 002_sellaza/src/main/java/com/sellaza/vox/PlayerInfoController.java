/*
 * Serves as both the table model and mouse handler for the in-game player info panel. Rows stand
 * for players 1 to n-1 and columns read live name, brain and land, army and gain stats from the
 * VoxClient, through a TableSorter, so view rows and model rows differ and getTranslatedRow maps
 * between them. show must run before the table has rows, since it sets numberRows; reloadTableData
 * builds playerPositions from deadPlayers. A right click in the brain column offers a menu whose
 * choice is sent as a /setAI command, and dragging the table moves the info panel. kill drops the
 * control, after which isActive is false.
 */
package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.TableSorter;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.FitTableColumnsAction;
import com.sellaza.widgets.HeaderPanel;
import com.sellaza.widgets.SSTable;
import com.sellaza.widgets.watermark.WatermarkViewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

public class PlayerInfoController extends AbstractTableModel implements MouseListener, MouseMotionListener, ActionListener {
	
	private int currentPlayer = 0;
	/**
	 * deadPlayers holds Integer player numbers; the first entry is placed in the last row, the
	 * next above it, and so on.
	 */
	public Vector deadPlayers = new Vector();
	public Vector playingPlayers = new Vector();
	public int alivePlayers = 0;
	public int[] playerPositions; // Player number shown at each table position; dead players fill the end.

	VoxClient control;
	VoxOptions options = null;
	SSTable playerTableView;
	JScrollPane scrollpane;
	private TableSorter sorter;
	
	/**
	 * Stays 0 until show runs, so the table is empty before then.
	 */
	private int numberRows; // How many rows in the table.
	private String lastMap;
	
	/**
	 * Field initializers such as keys and the row colors run before this body, so the sorter, the
	 * column count and the grid color can use them here.
	 */
	public PlayerInfoController(VoxClient control) {
		sorter = new TableSorter("PlayerInfoSortOrder", this);
		playerTableView = new SSTable(sorter);
		sorter.setTableHeader(playerTableView.getTableHeader());
		
		if (options != null && control.ops != options) {
			reset();
			options = control.ops;
		}

		this.control = control;

		// The renderer keeps the control given to the constructor, even if show later passes a
		// different one.
		playerTableView.setDefaultRenderer(Object.class, new CustomTableCellRenderer(this, control));
		playerTableView.setGridColor(ROW_COLOR_1);

		WatermarkViewport viewport = new WatermarkViewport(null, null);
		viewport.setView(playerTableView);

		scrollpane = new JScrollPane();
		scrollpane.setViewport(viewport);
		scrollpane.setBorder(null);
		scrollpane.setOpaque(false);

		playerTableView.setBorder(null);
		playerTableView.setOpaque(false);

		playerTableView.addMouseListener(this);
		playerTableView.addMouseMotionListener(this);

		// set header panels:
		JPanel panel = new HeaderPanel("pi_header_texture.png", "pi_country.png");
		// Columns 3, 4 and 5 get image headers instead of text titles.
		setHeaderPanel(3, panel);
		panel = new HeaderPanel("pi_header_texture.png", "pi_army.png");
		setHeaderPanel(4, panel);
		panel = new HeaderPanel("pi_header_texture.png", "pi_income.png");
		setHeaderPanel(5, panel);

		playerTableView.getTableHeader().revalidate();
	}

	/**
	 * The anonymous renderer returns the same panel for every header request of that column.
	 */
	private void setHeaderPanel(int col, final JPanel panel) {
		playerTableView.getColumnModel().getColumn(col).setHeaderRenderer(new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				return panel;
			}
		});
	}

	public void show(VoxClient control, boolean userInitiated, boolean forSlaveMode) {
		this.control = control;
		// One player has no row: with 5 players there are 4 rows, and the preferred height is the
		// header plus 4 row heights, at a fixed width of 460.
		numberRows = control.getNumberOfPlayers() - 1;
		SS.debug("PlayerInfoController: show() with numberRows = " + numberRows, 1);
		reloadTableData();

		int height = SwingTool.TABLE_HEADER_HEIGHT + numberRows * playerTableView.getRowHeight();
		scrollpane.setPreferredSize(new Dimension(460, height));

		scrollpane.revalidate();

	}

	boolean isActive() {
		// A killed controller has no control left; otherwise it counts as visible.
		return control != null;
	}

	public int getRowCount() {
		return numberRows;
	}

	public int getColumnCount() {
		return keys.length;
	}

	/**
	 * Row r shows player r + 1, so row 0 is player 1; any Throwable, for instance before players
	 * exist, yields an empty string so painting never fails.
	 */
	public Object getValueAt(int row, int col) {
		try {
			int player = row + 1; // rows count from zero
			switch (col) {
				case 0 :
					return "";
				case 1 :
					return control.getPlayer(player).getTeam().getSymbol() + " " + control.getPlayer(player).getName();
				case 2 :
					return control.getPlayer(player).getControllerName();
				case 3 :
					return String.valueOf(control.stats.getOwned(player));
				case 4 :
					return String.valueOf(control.stats.getArmies(player));
				case 5 :
					return String.valueOf(control.stats.getIncome(player));

			}
		} catch (Throwable t) {
			return "";
		}
		return "";

	}

	/**
	 * Titles are translated once when the controller is built, and the array length fixes the
	 * column count at six.
	 */
	private Object[] keys = { "", Translator.getString("Player"), Translator.getString("Brain"), Translator.getString("Land"), Translator.getString("Army"), Translator.getString("Gain") };

	public String getColumnName(int col) {
		return keys[col].toString();
	}

	/**
	 * Samples row 1; every branch of getValueAt returns a String, so each column reports String.
	 */
	public Class getColumnClass(int columnIndex) {
		try {
			return getValueAt(1, columnIndex).getClass();
		} catch (Exception e) {
			return Object.class;
		}
	}
	
	/**
	 * Setting playerPositions to null makes the next reload reallocate it with the current row
	 * count.
	 */
	public synchronized void reset() {
		deadPlayers = new Vector();
		playingPlayers = new Vector();
		alivePlayers = 0;
		playerPositions = null;
	}

	/**
	 * Example: 4 rows with deadPlayers [2, 0] puts 2 in row 3 and 0 in row 2, then fills rows 0
	 * and 1 with the first non-dead numbers counting up from 0, skipping 0 and 2, giving [1, 3, 0,
	 * 2].
	 */
	public synchronized void reloadTableData() {
		try {

			if (playerPositions == null) {
				playerPositions = new int[numberRows];
				for (int i = 0; i < playerPositions.length; i++) {
					playerPositions[i] = 0;
				}
			}
			
			alivePlayers = getRowCount() - deadPlayers.size();

			int player = 0;
			// Put the dead players in their correct place.
			if (deadPlayers.size() > 0) {
				for (int row = getRowCount() - 1; row >= 0; row--) {
					// True only for the last deadPlayers.size() rows; the row count minus the row
					// selects which dead entry belongs there.
					if (getRowCount() - row <= deadPlayers.size()) {
						player = ((Integer) deadPlayers.get(getRowCount() - row - 1)).intValue();
						playerPositions[row] = player;
					}
				}
			}

			int offset = 0;
			for (int i = 0; i < alivePlayers; i++) {
				player = offset % getRowCount();

				// offset wraps modulo the row count, and each skipped dead number advances it once
				// more.
				while (deadPlayers.contains(new Integer(player))) {
					offset++;
					player = offset % getRowCount();
				}

				playerPositions[i] = player;

				offset++;
			}
		} catch (Exception e) {
			System.out.println("PI caught a hiccup in reloadTableData: " + e);
		}
		// Listeners are told the data changed even when the computation above failed and printed
		// its exception.
		fireTableDataChanged();
	}

	private Point pressedPoint;
	private int savedContextMenuRow;

	/**
	 * Clears the renderer and drops the table and control; isActive turns false afterwards.
	 */
	void kill() {
		playerTableView.setDefaultRenderer(Object.class, null);
		playerTableView = null;
		control = null;
	}

	/**
	 * Slave mode makes the table a display only, with no focus, drag, selection or vertical scroll
	 * bar.
	 */
	public JComponent getViewAndEnterSlaveMode() {
		scrollpane.setFocusable(false);
		scrollpane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);

		playerTableView.setFocusable(false);
		playerTableView.setDragEnabled(false);
		playerTableView.setRowSelectionAllowed(false);
		playerTableView.setColumnSelectionAllowed(false);

		// Use at least 300 pixels, growing to the optimal width up to 350.
		int useWidth = 300;
		// For example, an optimal width of 320 gives 320, one of 420 is capped at 350, and one of
		// 250 stays at 300.
		int optimalWidth = playerTableView.getOptimalWidth();
		if (optimalWidth > useWidth) {
			useWidth = Math.min(350, optimalWidth);
		}
		// Column fitting is queued on the event thread to run after the current event has been
		// handled.
		SwingUtilities.invokeLater(new FitTableColumnsAction(playerTableView, useWidth));
		// Height assumes 16-pixel rows below the header; the extra 2 pixels widen the pane beyond
		// the columns' width.
		scrollpane.setSize(useWidth + 2, SwingTool.TABLE_HEADER_HEIGHT + 16 * numberRows);

		return scrollpane;
	}

	public void exitSlaveMode() {
		playerTableView.removeMouseListener(this);
		playerTableView.removeMouseMotionListener(this);

	}

	private Point lastMouseDragPoint;

	public void mouseClicked(MouseEvent e) {
	}

	public void mousePressed(MouseEvent e) {
		// need to record the spot where the mouse was pressed in case this
		// is the start of a drag. See the mouseDragged method.
		pressedPoint = e.getPoint();
		// lastMouseDragPoint is the same Point object as pressedPoint, so the translation below
		// shifts both.
		lastMouseDragPoint = pressedPoint;

		// get coordinates relative to the parent component: (it was a mouse listener)
		Point loc_in_parent = scrollpane.getLocation();

		// The press point is moved into the parent's coordinates to match the translated points
		// mouseDragged compares against.
		lastMouseDragPoint.translate(loc_in_parent.x, loc_in_parent.y);

		int contextMenuRow = this.playerTableView.rowAtPoint(e.getPoint());
		// retrieve the model's row index that you have clicked. (models are engines
		// that that hold and update the data.)
		int contextMenuRow2 = this.getTranslatedRow(contextMenuRow == -1 ? contextMenuRow : contextMenuRow + 1);
		savedContextMenuRow = contextMenuRow2;
		// table headers have their own model, not the usual model for data cells.

		int contextMenuCol = this.playerTableView.columnAtPoint(e.getPoint());
		// retrieve the model's column index that you have clicked.
		int contextMenuCol2 = this.playerTableView.convertColumnIndexToModel(contextMenuCol);

		SS.debug("pressed at: " + e.getPoint() + ", parent point is: " + lastMouseDragPoint + ", row=" + contextMenuRow2 + ", col=" + contextMenuCol2);

		// A right click or popup trigger in the brain column shows the brain change menu:
		if ((e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) && contextMenuCol2 == 2) {
			JPopupMenu popup = new JPopupMenu();
			// A menu item with no explicit action command reports its text, so the chosen name
			// reaches actionPerformed as the command.
			JMenuItem menuItem = new JMenuItem("Human");
			menuItem.addActionListener(this);
			popup.add(menuItem); // spot in brain column is brain name
			Object[] bots = Vox.getBots();
			for (int j = 0; j < bots.length; j++) {
				JMenuItem menuItem1 = new JMenuItem((String)bots[j]);
				menuItem1.addActionListener(this);
				popup.add(menuItem1);
			}
			
			popup.show(e.getComponent(), e.getX(), e.getY());
		}

	}
	// this command gets executed when you hit popupmenu item
	public void actionPerformed(ActionEvent ae) {
		String newAI = ae.getActionCommand();
		// For a press on player 3 and the choice "Human", this sends "/setAI 3 Human".
		String command = "/setAI " + savedContextMenuRow + " " + newAI;
		SS.debug(command);
		control.dealWithCommand(command);

	}

	public void mouseReleased(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	public void mouseMoved(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		// get coordinates relative to the parent component:
		Point loc_in_parent = scrollpane.getLocation();
		e.translatePoint(loc_in_parent.x, loc_in_parent.y);

		// Only the movement since the last event is sent: last (100, 50) and event (104, 47) move
		// the panel by 4 and -3.
		int xoffset = e.getX() - lastMouseDragPoint.x;
		int yoffset = e.getY() - lastMouseDragPoint.y;
		control.visuals.moveInfoPanel(xoffset, yoffset);
		lastMouseDragPoint.setLocation(lastMouseDragPoint.getX() + xoffset, lastMouseDragPoint.getY() + yoffset);
	}

	/**
	 * Takes a 1-based view position and returns the 1-based player number; view position 3 maps to
	 * sorter.modelIndex(2) + 1.
	 */
	public int getTranslatedRow(int viewRow) {

		if (viewRow == -1) {
			return viewRow;
		}
		int translatedRow = sorter.modelIndex(viewRow - 1) + 1;
		return translatedRow;
	}

	/**
	 * White at 90% and 80% alpha, so the watermark behind the table shows through the rows.
	 */
	Color ROW_COLOR_1 = new Color(1f, 1f, 1f, .9f);
	Color ROW_COLOR_2 = new Color(1f, 1f, 1f, .8f);

	private class CustomTableCellRenderer extends DefaultTableCellRenderer {
		VoxClient control;
		private PlayerInfoController parent;
		
		public CustomTableCellRenderer(PlayerInfoController theParent, VoxClient control) {
			parent = theParent;
			this.control =control;
		}

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {

			Component cell = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			
			try
			{
				// Like getValueAt, row r stands for position r + 1 before sorting is undone
				// through getTranslatedRow.
				int player = row + 1; // rows count from zero

				// Column 0 always returns an empty value, and so does any cell whose lookup
				// failed, so such cells are painted in the player's color.
				if (value.equals("")) { // get player color down the left side:
					cell.setBackground(control.getPlayer(getTranslatedRow(player)).getColor());

				} else {
					if (row % 2 == 0) {
						cell.setBackground(ROW_COLOR_1);
					} else {
						cell.setBackground(ROW_COLOR_2);
					}

					// A player with no armies is drawn in gray.
					if (control.stats.getArmies(getTranslatedRow(player)) == 0) {
						cell.setForeground(Color.GRAY);
					} else {
						cell.setForeground(Color.BLACK);
					}

					// Outside Macintosh and Vista, cells after the color column use the 12-point
					// font when it loads.
					if (!SS.isMacintosh && !SS.isVista) {
						if (column > 0) // but not the first player color down the left side
						{
							Font f = GraphicsTool.getDejaFontSized(12);
							if (f != null) {
								cell.setFont(f);
							}
						}
					}

				}

			} catch (Exception e) {
			};
			// When any lookup above throws, the cell keeps whatever styling was set before the
			// failure.
			return cell;
		}
	}
}
