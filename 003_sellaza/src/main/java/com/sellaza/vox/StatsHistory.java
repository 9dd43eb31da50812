package com.sellaza.vox;

import com.sellaza.tools.Platform;
import com.sellaza.tools.XMLSerializable;
import com.sellaza.tools.XMLUtil;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a history of the stats of a game for graphing and storing in XML
 */
public class StatsHistory implements XMLSerializable {
	/**
	 * Overwritten on every addRound call. Earlier rounds keep arrays of their own length.
	 */
	int numPlayers;
	List rounds;
	/**
	 * The chart scale never goes below 100. addRound and loading from XML raise it.
	 */
	int maxScore = 100;
	public String gameOverText;
	public String winningTeamName;
	
	public void addRound(int numPlayers, ArmyStats armyStats) {
		this.numPlayers = numPlayers;
		
		int scores[] = new int[numPlayers];
		for (int i = 0; i < numPlayers; i++) {
			// Score is armies plus territories plus income. For example, 10 armies, 5 territories
			// and 3 income give 18.
			scores[i] = armyStats.getArmies(i) + armyStats.getTerritoryCount(i) + armyStats.getIncome(i);
			maxScore = Math.max(maxScore, scores[i]);
		}
		if (rounds == null) 
		{
			rounds = new ArrayList();
		}
		rounds.add(scores);
	}
	
	public String getGameOverText()
	{
		return gameOverText;
	}
	
	@Override
	public String toXML() {
		if (rounds == null) rounds = new ArrayList();
		String gameOverTextForXML = gameOverText;
		if(gameOverText != null)
		{
			// Quotes are turned into &quot; because the text sits inside a double-quoted
			// attribute.
			gameOverTextForXML = gameOverText.replaceAll("\"", "&quot;");
		}
		StringBuffer xmlBuffer = new StringBuffer("<StatsHistory numPlayers=\""+ numPlayers +"\" winningTeamName=\""+(winningTeamName == null ? null : winningTeamName.replaceAll("\"", "&quot;"))+"\" gameOverText=\""+gameOverTextForXML + "\" >");
		
		for (int i = 0; i < rounds.size(); i++) {
			int scores[] = (int[]) rounds.get(i);
			// Rounds are numbered from 0, with one attribute per player, p0 to p(n-1).
			xmlBuffer.append("<round number=\""+i+"\" ");
			for (int j = 0; j < scores.length; j++) {
				xmlBuffer.append( "p"+j+"=\"" +scores[j]+"\" " );
			}
			xmlBuffer.append("/>");
		}
		xmlBuffer.append("</StatsHistory>");
		return xmlBuffer.toString();
	}
	
	public StatsHistory(){}

	/**
	 * Create a new StatsHistory object from the string that was created via the toXML() call.
	 */
	public StatsHistory(String historyXML) {
		Platform.log("Create StatsHistory from XML "+ historyXML, 1);
		try
		{
			this.numPlayers = Integer.parseInt( XMLUtil.getTag("numPlayers", historyXML) );			
			this.gameOverText = XMLUtil.getTag("gameOverText", historyXML);
			// URLDecoder also turns '+' into a space. Triple backticks then become newlines. A
			// stray '%' (in a name) cannot be decoded; the text is then kept as written.
			try {
				this.gameOverText =  URLDecoder.decode(this.gameOverText, "UTF-8");
			} catch (IllegalArgumentException e) {}
			this.gameOverText = this.gameOverText.replaceAll("```", "\n");
			this.winningTeamName = XMLUtil.getTag("winningTeamName", historyXML);

			rounds = new ArrayList();
			String roundXML = XMLUtil.getTag("round", historyXML, 0);
			// Round 0 is read first, then 1, 2 and so on, until getTag returns null. Each round
			// must hold p0 to p(numPlayers-1).
			int round = 1;
			while (roundXML != null) {
				int scores[] = new int[numPlayers];
				for (int i = 0; i < scores.length; i++) {
					scores[i] = Integer.parseInt(XMLUtil.getTag("p"+i, roundXML));
					maxScore = Math.max(maxScore, scores[i]);
				}
				rounds.add(scores);
				roundXML = XMLUtil.getTag("round", historyXML, round);
				round++;
			}
		}
		catch (Exception e) {
			// After an error, whatever was parsed so far is kept. If numPlayers fails to parse,
			// rounds stays null.
			Platform.log("Error creating StatsHistory from XML: "+ historyXML);
			e.printStackTrace();
		}
	}
	
	
	public StatsChartPanel createChart( GameClientFrame gameClientFrame ) {
		StatsChartPanel statsChartPanel = null;
		try {
			statsChartPanel = new StatsChartPanel(gameClientFrame, this);
		}
		catch (Throwable t) {
			Platform.log("charting error: " + t);
		}
		return statsChartPanel;
	}
	
}
