package com.sellaza.vox.command;

import com.sellaza.tools.SS;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;
import com.sellaza.vox.CountriesManager;
import com.sellaza.vox.Country;
import com.sellaza.vox.Player;
import com.sellaza.vox.Team;
import com.sellaza.vox.Unit;
import com.sellaza.vox.UnitStack;
import com.sellaza.vox.UnitStackGroup;
import com.sellaza.vox.VoxWorld;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Base type for queued orders. toStringXML writes a command and fromXML reads the same attributes
 * back, but only for the BuildCommand and MoveCommand tags.
 */
public abstract class Command implements XMLSerializable{
	
	/** Builds a list of commands from the "vcommand" XML sub strings contained in the
	 *  parameter String commandsString. Commands that fail to parse are added as null.
	 */
	public static List getCommandListFromXML(String commandsString, CountriesManager server) {
		List commands = new ArrayList();
		// XMLTool lookups walk the "vcommand" entries by occurrence index, starting at 0 and then
		// 1, 2 and so on, until none is left. Null results are kept, so the list has one slot per
		// entry.
		String commandString = XMLTool.extract("vcommand", commandsString);
		int i = 1;
		while (commandString != null) {
			// Parsing failures inside fromXML come back as null entries.
			commands.add(fromXML(commandString, server));
			commandString = XMLTool.extract("vcommand", commandsString, i);
			i++;
		}
		return commands;
	}

	/** Builds a command from a "<BuildCommand..." or "<MoveCommand..." XML sub string.
	 *  Returns null if the string is not a known command or cannot be parsed.
	 */
	public static Command fromXML(String commandString, CountriesManager theWorld) {
		Command command;
		try {
			// Dispatch is by tag prefix. Any other prefix falls through and returns null.
			if (commandString.startsWith("<BuildCommand")) {
				int toID = Integer.parseInt(XMLTool.extractAttribute("toCountryID", commandString));
				UnitStack army = new UnitStack(XMLTool.extract("UnitStack", commandString), theWorld);
				command = new BuildCommand(army, toID);
				return command;
				
			}  else if (commandString.startsWith("<MoveCommand")) {
				int toID      = Integer.parseInt(XMLTool.extractAttribute("toCountryID",   commandString));
				int fromID    = Integer.parseInt(XMLTool.extractAttribute("fromCountryID", commandString));
				UnitStack army = new UnitStack(XMLTool.extract("UnitStack", commandString), theWorld);
				Country toCountry = null;
				Country fromCountry = null;
				List countries = theWorld.getCountries();
				int i = 0;
				// The scan stops once both countries are found. When fromID equals toID, one pass
				// sets both. An ID with no match leaves its country null, and the MoveCommand
				// constructor then throws on it, which the catch below turns into a null result.
				while (i < countries.size() && (fromCountry == null || toCountry == null)) {
					if (((Country)countries.get(i)).getID() == toID) {
						toCountry = (Country)countries.get(i);
					}
					if (((Country)countries.get(i)).getID() == fromID) {
						fromCountry = (Country)countries.get(i);
					}
					i++;
				}
				
				command = new MoveCommand(army, fromCountry, toCountry);
				return command;
			} 
		} catch (Exception e){
			SS.debug("Error creating country from XML: "+commandString);
			e.printStackTrace();
		}
		return null;
	}

	/** Returns a XML representation of this object , not including the initiating <xCommands> tags.
	 */
	@Override
	public abstract String toStringXML();

	/** Executes this command by giving the affected UnitStack objects to this Command, or for BuildCommand
	 *  it simply charges the player the right amount for his purchase.
	 */
	public abstract void execute(VoxWorld theWorld);

	/** Undoes the execution of this Command.
	 */
	public abstract void undo(VoxWorld theWorld);

	public abstract Team getTeam();
	public abstract Player getOwner();
	public abstract Unit getUnit();

	public abstract boolean battleInCountry(Country country);
	public abstract UnitStackGroup unitsForBattleInCountry(Country country);
	
	public abstract void drawArrow(Graphics2D g2d, VoxWorld theWorld, String unitFontDirectory, boolean confirmDevMode);
	public abstract void drawUnits(Graphics2D g2d, VoxWorld theWorld, String unitFontDirectory);
    public void drawUnitStack(Graphics2D g2d, VoxWorld theWorld, String unitFontDirectory) { drawUnits(g2d, theWorld, unitFontDirectory); }
    
    public abstract boolean containsPoint(Point p);
    public abstract int getUnitCount();
    public abstract void setDraw(boolean b);
    
    public abstract int toCountry();
    public abstract int fromCountry();
    public abstract Rectangle getBounds();
    
    public abstract void resetArrow(VoxWorld world);
}
