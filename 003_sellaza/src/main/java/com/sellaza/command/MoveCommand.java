package com.sellaza.command;

import com.sellaza.tools.Debug;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.vox.UnitType;
import com.sellaza.vox.Country3;
import com.sellaza.vox.Element;
import com.sellaza.vox.GameClientFrame;
import com.sellaza.vox.Player;
import com.sellaza.vox.UnitStack;
import com.sellaza.vox.UnitStackGroup;
import com.sellaza.vox.World;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Moves a unit stack between two countries. execute takes the units out of the source, and undo
 * puts them back there.
 */
public class MoveCommand extends Command{
	// The units will move from the from country to the to country
	private UnitStack    units;
	private int          fromCountryID;
	private int          toCountryID;
	private Polygon      outline;
	
	private Point        startPoint;
	private Point        endPoint;
	private Point        arrowPoint;
	private Point        displayPoint;
	
	private int index = -1;
	
	public boolean visible = true;
	// **************************** M E T H O D S *******************************
	@Override
	public String toXml(){
		String commands = "<MoveCommand fromCountryID=\""+fromCountryID+"\" toCountryID=\""+toCountryID+"\" >"+units.toXml()+"</MoveCommand>";
		return commands;
	}
	public MoveCommand(UnitStack Orders, Country3 from, Country3 to){
		 units = Orders;
		 fromCountryID = from.count();
		 toCountryID = to.count();
		 
		 startPoint = Orders.getPosition();
		 
		 computePoints(from, to);
	}
	
	/**
	 * from and to must be non-null. The start is the last point inside from on the
	 * center-to-center line, and the end is the first point inside to.
	 */
	private void computePoints(Country3 from, Country3 to){
		 startPoint = from.getCenter();
		 endPoint   = to.getCenter();
		 startPoint = from.getLastPointBeforeExit(startPoint, endPoint);
		 endPoint   = to.getPointAfterFirstContained(startPoint, endPoint);
		 
		 // fall back to the centers when no edge point was found
		 if(startPoint == null) startPoint = from.getCenter();
		 if(endPoint   == null) endPoint   = to.getCenter();
		 
		 // Ends closer than 40 pixels are each pushed 20 pixels outward along the line, so the gap
		 // grows by up to 40.
		 if(GraphicsUtil.distance(startPoint, endPoint) < 40){ // move them apart so the arrow is visible
		        int nudge = 20;
                double angle = Math.atan2(endPoint.x - startPoint.x, endPoint.y - startPoint.y);
                startPoint = new Point(startPoint.x - GraphicsUtil.offsetX(nudge, angle),
                                       startPoint.y - GraphicsUtil.offsetY(nudge, angle));
                int nudgeEnd = 20;
                endPoint   = new Point(endPoint.x   + GraphicsUtil.offsetX(nudgeEnd, angle),
                                       endPoint.y   + GraphicsUtil.offsetY(nudgeEnd, angle));
 		}
 		
		int additionalOffset = 0;
		if(units.getCountry().getMaxStacks()>1){
			additionalOffset = 20;
		}
		// Parallel arrows of different players are separated. Even IDs shift by -10, odd multiples
		// of 3 by 0 and the rest by +10. For example, 6 gives -10, 9 gives 0 and 5 gives +10.
		int playerNum = units.getOwner().getId();
		int offSetDefault = 10;
		if(playerNum%2 == 0){
			offSetDefault = -offSetDefault;
		} else if(playerNum%3 == 0){
			offSetDefault = 0;
		}
 		startPoint = new Point((int) startPoint.x + offSetDefault + additionalOffset, (int)startPoint.y + offSetDefault);
 		endPoint   = new Point((int) endPoint.x   + offSetDefault + additionalOffset, (int)endPoint.y + offSetDefault);
        
 		int borderPixelWidth = 1250;
 		int borderMargin = 350; // use this to check for "borderization" of points

		int playWidth = GameClientFrame.mapWidth;
 		// When start and end lie within 350 pixels of opposite edges, the arrow point is taken
 		// toward the end shifted by the map width onto the start's side. For example, with width 1000 an end at x
 		// 900 becomes -100.
 		if((int)startPoint.getX() < borderMargin && (int)endPoint.getX() > (playWidth-borderMargin)) {
 			Point borderendpoint = new Point(-((int)playWidth-(int)endPoint.getX()), (int)endPoint.getY());
            arrowPoint = to.getLastPointAlongLine(startPoint, borderendpoint);
 		} else if((int)startPoint.getX() > (playWidth-borderMargin) && (int)endPoint.getX() < borderMargin) {
	        Point borderendpoint = new Point((int)playWidth+(int)endPoint.getX(), (int)endPoint.getY());
            arrowPoint = to.getLastPointAlongLine(startPoint, borderendpoint);
 		} else {
		 	 // Otherwise the arrow point is halfway along the line.
		 	 arrowPoint = to.getPointAlongLineAtFraction(startPoint, endPoint, 0.5f);
 		}

		displayPoint = arrowPoint;
        
	}
	
	@Override
	public void execute(World theWorld){
		// The stack returned by removeUnits2 replaces the stored one, so undo re-adds that
		// returned stack.
		units = theWorld.getCountryById(fromCountryID).removeUnits2(units);
		units.setCountry(theWorld.getCountryById(fromCountryID));
	}
	
	/** Adds the passed  units to the stack of orders made by this player
	 *  This method can be called at any stage of the command's lifetime 
	 *  though expected to mainly happen during execute/undo.
	 */
	public void addUnits(World world, UnitStack newUnits) {
		addUnits(world, newUnits, null);
	}
	
	/** Adds the passed  units to the stack of orders made by this player
	 *  This method can be called at any stage of the command's lifetime 
	 *  though expected to mainly happen during execute/undo.
	 */
	public void addUnits(World world, UnitStack newUnits, UnitStackGroup transports) {
		// Carried transports are only logged. They are not attached to this command.
		if(transports != null && transports.getTotalCount() > 0)
			Debug.log("addUnits to a move command when they are carrying transport stuffs");
		// remove units from the "from" country and add them to this command
		newUnits = world.getCountryById(fromCountryID).removeUnits2(newUnits);
		// add units to this command
		units.setCount(units.getCount() + newUnits.getCount());
		// add the group on to these units
		units.addGroup(newUnits.getGroup());
		units.addMovesLeft(newUnits.getMovesLeft());
		// update location of command		
		units.setCountry(world.getCountryById(fromCountryID));		
	}
	
	@Override
	public void undo(World theWorld){
		Country3 returner = theWorld.getCountryById(fromCountryID);
		units.setCountry(returner);
		returner.addUnit(units);
	}
	
	@Override
	public void draw(Graphics2D g2d, World theWorld, String unitFontDirectory, boolean confirmDeployMode){
		// Hidden commands build no outline, so contains stays false until the first visible draw.
		if(!visible) return;
		
		if(outline == null){
			outline  = GraphicsUtil.createOutline(startPoint, endPoint, units.getCount());
		}
		
		if(!confirmDeployMode){
			g2d.setColor(units.getOwner().getColor());
		} else{
			// Green means the target's owner team matches the mover's owner name, and red means it
			// does not. The same test sets the arrow's hostile flag.
			if(units.getOwnerName().equals(theWorld.getCountry(toCountryID).getOwnerTeam()))
				g2d.setColor(GraphicsUtil.setColorAlpha(Color.GREEN, 0.3f));
			else
				g2d.setColor(GraphicsUtil.setColorAlpha(Color.RED,   0.3f));
		}
		// Drawing errors are printed, not propagated to the caller.
		try{
		GraphicsUtil.drawArrow(g2d, startPoint, endPoint, !units.getOwnerName().equals(theWorld.getCountry(toCountryID).getOwnerTeam()),
                               units.getCount());
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void drawUnits(Graphics2D g2d, World theWorld, String unitFontDirectory) {
		units.draw(g2d, displayPoint, unitFontDirectory);
	}
		
	@Override
	public void drawUnitStack(Graphics2D g2d, World theWorld, String unitFontDirectory) {
			if(!units.isHidden())
				units.draw(g2d, (int)arrowPoint.getX()-6, (int)arrowPoint.getY(), true);
	}
	
	@Override
	public String toString(){
		return "<MoveCommand move "+units+" from:"+fromCountryID+" to:"+toCountryID+">";
	}
	
	@Override
	public int getToCountryId(){
		return toCountryID;
	}
	@Override
	public int getFromCountryId(){
		return fromCountryID;
	}
	
	@Override
	public Player getPlayer(){
		return units.getOwner();
	}
	@Override
	public Element getMap(){
		return units.getOwner().getMap();
	}
	@Override
	public UnitType getContinent(){
		return units.getCountry();
	}
	@Override
	public int getUnitCount(){
		return units.getCount();
	}
	
	@Override
	public boolean matchesCountry(Country3 country){
		return country.count() == toCountryID;
	}
	
	@Override
	public UnitStackGroup takeTransport(Country3 country){
		// A carrier with cargo hands over the cargo plus itself and empties its own group. A
		// second call then falls through to the target check.
		if(units.getGroup() != null && units.getGroup().getTotalCount() > 0 && units.canCarry()){
			UnitStackGroup temp = new UnitStackGroup();
			temp.addAll(units.getGroup());
			units.clearGroup();
			temp.addStack(units);
			return temp;
		} else if(country.count() == toCountryID){
			return new UnitStackGroup(units);
		}
		return null;
	}
	
	
	@Override
	public boolean contains(Point p){
		if(outline==null) return false;
    	
    	return outline.contains(p);
	}
	
    @Override
    public void setVisible(boolean b){
    	visible = b;
    }
    
    @Override
    public Rectangle getBounds(){
    	if(outline==null) return new Rectangle();
    	return outline.getBounds();
    }
	
	@Override
	public void invalidate(World world){
		outline = null;
		// Unlike BuildCommand, the points are recomputed at once from the world's current
		// countries.
		computePoints(world.getCountry(fromCountryID), world.getCountry(toCountryID));
	}
}
