/*
 * Records an order to move a unit stack from one country to another, reversibly, and draws it as
 * an arrow between the two. Arrow end points and unit display spots are computed in the
 * constructor through setPoints and recomputed by resetArrow, while the polygon is built lazily in
 * drawArrow. execute takes the stack out of the source country and keeps the removed stack;
 * addUnits merges further units from that source into it; undo puts the stack back into the
 * source. unitsForBattleInCountry hands the stack, and for loaded air units its cargo, to battle
 * resolution in the target.
 */
package com.sellaza.vox.command;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.vox.Country;
import com.sellaza.vox.Player;
import com.sellaza.vox.Team;
import com.sellaza.vox.Unit;
import com.sellaza.vox.UnitStack;
import com.sellaza.vox.UnitStackGroup;
import com.sellaza.vox.VoxWorld;
import com.sellaza.vox.unit.UnitKnight;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

public class MoveCommand extends Command
{
	private UnitStack units;
	private int fromCountryID;
	private int toCountryID;
	private Polygon moveArrow;
	private Point fromPoint;
	private Point toPoint;
	private Point displayPoint;
	/**
	 * Point just outside the target along the arrow line, where unit images are drawn;
	 * displayPoint is inside it and carries the count bubble.
	 */
	private Point displayPoint2;

        public String toStringXML()
        {
                return "<MoveCommand fromCountryID=\""+fromCountryID+"\" toCountryID=\""+toCountryID+"\" >"+units.toStringXML()+"</MoveCommand>";
        }
	
	public MoveCommand(UnitStack theUnits, Country from, Country to)
	{
		units = theUnits;
		fromCountryID = from.getID();
		toCountryID = to.getID();
		setPoints(from, to);
	}
	
	private void setPoints(Country from, Country to)
	{
		fromPoint = from.getCenter();
		toPoint = to.getCenter();
		// Knights are shifted by (+10,+10) and other units by (-10,-10), so different unit kinds
		// moving between the same countries get separate arrows.
		if (units.getUnit() instanceof UnitKnight)
		{
                        fromPoint = new Point(fromPoint.x+10, fromPoint.y+10);
                        toPoint = new Point(toPoint.x+10, toPoint.y+10);
		}
                else
                {
                        fromPoint = new Point(fromPoint.x-10, fromPoint.y-10);
                        toPoint = new Point(toPoint.x-10, toPoint.y-10);
                }
                
        // Pull each end point a fixed distance in towards the other one.
        int distance = 15;
        // Each end is moved 15 pixels along the direction towards the other end, so the arrow
        // stops short of both centers; the second angle is taken from the already moved fromPoint.
        double aDir = Math.atan2((toPoint.x - fromPoint.x), (toPoint.y - fromPoint.y));
        fromPoint = new Point( fromPoint.x + GraphicsTool.xCor(distance, aDir),
                               fromPoint.y + GraphicsTool.yCor(distance, aDir) );
        aDir = Math.atan2((fromPoint.x - toPoint.x), (fromPoint.y - toPoint.y));
        toPoint = new Point( toPoint.x + GraphicsTool.xCor(distance, aDir),
                               toPoint.y + GraphicsTool.yCor(distance, aDir) );
		
		displayPoint = to.getContainedPointAlongLine(fromPoint, toPoint);
                displayPoint2 = to.getOutsidePointAlongLine(fromPoint, toPoint);
	}

	public void execute(VoxWorld engine)
	{
		// First remove them all from the country they were in.
		units = engine.countryWithID(fromCountryID).removeUnits(units);
		
		// Set his original country.
		units.setOriginalCountry( engine.countryWithID(fromCountryID) );
	}
	
	// Should add more units onto the the list of units (groups of them carrying each other)
    public void addUnits(VoxWorld engine, UnitStack group)
    {
        addUnits(engine, group, null);
    }
        
	// Should add more units onto the the list of units (groups of them carrying each other)
    public void addUnits(VoxWorld engine, UnitStack group, UnitStackGroup carriedUnits)
	{
		// Cargo passed in carriedUnits is only logged; the cargo merged below comes from the
		// removed group's own carried units.
		if ( (carriedUnits != null) && (carriedUnits.getTotalUnitCount() > 0 ) )
		{
			SS.debug("addUnits to a move command when they are carrying transport stuffs");
		}

		// Remove the added units from the country they move from.
		UnitStack addedUnits = engine.countryWithID(fromCountryID).removeUnits(group);
		
		// Ground and air cargo of the added units are joined to this stack as well as their count.
		units.setCount(units.getCount() + addedUnits.getCount());
                units.addCarry( addedUnits.getCarriedUnits() );
                units.addCarry( addedUnits.getCarriedUnitsAir() );
		units.setOriginalCountry( engine.countryWithID(fromCountryID) );
	} 
	
	// Return these units to the country they came from.
	public void undo(VoxWorld engine)
	{
		Country from = engine.countryWithID(fromCountryID);
		// The original country is set again before the stack is added back to the source country.
		units.setOriginalCountry(from);
		from.addUnitStack(units);		
	}

    
	public void drawArrow(Graphics2D g, VoxWorld world, String theme, boolean activeVisuals)
	{
		// setDraw(false) hides the arrow entirely, and the polygon is not built while hidden.
		if (!draw)
		{
			return;
		}
		
		if (moveArrow == null)
		{
			moveArrow = GraphicsTool.getThickArrowPolygon(fromPoint, toPoint);
		}
        	
                Color color;
                // When active, green means the mover's team matches the target country's team and
                // red means entering another team's country; inactive arrows use the owner's
                // opaque colour.
                if (!activeVisuals)
                {
                    color = units.getOwner().getColor();
                }
                else if (units.getTeam().equals(world.getCountry(toCountryID).getTeam()))
                {
            		color = GraphicsTool.transparent(Color.GREEN, 0.3f);
                }
		else
		{
			color = GraphicsTool.transparent(Color.RED, 0.3f);
		}               
                
		g.setColor(color);
		g.fillPolygon(moveArrow);
		
		g.setColor(GraphicsTool.THICK_ARROW_COLOR);
		g.drawPolygon(moveArrow);
	}
	
	public void drawUnits(Graphics2D g, VoxWorld world, String theme)
	{
		// Images are drawn at the outside point and the count bubble at the inside point, moved 6
		// pixels left.
		units.drawTwoThirdsCentered(g, displayPoint2, theme);
		units.drawBubbleNumber(g, displayPoint.x-6, displayPoint.y);
	}

	public String toString()
	{
		return "<MoveCommand move "+units+" from:"+fromCountryID+" to:"+toCountryID+">";
	}

	public int toCountry()
	{
		return toCountryID;
	}
	
	public int fromCountry()
	{
		return fromCountryID;
	}
	
	public Player getOwner()
	{
		return units.getOwner();
	}
	
	public Team getTeam()
	{
		return units.getOwner().getTeam();
	}
	
	public Unit getUnit()
	{
		return units.getUnit();
	}
	
	public int getUnitCount()
	{
		return units.getCount();
	}

	public boolean battleInCountry(Country c)
	{
		return (c.getID() == toCountryID);
	}

	public UnitStackGroup unitsForBattleInCountry(Country c)
	{
		// A loaded air stack returns its cargo plus itself whatever c is, and removeCarry strips
		// the cargo, so a second call falls through to the target check below.
		if ( (units.getCarriedUnits() != null) && (units.getCarriedUnits().getTotalUnitCount()) > 0 && units.isAir())
		{
			UnitStackGroup result = new UnitStackGroup();
			result.add(units.getCarriedUnits());
			units.removeCarry();
			result.add(units);
			return result;
		}
			
		if (c.getID() == toCountryID)
		{
			return new UnitStackGroup(units);
		}
		return null;
	}
	
	public boolean containsPoint(Point p)
	{
		if (moveArrow == null)
		{
			return false;
		}
		return moveArrow.contains(p);
	}

	public boolean draw = true;
	public void setDraw(boolean b) 
	{
		draw = b;
	}

	public Rectangle getBounds()
	{
		if (moveArrow == null)
		{
			return new Rectangle();
		}
		return moveArrow.getBounds();
	}	

    // Recompute and recreate the display of the arrow (and units)
    public void resetArrow(VoxWorld world)
    {
        // The polygon is dropped and the end points are rebuilt from the world's current country
        // data, so the next drawArrow uses the new geometry.
        moveArrow = null;
        
        setPoints( world.getCountry(fromCountryID), world.getCountry(toCountryID) );
    }

}
