package com.sellaza.lux;

import com.sellaza.lux.util.BoardHelper;
import com.sellaza.lux.util.CountryIterator;
import com.sellaza.lux.util.PlayerIterator;

import java.util.Arrays;
import java.util.Date;

public class PlayerStatsCache implements GameListener {
	com.sellaza.lux.gui.GameFrame	gameFrame;

	private boolean ownersDirty;	// Owned counts must be recalculated before use.

	private boolean[] armiesDirty;
	private boolean bonusesDirty;

	private int[] armyTotals;
	private int[] ownedCounts;
	private int[] continentBonuses;
	
	// time of current turn
	private long turnStartTime = -1;

	public PlayerStatsCache(com.sellaza.lux.gui.GameFrame parent) {
		int numPlayers = 6;
		gameFrame = parent;
		
		armiesDirty = new boolean[numPlayers];
		for(int i=0;i<numPlayers;i++)
			armiesDirty[i]=true;
		ownersDirty = true;
		bonusesDirty = true;
		
		armyTotals = new int[numPlayers];
		ownedCounts = new int[numPlayers];
		continentBonuses = new int[numPlayers];
		
		parent.gameState.addListener(this);
	}
	
	@Override
	public synchronized void onCountryOwnerChanged(int contID, int newOwner) {
		ownersDirty = true;
		bonusesDirty = true;
		if (newOwner == -1) {
			return;
		}
		armiesDirty[newOwner] = true;
	}

	@Override
	public synchronized void markOwnerArmiesDirty(int contID, int count) {
		int owner = gameFrame.world.countries[contID].getOwner();
		if (owner != -1) {
			armiesDirty[owner] = true;
		}
	}
	
	@Override
	public void recordTurnStart(int player)
	{
		if(gameFrame.options.useTurnTimer)
		{
			turnStartTime = new Date().getTime();
		}
	}
	
	// Not interested in these events.
	@Override
    public void onPlayerEliminated(String player) {}
	@Override
	public void onTurnChanged(int playerNum)  {}
	@Override
	public void onTurnEnded(int player)  {}
	
	/*
	 * @return armies owned by playerID
	 */
	public synchronized int getArmies2(int playerID) {
		if (armiesDirty[playerID]) {
			armyTotals[playerID]=0;
			CountryIterator itr = new PlayerIterator(playerID, gameFrame.world.countries);
			while (itr.hasNext()) {
				armyTotals[playerID] += itr.next().getArmies();
			}
			armiesDirty[playerID]=false;
		}
		return armyTotals[playerID];
	}

	/*
	 * @return owned contID count of the given player
	 */
	public synchronized int getOwnedCount(int playerID) {
		if (ownersDirty) {
			recalculateOwnedCounts();
		}
		return ownedCounts[playerID];
	}

	/*
	 * Recounts the countries owned by each player.
	 */
	private void recalculateOwnedCounts() {
		ownersDirty = true;
		
		Arrays.fill(ownedCounts, 0);
		
		Country[] ctries = gameFrame.world.countries;
		if (ctries != null)
		{		
			for (int player = 0; player < ctries.length; player++) {
				int playerID = ctries[player].getOwner();
				if (playerID != -1) {
					ownedCounts[playerID]++;
				}
			}
		}
		ownersDirty = false;
	}

	/*
	 * @return Continent bonus of player given by ID
	 */
	public synchronized int getContinentBonus(int player) {
		// If bonus is dirty, recalc it.
		if (bonusesDirty) {
			if (ownersDirty) {
				recalculateOwnedCounts();
			}
			
			Country[] contries = gameFrame.world.countries;
			GameWorld world = gameFrame.world;

			for (int p=0; p<continentBonuses.length; p++) {
				// No countries owned gives 0, otherwise a minimum of 3.
				if (ownedCounts[p] < 1) {
					continentBonuses[p] = 0;
					
				} else {
					// base is 1/3 of total owned	
					continentBonuses[p] = ownedCounts[p]/3; 
					continentBonuses[p] = Math.max(continentBonuses[p], 3);
					// Continent bonuses count after the first round, or always with 'firstTurnContBonus'.
					if (gameFrame.options.firstTurnContBonus ||
							gameFrame.world.round > 1) {
						// Now add in all the bonuses of continents we own.
						for (int cont=0; cont<world.getContinentCount(); cont++) {
							if (BoardHelper.playerOwnsContinent(p, cont, contries)) {
								continentBonuses[p] += world.getContinentBonus(cont);
							}
						}
					} 
					continentBonuses[p] = Math.max(continentBonuses[p], 3);
				}
				// Empty agents get nothing.
				if ("Empty".equals( world.getBoard().getAgentName(p) )) {
					continentBonuses[p] = 0;
				}
			}
			bonusesDirty = false;
		}			
		return continentBonuses[player];
	}

	/*
	 * @return number of cards of the given player
	 */
	public synchronized int getCardCount(int player) {
		return (player < 0) || (gameFrame.world == null) ? 0 :
			gameFrame.world.playerCards[player].size();
	}

	/**
	 * dispose stuff to enable clean garbage collection
	 */
	public void dispose() {
		if(gameFrame.gameState != null) {
			gameFrame.gameState.removeListener(this);
		}
		gameFrame = null;
		ownedCounts = null;
		armyTotals = null;
		continentBonuses = null;
		armiesDirty = null;
	}

	/* (non-Javadoc)
	 * @see com.sellaza.lux.GameListener#onGameOver()
	 */
	@Override
	public void onGameOver() {}

	/**
	 * Forces the continent bonuses to be recalculated.
	 */
	public synchronized void invalidateBonuses() {
		bonusesDirty = true;
	}
	
	public void invalidateArmies(int player) {
		armiesDirty[player] = true;

	}

	public long getTurnStartTime() {
		return turnStartTime;
	}
}
