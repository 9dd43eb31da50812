/*
 * Breadth-first searches over the graph of adjoining countries, used to count hops and to pick
 * attack targets. Each search keeps a visited list and two frontiers. When the current frontier is
 * used up, the next one replaces it and a depth counter rises, so depth equals hops from the
 * start. The static methods keep no state; only distance() uses the instance cache, so reusing one
 * finder avoids repeated searches. The hop-counting searches return 1000000 when they run out of
 * countries.
 */
package com.sellaza.vox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sellaza.tools.SS;

public class CountryPathFinder 
{
	/**
	 * Keyed by the two getID() values, e.g. "3-7". Entries are directional and never removed.
	 */
	private Map distanceCache = new HashMap();
	private Map pairCache = new HashMap();
	

	// This one cares about teams
	public static boolean canUnitReachLand(UnitStack unit, Country source, Country target)
	{
		// The search reaches at most the unit's movement in hops. Countries that are not empty and
		// belong to another team are never expanded, so a path may end on such a country but never
		// pass through one.
		List visitedList = new ArrayList();
		visitedList.add(source);
		int depth = 1; // 1 action per 1 step is taken
		List curNodes = new ArrayList();
		curNodes.add(source);
		List nextNodes = new ArrayList();
		
		while( depth <= unit.getUnit().getMovement() )
		{
			// The frontier swap comes before remove(0) so that call never runs on an empty list;
			// when both frontiers are empty the search breaks and returns false.
			if( curNodes.size() == 0 )
			{
				if( nextNodes.size() == 0 )
					break;
				else
				{
					depth++;
					curNodes = nextNodes;
					nextNodes = new ArrayList();
				}
			}
			
			// The source itself goes through the team check, so a source held by another team
			// expands nothing.
			Country country = (Country)curNodes.remove(0);

			// Never expand one that's unsafe to land on
			if( !country.isEmpty() && !country.getTeam().equals(unit.getTeam()) )
			{
				continue;
			}
			
			List neighbors = country.getAdjoiningList();
			for( int i = 0; i < neighbors.size(); i++ )
			{
				Country potential = (Country)neighbors.get(i);
				if( !visitedList.contains(potential) )
				{
					if( potential.equals(target) )
					{
						if( depth <= unit.getUnit().getMovement() )
							return true;
						else
							return false;
					}
					else
					{
						visitedList.add(potential);
						nextNodes.add(potential);
					}
				}
			}
		}
		
		return false;
	}
			
	public static int distanceToTeam2(Country country, Player forteam)
	{
		// Only allied countries count: on forteam's team but owned by another player, so forteam's
		// own countries never end the search.
		if( country.getTeam().equals(forteam.getTeam())
				&& !country.getOwner().equals(forteam))
		{
			// We are already there, no distance.
			return 0;
		}
	
		List visitedList = new ArrayList();
		visitedList.add(country);
		int depth = 0;
		List curNodes = new ArrayList();
		curNodes.add(country);
		List nextNodes = new ArrayList();
		
		while( true )
		{
			Country curCountry = (Country)curNodes.remove(0);
			
			List neighbors = curCountry.getAdjoiningList();
			for( int i = 0; i < neighbors.size(); i++ )
			{
				Country potential = (Country)neighbors.get(i);
				if( !visitedList.contains(potential) )
				{
					if( potential.getTeam().equals(forteam.getTeam())
							&& !potential.getOwner().equals(forteam))
					{
						// depth counts fully searched layers, so a direct neighbour gives 1.
						return depth+1;
					}
					else
					{
						visitedList.add(potential);
						nextNodes.add(potential);
					}
				}
			}
			if( curNodes.size() == 0 )
			{
				if( nextNodes.size() == 0 )
				{
					SS.debug("Failed to find any path for distanceToTeam(" + country);
					return 1000000;
				}
				depth++;
				curNodes = nextNodes;
				nextNodes = new ArrayList();
			}
		}
	}

	
	
	
	
	/**
	 * Hops to the nearest country whose team differs from the source's; every country is expanded
	 * whatever its occupancy.
	 */
	public static int distanceToEnemy2(Country source)
	{
		List visitedList = new ArrayList();
		visitedList.add(source);
		int depth = 0;
		List curNodes = new ArrayList();
		curNodes.add(source);
		List nextNodes = new ArrayList();
		
		while( true )
		{
			Country country = (Country)curNodes.remove(0);
			
			List neighbors = country.getAdjoiningList();
			for( int i = 0; i < neighbors.size(); i++ )
			{
				Country potential = (Country)neighbors.get(i);
				if( !visitedList.contains(potential) )
				{
					if( !potential.getTeam().equals(source.getTeam()) )
					{
						return depth+1;
					}
					else
					{
						visitedList.add(potential);
						nextNodes.add(potential);
					}
				}
			}
			if( curNodes.size() == 0 )
			{
				if( nextNodes.size() == 0 )
				{
					SS.debug("Failed to find any path for distanceToEnemy(" + source);
					return 1000000;
				}
				depth++;
				curNodes = nextNodes;
				nextNodes = new ArrayList();
			}
		}
	}
	
	
	// Returns the enemy country within range that scores best as the next
	// place to attack.
	public static Country getMostValuableEnemyBorder(Country source, int range, VoxWorld w)
	{
		// Starting at -1000 lets any enemy country scoring above that become the target.
		float bestScore = -1000;
		Country bestTarget = null;
		
		List visitedList = new ArrayList();
		visitedList.add(source);
		int depth = 1;
		List curNodes = new ArrayList();
		curNodes.add(source);
		List nextNodes = new ArrayList();
		
		while( true )
		{
			Country country = (Country)curNodes.remove(0);
			List neighbors = country.getAdjoiningList();
			for( int i = 0; i < neighbors.size(); i++ )
			{
				Country c = (Country)neighbors.get(i);
				if( !visitedList.contains(c) )
				{
					visitedList.add(c);
					if( !c.getTeam().equals(source.getTeam()) )
					{
						// Score is riskScore plus bonus plus partial continent bonus, e.g. a fort
						// with bonus 3 and no continent share scores 83.
						if( riskScore(c)+c.getBonus()+c.getContinentBonusPartial(w) > bestScore 
						|| ( (riskScore(c)+c.getBonus()+c.getContinentBonusPartial(w) == bestScore)
								&& SS.rand.nextInt(2) == 1))
								// Ties are broken randomly so it doesn't always pick in list order
						{
							bestScore = riskScore(c)+c.getBonus()+c.getContinentBonusPartial(w);
							bestTarget = c;
						}
						
					}
					// Empty enemy countries are searched through, occupied enemy ones are not.
					if( ! c.isEmpty() && ! c.getTeam().equals(source.getTeam()) )
					{
						// Unsafe to move out, don't search past it
					}
					else
					{
						nextNodes.add(c);
					}
				}
			}
			if( curNodes.size() == 0 )
			{
				if( nextNodes.size() == 0 )
				{
					SS.debug("Failed to find any path for distanceToEnemy(" + source);
					// Running out of countries before the range ends returns the best found so
					// far, or null if no enemy was seen.
					return bestTarget;
				}
				depth++;
				// Depth 1 is the source's neighbours, so range 1 scores only those and range 2
				// adds their neighbours.
				if( depth > range )
				{
					break;
				}
				curNodes = nextNodes;
				nextNodes = new ArrayList();
			}
		}
		
		return bestTarget;
	}
	
	// Extra value for countries with a fortress or an HQ.
	public static int riskScore(Country country)
	{
		int value=0;
		if( country.hasFort() )
		{
			// A country with both a fort and a castle scores 95.
			value += 80;
		}
		if( country.hasCastle() )
		{
			value += 15;
		}
		return value;
	}
	
	
	public int distance(Country start, Country end)
	{
		// Start and end order matter in the key, so distance(a,b) and distance(b,a) are computed
		// and stored separately.
		Integer value = (Integer)distanceCache.get(start.getID() + "-" + end.getID());
		if( value == null )
		{
			value = new Integer(computeDistance(start, end));
			distanceCache.put(start.getID() + "-" + end.getID(), value);
		}
		return value.intValue();
	}
	
	
	private int computeDistance(Country source, Country target)
	{
		List visitedList = new ArrayList();
		visitedList.add(source);
		// A neighbour of the source is 1 hop; unlike canUnitReachLand, no team check limits
		// expansion.
		int depth = 1; // 1 action per 1 step is taken
		List curNodes = new ArrayList();
		curNodes.add(source);
		List nextNodes = new ArrayList();
		
		while( true )
		{
			if( curNodes.size() == 0 )
			{
				if( nextNodes.size() == 0 )
					return 1000000;
				else
				{
					depth++;
					curNodes = nextNodes;
					nextNodes = new ArrayList();
				}
			}
			
			Country country = (Country)curNodes.remove(0);
			List neighbors = country.getAdjoiningList();
			for( int i = 0; i < neighbors.size(); i++ )
			{
				Country potential = (Country)neighbors.get(i);
				if( !visitedList.contains(potential) )
				{
					if( potential.equals(target) )
					{
						return depth;
					}
					else
					{
						visitedList.add(potential);
						nextNodes.add(potential);
					}
				}
			}
		}
	}
}
