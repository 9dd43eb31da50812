/*
 * Keeps per-player totals of army strength, countries owned and income in arrays indexed by player
 * ID, rebuilt on demand from the CountriesManager's countries and continents. Mutators and
 * recalculate only set dirty flags. The next synchronized getter that finds its flag set recounts
 * every player at once and clears the flag. getIncome refreshes the owned counts first, and
 * StatsHistory sums all three getters per player for each recorded round.
 */
package com.sellaza.vox;

import com.sellaza.tools.SS;

import java.util.List;

public class Stats
{
	CountriesManager control;

	/**
	 * Each flag, when true, means the matching array is stale and its getter must recount it
	 * before reading.
	 */
	private boolean armiesDirty;
	private boolean ownedDirty;
	private boolean incomesDirty;
	private int armies[];
	private int owned[];
	private int incomes[];

	private long	turnTimerStart = -1;	// When player times start, -1 when none running.

	
	public Stats(CountriesManager control, int numberOfPlayers)
	{
		this.control = control;
		armiesDirty = true;
		ownedDirty = true;
		incomesDirty = true;
		armies = new int[numberOfPlayers];
		owned = new int[numberOfPlayers];
		incomes = new int[numberOfPlayers];
	}
	
	public synchronized void setCountryOwner(int countryCode, int ownerCode)
	{
		ownedDirty = true;
		incomesDirty = true;
		// An unowned country (owner -1) marks owned counts and incomes stale but leaves the army
		// flag as it was.
		if (ownerCode == -1)
			return;
		armiesDirty = true;
	}
	
	public synchronized void setCountryArmies(int countryCode, int armies) {
		int ownerCode = -1;
		armiesDirty = true;
	}
	
	public void gameOver(String endText) 
	{
	}
	public void selectCountry(int code) {}
	public void explode(int code) {}
	
	public synchronized int getArmies(int player) 
	{
		// Army strength is the summed cost of every unit stack per owner, plus that player's units
		// still moving on the world; owner IDs of -1 or past the array end are skipped.
		if (armiesDirty)
		{
			for (int p = 0; p < armies.length; ++p)
				armies[p] = 0;
			List countries = control.getCountries();
			for (int i = 0; i < countries.size(); ++i) 
			{
				UnitStackGroup ugs = ((Country)countries.get(i)).getUnitStackGroup();
				for (int u = 0; u < ugs.size(); ++u) 
				{
					int owner = ugs.get(u).getOwner().getID();
					if (owner != -1 && owner < armies.length)
						armies[owner]+=ugs.get(u).getCost();
				}
			}
			for (int p = 0; p < armies.length; ++p)
				armies[p]+=control.getWorld().getArmyCountMoving(p);
			
			armiesDirty = false;
		}
		
		if( player >= 0 && player < armies.length)
			return armies[player];
		
		Thread.dumpStack();
		SS.debug("Stats.getArmies() Bad Index: " + player);
		return 0;
	}
	
	public synchronized int getOwned(int player)
	{
		if (ownedDirty)
			countOwned();
		
		// player must be in 0..numberOfPlayers-1, otherwise the array access throws.
		return owned[player];
	}
	private void countOwned()
	{
		try {
			// Set before counting so that an exception part way through leaves owned marked dirty,
			// and the next call recounts from zero.
			ownedDirty = true;
			for (int p = 0; p < owned.length; ++p)
				owned[p] = 0;
			List countries = control.getCountries();
			for(int i = 0; i < countries.size(); ++i)
			{
				int owner = ((Country)countries.get(i)).getOwner().getID();
				if (owner != -1 && owner < owned.length)
					++owned[owner];
			}
			
			ownedDirty = false;
		} catch (Exception e) { e.printStackTrace(); }
	}
	
	public synchronized int getIncome(int player)
	{
		if (incomesDirty)
		{
			if (ownedDirty)
				countOwned();
			try {
				for (int p = 0; p < incomes.length; ++p)
					incomes[p] = 0;
					
				List countries = control.getCountries();
				for(int i = 0; i < countries.size(); ++i)
				{
					int owner = ((Country)countries.get(i)).getOwner().getID();
					int bonus = ((Country)countries.get(i)).getBonus();
					if (owner != -1 && owner < incomes.length)
						incomes[owner] += bonus;
					
				}
				
				List continents = control.getContinents();
				for(int i = 0; i < continents.size(); ++i)
				{
					Continent cont = (Continent)continents.get(i);
					Team owner = cont.getTeamOwner(countries);
					// A continent's bonus is added only when getTeamOwner finds an owning team,
					// and it is then split among players by their share of its countries.
					if (owner != null && cont.getBonus() != 0) // Team is present and may have full bonus
					{
						int[] countriesOwnedPerPlayer =  new int[incomes.length]; 
						int contSize = 0; // Total number of countries in continent
						for(int c = 0; c < countries.size(); ++c) {
							Country cc = (Country)countries.get(c);
							if (cc.getContinentID() == cont.getID()) {
								int ID = cc.getOwner().getID();
								if (ID != -1 && ID < countriesOwnedPerPlayer.length)
									++countriesOwnedPerPlayer[ID];
								++contSize;
							}
						}
						// Now divvy up bonus base on number of countries owned
						int incomeGivenForCont = 0;
						
						for (int p = 0; p < incomes.length; ++p) {
							if (countriesOwnedPerPlayer[p] > 0) {
								// Example: a bonus of 5 over 3 countries owned 2 and 1 gives
								// round(3.33)=3 and round(1.67)=2, total 5; a bonus of 1 over 3
								// single owners gives 0 each, so less is paid out and logged
								// below; a bonus of 1 over 2 single owners pays 1 each, more than
								// the bonus and unlogged.
								int partialIncome = (int)Math.round( countriesOwnedPerPlayer[p] * cont.getBonus() * 1.0 / contSize );
								incomes[p] += partialIncome;
								incomeGivenForCont += partialIncome;
							}
						}
						
						if ( incomeGivenForCont < cont.getBonus() ) {
							SS.debug("Team-owned continent " + cont.getName() + " did not give out full income (due to rounding). Gave "+ incomeGivenForCont + "/" + cont.getBonus()  );
							
						}
					}
				}
							
			} catch (Exception e) { e.printStackTrace(); }
			// Runs even after a caught exception, turning any negative total from negative bonuses
			// into zero.
			for (int p = 0; p < incomes.length; ++p)
				incomes[p] = Math.max(incomes[p], 0);
			
			incomesDirty = false;
		}
		return incomes[player];
	}
	
	public synchronized int getCards(int player)
	{
		if (player < 0)
			return 0;
		return 0;
	}
	
	public void kill()
	{
		control = null;
		owned = null;
		armies = null;
		incomes = null;
	}
	
	public void recalculate()
	{
		armiesDirty = true;
		ownedDirty = true;
		incomesDirty = true;
	}
	
	public void reset()
	{
	}

	public void dirtyIncomes() 
	{
		incomesDirty = true;
	}
	public void dirtyArmies(int player) 
	{
		armiesDirty = true;
	}

	public long getTurnTimerStart() {
		return turnTimerStart;
	}

	public int getLargestPlayer() {
		int largestArmies=0;
		int largestPlayerID=-1;
		for (int i=0; i<this.armies.length; i++) {
			// The strict comparison means ties keep the lower ID, and -1 is returned when no
			// player has a positive army total.
			if (this.getArmies(i) > largestArmies) {
				largestPlayerID = i;
				largestArmies = this.getArmies(i);
			}
		}
		return largestPlayerID;
	}

}
