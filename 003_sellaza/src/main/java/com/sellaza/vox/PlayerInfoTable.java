/*
 * Serves the in-game player statistics table, a Swing table model whose rows are players 1 up to
 * the game's player count minus one. The constructor builds the table with a sort-aware header,
 * image column headers and a transparent scroll pane. setGame must then set the row count and load
 * data, and getView sizes and returns the pane for display. The model also listens to the table's
 * mouse: dragging pans the map, and a right click in the Brain column opens a menu whose choice is
 * sent as a /setAI chat command.
 */
package com.sellaza.vox;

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
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import com.sellaza.tools.AppUtils;
import com.sellaza.tools.ColumnSortOrder;
import com.sellaza.tools.FontFactory;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.BlackCellRenderer;
import com.sellaza.ui.ColumnHeaderModel;
import com.sellaza.ui.FitTableColumnsAction;
import com.sellaza.ui.GameTable;
import com.sellaza.ui.ImageLabelPanel;
import com.sellaza.overlay.LayeredViewport;

public class PlayerInfoTable extends AbstractTableModel implements MouseListener, MouseMotionListener, ActionListener {

	// Some of these are no longer used.
	private int lastRow = 0;
	/**
	 * Slots placed from the end of rowMapping backwards: element 0 fills the last row, element 1
	 * the one before it.
	 */
	public Vector fixedRows = new Vector();
	public Vector pendingRows = new Vector();
	public int freeRowCount = 0;
	/**
	 * Sized to playerCount only while null and filled by reloadTableData; reset sets it back to
	 * null so the next reload rebuilds it.
	 */
	public int rowMapping[];
	
	GameClientFrame game;
	VoxOptions lastBoard = null;
	GameTable table;
	JScrollPane scrollPane;
	
	private ColumnSortOrder sortOrder;
	
	private int playerCount;
	private String title;
	/**
	 * Returned by getColumnName, and its length sets getColumnCount; the visible headers are
	 * replaced by image panels in the constructor.
	 */
	private Object columnNames[] = {"", Strings.localize("Player"), Strings.localize("Brain"), Strings.localize("Land"), Strings.localize("Army"), Strings.localize("Gain")};
	private Point pressPoint;
	private int pressedPlayer;
	private Point dragOrigin;
	
	/**
	 * Alpha below 1 lets content behind the non-opaque table and viewport show through.
	 */
	Color evenRowColor = new Color(0.1f, 0.1f, 0.1f, 0.8f);
	Color oddRowColor = new Color(0.2f, 0.2f, 0.2f, 0.9f);
	Color highlightColor = new Color(0.9f, 0.9f, 0.9f, 0.9f);
	
	public PlayerInfoTable(GameClientFrame newGame) {
		
		// Create an ordering-aware table header
		sortOrder = new ColumnSortOrder("PlayerInfoSortOrder", this);
		// The table and header share this sort order, which toPlayerIndex later uses to turn view
		// rows into player numbers.
		table = new GameTable(sortOrder);
		sortOrder.attach(table.getTableHeader());
		
		if (lastBoard != null && newGame.game != lastBoard) {
			reset();
			lastBoard = newGame.game;
		}
	
		this.game = newGame;
		table.setDefaultRenderer(Object.class, new PlayerInfoCellRenderer(this, newGame));
		
		table.setGridColor(evenRowColor);

		// We make the table transparent
		table.setBackground(evenRowColor);
		table.getTableHeader().setBackground(Color.BLACK);
		table.setBorder(null);
		table.setOpaque(false);
				
		LayeredViewport viewPort = new LayeredViewport(null, null);
		viewPort.setView(table);
		viewPort.setBackground(evenRowColor);
		viewPort.setBorder(null);
		viewPort.setOpaque(false);

		scrollPane = new JScrollPane();
		scrollPane.setViewport(viewPort);
		scrollPane.setBackground(evenRowColor);
		scrollPane.setOpaque(false);
		
		scrollPane.setBorder(null);
		
		table.addMouseListener(this);
		table.addMouseMotionListener(this);
		
		ImageLabelPanel empty = new ImageLabelPanel("pi_header_texture2.png", "PI_Empty.png");
		TableColumn col = table.getColumnModel().getColumn(0);
		col.setHeaderRenderer(new BlackCellRenderer()); 
		col.setHeaderValue(empty);
		
		ImageLabelPanel playerHeader = new ImageLabelPanel("pi_header_texture2.png", "PI_Player.png");
		col = table.getColumnModel().getColumn(1);
		col.setHeaderRenderer(new BlackCellRenderer());
		col.setHeaderValue(playerHeader);
		
		ImageLabelPanel brainHeader = new ImageLabelPanel("pi_header_texture2.png", "PI_Brain.png");
		col = table.getColumnModel().getColumn(2);
		col.setHeaderRenderer(new BlackCellRenderer());
		col.setHeaderValue(brainHeader);
		
		ImageLabelPanel territoryHeader = new ImageLabelPanel("pi_header_texture2.png", "PI_Territories.png");
		col = table.getColumnModel().getColumn(3);
		col.setHeaderRenderer(new BlackCellRenderer());
		col.setHeaderValue(territoryHeader);
		
		ImageLabelPanel armyHeader = new ImageLabelPanel("pi_header_texture2.png", "PI_Army.png");
		col = table.getColumnModel().getColumn(4);
		col.setHeaderRenderer(new BlackCellRenderer());
		col.setHeaderValue(armyHeader);
		
		ImageLabelPanel incomeHeader = new ImageLabelPanel("pi_header_texture2.png", "PI_Income.png");
		col = table.getColumnModel().getColumn(5);
		col.setHeaderRenderer(new BlackCellRenderer());
		col.setHeaderValue(incomeHeader);
		
		// Wraps the column model to give each column a tooltip; its colors are set after
		// installing because it replaces the header styled earlier.
		ColumnHeaderModel headerModel = new ColumnHeaderModel(table.getColumnModel());
		headerModel.setColumnToolTips( new String[] {Strings.localize("Color"), Strings.localize("Player"), Strings.localize("Brain"), Strings.localize("Territories"), Strings.localize("Armies"), Strings.localize("Income")} );
		headerModel.setToolTipText("Player Stats Table");

		table.setTableHeader(headerModel);
		table.getTableHeader().setBackground(oddRowColor);
		table.getTableHeader().setForeground(highlightColor);
	}
	
	public void setGame(GameClientFrame newGame, boolean forceReload, boolean refresh) {
		this.game = newGame;
		// Player 0 gets no row, so a game reporting 5 players shows 4 rows.
		playerCount = newGame.getPlayerCount() - 1;
		reloadTableData();
		
		// Set the preferred size to match content
		int height = FontFactory.HEADER_HEIGHT + (playerCount * table.getRowHeight());
		scrollPane.setPreferredSize(new Dimension(500, height));
		scrollPane.revalidate();
	}
	
	boolean hasGame() {
		return game != null;
	}
	
	public int getRowCount() {
		return playerCount;
	}
	
	public int getColumnCount() {
		return columnNames.length;
	}

	/**
	 * Model row r shows player r+1. Any failure, such as no game or map info yet, gives an empty
	 * string instead of breaking painting.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		try {
			int playerNumber = rowIndex + 1;
			
			switch (columnIndex) {
				case 0:
					return game.getPlayer(playerNumber).getColorInfo().getSymbol(); 

				case 1:
					return game.getPlayer(playerNumber).getName(); 

				case 2:
					return game.getPlayer(playerNumber).getBrainName();
			
				case 3:
					return String.valueOf(game.mapInfo.getLandCount(playerNumber));

				case 4:
					return String.valueOf(game.mapInfo.getArmyCount(playerNumber));

				case 5:
					return String.valueOf(game.mapInfo.getIncome(playerNumber));

			}
		} catch (Throwable e) {
			return "";
		}
		return "";
	}
	
	public String getColumnName(int column) {
		return columnNames[column].toString();
	}

	public Class getColumnClass(int column) {
		try {
			// Samples model row 1; a null value throws here and the column is then treated as
			// Object.
			return getValueAt(1,column).getClass();
		} catch(Exception ex) {
			return Object.class;
		}
	}

	/** Clears the row ordering state and refits the columns.
	 */
	public synchronized void reset() {
		fixedRows = new Vector();
		pendingRows = new Vector();
		freeRowCount = 0;
		rowMapping = null;
		resizeColumns();
	}
	
	/**
	 * Rebuilds the row mapping and refreshes the table.
	 */
	public synchronized void reloadTableData() {
		try{
			// Trace with 4 rows and fixedRows [2]: freeRowCount is 3, and the first loop sets
			// rowMapping[3] to 2. The second loop gives rows 0 and 1 slots 0 and 1, then skips
			// fixed slot 2 and gives row 2 slot 3, so the mapping is [0, 1, 3, 2].
			if(rowMapping == null) {  // Initialize it if it hasn't been.
				rowMapping = new int[playerCount];
				for(int i = 0; i < rowMapping.length; ++i) {
					rowMapping[i] = 0;
				}
			}
			freeRowCount = getRowCount() - fixedRows.size();
			
			if(fixedRows.size() > 0) {
				//Fixed rows occupy the last positions of the mapping
			     for(int row = getRowCount()-1; row >= 0; --row) {
			      if((getRowCount() - row) > fixedRows.size()) { //row is in a non-fixed position
			        continue;
			      }
			      int slot = ((Integer)fixedRows.get(getRowCount() - row - 1)).intValue();
			      rowMapping[row] = slot;
			     }
			   }
			    //Now move 0 through (freeRows-1) to non-fixedRow slots
			   int begin = 0;
			   for(int row = 0; row < freeRowCount; ++row) {
			     int newSlot;
			     newSlot = begin % getRowCount();
			     // Steps past each slot already held by a fixed row, wrapping with the modulo.
			     while(fixedRows.contains(new Integer(newSlot))) {
			       ++begin;
			       newSlot = begin % getRowCount();
			     }
			     rowMapping[row] = newSlot;
			     ++begin;
			   }
		} catch(Exception e) {
			// Errors are printed rather than thrown, so the refresh and column fit below still
			// run.
			System.out.println("PI caught a hiccup in reloadTableData: " + e);
		}
		fireTableDataChanged();
		resizeColumns();
	}
	
	void release() {
		// Drops the renderer, which holds its own game reference, along with the table and game;
		// methods that use the table cannot run after this.
		table.setDefaultRenderer( Object.class, null );
		table = null;
		game = null;
	}
	
	public JComponent getView() {
		// Turn off the vertical scroll bar, the pane is sized to fit its contents
		scrollPane.setFocusable(false);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_NEVER);
		
		// Don't allow player to affect table in unintended ways
		table.setFocusable(false);
		table.setDragEnabled(false);
		table.setRowSelectionAllowed(false);
		table.setColumnSelectionAllowed(false);
		
		// The width is at least 300 and grows toward the optimal width up to 390: an optimal width
		// of 450 gives 390, and 250 keeps 300.
		int width = 300;
		int optimalWidth = table.getOptimalWidth();
		AppUtils.debug("PI optimalWidth=" + optimalWidth);
		if (optimalWidth > width) {
			width=Math.min(390, optimalWidth);
		}
		// Queued on the event thread so the columns are fitted after the current layout pass.
		SwingUtilities.invokeLater(new FitTableColumnsAction(table, width));
		
		int height = FontFactory.HEADER_HEIGHT + (playerCount * table.getRowHeight());
		scrollPane.setSize(width+2, height);
		
		return scrollPane;
	}
	
	public void removeListeners() {
		table.removeMouseListener(this);
		table.removeMouseMotionListener(this);
	}
	
	// Dragging the table moves the map; a right click on the Brain column offers a brain menu
	public void mousePressed(MouseEvent e) {
		pressPoint = e.getPoint();
		// The press point is moved into the scroll pane's parent coordinates, so mouseDragged can
		// compare it with events translated the same way.
		dragOrigin = pressPoint;
		Point parentPoint = scrollPane.getLocation();
		dragOrigin.translate(parentPoint.x, parentPoint.y);
		int row=table.rowAtPoint(e.getPoint());
		// A view row is made 1-based before toPlayerIndex; -1 (no row) is kept, so pressedPlayer
		// holds a player number or -1.
		row=toPlayerIndex(row==-1 ? row : row+1);
		pressedPlayer = row;
		int col = table.columnAtPoint(e.getPoint());
		// Converted to the model index so the menu stays on the Brain column even if columns are
		// reordered.
		col = table.convertColumnIndexToModel(col);
		AppUtils.debug( "pressed at: " + e.getPoint() + ", parent point is: " + dragOrigin + ", row=" + row + ", col=" + col);
		
		if ( (e.isPopupTrigger() || e.getButton()==MouseEvent.BUTTON3) && col==2 ) {
			JPopupMenu menu = new JPopupMenu();
			// Each item's text becomes its action command, which actionPerformed sends as the
			// brain name.
			JMenuItem item = new JMenuItem("Human");
			item.addActionListener(this);
			menu.add(item);
			Object[] brains = LuxLauncher.getAgentNames();
			for ( int i = 0; i < brains.length; i++ ) {
				item = new JMenuItem((String)brains[i]);
				item.addActionListener(this);
				menu.add(item);
			}
			menu.show( e.getComponent(), e.getX(), e.getY() );
		}
	}
	
	public void actionPerformed(ActionEvent e) {
		String brain = e.getActionCommand();
		// For player 3 choosing Human this sends "/setAI 3 Human" through the chat input.
		String message = "/setAI "+pressedPlayer+" "+brain;
		AppUtils.debug(message);
		
		game.processChatInput(message);
	}
	
	public void mouseClicked(MouseEvent e) {
		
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
		Point parentPoint = scrollPane.getLocation();
		e.translatePoint(parentPoint.x, parentPoint.y);
		
		// Deltas are taken from the last drag position, and the origin is then advanced by them.
		// From origin (100, 50), an event at (110, 45) moves the map by (10, -5) and the origin
		// becomes (110, 45).
		int deltaX = e.getX() - (int)dragOrigin.getX();
		int deltaY = e.getY() - (int)dragOrigin.getY();
		game.mapPanel.moveBy(deltaX, deltaY);
		dragOrigin.setLocation(dragOrigin.getX() + deltaX, dragOrigin.getY() + deltaY);
	}
	
	public int toPlayerIndex(int row) {
		if (row==-1)
			return row;
		// Takes and returns 1-based numbers while the sort order uses 0-based indexes, so the
		// value is shifted down and back up.
		return sortOrder.getSortedIndex(row-1)+1;
	}
		
	public void resizeColumns() {

		int width = table.getWidth();
		// A table not yet laid out reports width 0, so 300 pixels are used for fitting.
		if (width == 0) {
			AppUtils.debug("columnsResizePI with 0, using 300");
			width = 300;
		}
		FitTableColumnsAction resizeAction = new FitTableColumnsAction(table, width);
		resizeAction.run();
	}
	
	private class PlayerInfoCellRenderer extends DefaultTableCellRenderer {
		
		GameClientFrame game;
		private PlayerInfoTable owner;
		
		
		public PlayerInfoCellRenderer(PlayerInfoTable owner, GameClientFrame game) {
			this.owner = owner;
			this.game = game;
		}

		public Component getTableCellRendererComponent(JTable table, Object value,  boolean isSelected, boolean hasFocus, int row, int col) {

			// The default renderer returns itself for every cell, so horizontal alignment, which
			// the super call does not reset, is set for each cell below.
			Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col);
			
			try {
					
				int playerNumber = row + 1;
				
				if (col==0 ) {
					// The swatch column takes the player's own color, with the view row mapped
					// through the sort order to find that player.
					comp.setBackground(game.getPlayer(toPlayerIndex(playerNumber)).getColor());
					setHorizontalAlignment(SwingConstants.CENTER);
					Font tempFont = GraphicsUtil.getFont(16);
					if (tempFont != null) {
						comp.setFont(tempFont);	
					}
					                                    
				} else {
					// Land, Army and Gain are centered; Player and Brain are left-aligned.
					if (col > 2)
						setHorizontalAlignment(SwingConstants.CENTER);
					else
						setHorizontalAlignment(SwingConstants.LEFT);	
					if (row % 2 == 0) 
						comp.setBackground(evenRowColor);
					else 
						comp.setBackground(oddRowColor);
				}
				
				// Players without armies get a grey font
				if (game.mapInfo.getArmyCount(toPlayerIndex(playerNumber)) == 0) {
					comp.setForeground(Color.GRAY);
				} else {
					comp.setForeground(highlightColor);
				}
				
			} catch (Exception ex) {
			}
			
			// Exceptions above are ignored, so the cell is still drawn with whatever settings were
			// applied before the failure.
			return(comp);
		}
	}// End of PlayerInfoCellRenderer
}
