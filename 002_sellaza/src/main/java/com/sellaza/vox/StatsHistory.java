package com.sellaza.vox;

import com.sellaza.tools.SS;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLTool;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Per-round score per player, kept as a List of int[] and saved as XML.
 */
public class StatsHistory implements XMLSerializable
{
	int 	numPlayers;
	List   	values;			// values[roundNum][playerNum] of total stats for that player in that round.
	int 	highY = 100;	// For chart, store highest so seen so we don't have to walk values look for it.	
	
	public String gameOverText;
	public String winningTeamName;
	
	public StatsHistory() {}
	
	// Record stats of a new round.
	public void addRound(int numPlayers, Stats stats)
	{
		this.numPlayers = numPlayers;
		int[] roundValues = new int[numPlayers];
		for(int j = 0; j < numPlayers; ++j)
		{
			roundValues[j] = stats.getArmies(j) + stats.getOwned(j) + stats.getIncome(j);
			highY = Math.max(highY, roundValues[j]);
		}
		
		
		if ( values == null)
			values = new ArrayList();
		
		values.add( roundValues );
	}

	public String getEndText()
	{
		return gameOverText;
	}
	
	/**
	 * Only double quotes in gameOverText and winningTeamName are escaped. A null text is written as
	 * the word null.
	 */
	public String	toStringXML()
	{
		if ( values == null )
			values = new ArrayList();
		
		String gameOverExport = gameOverText;
		if ( gameOverExport != null ) {
			gameOverExport = gameOverText.replaceAll("\"", "&quot;");
		}
		
		// <StatsHistory numPlayers="5" winningTeamName="4" gameOverText="The game is over.">
		StringBuffer buf = new StringBuffer("<StatsHistory numPlayers=\"" + numPlayers +
				                                      "\" winningTeamName=\"" + (winningTeamName == null ? null : winningTeamName.replaceAll("\"", "&quot;")) + 
				                                      "\" gameOverText=\"" + gameOverExport + "\" >");
		
		for(int j = 0; j < values.size(); ++j) {
			int[] roundValues = (int[])values.get(j);
			
			buf.append("<round number=\""+j+"\" ");
			for(int k = 0; k < roundValues.length; ++k) {
				buf.append("p"+k+"=\"" + roundValues[k] + "\" ");
			}
			buf.append("/>");
		}
		
		
		buf.append("</StatsHistory>");
		
		return buf.toString();
	}
	
	/**
	 * Rounds are read by index until none is found. Each round must carry p0 to p(numPlayers-1).
	 * On any error the fields keep whatever was parsed so far. highY never drops below 100.
	 */
	public StatsHistory(String XML)
	{
		SS.debug("Create StatsHistory from XML " + XML, 1);
		// <StatsHistory numPlayers="5" winningTeamName="4" gameOverText="The game is over.">
		try
		{
			numPlayers = Integer.parseInt(XMLTool.extractAttribute("numPlayers", XML));
			gameOverText = XMLTool.extractAttribute("gameOverText", XML);
			// A stray '%' (in a name) cannot be decoded; the text is then kept as written.
			try {
				gameOverText = URLDecoder.decode(gameOverText, "UTF-8");
			} catch (IllegalArgumentException e) {}
			gameOverText = gameOverText.replaceAll("```", "\n" ); // Line breaks arrive encoded as ```s.
			winningTeamName = XMLTool.extractAttribute("winningTeamName", XML);
			if (winningTeamName != null) winningTeamName = winningTeamName.replaceAll("&quot;", "\"");
			
			values = new ArrayList();
			String item = XMLTool.extractContained("round", XML, 0);
			int h = 1;
			while(item != null)
			{
				int[] roundValues = new int[numPlayers];
				for(int j = 0; j < roundValues.length; ++j) {
					roundValues[j] = Integer.parseInt(XMLTool.extractAttribute("p"+j, item));
					highY = Math.max(highY, roundValues[j]);
				}
				
				values.add( roundValues );
				item = XMLTool.extractContained("round", XML, h);
				h++;
			}
		}
		catch(Exception e) 
		{
			SS.debug("Error creating StatsHistory from XML: " + XML);
			e.printStackTrace();
		}
	}
	
	/**
	 * Throwable is caught so that a chart failure, or a missing chart library, returns null
	 * instead. Callers must handle null.
	 */
	public StatsHistoryChart getChart(VoxClient vc)
	{
		try {
			return new StatsHistoryChart(vc, this);
		} catch (Throwable t ) {
			SS.debug("charting error: " +t);
			return null;
		}
	}
}
