/*
 * Serves as the table model and the window for the per-player info table, whose seven columns read
 * names and types from control.ops and counts from control.stats. show or slave mode registers
 * this object as an observer with control.viewManager; each game callback then calls
 * reloadTableData. That method rebuilds playerPositions so that living players are listed starting
 * from the current player and dead players are grouped at the bottom. The table either lives in
 * its own SSFrame or, in slave mode, its scrollpane is handed out as the map's overlay and is
 * dragged with the mouse listeners here. Closing or hiding unregisters the observer and clears
 * control. The window position is stored per board name in Prefs.
 */
package com.sellaza.lux.gui;

import com.sellaza.lux.LuxObserver;
import com.sellaza.lux.LuxOptions;
import com.sellaza.tools.EventThread;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;
import com.sellaza.tools.SwingTool;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.FitTableColumnsAction;
import com.sellaza.widgets.HeaderPanel;
import com.sellaza.widgets.SSFrame;
import com.sellaza.widgets.SSHeaderCellRenderer;
import com.sellaza.widgets.SSTable;
import com.sellaza.widgets.ToolTipHeader;
import com.sellaza.widgets.watermark.WatermarkViewport;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;

/**
 * Controls all GUI elements that relate to showing information about each player.
 * <p>
 * It maintains the Player Info window.
 */
public class PlayerInfoController extends AbstractTableModel implements LuxObserver, WindowListener, MouseListener, MouseMotionListener, ComponentListener
	{	
		
		// Variables	
		
		// Used to query about game state.
		GameControllerGUI control;
		/**
		 * Player index that the reordering in reloadTableData puts in the first row.
		 */
		private int currentPlayer = 0;		
		/**
		 * Integer player indexes in the order they were found dead. The first entry ends up in the
		 * bottom row.
		 */
		public Vector deadPlayers = new Vector();
		/**
		 * Players that have owned a country or had a turn; only these can be counted as dead.
		 */
		public Vector playingPlayers = new Vector(); // pi history
		public int alivePlayers = 0;
		/**
		 * Maps a table row to a player index. When it is null, getValueAt uses the row as the
		 * player index, and reloadTableData rebuilds it.
		 */
		public int[] playerPositions;
		LuxOptions options = null;				
	    SSFrame playerInfoWindow;  
	    SSTable playerTableView;	    
	    JScrollPane scrollpane;
	    /**
	     * Set from the number of player names in show; it stays 0, giving an empty table, until
	     * then.
	     */
	    private int numberRows;
	    protected boolean slaveMode = false;
	    /**
	     * Board name at the last non-slave show, used to decide whether to reposition the window.
	     */
	    private String lastMap;

	    
		// Constructors
			
		/**
		 * Set up the window that shows the player info table. 
		 */
	    
		public PlayerInfoController(GameControllerGUI control) 
			{
				// Record options, as they change from inits to inits, and we need to adjust our displays based on this.
				if (options != null && control.ops != options)
					{
						// If we keep getting a new LuxOptions then we will reset every time.
						options = control.ops;
						reset();
					}
				this.control = control;				
				playerInfoWindow = new SSFrame( Translator.getString("PlayerInfo") );   
		        playerInfoWindow.setLocationID("playerInfo");
		        playerInfoWindow.setResizeID("playerInfo");
		        playerInfoWindow.setAutoTracking(false); 
		        playerInfoWindow.addWindowListener(this);
		        playerInfoWindow.addComponentListener(this);
		        
		        // This object is the table model, so the table pulls its cells from getValueAt
		        // below.
		        playerTableView = new SSTable( this );
		        playerTableView.setDefaultRenderer(Object.class, new CustomTableCellRenderer(this, control));
		        playerTableView.setGridColor(new Color(1,1,1,0.8f)); 
		        
		        WatermarkViewport viewport = new WatermarkViewport(null, null);
		        viewport.setView(playerTableView);
		        
		        scrollpane = new JScrollPane();
		        scrollpane.setViewport(viewport);
		        scrollpane.setBorder(null);
		        scrollpane.setOpaque(false);
		        playerTableView.setOpaque(false);
		        
		        playerInfoWindow.setContentPane( scrollpane );	
		        
		        if (SS.isMacintosh)
		        	playerInfoWindow.setJMenuBar( control.makeJMenuBar( playerInfoWindow ) );
		     
		        // Table
		        
		        // Set the size of each column.
		        playerTableView.setColumnWidth(0, 25);
		        // Widths are by model column: colour, name, type, countries, armies, cards,
		        // income.
		        playerTableView.setColumnWidth(1, 65);
		        playerTableView.setColumnWidth(2, 50);
		        playerTableView.setColumnWidth(3, 20);
		        playerTableView.setColumnWidth(4, 32);
		        playerTableView.setColumnWidth(5, 32);
		        playerTableView.setColumnWidth(6, 25);
		        
		        playerTableView.addMouseListener(this);
		        playerTableView.addMouseMotionListener(this);
		       
		        SS.debug( "header-renderer: " + playerTableView.getColumnModel().getColumn(3).getHeaderRenderer() );

		        
		        //Headers for the PlayerInfoTable
		        JPanel panel = new HeaderPanel("pi_header_texture.png", "pi_country.png");
		        // Only the countries, armies and income headers get image panels; the other
		        // columns keep text headers from getColumnName.
		        playerTableView.getColumnModel().getColumn(3).setHeaderRenderer(new SSHeaderCellRenderer());
		        playerTableView.getColumnModel().getColumn(3).setHeaderValue(panel);
		        
		        panel = new HeaderPanel("pi_header_texture.png", "pi_army.png");
		        playerTableView.getColumnModel().getColumn(4).setHeaderRenderer(new SSHeaderCellRenderer());
		        playerTableView.getColumnModel().getColumn(4).setHeaderValue(panel);
		        
		        panel = new HeaderPanel("pi_header_texture.png", "pi_income.png");
		        playerTableView.getColumnModel().getColumn(6).setHeaderRenderer(new SSHeaderCellRenderer());
		        playerTableView.getColumnModel().getColumn(6).setHeaderValue(panel);
		        playerTableView.getTableHeader().revalidate();
		        
		        // Enable ToolTips on Column Headers
		        ToolTipHeader header = new ToolTipHeader(playerTableView.getColumnModel());
			    // One tooltip per column in model order; the cards tooltip joins two translated
			    // strings with " : ".
			    String[] toolTipStr = {Translator.getString("Color"), Translator.getString("Name"),
			    		Translator.getString("AItooltip"), Translator.getString("Countries"), 
			    		Translator.getString("Armies"), Translator.getString("Cards") 
			    		+ " : " + Translator.getString("CashValueTooltip"), Translator.getString("Income")};

				header.setToolTipStrings(toolTipStr);
		        header.setToolTipText("Default ToolTip TEXT");
		        
		        playerTableView.setTableHeader(header);
				
			}
		
		private void setHeaderIcons()
			{
				ImageIcon icons[] = { 
						new ImageIcon(GraphicsTool.getImageFromJAR("pi_army.png")),
						new ImageIcon(GraphicsTool.getImageFromJAR("pi_card.png")),
						new ImageIcon(GraphicsTool.getImageFromJAR("pi_country2.png")),
						new ImageIcon(GraphicsTool.getImageFromJAR("pi_income.png")) };

				JTable table = playerTableView;
				table.getTableHeader();
				// Covers the first four columns; a column without a header renderer is left
				// unchanged.
				for( int i = 0; i < 4; i++ )
					{
						JLabel renderer = (JLabel)table.getColumnModel().getColumn(i).getHeaderRenderer();
						if( renderer != null ) 
							renderer.setIcon(icons[i]);
					}
			}
		
		
		// Methods
		
		/**
		 * Show the window according to its JFrame specs.
		 */
		public void show(GameControllerGUI control, boolean userInitiated, boolean forSlaveMode) 
			{
				this.control = control;
				slaveMode = forSlaveMode;
				
				// The row count comes from the player names. The preferred height is the header
				// plus one row height per player; for example, six players at 16 pixels give the
				// header plus 96, and the width is fixed at 360.
				numberRows = control.ops.playerNames.length;
				setCurrentPlayer( control.world.getCurrentPlayer() );
				
				// Set the correct size.
				int height = SwingTool.TABLE_HEADER_HEIGHT + (numberRows*playerTableView.getRowHeight());	       
				scrollpane.setPreferredSize(new Dimension(360, height));
				
				
				if (!forSlaveMode)
					{
						// Set the location to something good (based on the map).
						if (lastMap != control.ops.boardName())
							{
								placeInGoodLocation();
							}
						lastMap = control.ops.boardName();
						
						
						// userInitiated == false means we are doing this cause we just got a new flag or something
						// and we want to show this. If we are already showing, then we don't bother.
						   
						if ( playerInfoWindow.isVisible() ) 
							{
						   		// An automatic show of a window that is already visible does
						   		// nothing; only a user request brings it forward and repacks it.
						   		if (userInitiated)
						   			{
	    	            				playerInfoWindow.toFront();
						   				playerInfoWindow.pack();
	    	            			}
						    } 
						else 
							{
								playerInfoWindow.pack();
								playerInfoWindow.show();

						         if ( !userInitiated ) 
						         	{
						         		// On os.version values containing "10.2", the board
						         		// window's toFront is invoked through
						         		// EventThread.callMethod rather than directly.
						         		if ( System.getProperty("os.version").indexOf("10.2") != -1 ) 
						         			{
						         				// gotta make stats window as top, but only on 10.2.
						         				com.sellaza.tools.EventThread.callMethod(control.boardWindow, "toFront");
						         			} else {
						         				// Bring the board window back to the front behind the PI window.
							                	control.boardWindow.toFront();
						         				}
						         	}		

							}
					} else {
						// Force a redraw, if any changes were made (like theme changing) since we last displayed.
						scrollpane.revalidate();
					}
				
				// Registering here is what makes the observer callbacks below start refreshing the
				// table.
				control.viewManager.addObserver(this);
			}
		
		
		/**
		 * A position saved by componentMoved for this board wins. Otherwise the window goes under
		 * the board window, moves to its right if it would run past the screen bottom plus 40, and
		 * is then clamped to the screen's right edge.
		 */
		public void placeInGoodLocation()
		{
			SS.debug("PI.placeInGoodLocation() " + control.ops.boardName() );
			
			String pointString = Prefs.get("PIw_" + control.ops.boardName(), null);
			if ( pointString != null ) 
				{
					Point p = GraphicsTool.pointFromString(pointString);
					playerInfoWindow.setLocation(p.x, p.y);
					return;
				}
			
			int xChoice = control.boardWindow.getLocation().x;
			int yChoice = control.boardWindow.getLocation().y+control.boardWindow.getSize().height;

			Rectangle usableRect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
			Dimension screen = usableRect.getSize();
	        
			
			// Example: a board at (0,0) sized 800x700, an info window 360x200 and a 1024x768
			// screen give y=700. Since 900>808, the choice becomes (800,0), and 800+360>1024 then
			// clamps x to 664.
			if ( yChoice + playerInfoWindow.getSize().height > screen.height + 40) 
				{
	            	yChoice = control.boardWindow.getLocation().y;
	            	xChoice = control.boardWindow.getLocation().x + control.boardWindow.getSize().width;
				}

			if ( xChoice + playerInfoWindow.getSize().width > screen.width ) 
				{
					// don't hide behind the right side of the screen.
					xChoice = screen.width - playerInfoWindow.getSize().width;
				}

			playerInfoWindow.setLocation(xChoice, yChoice);
	        
		}
		
		/**
		 * control is cleared by windowClosing and kill, so this reports whether the controller is
		 * still attached to a game.
		 */
		boolean isActive() 
			{ return (control != null); } 

		// TableModel methods
		
		public int getRowCount() 
			{ return numberRows; }

		public int getColumnCount() 
		    { return 7; }

		public Object getValueAt(int row, int col) 
			{
				try
					{
						// Rows are translated through playerPositions, so row 0 shows whichever
						// player reloadTableData placed first.
						int player = row;
						if (playerPositions != null)
							player = playerPositions[row];
				        switch (col) 
				        	{
				            	case 0: return "";
				            	case 1: return "Human".equals(control.ops.playerTypes[player]) ? control.ops.playerNames[player] : control.ops.playerNames[player];
				            	// Humans show a blank on platforms other than Mac or Vista and a
				            	// chess-pawn character elsewhere; AI players show their type
				            	// string.
				            	case 2: return "Human".equals(control.ops.playerTypes[player]) ?
				            			(!SS.isMacintosh && !SS.isVista ? " " : "\u265F") : control.ops.playerTypes[player];
				            	case 3: return String.valueOf( control.stats.getOwned(player) ) ;
				            	case 4: return String.valueOf( control.stats.getArmies(player) );
				            	case 5: return String.valueOf( control.stats.getCards(player) );
				            	case 6: return String.valueOf( control.stats.getIncome(player) );
				            	default: return  " " ;
				        	}
					}
				catch (Throwable t)
					{ return " "; }
			}

		public String getColumnName(int col) 
			{ 
				switch (col) 
		    		{
		            	case 0: return " ";
		            	case 1: return Translator.getString("Name");
		            	case 2: return "AI";
		            	case 3: return "Land";
		            	case 4: return "Army";
		            	// When options are available, the cards header shows the value of the next
		            	// card set, for example "C:12".
		            	case 5: if(control != null && control.ops != null){
		            				return "C:"+ control.ops.cardSequence.getNextCardSetValue();
		            			} else {
		            				return "Cards";
		            			}
		            	case 6: return "Income";
		            	default: return  " " ;
		    		}
			}

		public Class getColumnClass(int columnIndex) 
			{
				// Determines the class based on what is really there.
				try { return getValueAt(1, columnIndex).getClass(); } catch (Exception e) { }
				return Object.class;
			}
			
		
		// Lux Observer methods
		
		/** Update the data that the table model wants to display. */
		public void setCurrentPlayer(int player) 
			{
				currentPlayer = player;
				reloadTableData();
			} 

		public int getCurrentPlayer() 
			{ return currentPlayer; } 

		/**
		 * An owner is recorded as playing, which lets reloadTableData later count it dead once it
		 * owns nothing.
		 */
		public void setCountryOwner(int countryCode, int ownerCode) 
			{
				Integer p = new Integer(ownerCode);
				if ( playingPlayers.contains(p) == false ) {playingPlayers.add(p);}
				
				reloadTableData();
			} 
		    
		public void setCountryArmies(int countryCode, int armies) 
			{
				reloadTableData();
			}
		    
		public void nextPlayer() {}
		    
		public void resetPlayer() 
			{
			    SS.debug("PI.resetPlayer");
			}
		    
		public void selectCountry(int code) {}
		    
		/**
		 * setCurrentPlayer already reloads; the second reload makes sure the new playing entry is
		 * seen.
		 */
		public void gotoPlayer(int player) 
			{
				setCurrentPlayer(player);
				
				Integer p = new Integer( getCurrentPlayer() );
				if ( playingPlayers.contains(p) == false ) {playingPlayers.add(p);}
				
				reloadTableData();
			} 
		    
		public void cardsWereCashed()
			{
				SS.debug("playerinfo.cardsWereCashed()");
				resetCardsColumnHeader();
				reloadTableData();
			}
		
		public void resetCardsColumnHeader()
			{
				if(control == null){
					return;
				}
				// Model column 5 is converted to its view index so the right header changes even
				// if columns were reordered.
				TableColumn tc = playerTableView.getColumnModel().getColumn( playerTableView.convertColumnIndexToView(5) );

				tc.setHeaderValue("C:"+ control.ops.cardSequence.getNextCardSetValue());
				scrollpane.repaint();
				// Refit the columns when the card value reaches three digits.
				if(control.ops.cardSequence.getNextCardSetValue() > 99
						&& control.ops.cardSequence.getNextCardSetValue() < 106){
					columnsResizePI();
				}
			}
		
		public void explode(int code) {}
		public void gameOver(String endText) { }
		/**
		 * Clears the death and participation history and drops playerPositions so the next reload
		 * rebuilds it, then refreshes the cards header and widths.
		 */
		public synchronized void reset() 
			{
				SS.debug("PI.reset");
				deadPlayers = new Vector();
				playingPlayers = new Vector();
				alivePlayers = 0;
				playerPositions = null;
				resetCardsColumnHeader();
				columnsResizePI();
			}
		
		// This is the important part.
		private synchronized void reloadTableData() 
			{			
				try
					{
						if (playerPositions == null)
							{
								playerPositions = new int[control.ops.playerTypes.length];
								for (int i=0; i<playerPositions.length; i++) playerPositions[i] = 0;
							}
					
						// look for new dead players
						if (control.world.gameRound > 0) 
							{
								for (int i = 0; i < getRowCount(); i++) 
									{
										Integer integer =  new Integer(i);
										if ( !deadPlayers.contains(integer) && control.stats.getOwned(i) == 0 && playingPlayers.contains(integer) ) 
											deadPlayers.add( integer );
									}
							}
			
						alivePlayers = getRowCount() - deadPlayers.size();
			
						// create playerPositions array, so that the nextPlayers are in the correct place
						int player=0;        
						if ( deadPlayers.size() > 0 ) 
							{   // put all dead players at end of playerPositions in the order that they died
								for ( int row = getRowCount() - 1; row >= 0; row-- ) 
									{ 
										// This is true for the last deadPlayers.size() rows,
										// filled bottom-up from the first death onward.
										if ( getRowCount() - row <= deadPlayers.size() ) 
											{         
												player = ( (Integer) deadPlayers.get( getRowCount() - row - 1) ).intValue();
												playerPositions[row] = player;
											}
									}
							}
			
						int offset = 0;
						for ( int i = 0; i < alivePlayers; i++ ) 
							{
								player = ( offset + getCurrentPlayer() ) % getRowCount();                
								// if someone dead
								while ( deadPlayers.contains( new Integer(player) ) ) 
									{ player = ( ++offset + getCurrentPlayer() ) % getRowCount(); }                
									playerPositions[i] = player;
								 offset++;
							}
					}
				catch(Exception e) { }
				
				fireTableDataChanged();
			}
		
		
		/**
		 * Tears down the frame, its menus and listeners, and releases the table and controller
		 * references.
		 */
		void kill()
			{ 
				playerInfoWindow.hide();
				SwingTool.destroyMenu(playerInfoWindow.getJMenuBar());
				playerInfoWindow.setJMenuBar(null);
				playerInfoWindow.setMenuBar(null);
				playerInfoWindow.setContentPane( new JPanel() ); 
				playerInfoWindow.removeWindowListener(this);
				playerInfoWindow.removeComponentListener(this);
				playerInfoWindow.dispose();
				playerInfoWindow = null;
				
				playerTableView.setDefaultRenderer(Object.class, null);
				playerTableView = null;
				
				control = null;
			}

		public void hide() 
			{ 
				playerInfoWindow.hide();
				// Runs the same cleanup as closing the window: it removes the observer, clears
				// control and stores playerInfoOpen as false.
				windowClosing(null); 
			}
		
		public void windowOpened(WindowEvent e) {}
		/**
		 * A second call after windowClosing only repeats the Prefs write, because the null check
		 * skips removeObserver once control is null.
		 */
		public void windowClosed(WindowEvent e) { windowClosing(e); }
		public void windowClosing(WindowEvent e) 
			{
				if ( control != null && control.viewManager != null ) 
					{
						control.viewManager.removeObserver(this);
			        }
			    control = null;
			    Prefs.putBoolean( "playerInfoOpen", false);
			}
		public void windowActivated(WindowEvent e) {}
		public void windowDeactivated(WindowEvent e) {}
		public void windowIconified(WindowEvent e) {}
		public void windowDeiconified(WindowEvent e) {}
		    
		/**
		 * Makes the overlay column widths apply only on the first entry into slave mode.
		 */
		private boolean columsHaveBeenAutosized = false;

		/**
		 * Set up all properties of the Player Info window to use its JPanel contents
		 * within the "slave mode" Map Panel. Returns a Component (scrollpane) that is
		 * packaged up and used as the MapPanel's Player Info overlay.
		 */
		public JComponent getViewAndEnterSlaveMode() 
		    {
		    	playerInfoWindow.hide();

		        // adjust for it being a component -- i.e. don't let the table take focus from the map, or respond to user changes.
		        // Also ensures that no vertical scrollbar appears.
		        scrollpane.setFocusable(false);
		        scrollpane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
		        
		        playerTableView.setFocusable(false);		        
		        playerTableView.setDragEnabled(false);
		        playerTableView.setRowSelectionAllowed(false);
		        playerTableView.setColumnSelectionAllowed(false);

		        // Registers for updates in overlay mode, because show is not the path that
		        // registers it there.
		        control.viewManager.addObserver(this);
		        
		        // just in case ..
		        playerInfoWindow.setContentPane( new JPanel() );
		        
		        if (! columsHaveBeenAutosized)
		        	{
		        		columsHaveBeenAutosized = true;
		        		
		    	        // Set the size of each column.
				        playerTableView.setColumnWidth(0, 20);
				        playerTableView.setColumnWidth(1, 65);
				        playerTableView.setColumnWidth(2, 50);
				        playerTableView.setColumnWidth(3, 20);
				        playerTableView.setColumnWidth(4, 32);
				        playerTableView.setColumnWidth(5, 35);
				        playerTableView.setColumnWidth(6, 25);
		        	}
		        
		        // The overlay is sized to 284 wide, with the header plus 16 pixels for each player
		        // row.
		        scrollpane.setSize( 284, SwingTool.TABLE_HEADER_HEIGHT + (16 * numberRows) );

		        slaveMode = true;
		        return scrollpane;
		    }
		    
		public void exitSlaveMode() 
		    {
		    	// Puts the scrollpane back into the frame's content pane, after
		    	// getViewAndEnterSlaveMode had replaced it with an empty panel.
		    	playerInfoWindow.setContentPane( scrollpane );
		    	slaveMode = false;
		    }

        
        //***************************************************
        // Mouse methods and dragging player info window
        
        private Point pressedPoint;
        private Point lastMouseDragPoint;
        
		public void mousePressed(MouseEvent e) 
			{ 
            	// The same Point object is stored in both fields and is then shifted into the
            	// scrollpane parent's coordinates by its location.
            	pressedPoint = e.getPoint();
            	lastMouseDragPoint = pressedPoint;

            	Point loc_in_parent = scrollpane.getLocation();
            	lastMouseDragPoint.translate(loc_in_parent.x, loc_in_parent.y);
			}

		public void mouseClicked(MouseEvent e) 
			{ 
            	// A double click on the table toggles the player-info display through the
            	// controller.
            	if (e.getClickCount() == 2)
            		{
            			SS.debug("collapse the PI");
            			control.toggleShowPlayerInfo();
            		}
			}
		
		public void mouseReleased(MouseEvent e) { }	
		public void mouseEntered(MouseEvent e) { }	
		public void mouseExited(MouseEvent e) { }
		public void mouseMoved(MouseEvent e) { }		

		/**
		 * The event is translated into the parent's coordinates, and the difference from the last
		 * point is passed to moveInfoPanel. For example, with the scrollpane at (100,200) and a
		 * press at (10,5), the last point is (110,205); a drag to (15,5) gives an offset of (5,0),
		 * and the last point advances to (115,205).
		 */
		public void mouseDragged(MouseEvent e) 
			{ 
				Point loc_in_parent = scrollpane.getLocation();
				e.translatePoint(loc_in_parent.x, loc_in_parent.y);

				int xoffset = e.getX() - lastMouseDragPoint.x;
				int yoffset = e.getY() - lastMouseDragPoint.y;

			
            	control.luxView.moveInfoPanel(xoffset, yoffset);

				lastMouseDragPoint.setLocation(lastMouseDragPoint.getX() + xoffset, lastMouseDragPoint.getY() + yoffset);
			}

		public boolean isVisibleWindow() 
			{
				return (playerInfoWindow != null && playerInfoWindow.isVisible() );
			}

		public boolean isFrontWindow() 
			{
				SS.debug("isFrontWindow(): " +playerTableView.hasFocus() +"--"+ scrollpane.hasFocus() );
				// Reports front only when the table or its scrollpane holds keyboard focus.
				return ( playerInfoWindow != null && (playerTableView.hasFocus() || scrollpane.hasFocus()   ));
			}
		

    public void componentHidden(ComponentEvent e) { }
    public void componentMoved(ComponentEvent e) 
    	{ 
	        SS.debug("PI.window.componentMoved " + e);
    		// Stores the window position under "PIw_" plus the board name, which
    		// placeInGoodLocation reads back for the same board.
    		Prefs.put( "PIw_" + control.ops.boardName(), GraphicsTool.stringFromPoint(playerInfoWindow.getLocation()) );
        }
    public void componentResized(ComponentEvent e) { }
    /**
     * Refreshes the cards header each time the window is shown, because the card value may have
     * changed while it was hidden.
     */
    public void componentShown(ComponentEvent e) { SS.debug("PI.window.componentShown " + e); resetCardsColumnHeader(); } 
    
    public void columnsResizePI(){
    	int usewidth = playerTableView.getWidth();
    	// A table that has not been laid out yet has width 0, so 280 is used then and always in
    	// slave mode.
    	if(usewidth == 0 || slaveMode){
    			usewidth = 280;
    	}
        new FitTableColumnsAction(playerTableView, usewidth).run();

    }
	}
