/*
 * Records an order to build a unit stack in one target country, charging the owner when executed
 * and refunding on undo, and draws it as a short downward arrow onto that country. The stack is
 * stored as given and only its count grows as more units join; nothing is placed in a country
 * here. Arrow geometry and the spot where units are drawn are computed lazily by drawArrow and
 * cached until resetArrow clears the arrow, so drawUnits, containsPoint and getBounds depend on
 * drawArrow having run first.
 */
package com.sellaza.vox.command;

import com.sellaza.tools.GraphicsTool;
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

public class BuildCommand extends Command
{
	private UnitStack units;
	/**
	 * Only the country ID is kept, so the country is looked up from the world each time geometry
	 * is needed.
	 */
	private int toCountryID;
	
	private Polygon moveArrow;
	/**
	 * Set only inside drawArrow; drawUnits draws nothing until this has been computed.
	 */
	private Point   displayPoint;
	private Point   toPoint;
	private Point   fromPoint;

    public String toStringXML()
    {
        return "<BuildCommand toCountryID=\""+toCountryID+"\" >"+units.toStringXML()+"</BuildCommand>";
    }
    
	public BuildCommand(UnitStack theUnits, Country to)
	{
		units = theUnits;
		toCountryID = to.getID();
	}
    
    public BuildCommand(UnitStack theUnits, int to)
    {
        units = theUnits;
        toCountryID = to;
    }
	
	/**
	 * The stack's cost is subtracted from the owner's money and undo adds the same getCost back,
	 * so each pair balances.
	 */
	public void execute(VoxWorld engine)
	{
		// Now take their money.
		engine.setMoney(units.getOwner(), engine.getPlayerMoney(units.getOwner()) - units.getCost());
	}
	
	// Add more units onto the the list of units
    public void addUnits(VoxWorld engine, UnitStack group)
    {
        addUnits(engine, group, null);
    }
    
	// Add more units onto the the list of units
	public void addUnits(VoxWorld engine, UnitStack group, UnitStackGroup carriedUnits)
	{
		// Take some money from this guy.
		engine.setMoney(units.getOwner(), engine.getPlayerMoney(units.getOwner()) - group.getCost());
					
		// Don't remove these units, they aren't here, have not been built...	
		units.setCount(units.getCount() + group.getCount());
	} 
	
	public void undo(VoxWorld engine)
	{
		engine.setMoney(units.getOwner(), engine.getPlayerMoney(units.getOwner()) + units.getCost());
	}
	
	
	public void drawArrow(Graphics2D g, VoxWorld engine, String theme, boolean activeVisuals)
	{
		// Geometry is computed once and reused; resetArrow sets moveArrow to null to force this
		// block to run again.
		if (moveArrow == null)
		{
			// Knights are shifted right and other units left so arrows into the same country sit
			// side by side. Example: a center at (100,200) gives a knight tip at (110,200) and a
			// tail at (110,160).
			if (units.getUnit() instanceof UnitKnight)
			{
				toPoint = engine.countryWithID(toCountryID).getCenter();
				toPoint = new Point(toPoint.x + 10 , toPoint.y);
			}
			else
			{
				toPoint = engine.countryWithID(toCountryID).getCenter();
                toPoint = new Point(toPoint.x - 10, toPoint.y);
			}

			fromPoint = new Point((int)toPoint.getX(), (int)(toPoint.getY() - 40));
			
			// displayPoint is where the unit images go, a point of the target country lying on the
			// arrow's line.
			displayPoint = engine.countryWithID(toCountryID).getContainedPointAlongLine(fromPoint, toPoint);
			
			// Make the arrow polygon.
			moveArrow = GraphicsTool.getThickArrowPolygon(fromPoint, toPoint);
		}
		
		
        Color color;
        // Inactive arrows take the owner's colour and active ones green, both at 0.3 transparency;
        // the outline always uses the shared arrow colour.
        if (!activeVisuals)
        {
        	color = GraphicsTool.transparent(units.getOwner().getColor(), 0.3f);
        }
        else
        {
            color = GraphicsTool.transparent(Color.GREEN, 0.3f);
        }
        g.setColor(color);
		g.fillPolygon(moveArrow);
		
		g.setColor(GraphicsTool.THICK_ARROW_COLOR);
		g.drawPolygon(moveArrow);
	}
	
	public void drawUnits(Graphics2D g, VoxWorld engine, String theme)
	{
		if (displayPoint == null)
		{
            System.out.println("BuildCommand.drawUnits() with a null displayPoint");
            return;
		}
		units.drawTwoThirdsCentered(g, displayPoint, theme);
		
		// Castles get no count bubble.
		if (!units.getUnit().isCastle())
		{
			units.drawBubbleNumber(g, displayPoint.x-6, displayPoint.y);
		}
	}
    
    // Recompute and recreate the display of the arrow (and units) on the next draw
    public void resetArrow(VoxWorld world)
    {
        moveArrow = null;
    }
	
	public String toString()
	{
		return "<BuildCommand units "+units+" on:"+toCountryID+">";
	}

	public int toCountry()
	{
		return toCountryID;
	}
	
	public int fromCountry()
	{
		// A build has no source country, so -1 is returned instead of an ID.
		return -1;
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
		return c.getID() == toCountryID;
	}

	public UnitStackGroup unitsForBattleInCountry(Country c)
	{
		return null;	// A build command never wants to battle, that makes no sense.
	}
	
	// Only the units built in 'c' are returned.
	public UnitStackGroup unitsToBuildInCountry(Country c)
	{
		// The stack is wrapped only when c is the target; any other country gets null.
		if (c.getID() == toCountryID)
		{
			return new UnitStackGroup(units);
		}
		return null;
	}
	
	public boolean containsPoint(Point p)
	{
		// Before the first drawArrow there is no polygon, so hit tests always miss and bounds are
		// an empty rectangle.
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

}
