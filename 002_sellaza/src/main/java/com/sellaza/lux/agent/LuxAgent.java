package com.sellaza.lux.agent;

import com.sellaza.lux.Board;
import com.sellaza.lux.Card;

/**
 * Every player of a game is a LuxAgent: the LuxWorld calls these methods in turn and the agent
 * acts through the Board it was given in setPrefs().
 */
public interface LuxAgent
{
	/** Called once before the game starts: the agent's player ID and its view of the game. */
	public void setPrefs(int ID, Board board);

	/** The code of a free country to take, during the choosing phase. */
	public int pickCountry();

	/** Place this many armies on owned countries, during the initial placing phase. */
	public void placeInitialArmies(int numberOfArmies);

	/** Cash sets of cards (Board.cashCards) at the start of a turn. */
	public void cardsPhase(Card[] cards);

	/** Place this turn's income on owned countries (Board.placeArmies). */
	public void placeArmies(int numberOfArmies);

	/** Make any attacks (Board.attack). */
	public void attackPhase();

	/** How many armies to move into a country just taken over from the attacker. */
	public int moveArmiesIn(int countryCodeAttacker, int countryCodeDefender);

	/** Move armies between owned adjoining countries (Board.fortifyArmies). */
	public void fortifyPhase();

	public String name();

	public float version();

	public String description();

	/** The line shown when this agent wins. */
	public String youWon();

	/** Notices from the game ("attackNotice", "youLose", "chat"...). */
	public String message(String message, Object data);
}
