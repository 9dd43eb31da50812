/*
 * Holds one game's settings (map size and border, title, theme, network flags, difficulty, turn
 * timer, players and unit definitions) and converts them to and from an XML string. One
 * constructor fills them from launcher or preference values, and the other parses what toXml
 * writes, repeating vplayer and unitdef elements until none is returned. Both constructors start
 * the timer. stopTimer records an end time that minutesElapsed, elapsedText, elapsedMillis and
 * isTimeUp all measure from.
 */
package com.sellaza.vox;

import com.sellaza.tools.Debug;
import com.sellaza.game.unit.Unit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VoxOptions implements Serializable, com.sellaza.tools.XmlWritable 
{
	
	/**
	 * Filled only by the XML constructor, with one Player per vplayer element.
	 */
	public List vplayers;
	
	static final long serialVersionUID = -6252907239237927233L;
	public List unitDefs;
	
	// Size of the map
	public int width;
	public int height;
	/**
	 * When read from XML, a missing value becomes 7 and larger values are capped at 14.
	 */
	public int borderWidth = 7;
	
	public String mapTitle;
	public String mapTheme;
	public boolean allowNetworkPlayers;
	public boolean internetPublic;
	public boolean useScenario;
	public String playerInfoPointString;
	public String difficulty;
	public boolean useTurnTimer;
	public int turnTimerLength;

	public long startTime;
	/**
	 * Stays 0 until stopTimer runs, and the timing methods treat 0 as not stopped.
	 */
	public long stopTime;
	
	public VoxOptions(boolean allowNetworkPlayers, String aDifficulty)
	{
		startTimer();
		
		if( LuxLauncher.headless )
		{
			// A headless run turns on the timer only above 7 seconds: 7 leaves it off, though the
			// length is still stored.
			this.useTurnTimer = LuxLauncher.turnTimeSeconds > 7;
			this.turnTimerLength = LuxLauncher.turnTimeSeconds;
		}
		else
		{
			this.useTurnTimer = com.sellaza.tools.Preferences2.getBoolean("turnTimer", false);
			this.turnTimerLength = com.sellaza.tools.Preferences2.getInt("turnTimerSeconds", 120);
		}
		this.difficulty = aDifficulty;
		
		useScenario = true;
		this.allowNetworkPlayers = allowNetworkPlayers;
		// Public only when network players are allowed and the preference is set.
		this.internetPublic = this.allowNetworkPlayers && com.sellaza.tools.Preferences2.getBoolean("internetPublic", false);
	}
	
	public VoxOptions(String optionsXML)
	{
		Debug.logAtLevel("VoxOptions from XML", 9);
		startTimer();
		
		// Any failure, such as a missing width making parseInt throw, is printed and stops
		// parsing, leaving later fields at their defaults (lists stay null).
		try
		{
			String use = com.sellaza.tools.Joiner.getAttribute("useTurnTimer", optionsXML);
			// Boolean.parseBoolean yields false for a missing (null) attribute.
			useTurnTimer = Boolean.parseBoolean(use);
			turnTimerLength = Integer.parseInt( com.sellaza.tools.Joiner.getAttribute("turnTimerLength", optionsXML) );
			
			width = Integer.parseInt(com.sellaza.tools.Joiner.getAttribute("width", optionsXML));
			height = Integer.parseInt(com.sellaza.tools.Joiner.getAttribute("height", optionsXML));
			String text = com.sellaza.tools.Joiner.getAttribute("borderWidth", optionsXML);
			borderWidth = ( text == null ) ? 7 : Integer.parseInt(text);
			borderWidth = Math.min(borderWidth, 14);
			mapTitle = com.sellaza.tools.Joiner.getAttribute("mapTitle", optionsXML);
			mapTheme = com.sellaza.tools.Joiner.getAttribute("mapTheme", optionsXML);
			difficulty = com.sellaza.tools.Joiner.getAttribute("difficulty", optionsXML);
			allowNetworkPlayers = Boolean.parseBoolean( com.sellaza.tools.Joiner.getAttribute("allowNetworkPlayers", optionsXML) );
			internetPublic = Boolean.parseBoolean( com.sellaza.tools.Joiner.getAttribute("internetPublic", optionsXML) );
			playerInfoPointString = com.sellaza.tools.Joiner.getAttribute("playerInfoPointString", optionsXML);
			
			List list = new ArrayList();
			String s = com.sellaza.tools.Joiner.getFirstElement("vplayer", optionsXML);
			// Index 0 comes from getFirstElement, so getElement continues from 1 until it returns
			// null.
			int count = 1;
			while (s != null) 
			{
				list.add( new Player(s) );
				s = com.sellaza.tools.Joiner.getElement("vplayer", optionsXML, count++);
			}
			vplayers = list;
			
			list = new ArrayList();
			s = com.sellaza.tools.Joiner.getFirstElement("unitdef", optionsXML);
			count = 1;
			while (s != null) 
			{
				list.add( new Unit(s) );
				s = com.sellaza.tools.Joiner.getElement("unitdef", optionsXML, count++);
			}
			unitDefs = list;
			// An empty unitdef list falls back to defaultUnits.
			if( unitDefs.size() == 0 )
			{
				Debug.log("VoxOptions created with no units. Using default units...");
				unitDefs = defaultUnits();
			}
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		useScenario = true;
	}
	
	@Override
	public String toXml()
	{
		// useScenario is written out, but the XML constructor sets it to true regardless of the
		// value.
		String xml =  "<VoxOptions "
			+ "width=\"" + width + "\" "
			+ "height=\"" + height + "\" "
			+ "allowNetworkPlayers=\"" + allowNetworkPlayers + "\" "
			+ "internetPublic=\"" + internetPublic + "\" "
			+ "mapTitle=\"" + mapTitle + "\" "
			+ "mapTheme=\"" + mapTheme + "\" "
			+ "useScenario=\"" + useScenario + "\" "
			+ "useTurnTimer=\"" + useTurnTimer + "\" "
			+ "turnTimerLength=\"" + turnTimerLength + "\" "
			+ "playerInfoPointString=\"" + playerInfoPointString + "\" "
			+ "borderWidth=\"" + borderWidth + "\" "
			+ "difficulty=\"" + difficulty + "\" "
			+ ">"
			+ com.sellaza.tools.Joiner.listToXml(vplayers, "vplayer")
			+ com.sellaza.tools.Joiner.listToXml(unitDefs, "unitdef")
			+ "</VoxOptions>";
		
		return xml;
	}
	
	public String toString()
	{
		return super.toString() + ": "
		+ ",\n\t width=" + width
		+ ",\n\t height=" + height
		+ ",\n\t allowNetworkPlayers=" + allowNetworkPlayers
		+ ",\n\t internetPublic=" + internetPublic
		+ ",\n\t mapTitle=" + mapTitle
		+ ",\n\t useScenario=" + useScenario
		+ ",\n\t useTurnTimer=" + useTurnTimer
		+ ",\n\t turnTimerLength=" + turnTimerLength
		;
	}

	public void stopTimer()
	{
		stopTime = System.currentTimeMillis();
	}
	
	public int minutesElapsed()
	{
		// Measures from start to stop, or to now if not stopped: 90,000 ms gives 1.5, rounded to
		// 2.
		float minutes = (float)((stopTime == 0 ? System.currentTimeMillis() : stopTime) - startTime) / 60000f;
		return Math.round(minutes);
	}
	
	public boolean isTimeUp()
	{
		if( ! useTurnTimer )
		{
			// Without a turn timer the time always counts as up
			return true;
		}
		// Counts from stopTime, not startTime: with a length of 120, this is true 120,000 ms after
		// stopTime, and at once if stopTime is still 0.
		return System.currentTimeMillis() - stopTime >= turnTimerLength*1000;
	}

	public long elapsedMillis()
	{
		// Gives the time since stopTime, or 0 before stopTimer has run.
		if( stopTime == 0 )
		{
			return 0;
		}
		else
		{
			return System.currentTimeMillis()-stopTime;
		}
	}
	
	public String elapsedText()
	{
		long delta = (stopTime == 0 ? System.currentTimeMillis() : stopTime) - startTime;
		return com.sellaza.tools.StringUtil.formatDuration(delta);
	}
	
	protected void startTimer()
	{
		startTime = System.currentTimeMillis();
	}
	
	/**
	 * Returns a new list of four units on each call.
	 */
	public static List defaultUnits()
	{
		ArrayList list = new ArrayList();
		
		   list.add(new Unit(null, "Pawn", 3, 1, 3, 1, 1));
		   list.add(new Unit(null, "Knight", 5, 5, 2, 2, 2));
		 
		   list.add(new Unit(null, "HQ", 80, 0, 10, 0, 0));
		   list.add(new Unit(null, "Flag", 60, 0, 0, 0, 0));
		
		return list;
	}
}
