package com.sellaza.command;

import com.sellaza.tools.Debug;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.vox.UnitType;
import com.sellaza.vox.Country3;
import com.sellaza.vox.Element;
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
 * A purchase of units placed in one country. execute charges the cost, undo refunds it, and there
 * is no source country.
 */
public class BuildCommand extends Command{
	private UnitStack    units;
	private int          toCountryID;
	private Polygon      outline;
	private Point        startPoint;
	private Point        endPoint;
	private Point        displayPoint;
		
	public boolean visible = true;
	// **************************** M E T H O D S *******************************
	@Override
	public String toXml(){
		String commands = "<BuildCommand toCountryID=\""+toCountryID+"\" >"+units.toXml()+"</BuildCommand>";
		return commands;
	}
	public BuildCommand(UnitStack build, Country3 to){
		units = build;
		toCountryID = to.count();
		
		// A null owner only dumps a stack trace. The command is still built.
		if(build.getOwner() == null)
			Thread.dumpStack();		
	}

	public BuildCommand(UnitStack ustack, int to){
		units = ustack;
		toCountryID = to;
		
		if(units.getOwner() == null){
			Debug.log("BuildCommand created with null owner units");
			Thread.dumpStack();
		}
	}
	
	@Override
	public void execute(World theWorld){
		// subtract the money for the purchase
		theWorld.setMoney2(units.getOwner(), theWorld.getMoney(units.getOwner()) - units.getCost());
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
		// reduce his money by the cost of the new units
		world.setMoney2(units.getOwner(), world.getMoney(units.getOwner()) - newUnits.getCost());
		// add units to this command
		units.setCount(units.getCount() + newUnits.getCount());
	}
	
	/** Undoes this Command by giving back money to the affected player
	 */
	@Override
	public void undo(World theWorld){
		// The refund uses the cost of the whole stack, including units merged in by addUnits,
		// whose cost was charged there.
		theWorld.setMoney2(units.getOwner(), theWorld.getMoney(units.getOwner()) + units.getCost());
	}
	
	/** Draws this command onto the parameter graphics object (g2d), by using the parameter theWorld
	 *  for details about the state/size of the world itself (because commands themselves contain no World
	 *	object or any other information about how to draw themselves).
	 */
	@Override
	public void draw(Graphics2D g2d, World theWorld, String unitFontDirectory, boolean confirmDevMode){
		// Geometry is computed on the first draw and cached until invalidate clears outline.
		if(outline == null){
  			startPoint = theWorld.getCountryById(toCountryID).getVoxPoint(0);

  			// We test for consecutive unitStacks
 			if(units.getCountry().getBorderCount() == 1){
  				startPoint = new Point((int) startPoint.x +10, (int)startPoint.y +10);
  			} else if(units.getCountry().getBorderCount() == 2){
  				startPoint = new Point((int) startPoint.x +30, (int)startPoint.y +10);
  			} else if(units.getCountry().getBorderCount() == 3){
  				startPoint = new Point((int) startPoint.x -10, (int)startPoint.y +10);
  			} else if(units.getCountry().getBorderCount() == 4){
  				startPoint = new Point((int) startPoint.x +50, (int)startPoint.y +10);
  			} else if(units.getCountry().getBorderCount() == 5){
  				startPoint = new Point((int) startPoint.x -30, (int)startPoint.y +10);
  			} else if(units.getCountry().getBorderCount() == 6){
  				startPoint = new Point((int) startPoint.x +70, (int)startPoint.y +10);
  			} else if(units.getCountry().getBorderCount() == 7){
  				startPoint = new Point((int) startPoint.x -50, (int)startPoint.y +10);
  			} else if(units.getCountry().getBorderCount() == 8){
  				startPoint = new Point((int) startPoint.x +90, (int)startPoint.y +10);
  			} else {
  				// Counts above 8, and 0, use count*20. For example, 10 gives x+200 and 0 gives
  				// x+0.
  				int borderfact = units.getCountry().getBorderCount()*20;
  				startPoint = new Point((int) startPoint.x +(int)borderfact, (int)startPoint.y +10);
  			} 

  			// The arrow runs 30 pixels straight down from the start point.
  			endPoint  = new Point((int) startPoint.getX(), (int) startPoint.getY() + 30);
  			
  			displayPoint = theWorld.getCountryById(toCountryID).getContainedPointAlongLine(startPoint, endPoint);
  			displayPoint = startPoint;
            
            outline = GraphicsUtil.createOutline(startPoint, endPoint, units.getCount());	
		}
		
		if(!confirmDevMode){
			g2d.setColor(GraphicsUtil.setColorAlpha(units.getOwner().getColor(), 0.3f));
		} else{
			g2d.setColor(GraphicsUtil.setColorAlpha(Color.GREEN, 0.3f));
		}

		GraphicsUtil.drawArrow(g2d, startPoint, endPoint, false, units.getCount());
	}
	
	@Override
	public void drawUnits(Graphics2D g2d, World theWorld, String unitFontDirectory) {
		// Before the first draw, displayPoint is still null, so nothing is drawn.
		if(displayPoint == null){
			Debug.log("BuildCommand.drawUnits() with a null displayPoint",9);
			return;
		}
		units.draw(g2d, displayPoint, unitFontDirectory);
	}
	
	@Override
	public void drawUnitStack(Graphics2D g2d, World theWorld, String unitFontDirectory) {
			if(displayPoint == null){
				Debug.log("BuildCommand.drawUnits() with a null displayPoint",9);
				return;
			}
			// The stack is drawn only for a non-attackable country, 6 pixels left of the display
			// point.
			if(!units.getCountry().isAttackable()) {
				units.draw(g2d, displayPoint.x-6, displayPoint.y);
			}
	}
	
	@Override
	public void invalidate(World world){
		// Only the cache is cleared. The next draw recomputes every point.
		outline = null;
	}
	
	@Override
	public String toString(){
		return "<BuildCommand units "+units+" on:"+toCountryID+">";
	}
	@Override
	public int getToCountryId(){
		return toCountryID;
	}
	@Override
	public int getFromCountryId(){
		// -1 marks that a build has no source country.
		return -1;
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
		return null;
	}
	public UnitStackGroup createTransport(Country3 country){
		if(country.count() == toCountryID){
			return new UnitStackGroup(units);
		}
		return null;
	}
		
	@Override
	public boolean contains(Point p){
		// Before the first draw, no point hits and the bounds are empty.
		if(outline==null) return false;
    	
    	return outline.contains(p);
	}
	
    @Override
    public void setVisible(boolean b){
    	visible = b;
    }
    
    @Override
    public Rectangle getBounds(){
    	if(outline == null)
    		return new Rectangle();
    	return outline.getBounds();
    }
}
