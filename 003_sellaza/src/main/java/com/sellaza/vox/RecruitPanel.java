/*
 * Builds the overlay where the viewing player buys units and then places them on the map. The
 * constructor gathers unit types (the game's unitDefs, else the world's recruit options), sorts
 * them by cost and adds one UnitButton for each type whose isSelected() is false. It also records
 * the cheapest shown cost in the static minCost. Pressing a button calls buyUnit, which checks
 * money and hands a UnitStack to the map panel's startPlacing; on success that button becomes
 * selectedUnit. updateState refreshes the funds label and button shading and dismisses the panel
 * once money falls below minCost. undoLastBuy drops castle commands and restarts placing the last
 * selected unit. Drags on the control area scroll the map.
 */
package com.sellaza.vox;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.sellaza.tools.Debug;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Strings;
import com.sellaza.ui.SoundButton;

public class RecruitPanel extends JPanel implements MouseListener, MouseMotionListener, KeyListener
{
	JLabel fundsLabel;
	SoundButton undoButton;
	
	GameClientFrame game;
	
	/**
	 * Only ever set to null in dismiss.
	 */
	UnitStackGroup pendingPurchase;
	
	Player player;
	
	/**
	 * Static, so every panel shares it and each new panel's constructor overwrites it.
	 */
	public static int minCost=3; // The panel is dismissed when the player's money drops below this.
	
	public static final float DIM_ALPHA = 0.8f;
	
	/**
	 * Holds a button for every type in sorted order, including those never added to the panel;
	 * updateState updates them all.
	 */
	UnitButton[] units;

	/**
	 * Set by UnitButton.select; clearSelection only unhighlights it and leaves it set, so
	 * undoLastBuy can still reuse it.
	 */
	protected UnitButton selectedUnit = null;
	
	public RecruitPanel(GameClientFrame aGame)
	{
		setBackground(GraphicsUtil.withAlpha(Color.BLACK, DIM_ALPHA));
		game = aGame;
		
		player = game.getPlayer( game.getView() );
		// When unitDefs is used, the sort below reorders that shared list in place, and setOwner
		// changes its entries.
		List unitList = aGame.game.unitDefs;
		if( unitList == null || unitList.size() == 0)
		{
			unitList = aGame.getWorld().getRecruitOptions(player);
		}
		
		JPanel buyable = GraphicsUtil.createPanel();
		buyable.setLayout( new FlowLayout(FlowLayout.LEFT, 0, 0) );
		
		// If no type is shown, this start value passes through unchanged and minCost becomes 3000.
		int minPrice = 3000;
		
		// Sort the units by cost
		boolean didChange;
		// Bubble sort ascending by getArmyCount, the value the tooltip shows as Cost. It swaps
		// only on strictly greater, so equal costs keep their order. Example: costs [5, 3, 60]
		// become [3, 5, 60] after one pass, and the next pass makes no swap, which ends the loop.
		do
		{
			didChange = false;
			for( int i = 0; i < unitList.size()-1; i++ )
			{
				UnitType firstUnit = (UnitType)unitList.get(i);
				UnitType nextUnit = (UnitType)unitList.get(i+1);
				if( firstUnit.getArmyCount() > nextUnit.getArmyCount() )
				{
					Collections.swap(unitList, i, i+1);
					didChange = true;
				}
			}
		} while (didChange);
		
		units = new UnitButton[unitList.size()];
		for( int i = 0; i < unitList.size(); i++ )
		{
			UnitType unit = (UnitType) unitList.get(i);
			unit.setOwner(player);
			
			units[i] = new UnitButton(unit, this);
			
			// Only types shown here count toward minPrice.
			if( !unit.isSelected() )
			{
				buyable.add( units[i] );
				units[i].setToolTipText("<html>"
						+ Strings.translate("Cost") + ": " + unit.getArmyCount()
						+ "<br>" + Strings.translate("Defend") + ": " + unit.getY()
				+ (unit.getX() > 0 ? "<br>" + Strings.translate("Attack") + ": " + unit.getX() : "")
				+ (unit.getMovement() > 0 ? "<br>" + Strings.translate("Move") + ": " + unit.getMovement() : "")
				+ "</html>");
				
				minPrice = Math.min(minPrice, unit.getArmyCount());
			}
		}
		minCost = minPrice;
		
		setBorder( BorderFactory.createLineBorder( Color.DARK_GRAY, 2) );
		setLayout( new BoxLayout(this, BoxLayout.Y_AXIS) );
		add(buyable);
		
		JPanel controlPanel = GraphicsUtil.createPanel();
		controlPanel.setToolTipText("Recruit new units in Castles");
		controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
		controlPanel.setBorder( BorderFactory.createLineBorder( Color.DARK_GRAY, 1) );
		
		// The label starts without the translated prefix until updateState first runs.
		fundsLabel = new JLabel( GameClientFrame.separator + aGame.getWorld().getMoney(player) );
		fundsLabel.setOpaque( false );
		fundsLabel.setAlignmentX(0.5f);
		
		controlPanel.add(fundsLabel);
		
		JPanel buttonRow = GraphicsUtil.createPanelWithLayout( new FlowLayout( FlowLayout.CENTER, 0, 0 ) );
		
		undoButton = new SoundButton(Strings.translate("Undo"));
		undoButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				undoLastBuy( player );
			}
		});
		undoButton.setBackground( GraphicsUtil.buttonBackground );
		undoButton.setOpaque(false);
		undoButton.setFocusable(false);
		buttonRow.add(undoButton);
		
		SoundButton hideButton = new SoundButton(Strings.translate("Hide"));
		hideButton.addActionListener( new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dismiss();
			}
		});
		hideButton.setBackground( GraphicsUtil.buttonBackground );
		hideButton.setOpaque(false);
		hideButton.setFocusable(false);
		buttonRow.add(hideButton);
		
		// Only the control area gets these listeners, so dragging there scrolls the map, while
		// unit buttons handle presses with their own listener.
		controlPanel.addMouseListener(this);
		controlPanel.addMouseMotionListener(this);
		
		controlPanel.add(buttonRow);
		add(controlPanel);
		
		log( "new RecruitPanel" );
		
		// Gives the panel a size straight away from its preferred size.
		setSize( getPreferredSize() );
		
		revalidate();
	}
	
	/** Returns false if the player cannot afford the unit. */
	public boolean buyUnit(UnitType unit) 
	{
		// On failure nothing is placed and the pressed button is not selected.
		if( unit.getArmyCount() > game.getWorld().getMoney(player) )
		{
			GameClientFrame.invalidSound.play();
			return false;
		}
		else
		{
			GameClientFrame.generalClickSound.play();
		}
		
		// Integer division gives the most of this type the money can buy: money 10 and cost 3 give
		// 3.
		int numberUntilAffordable = game.getWorld().getMoney(player) / unit.getArmyCount();
		
		if( unit.isBlockaded() || unit.isAttackable() )
		{
			// These units are placed one at a time.
			numberUntilAffordable = 1;
		}
		
		UnitStack newItem = new UnitStack(unit, numberUntilAffordable);
		// No money is taken in this method; it only starts placement of the stack.
		game.mapPanel.startPlacing(newItem);
		
		return true;
	}
	
	/**
	 * Call after the player's money changes so the label, shading, dismissal and undo state match
	 * it.
	 */
	public void updateState()
	{
		int money = game.getWorld().getMoney(player);
		fundsLabel.setText( Strings.translate("Recruitwith") + " " + GameClientFrame.separator + money );
				
		for( int i = 0; i < units.length; i++ )
		{
			// Passes true when money is below the unit's cost, and paintChildren then covers those
			// buttons with the dark overlay: money 4 and cost 5 give true.
			units[i].setAffordable( money < units[i].unit.getArmyCount() );
		}
		
		// With minCost 3, money 2 dismisses the panel.
		if( money < minCost )
		{
			dismiss();
		}
		
		// Undo is enabled only while the world reports a castle build for this player.
		undoButton.setEnabled( game.getWorld().hasCastleBuild(player) );
	}
	
	public void dismiss()
	{
		clearSelection();
		pendingPurchase = null;
		game.refreshMap();
	}
	
	public void clearSelection()
	{
		if( selectedUnit != null )
		{
			selectedUnit.highlighted = false;
			selectedUnit.repaint();
		}
	}
	
	/**
	 * Drops the player's castle commands, sends moves, then restarts placing the last selected
	 * unit, if a buy in this panel has set one.
	 */
	public void undoLastBuy( Player player )
	{
		// The removal happens before the moves are sent, so the sent moves no longer include
		// castle commands.
		game.getWorld().removeCastleCommands( player );
		game.mapPanel.repaint();
		game.sendHumanMoves();
		undoButton.setEnabled(false);
		
		// With nothing selected, only the undo steps above run.
		if( selectedUnit == null )
			return;
		UnitType unit = selectedUnit.unit;
		// Money is not checked against the cost here, so money 2 and cost 3 give a stack of 0, and
		// placement still starts.
		int numberUntilAffordable = game.getWorld().getMoney(player) / unit.getArmyCount();
		
		if( unit.isBlockaded() || unit.isAttackable() )
		{
			// These units are placed one at a time.
			numberUntilAffordable = 1;
		}
		UnitStack newItem = new UnitStack(unit, numberUntilAffordable);
		game.mapPanel.startPlacing(newItem);
	}
	
	
//////////////////////////////////////////////////////////////////////////////////////
//		Mouse and Keyboard Controls
//////////////////////////////////////////////////////////////////////////////////////
	
	
	private Point pressPoint;
	private Point anchorPoint;
	private Random random = new Random();
	/**
	 * Last pointer position, shifted by the viewport location; mouseDragged relies on mousePressed
	 * having set it.
	 */
	private Point dragOrigin;
	
	public void mousePressed(MouseEvent e)
	{
		pressPoint = e.getPoint();
		dragOrigin = e.getPoint();
		Point loc = game.mapPanel.viewport.getLocation();
		// Shifts the press point into the same space that mouseDragged moves its events into, so
		// the two can be subtracted.
		dragOrigin.translate(loc.x, loc.y);
		
		Debug.log("pressed at: " + e.getPoint() + ", parent point is: " + dragOrigin);
		repaint();
	}
		
	public void mouseClicked(MouseEvent e) {}
	public void mouseReleased(MouseEvent e) {}
	public void mouseEntered(MouseEvent e)
	{
		Debug.log("mouse entered visuals buying");
	}
	public void mouseExited(MouseEvent e) {}
	
	
	public void mouseDragged(MouseEvent e)
	{
		Point viewLoc = game.mapPanel.viewport.getLocation();
		// translatePoint changes the event itself, so the getX and getY calls below read the
		// shifted values.
		e.translatePoint(viewLoc.x, viewLoc.y);
		// Delta since the previous event: origin (100, 50) and event (110, 47) give dX 10 and dY
		// -3.
		int dX = e.getX() - dragOrigin.x;
		int dY = e.getY() - dragOrigin.y;
		
		game.mapPanel.dragBy(dX, dY);
		
		// The origin moves to the current point, so each drag passes only the new movement to
		// dragBy, not the total since the press.
		dragOrigin.setLocation( dragOrigin.getX() + dX, dragOrigin.getY() + dY);
	}

	
	public void mouseMoved(MouseEvent e) {}
	
	/**
	 * Reports focusable even though the key handlers do nothing.
	 */
	public boolean isFocusable()
	{
		return true;
	}
	public void keyPressed(KeyEvent e) { }
	public void keyReleased(KeyEvent e) { }
	public void keyTyped(KeyEvent e) {}
	
	public String toString()
	{
		return "<RecruitPanel>";
	}
	
	private void log(Object s)
	{
		System.out.println(this + ": " + s);
	}
	
	
	
	/**
	 * A tile for one unit type, showing a translated name above a 50x50 tinted icon; pressing it
	 * tries to buy that unit.
	 */
	private class UnitButton extends JPanel
	{
		protected UnitType unit;
		protected boolean affordable = false;
		protected boolean highlighted = false;
		protected RecruitPanel owner;
		
		
		public UnitButton( final UnitType aUnit, RecruitPanel anOwner )
		{
			owner = anOwner;
			
			// copy is final so the anonymous listener can capture the unit.
			final UnitType copy = unit= aUnit;
			setOpaque(false);
			this.setLayout( new BorderLayout() );
			
			JPanel labelPanel = GraphicsUtil.createPanel();
			labelPanel.setLayout(new BoxLayout( labelPanel, BoxLayout.Y_AXIS ) );
			
			JLabel name = GraphicsUtil.createLabel(Strings.translate(aUnit.toString()), Visuals.labelFont);
			name.setAlignmentX(0.5f);
			labelPanel.add(name);
			
			JPanel iconPanel = GraphicsUtil.createPanel();
			// The image at Themes/<theme>/<unit name> is tinted toward the player's color with
			// strength 0.3.
			Image countryImage = GraphicsUtil.loadTintedImage("Themes/" + game.mapPanel.themeName + "/" + aUnit.getName(), player.getColor(), 0.3f);
			iconPanel.add( new JLabel( scaleImage(countryImage)) );
			iconPanel.setPreferredSize(new Dimension(aUnit.getCapacity(), aUnit.getType()));
			
			this.add(labelPanel, BorderLayout.NORTH);
			this.add(iconPanel, BorderLayout.CENTER);
			
			addMouseListener( new MouseListener()
			{
				public void mousePressed(MouseEvent e) 
				{
					// Selection moves to this button only after a successful buy; the old
					// highlight is cleared first.
					if( buyUnit(copy) )
					{
						anOwner.clearSelection();
						select();
					}
				}
				
				public void mouseClicked(MouseEvent e) {}
				public void mouseReleased(MouseEvent e) {}
				public void mouseEntered(MouseEvent e) {}
				public void mouseExited(MouseEvent e) {}
			});
			
			setBorder( BorderFactory.createCompoundBorder( BorderFactory.createLineBorder( Color.DARK_GRAY, 1), BorderFactory.createEmptyBorder(5, 5, 5, 5) ) );
			
			setMinimumSize( new Dimension(118, 90));
			// Fixes the height at 90 and keeps whatever width the layout reports at this point.
			setPreferredSize( new Dimension( (int)getPreferredSize().getWidth(), 90));
		}
		
		/**
		 * Scales to a fixed 50x50 regardless of the source aspect ratio, drawing into an ARGB
		 * image so transparency is kept.
		 */
		private ImageIcon scaleImage(Image anImage)
		{
			int width = 50;
			int height = 50;
			BufferedImage retval = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2 = retval.createGraphics();
			g2.drawImage(anImage, 0, 0, width, height, this);
			g2.dispose();
			
			return new ImageIcon(retval);
		}
		
		protected void setAffordable(boolean canAfford)
		{
			affordable = canAfford;
			
			// A true value also removes the red selection highlight.
			if( affordable )
				highlighted = false;
			
			repaint();
		}

		public void paintChildren(Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			// The red highlight is drawn beneath the children, and the dark overlay is drawn over
			// them, so the label and icon show through the first but are dimmed by the second.
			if( highlighted )
			{
				g2.setColor( new Color(0.8f, 0, 0, 0.8f) );
				g2.fillRect(0, 0, getWidth(), getHeight() );
			}
			
			super.paintChildren(g);
			
			if( affordable )
			{
g2.setColor( GraphicsUtil.withAlpha( Color.DARK_GRAY, 0.8f) );
				g2.fillRect( 0, 0, getWidth(), getHeight() );
			}
		}
		
		public void paintComponent(Graphics g)
		{
			Graphics2D g2 = (Graphics2D)g;
			g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON );
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			
			super.paintComponent(g);
		}
		
		public void select()
		{
			// Records this button on the owner so undoLastBuy can repeat its placement.
			owner.selectedUnit = this;
			highlighted = true;
			repaint();
		}
	}
}
