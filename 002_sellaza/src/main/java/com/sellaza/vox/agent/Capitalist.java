package com.sellaza.vox.agent;

import com.sellaza.vox.Country;
import com.sellaza.vox.UnitStack;
import com.sellaza.vox.UnitStackGroupIterator;

import java.util.List;
import java.util.Vector;

/**
 * This bot moves its ground units towards enemy castles
 * and attacks them.
 */
public class Capitalist extends Nemo
{

	/**
	 * Countries whose stacks were sent toward castles this turn. equalizeUnitsFrom leaves these
	 * countries alone.
	 */
	protected Vector ignore = new Vector();
	
	/**
	 * Indexed by country ID. Each entry lists the stacks that plan to enter that country together.
	 * Rebuilt in every recon().
	 */
	protected Vector[] comboAttacks;
	// Units that plan to pass through each country on their way to an enemy castle.
	protected Vector[] backupMoves;
	
	public void groundAttack()
	{
		super.groundAttack();

		// Launch the combined attacks that are strong enough
		for(int i=0; i<countries.length; i++)
		{		
			if(comboAttacks[ countries[i].getID() ] != null)
			{
				int defenceStrength = getEnemyDefenceAround(countries[i]);
				int attackStrength = 0;
				
				for(int j=0; j<comboAttacks[ countries[i].getID() ].size(); j++)
				{
					UnitStack us = (UnitStack) comboAttacks[ countries[i].getID() ].get(j);
					attackStrength += findAttackStrengthUS(us);
				}
				
				// Really don't want to lose any units.
				if(attackStrength > defenceStrength + defenceStrength/2)
				{
					for(int j=0; j<comboAttacks[ countries[i].getID() ].size(); j++)
					{
						UnitStack us = (UnitStack) comboAttacks[ countries[i].getID() ].get(j);
						attackWithUS(us, countries[i]);
					}
				}
			}
		}
		
		// Hunt for backup moves of whats left
		for(int i=0; i<countries.length; i++)
		{		
			if(backupMoves[ countries[i].getID() ] != null)
			{
					for(int j=0; j<backupMoves[ countries[i].getID() ].size(); j++)
					{
						UnitStack us = (UnitStack) backupMoves[ countries[i].getID() ].get(j);
						// Only stacks that still hold units make their fallback move.
						if(us.getCount() > 0)
							attackWithUS(us, countries[i]);
					}
			}
		}
	}


	public void groundAttackFrom(Country from, int attackStrength)
	{
		boolean getTheCastle = false;
	
		// go through all the unit stacks in the country
		UnitStackGroupIterator usgIter = new UnitStackGroupIterator( from );
		while( usgIter.hasNext() )
		{
			UnitStack us = usgIter.next();
			// If it can move, is ours and isn't an air unit
			if( us.getUnit().getMovement() > 0 && us.getOwner().getID() == ID && us.isAir() == false )
			{		
				// Find where it would best move with its full movement.
				Country bestMove = bestMoveTowardsEnemyFact(us);

				if(bestMove != null)
				{
					// Once any stack here has a target, the whole country is marked ignored and
					// super.groundAttackFrom is skipped.
					getTheCastle = true;
					
					// Moving into our own team's land needs no combined attack
					if(bestMove.getTeam().equals(world.getTeam(ID)))
					{
						attackWithUS(us, bestMove);
						continue;
					}
					
					if(comboAttacks[bestMove.getID()] == null)
						comboAttacks[bestMove.getID()] = new Vector();
					
					comboAttacks[bestMove.getID()].add(us);
				}
			}
		}
	
		if(getTheCastle)
		{
			ignore.add(from);
		}
		else
			super.groundAttackFrom(from, attackStrength);
			
	}

	
	public void equalizeUnitsFrom(UnitStack us, Country from)
	{
		if(ignore.contains(from) == false)
			super.equalizeUnitsFrom(us, from);
	}

	/**
	 * Reset the per-turn plans, then gather the enemy info
	 */
	public void recon()
	{
		ignore.clear();
		// Sized by countries.length but indexed by getID(), so country IDs must stay below that
		// length.
		comboAttacks = new Vector[countries.length];
		backupMoves = new Vector[countries.length];
		
		super.recon();
	}

	/**
	 * Returns an enemy castle country adjacent to this country,
	 * or null if there is none.
	 */
	public Country getAdjEnemyFact(Country from)
	{
		List adjoiningList = from.getAdjoiningList();
		for(int i=0; i<adjoiningList.size(); i++)
		{
			Country border = (Country) adjoiningList.get(i);
		
			// Takes the first land neighbour of another team that has a castle, in adjacency-list
			// order.
			if(border.isWater() == false && border.getTeam().equals( world.getTeam(ID) ) == false && border.hasCastle())
				return border;
		}
		
		return null;
	}
	
	/**
	 * Determines if this country is adjacent to one of the enemies
	 * castles.
	 */
	public boolean isAdjEnemyFact(Country from)
	{
		if(from.isWater())
			return false;
		
		return (getAdjEnemyFact(from) != null);
	}
	
	/**
	 * Determines if this country is within two steps of one of the enemies
	 * castles.
	 */
	public boolean isNearEnemyFact(Country from)
	{
		if(from.isWater())
			return false;
			
		if(isAdjEnemyFact(from))
			return true;
			
		List adjoiningList = from.getAdjoiningList();
		for(int i=0; i<adjoiningList.size(); i++)
		{
			Country border = (Country) adjoiningList.get(i);
		
			if( isAdjEnemyFact(border) )
				return true;
		}
		
		return false;
	}
	
	/**
	 * Find all the best options for attacking the enemies nearest castle
	 */
	public Country bestMoveTowardsEnemyFact(UnitStack us)
	{
		Country from = us.getOriginalCountry(world);
	
		// Add slightly different rules if the unit can't move to far.	
		if(us.getUnit().getMovement() == 1)
			return bestMoveTowardsEnemyFact(us, from, true);
		else
			return bestMoveTowardsEnemyFact(us, from, false);
	}
			
	/**
	 * Find all the best options for attacking the enemies nearest castle
	 */
	public Country bestMoveTowardsEnemyFact(UnitStack us, Country from, boolean lastMove)
	{
		Country best = getAdjEnemyFact(from);
		if(best != null)
		{
			return best;
		}
		
		
		
		// Then try to goto a location where you can attack the enemy castle easy.
		if( isNearEnemyFact(from) )
		{
			List adjoiningList = from.getAdjoiningList();
			for(int i=0; i<adjoiningList.size(); i++)
			{
				Country border = (Country) adjoiningList.get(i);
		
				if( isAdjEnemyFact(border) )
				{	
					if(isBetterChoice(best,border))
						best = border;
				}		
			}
		}
		else
		{
			// It is thus a "good choice" to simply move towards a spot that
			// is "good" (ie. near the enemy castle).
			List adjoiningList = from.getAdjoiningList();
			for(int i=0; i<adjoiningList.size(); i++)
			{
				Country border = (Country) adjoiningList.get(i);
		
				if( isNearEnemyFact(border) )
				{
					if(isBetterChoice(best,border))
						best = border;
				}
			}		
		}// else
			
		// If the first step lands on our own land, try to continue from there and remember it as a backup move
		if( (lastMove == false) && best != null && best.getTeam() == world.getTeam(ID) )
		{
			// The second call passes lastMove true, so planning goes at most two steps deep. The
			// stack is also listed as a backup for the first-step country.
			Country secondMove = bestMoveTowardsEnemyFact(us, best, true);
		
			if(secondMove == null)
			{
				return best;
			}
			else
			{
				if(backupMoves[best.getID()] == null)
					backupMoves[best.getID()] = new Vector();
				
				backupMoves[best.getID()].add(us);
				return secondMove;
			}
		}
			
		return best;
	}
	
	/**
	 * Prefers own-team land over enemy land. Among enemy land it picks the lower enemy defence
	 * around it, and among own land the higher own defence. Ties are settled by a coin flip from
	 * rand, so the choice can differ between runs.
	 */
	public boolean isBetterChoice(Country best, Country candidate)
	{
		if(best == null)
			return true;
	
		// Prefer a location owned by our team
		if( best.getTeam().equals( world.getTeam(ID) ) == false && candidate.getTeam().equals( world.getTeam(ID) ) )
			return true;
		// Never replace a location owned by our team with an enemy one
		if( best.getTeam().equals( world.getTeam(ID) ) && candidate.getTeam().equals( world.getTeam(ID) ) == false )
			return false;
		// Are both owned by enemy?
		if( best.getTeam().equals( world.getTeam(ID) ) == false && candidate.getTeam().equals( world.getTeam(ID) ) == false )
		{
			return (getEnemyDefenceAround(candidate) < getEnemyDefenceAround(best) || (getEnemyDefenceAround(candidate) == getEnemyDefenceAround(best) && rand.nextInt(2) == 0));

		}
		
		if( best.getTeam().equals( world.getTeam(ID)) && candidate.getTeam().equals( world.getTeam(ID) ) )
		{
			return (defence[candidate.getID()] > defence[best.getID()] || (defence[candidate.getID()] == defence[best.getID()] && rand.nextInt(2) == 0));
		}

		// We shouldnt get here.
		return false;
	}
	
	public String name()	{ return "Capitalist"; }
	public float version()	{ return 1.0f; }
	public String description() { return "Capitalist will try to take over your capitals."; }
	public String youWon(){
		String[] answers = { "That was fun. Let's do it again.", "I got you this time.", 
						"Next!", "Oh come on. You can do better than that.",
						"Capitalism rules."
						};
		return answers[rand.nextInt(answers.length)];
	}

	
}
