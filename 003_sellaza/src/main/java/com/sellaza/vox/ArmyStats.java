/*
 * Keeps per-player totals of armies, owned territories and income for a board, rebuilding each
 * only when it is read after being marked stale. Change notices such as territoryChanged,
 * ownerChanged, reset and the mark methods only set flags. getArmies, getTerritoryCount and
 * getIncome rescan board.getTerritories() on the next read and then clear their flag. All three
 * arrays are sized by the player count given to the constructor, and an owner of -1 or beyond that
 * range is left out of every total. The flag setters and the three getters are synchronized on the
 * instance, so a rebuild cannot interleave with a change notice.
 */
package com.sellaza.vox;

import com.sellaza.tools.Log;

import java.util.List;

public class ArmyStats
{
	Board	board;
	/**
	 * When a flag is true, the matching array no longer matches the board and is rebuilt before it
	 * is read.
	 */
	private boolean	armiesStale;
	private boolean	countsStale;
	private boolean	incomeStale;
	private int[] armies;
	private int[] territoryCounts;
	private int[] incomes;
	private long lastUpdate = -1;
	
	/**
	 * Creates a new stats class. The intent here is for the stats to be gathered
	 * "lazily".
	 */
	public ArmyStats(Board board, int numberOfPlayers)
	{
		this.board = board;
		int playerLimit = numberOfPlayers;
		
		armiesStale = true;
		countsStale = true;
		incomeStale = true;
		
		armies			= new int[playerLimit];
		territoryCounts	= new int[playerLimit];
		incomes			= new int[playerLimit];
	}
	
	public void onGameStart()
	{
		
	}
	
	public synchronized void territoryChanged(int index, int changingPlayer)
	{
 		// A territory changed. Mark stuff as stale.
 		countsStale = true;
 		incomeStale = true;
 		// A change with no changing player (-1) marks counts and income stale but leaves the army
 		// totals as they are.
 		if (changingPlayer == -1)
 			return;
 		armiesStale = true;
	}
	
	public synchronized void ownerChanged(int index, int newOwner)
	{
		armiesStale = true;
	}
	
	/**
	 * Zeroes every slot, sums each unit stack's army count under its owner across all territories,
	 * then adds each player's pending moves from the rules, so armies in transit still count;
	 * stacks of 3 and 4 plus 2 pending give 9.
	 */
	public synchronized int getArmies(int playerIndex)
	{
		if (armiesStale)
		{
			// Recompute stored army-counts:
			for (int i=0; i < armies.length; i++)
				armies[i] = 0;
			
			List territories = board.getTerritories();
			for (int i=0; i < territories.size(); i++)
			{
				UnitStackGroup units = ((Country3)territories.get(i)).getUnits();
				for (int j=0; j < units.size(); j++)
				{
					int owner = units.getStack(j).getOwner().getIndex();
					if (owner != -1 && owner < armies.length)
					{
						armies[owner] += units.getStack(j).getArmyCount();
					}
				}
			}
			for (int i=0; i < armies.length; i++)
			{
				armies[i] += board.getRules().getPendingMoveCount(i);
			}
			armiesStale = false;
		}
		// The index is checked only after the rebuild; a bad one dumps a stack trace, logs a
		// message and reads as 0 rather than throwing.
		if ( (playerIndex < 0) || (playerIndex >= armies.length) )
		{
			Thread.dumpStack();
			Log.log("Stats.getArmies() Bad Index: " + playerIndex);
			return 0;
		}
		return armies[playerIndex];
	}
	
	public synchronized int getTerritoryCount(int playerIndex)
	{
		if (countsStale)
			countTerritories();
		return territoryCounts[playerIndex];
	}
	
	private void countTerritories()
	{
		try
		{
			// The flag is set again first so that, if the scan throws part way, the counts stay
			// marked stale and the next read tries again.
			countsStale = true;
			
			for (int i=0; i < territoryCounts.length; i++)
				territoryCounts[i] = 0;
			
			List territories = board.getTerritories();
			for (int i=0; i < territories.size(); i++)
			{
				int owner = ((Country3)territories.get(i)).getOwner().getIndex();
				if ( (owner != -1) && (owner < territoryCounts.length))
				{
					territoryCounts[owner]++;
				}
			}
			
			countsStale = false;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * A player's income is the bonus of each territory they own plus a share of each qualifying
	 * continent's income, and each total is then floored at 0.
	 */
	public synchronized int getIncome(int owner)
	{
		if (incomeStale)
		{
			if (countsStale)
				countTerritories();
			
			try
			{
				for (int i=0; i < incomes.length; i++)
					incomes[i] = 0;
				
				List territories = board.getTerritories();
				for (int i=0; i < territories.size(); i++)
				{
					int countryOwner = ((Country3)territories.get(i)).getOwner().getIndex();
					int value = ((Country3)territories.get(i)).getBonus();
					if (countryOwner != -1 && countryOwner < incomes.length)
					{
						incomes[countryOwner] += value;
					}	
				}
				
				// ------------------------------
				// For VOX we allow multiple people 
				// to own a continent, in which case
				// the continent is divided amongst 
				// them.
				// ------------------------------
				List continents = board.getContinents();
				for (int i = 0; i < continents.size(); i++)
				{
					Continent continent = (Continent)continents.get(i);
					if (continent.getTeamOwner(territories) != null && continent.getIncome() != 0)
					{
						// Counts how many of this continent's territories each player holds; total
						// also counts territories owned by -1 or out of range, which get no share.
						int numberForeachOwner[] = new int[incomes.length];
						int total = 0;
						for (int j = 0; j < territories.size(); j++)
						{
							Country3 country = (Country3)territories.get(j);
							if (country.getContinentID() == continent.getContinentID())
							{
								int countryOwnerIdx = country.getOwner().getIndex();
								if (countryOwnerIdx != -1 && countryOwnerIdx < numberForeachOwner.length)
								{
									numberForeachOwner[countryOwnerIdx]++;
								}
								total++;
							}
						}
						int giftSum = 0;
						for (int j=0; j < incomes.length; j++)
						{
							if (numberForeachOwner[j] > 0)
							{
								// Each holder gets the continent income times its fraction of the
								// territories, rounded to nearest: income 5 over territories held
								// 1 and 2 gives round(1.67)=2 and round(3.33)=3, total 5; income 1
								// split three ways gives 0 each, so the log below fires.
								int gift = (int)Math.round(numberForeachOwner[j]*continent.getIncome()*1.0/total);
								incomes[j] += gift;
								giftSum += gift;
							}
						}
						if (giftSum < continent.getIncome())
							Log.log("Team-owned continent "+continent.getName()+" did not give out full income (due to rounding). Gave "+giftSum+"/"+continent.getIncome());
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Negative bonuses could push a total below zero; this keeps every reported income at
			// 0 or more.
			for (int j=0; j < incomes.length; j++)
				incomes[j] = java.lang.Math.max(incomes[j], 0);
			incomeStale = false;
		}
		return incomes[owner];
	}
	
	/**
	 * Every index, negative or not, yields 0.
	 */
	public synchronized int getBonus(int playerIndex)
	{
    	if (playerIndex < 0)
    		return 0;
		
		return 0;
	}
	
	public void onMessage(String message)
	{
		
	}

	public void onPhaseChanged(int phase)
	{
		
	}

	public void onPlayerEliminated(int playerIndex)
	{
		
	}

	public void release()
	{
		// After this the board and arrays are null, so the getters would fail if called.
		board = null;
		territoryCounts	= null;
		armies			= null;
		incomes			= null;
	}

	public synchronized void reset() 
	{
		armiesStale = true;
		countsStale = true;
		incomeStale = true;
	}
	
	public synchronized void markIncomeStale()
	{
		incomeStale = true;
	}
	
	public synchronized void markArmiesStale(int id)
	{
		armiesStale = true;
	}
	
	public long getLastUpdate()
	{
		return lastUpdate;
	}

	/**
	 * Scans players in index order and keeps the first with the strictly largest army total, so
	 * ties go to the lower index and -1 is returned when nobody has more than 0; totals 3, 5, 5
	 * give 1.
	 */
	public int getLeader()
	{
		int max = 0;
		int leader = -1;
		for (int i=0; i < armies.length; i++)
		{
			if (getArmies(i) > max)
			{
				leader = i;
				max = getArmies(i);
			}
		}
		return leader;
	}
}
