package com.sellaza.vox;

import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;

import java.awt.Color;

import org.xml.sax.Attributes;

/**
 * One seat of the game: its ID, name, colour and team, and the agent or person playing it.
 * Maps declare players inside their team tag; clients rebuild them from toStringXML.
 */
public class Player implements XMLSerializable, IDable {
	/**
	 * Owner of every water country. Its ID of -1 means no owning player.
	 */
	public static final Player WATER = new Player(-1, "Water", Color.CYAN, Team.WATER);

	/**
	 * While true, toStringXML also writes the controlling keys (for the game record).
	 */
	public static boolean exportingWithKeys = false;

	private int ID;
	private String name;
	private Color color;
	private Team team;
	private String agentType;

	public String controlledBy;            // name of the person playing this seat, null for a bot
	public String controlledByKey;
	public String controlledByPrevious;
	public String controlledByKeyPrevious;
	public boolean controlledBySaved = false; // the controller came from a saved game
	public boolean agentOverride = false;  // the map or saved game named the agent: setAgentType leaves it
	public String startingMoney;           // money from the map or a saved game, null for the usual start

	private Player(int ID, String name, Color color, Team team) {
		this.ID = ID;
		this.name = name;
		this.color = color;
		this.team = team;
	}

	/**
	 * An owner outside the game's seats (ID -1), such as the map editor's preview of units.
	 */
	public Player(String name, Team team, Color color) {
		this(-1, name, color, team);
	}

	/**
	 * From a map's or saved game's player tag: id, name, color, and optionally agent, controlledBy and money.
	 */
	public Player(Attributes att, Team team) {
		try {
			ID = Integer.parseInt(att.getValue("id"));
		} catch (Exception e) {
			throw new RuntimeException("Player ID '" + att.getValue("id") + "' is not an integer.");
		}
		name = att.getValue("name");
		color = att.getValue("color") == null ? GraphicsTool.getNextColor() : GraphicsTool.colorFromString(att.getValue("color"));
		agentType = att.getValue("agent");
		agentOverride = agentType != null;
		controlledBy = att.getValue("controlledBy");
		controlledBySaved = controlledBy != null;
		startingMoney = att.getValue("money");
		this.team = team;
	}

	/**
	 * From the XML written by toStringXML.
	 */
	public Player(String XML) {
		ID = Integer.parseInt(XMLTool.extractAttribute("id", XML));
		name = XMLTool.extractAttribute("name", XML);
		color = GraphicsTool.colorFromString(XMLTool.extractAttribute("color", XML));
		agentType = XMLTool.extractAttribute("agent", XML);
		team = new Team(XMLTool.extractAttribute("team", XML), XMLTool.extractAttribute("symbol", XML));
		controlledBy = XMLTool.extractAttribute("controlledBy", XML);
		controlledByKey = XMLTool.extractAttribute("controlledByKey", XML);
		if (controlledBy != null) controlledBySaved = true;
	}

	public String toStringXML() {
		return "<Player id=\"" + ID + "\" name=\"" + name + "\" color=\"" + GraphicsTool.stringFromColor(color)
			+ "\" agent=\"" + agentType + "\" team=\"" + team.getName() + "\" symbol=\"" + team.getSymbol() + "\""
			+ (controlledBy != null ? " controlledBy=\"" + controlledBy + "\"" : "")
			+ (exportingWithKeys && controlledByKey != null ? " controlledByKey=\"" + controlledByKey + "\"" : "")
			+ " />";
	}

	public int getID() {
		return ID;
	}

	public String getName() {
		return name;
	}

	public String name() {
		return name;
	}

	/**
	 * Who is doing the thinking for this seat: the person controlling it, else its agent.
	 */
	public String getBrain() {
		if (controlledBy != null) return controlledBy;
		return agentType;
	}

	/**
	 * The name shown in the player table's Brain column: the person controlling this seat, else
	 * its agent.
	 */
	public String getControllerName() {
		return getBrain();
	}

	public Color getColor() {
		return color;
	}

	public Team getTeam() {
		return team;
	}

	public String getAgentType() {
		return agentType;
	}

	public void setAgentType(String agentType) {
		if (!agentOverride) this.agentType = agentType;
	}

	/**
	 * A seat is a person's once its agent is Human or a person controls it (a client learns only
	 * the controller).
	 */
	public boolean isHuman() {
		return "Human".equals(agentType) || controlledBy != null;
	}

	public boolean equals(Object other) {
		if (other instanceof Player) return ((Player) other).ID == ID;
		return false;
	}

	public int hashCode() {
		return ID;
	}

	public String toString() {
		return name;
	}
}
