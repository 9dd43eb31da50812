package com.sellaza.command;

import com.sellaza.tools.Debug;
import com.sellaza.tools.Joiner;
import com.sellaza.tools.XmlWritable;
import com.sellaza.vox.Board;
import com.sellaza.vox.Country2;
import com.sellaza.vox.Country3;
import com.sellaza.vox.Element;
import com.sellaza.vox.Player;
import com.sellaza.vox.UnitStack;
import com.sellaza.vox.UnitStackGroup;
import com.sellaza.vox.VoxServer;
import com.sellaza.vox.World;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Base type for queued orders. toXml writes a command and parseCommand reads the same attributes
 * back, but only for the BuildCommand and MoveCommand tags.
 */
public abstract class Command implements XmlWritable{
	
	/** Builds a list of commands from the "vcommand" XML sub strings contained in the
	 *  parameter String commandsString. Commands that fail to parse are added as null.
	 */
	public static List parseCommands(String commandsString, VoxServer server) {
		List commands = new ArrayList();
		// Joiner lookups walk the "vcommand" entries by occurrence index, starting at 0 and then
		// 1, 2 and so on, until none is left. Null results are kept, so the list has one slot per
		// entry.
		String commandString = Joiner.getFirstValue("vcommand", commandsString);
		int i = 1;
		while (commandString != null) {
			// The cast is outside any try, so a server that is not a Board throws
			// ClassCastException to the caller.
			commands.add(parseCommand(commandString, (Board)server));
			commandString = Joiner.getNextValue("vcommand", commandsString, i);
			i++;
		}
		return commands;
	}

	/** Builds a command from a "<BuildCommand..." or "<MoveCommand..." XML sub string.
	 *  Returns null if the string is not a known command or cannot be parsed.
	 */
	public static Command parseCommand(String commandString, Board theWorld) {
		Command command;
		try {
			// Dispatch is by tag prefix. Any other prefix falls through and returns null.
			if (commandString.startsWith("<BuildCommand")) {
				int toID = Integer.parseInt(Joiner.getValue("toCountryID", commandString));
				UnitStack army = new UnitStack(Joiner.getValueAt("UnitStack", commandString, 0), theWorld);
				command = new BuildCommand(army, toID);
				return command;
				
			}  else if (commandString.startsWith("<MoveCommand")) {
				int toID      = Integer.parseInt(Joiner.getValue("toCountryID",   commandString));
				int fromID    = Integer.parseInt(Joiner.getValue("fromCountryID", commandString));
				UnitStack army = new UnitStack(Joiner.getValueAt("UnitStack", commandString, 0), theWorld);
				Country3 toCountry = null;
				Country3 fromCountry = null;
				List countries = theWorld.getTerritories();
				int i = 0;
				// The scan stops once both countries are found. When fromID equals toID, one pass
				// sets both. An ID with no match leaves its country null, and the MoveCommand
				// constructor then throws on it, which the catch below turns into a null result.
				while (i < countries.size() && (fromCountry == null || toCountry == null)) {
					if (((Country3)countries.get(i)).count() == toID) {
						toCountry = (Country3)countries.get(i);
					}
					if (((Country3)countries.get(i)).count() == fromID) {
						fromCountry = (Country3)countries.get(i);
					}
					i++;
				}
				
				command = new MoveCommand(army, fromCountry, toCountry);
				return command;
			} 
		} catch (Exception e){
			Debug.log("Error creating country from XML: "+commandString);
			e.printStackTrace();
		}
		return null;
	}

	/** Returns a XML representation of this object , not including the initiating <xCommands> tags.
	 */
	@Override
	public abstract String toXml();

	/** Executes this command by giving the affected UnitStack objects to this Command, or for BuildCommand
	 *  it simply charges the player the right amount for his purchase.
	 */
	public abstract void execute(World theWorld);

	/** Undoes the execution of this Command.
	 */
	public abstract void undo(World theWorld);

	public abstract Element getMap();
	public abstract Player getPlayer();
	public abstract Country2 getContinent();

	public abstract boolean matchesCountry(Country3 country);
	public abstract UnitStackGroup takeTransport(Country3 country);
	
	public abstract void draw(Graphics2D g2d, World theWorld, String unitFontDirectory, boolean confirmDevMode);
	public abstract void drawUnits(Graphics2D g2d, World theWorld, String unitFontDirectory);
    public abstract void drawUnitStack(Graphics2D g2d, World theWorld, String unitFontDirectory);
    
    public abstract boolean contains(Point p);
    public abstract int getUnitCount();
    public abstract void setVisible(boolean b);
    
    public abstract int getToCountryId();
    public abstract int getFromCountryId();
    public abstract Rectangle getBounds();
    
    public abstract void invalidate(World world);
}
