/*
 * Computer player that, each turn, surveys the map, moves warships, spends its money on units at
 * its castle countries, sails and unloads transports, attacks weak neighbours and spreads infantry
 * and knights evenly. declareMoves runs the turn in a fixed order: recon fills landWarOver,
 * seaWarOver and isLandWar, which the buying, port and navigation methods then read. Strength is
 * unit count times attack or defend value, summed over stacks, and factDef infantry are held back
 * in own castle countries. Ship routing is a depth-limited search over water countries, retried
 * with a growing limit up to maxDist.
 */
package com.sellaza.vox.agent;

import com.sellaza.vox.Country;
import com.sellaza.vox.Unit;
import com.sellaza.vox.UnitStack;
import com.sellaza.vox.UnitStackGroup;
import com.sellaza.vox.VoxWorld;
import com.sellaza.vox.unit.UnitCastle;
import com.sellaza.vox.unit.UnitKnight;
import com.sellaza.vox.unit.UnitPawn;

import java.util.List;
import java.util.Random;
import java.util.Vector;

public class DumBot implements VoxAgent
{
	/**
	 * Player number from setPrefs; compared with stack owners' IDs to pick out this agent's own
	 * units.
	 */
	protected int ID;
	protected VoxWorld world;
	protected Country[] countries;
	protected Random rand;
	
	/**
	 * Start value for the minimum searches over defence strength and unit counts.
	 */
	protected int bigValue = 999999999;
	/**
	 * Infantry kept at home in a castle country; also the infantry count a country must reach
	 * before knights are bought or a base is built.
	 */
	protected int factDef = 10;
	/**
	 * Upper bound on the search depth tried by navigateShips and navigateTransport.
	 */
	protected int maxDist = 20;
	/**
	 * Set by recon: true when every land country is on this agent's team.
	 */
	protected boolean landWarOver;
	/**
	 * Set by recon: true when no water country of another team holds units.
	 */
	protected boolean seaWarOver;
	/**
	 * Set at the end of buyUnits when more than 20 money is left, so the next buyUnits builds
	 * castles with it.
	 */
	protected boolean cannotSpendIncome = false;
	
	/**
	 * Prototype units used for type, cost, movement and transport figures; setPrefs fills them.
	 */
	protected Unit knight;
	protected Unit infantry;
	protected Unit transportBoat;
	protected Unit cruiser;
	protected Unit sub;
	protected Unit castle;
	protected Unit base;

	/**
	 * Indexed by country ID: true when enemy land can be reached over land from that country.
	 * Sized from countries.length on the first recon, so IDs must lie below that length.
	 */
	protected boolean[] isLandWar;

    // Receives the ID of this agent and the world it plays in.
	public void setPrefs(int newID, VoxWorld theworld)
	{
		ID = newID;
		world = theworld;
		infantry = new UnitPawn(world.getPlayer(ID));
		knight = new UnitKnight(world.getPlayer(ID)); 
		// The naval and base prototypes stay null, so buyFleet returns early and getUnitStack
		// finds no stacks for them.
		transportBoat = null;
		cruiser = null;
		sub = null;
		castle = new UnitCastle(world.getPlayer(ID));
		base = null;
	}
	
	/**
	 * Only the random source is made here; setPrefs must run before declareMoves, since the
	 * prototypes and world come from it.
	 */
	public DumBot()
	{
		rand = new Random();
	}
	
	public int pickCountry()
	{
		return 0;
	}

	/**
	 * recon must run first because buyUnits, moveTransports and the navigation read the flags it
	 * sets.
	 */
	public void declareMoves(Country[] countries)
	{
		this.countries = countries;
		recon();
		moveShips(sub);
		moveShips(cruiser);
		buyUnits(world.getPlayerMoney(ID));
		moveTransports();
		groundAttack();
		equalizeUnits(infantry);
		equalizeUnits(knight);
		// On about one turn in three the home guard grows by one infantry.
		if (rand.nextInt(3) == 0)
		{
			factDef++;
		}
	}
	
	/**
	 * Scans every country, clearing a war flag as soon as any country shows that war is still on.
	 */
	public void recon()
	{
		if (isLandWar == null)
		{
			isLandWar = new boolean[countries.length];
		}
		landWarOver = true;
		seaWarOver = true;
		
		for (int i=0; i<countries.length; i++)
		{
			if (!countries[i].isWater() && !countries[i].getTeam().equals(world.getTeam(ID)))
			{
				landWarOver = false;
			}
			// Unlike land, an empty enemy sea does not keep the sea war going
			if (	countries[i].isWater() && !countries[i].getTeam().equals(world.getTeam(ID))
					&& !countries[i].isEmpty())
			{
				seaWarOver = false;
			}

			// Each country's reachability is searched afresh with a new seen list, for land and
			// water countries alike.
			isLandWar[countries[i].getID()] = isEnemyReachableByLand(countries[i]);
		}
	}
	
	public boolean isEnemyReachableByLand(Country root)
	{
		// Starts a depth-first search with an empty visited list.
		return isEnemyReachableByLand(root, new Vector());
	}
	
	/**
	 * Depth-first over land neighbours: the first neighbour on another team gives true, own-team
	 * land is walked further, and water is never crossed. seen is shared across branches so each
	 * country is entered once. The root itself is not tested, so an enemy root returns true only
	 * through a neighbouring enemy or own land leading to one.
	 */
	public boolean isEnemyReachableByLand(Country root, Vector seen)
	{
		seen.add(root);
		List around = root.getAdjoiningList();
		for (int i=0; i<around.size(); i++)
		{
			Country border = (Country) around.get(i);
			if (!border.isWater() && !seen.contains(border))
			{
				if (!border.getTeam().equals(world.getTeam(ID)))
				{
					return true;
				}
				else if (isEnemyReachableByLand(border, seen))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Spends in three passes: bases and castles in rich owned countries, then land units at castle
	 * countries on a land front, then fleets at the other castle countries. money is threaded
	 * through each helper, which returns what is left.
	 */
	public void buyUnits(int money)
	{
		UnitStack usCastle = new UnitStack(castle,1);
		UnitStack usBase = new UnitStack(base,1);
		for (int i=0; i<countries.length; i++)
		{
			// Only countries with bonus 4 or more that this agent owns get a base or castle.
			if (countries[i].getBonus() >= 4 && countries[i].getOwner().getID() == ID)
			{
				UnitStack usInfantry = getUnitStack(infantry, countries[i]);
				// This check does not stop this method from buildling a base for every country, but it does stop it from destroying money in the process
				if (base != null && money > base.getCost() && countries[i].hasCastle() && !countries[i].hasFort() && countries[i].canBuildUnits(usBase) && usInfantry != null && usInfantry.getCount() >= factDef)
				{
					world.placeUnits(usBase, countries[i]);
					money -= base.getCost();
				}
				// If it can't spend it's income, build castles with it
				if (cannotSpendIncome && money > castle.getCost() && !countries[i].hasCastle() && countries[i].canBuildUnits(usCastle))
				{
					world.placeUnits(usCastle, countries[i]);
					money -= castle.getCost();
				}
			}
		}
		// With no castle country nothing else is bought, and cannotSpendIncome keeps its old
		// value.
		List factories = world.getCastleCountriesOwnedBy(ID);
		if (factories.size() == 0)
		{
			return;
		}
		for (int i=0; i<factories.size(); i++)
		{
			// Land-front castles are served first, so they get the money before fleets.
			Country baseCountry = (Country) factories.get(i);
			if (isLandWar[baseCountry.getID()])
			{
				money = buyLandUnits(money,baseCountry);
			}
		}
		for (int i=0; i<factories.size(); i++)
		{
			Country baseCountry = (Country) factories.get(i);
			if (!isLandWar[baseCountry.getID()])
			{
				money = buyFleet(money,baseCountry);
			}
		}
		// Example: with 25 left over the flag is set, and next turn castles go up in owned bonus-4
		// countries lacking one.
		cannotSpendIncome = money > 20;
	}

	/**
	 * How many more cruisers the port needs to escort its transports at one per three, with two
	 * transports counted as three. Example: 2 transports and no cruisers give 3/3-0 = 1; 5
	 * transports and 1 cruiser give 1-1 = 0. A full transport stack needs none, and the result is
	 * negative when cruisers exceed the need.
	 */
	public int getMissingCruisers(Country from)
	{
		UnitStack usTransports = getUnitStack(transportBoat, from);
		int transports = 0;
		if (usTransports != null)
		{
			if (usTransports.getRemainingCarryCapacity() == 0)
			{
				return 0;
			}
			transports = usTransports.getCount();
		}
		if (transports == 2)
		{
			transports = 3;
		}
		
		UnitStack usCruiser = getUnitStack(cruiser,from);
		int cruisers = 0;
		if (usCruiser != null)
		{
			cruisers = usCruiser.getCount();
		}
		return (transports/3 - cruisers);
	}
	
	/**
	 * Buys ships at the sea chosen by getPort next to a castle country. It first loads any
	 * transports beside from, then tops up escort cruisers, then buys either cruisers and subs, or
	 * transports with cruisers, or hands the money to buyLandUnits.
	 */
	public int buyFleet(int money, Country from)
	{
		int numTransportBoat = 0;
		int numCruiser = 0;
		int numSub = 0;
		int unitsBought = 0;
		int bonus = from.getBonus();
		
		
		
		Country port = getPort(from);
		if (port == null || cruiser == null)
		{
			return money;
		}
		// The port counts as occupied when another team has units in it.
		boolean portOccupied = (!port.getTeam().equals(world.getTeam(ID)) && !port.isEmpty());

		boolean transportsLoaded = false;
		List around = from.getAdjoiningList();
		// Transports with spare room next to the castle take on its knights and spare infantry; if
		// any such stack exists, no new transports are bought this turn.
		for (int i=0; i<around.size(); i++)
		{
			Country border = (Country) around.get(i);
			UnitStack us = getUnitStack(transportBoat, border);
			if (us != null && us.getRemainingCarryCapacity() > 0)
			{
				loadTransports(transportBoat, from, border);
				transportsLoaded = true;
			}
		}
		
		int missingCruisers = getMissingCruisers(port);
		
		// Here money must exceed the cost strictly, unlike the later loops.
		while (missingCruisers > 0 && money > cruiser.getCost() && unitsBought < bonus)
		{
			numCruiser++;
			unitsBought++;
			money -= cruiser.getCost();
			missingCruisers--;
		}
		if (numCruiser > 0)
		{
			world.placeUnits(new UnitStack(cruiser,numCruiser), port);
			numCruiser = 0;
		}
		
		// Warships are bought only while an enemy fleet is at sea, and then when the land war is
		// over, the port is contested, or on a 1 in 15 chance.
		if ( !seaWarOver && (landWarOver || rand.nextInt(15)==0 || portOccupied))
		{
			// Alternates one cruiser and one sub per round until money or the bonus runs out; the
			// inner checks can stop a round part way.
			while (money >= cruiser.getCost() && unitsBought < bonus)
			{
				if (money >= cruiser.getCost() && unitsBought < bonus)
				{
					numCruiser++;
					unitsBought++;
					money -= cruiser.getCost();
				}
				if (money >= sub.getCost() && unitsBought < bonus)
				{
					numSub++;
					unitsBought++;
					money -= sub.getCost();
				}
			}
			
			if (numCruiser > 0)
			{
				world.placeUnits(new UnitStack(cruiser,numCruiser), port);
			}
			if (numSub > 0)
			{
				world.placeUnits(new UnitStack(sub,numSub), port);
			}
		}
		else if (!transportsLoaded && rand.nextInt(2) != 0)
		{
			// Reached on about half of the remaining turns when nothing was loaded. Each round
			// buys transport, transport, cruiser, transport: three transports to one cruiser, the
			// same ratio getMissingCruisers uses.
			while (money >= transportBoat.getCost() && unitsBought < bonus)
			{
				if (money >= transportBoat.getCost() && unitsBought < bonus)
				{
					numTransportBoat++;
					unitsBought++;
					money -= transportBoat.getCost();
				}
				if (money >= transportBoat.getCost() && unitsBought < bonus)
				{
					numTransportBoat++;
					unitsBought++;
					money -= transportBoat.getCost();
				}
				if (money >= cruiser.getCost() && unitsBought < bonus)
				{
					numCruiser++;
					unitsBought++;
					money -= cruiser.getCost();
				}
				if (money >= transportBoat.getCost() && unitsBought < bonus)
				{
					numTransportBoat++;
					unitsBought++;
					money -= transportBoat.getCost();
				}
			}
			
			if (numTransportBoat > 0)
			{
				world.placeUnits(new UnitStack(transportBoat,numTransportBoat), port);
			}
			if (numCruiser > 0)
			{
				world.placeUnits(new UnitStack(cruiser,numCruiser), port);
			}
		}
		else
		{
			// Otherwise the money buys land units at the castle country itself.
			return buyLandUnits(money,from);
		}
		
		return money;
	}
	
	/**
	 * Collects the chosen sea of each castle country not on a land front; navigate treats these as
	 * destinations. A sea shared by two castles is added twice.
	 */
	public Vector getPorts()
	{
		Vector ports = new Vector();
		List bases = world.getCastleCountriesOwnedBy(ID);
		
		for (int i=0; i<bases.size(); i++)
		{
			Country baseCountry = (Country) bases.get(i);
			if (!isLandWar[baseCountry.getID()])
			{
				Country port = getPort(baseCountry);
				if (port != null)
				{
					ports.add(port);
				}
			}
		}
		return ports;
	}
	
	/**
	 * Prefers the first adjoining sea that touches enemy land or land next to enemy land;
	 * otherwise returns the last adjoining sea, or null for a landlocked country.
	 */
	public Country getPort(Country from)
	{
		List adjoiningList = from.getAdjoiningList();
		
		Country altChoice = null;
		for (int i=0; i<adjoiningList.size(); i++)
		{
			Country border = (Country) adjoiningList.get(i);
			if (border.isWater())
			{
				altChoice = border;
				List aroundPort = border.getAdjoiningList();
				for (int j=0; j<aroundPort.size(); j++)
				{
					Country portBorder = (Country) aroundPort.get(j);
					if (!portBorder.isWater() && isNearLandEnemy(portBorder))
					{
						return border;
					}
				}
			}
		}
		return altChoice;
	}
	
	/**
	 * Knights count at twice their transport weight, leaving room for infantry; infantry beyond
	 * factDef fill the rest. Example: with 12 spare capacity and knight weight 3, at most 12/6 = 2
	 * knights load, then capacity is read again for infantry.
	 */
	public void loadTransports(Unit transport, Country from, Country to)
	{
		UnitStack usTransport = getUnitStack(transport, to);
		UnitStack usKnight = getUnitStack(knight, from);
		UnitStack usInfantry = getUnitStack(infantry, from);
		if (usTransport == null)
		{
			return;
		}
		if (usKnight != null)
		{
			int knightsToLoad = Math.min(usKnight.getCount(),usTransport.getRemainingCarryCapacity()/(2*knight.transportWeight()));
			if (knightsToLoad > 0)
			{
				world.loadTransport(usKnight,usTransport,from,to,knightsToLoad);
			}
		}
		if (usInfantry != null)
		{
			int infantryToLoad = Math.min(usInfantry.getCount() - factDef,usTransport.getRemainingCarryCapacity()/infantry.transportWeight());
			if (infantryToLoad > 0)
			{
				world.loadTransport(usInfantry,usTransport,from,to,infantryToLoad);
			}
		}
	}
	
	
	/**
	 * Buys two infantry then a knight each round, up to the country's bonus in units; knights wait
	 * until current plus bought infantry reach factDef. Example: money 10, infantry cost 3, knight
	 * cost 5, bonus 4, no defence, factDef 10 gives 3 infantry and no knight.
	 */
	public int buyLandUnits(int money, Country from)
	{
		UnitStack us = getUnitStack(infantry, from);
		int defence = 0;
		if (us != null)
		{
			defence = us.getCount();
		}
		
		int numInf=0;
		int numKnight=0;
		int bonus = from.getBonus();
		while (money >= infantry.getCost() && numInf + numKnight < bonus)
		{
			if ( (money >= infantry.getCost() && numInf + numKnight < bonus))
			{
				numInf++;
				money -= infantry.getCost();
			}
			if ( (money >= infantry.getCost() && numInf + numKnight < bonus))
			{
				numInf++;
				money -= infantry.getCost();
			}
			if ( money >= knight.getCost() && numInf + numKnight < bonus && defence + numInf >= factDef)
			{
				numKnight++;
				money -= knight.getCost();
			}
		}
		
		world.placeUnits(new UnitStack(infantry,numInf), from);
		world.placeUnits(new UnitStack(knight, numKnight), from);
		
		return money;
	}
	
	
	/**
	 * Moves each own stack of the given ship type toward navigateShips' choice; cruisers sharing a
	 * sea with transports stay, since moveTransports takes them along as escorts.
	 */
	public void moveShips(Unit unit)
	{
		for (int i=0; i<countries.length; i++)
		{
			if (countries[i].isWater())
			{
				UnitStack us = getUnitStack(unit, countries[i]);
				if (us != null)
				{
					if (unit.getType() != cruiser.getType() || (getUnitStack(transportBoat,countries[i])==null ))
					{
						Country target = navigateShips(unit, countries[i]);
						if (target != null)
						{
							world.moveUnit(us, countries[i], target, us.getCount());
						}
					}
				}
			}
		}
	}
	
	public void moveProtectingCruisers(Country from, Country to, int transports)
	{
		UnitStack usCruiser = getUnitStack(cruiser,from);
		if (usCruiser == null)
		{
			return;
		}
		// Two transports are counted as three, as getMissingCruisers buys for them. The escort is
		// one cruiser per three transports, so 3 gives 1 and 6 gives 2.
		if (transports == 2)
		{
			transports = 3;
		}
		
		// Never moves more cruisers than are present.
		int numToMove = Math.min(transports/3,usCruiser.getCount());
		if (numToMove > 0)
		{
			world.moveUnit(usCruiser, from, to, numToMove);
		}
	}
	
	/**
	 * Splits each transport stack by dividing remaining room by one boat's capacity; loaded boats
	 * seek a landing matching their cargo's attack, empty ones head to a port, and each group
	 * takes cruisers along. Example: 4 boats of capacity 8 with 10 room left give 1 empty and 3
	 * loaded.
	 */
	public void moveTransports()
	{
		for (int i=0; i<countries.length; i++)
		{
			if (countries[i].isWater())
			{
				UnitStack us = getUnitStack(transportBoat, countries[i]);
				if (us != null)
				{
					int emptyTransports = us.getRemainingCarryCapacity()/us.getUnit().transportCapacity();
					int fullTransports = us.getCount() - emptyTransports;
					if (fullTransports > 0)
					{
						Country to = navigateTransport(findTransportAttackStrength(us), countries[i]);
						if (to != null)
						{
							world.moveUnit(us, countries[i], to, fullTransports);
							moveProtectingCruisers(countries[i], to, fullTransports);
						}
					}
					
					if (emptyTransports > 0)
					{
						Country to = navigateTransport(0, countries[i]);
						if (to != null)
						{
							world.moveUnit(us, countries[i], to, emptyTransports);
							moveProtectingCruisers(countries[i], to, emptyTransports);
						}
					}
				}
			}
		}
	}
	
	/**
	 * True when from is enemy land or borders enemy land; water neighbours are ignored.
	 */
	public boolean isNearLandEnemy(Country from)
	{
		if (!from.isWater() && !from.getTeam().equals(world.getTeam(ID)))
		{
			return true;
		}
		List around = from.getAdjoiningList();
		for (int i=0; i<around.size(); i++)
		{
			Country border = (Country) around.get(i);
			if (!border.isWater() && !border.getTeam().equals(world.getTeam(ID)))
			{
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Own land next to enemy land is returned at once as a landing. Otherwise picks the weakest
	 * adjoining enemy land, ties broken by coin flip, and returns it only if the cargo's attack is
	 * at least twice its defence and at least 8. Example: defence 5 needs 10; defence 2 still
	 * needs 8.
	 */
	public Country findCountryToUnloadTransports(int transportAttackStrength, Country from)
	{
		List around = from.getAdjoiningList();
		int weakestDefenceStrength = bigValue;
		Country weakestCountry = null;
		
		for (int i=0; i<around.size(); i++)
		{
			Country border = (Country) around.get(i);
			if (!border.isWater())
			{
				if (border.getTeam().equals(world.getTeam(ID)))
				{
					if (isNearLandEnemy(border))
					{
						return border;
					}
				}
				else
				{
					int defenceStrength = findDefenceStrength(border);
					if (defenceStrength < weakestDefenceStrength || (defenceStrength == weakestDefenceStrength && rand.nextInt(2)==0))
					{
						weakestDefenceStrength = defenceStrength;
						weakestCountry = border;
					}
				}
			}
		}
		
		if (weakestCountry != null && transportAttackStrength >= Math.max(weakestDefenceStrength*2,8))
		{
			return weakestCountry;
		}
		return null;
	}
	
	/**
	 * Deepens the search one step at a time so the nearest target is found first, then returns the
	 * path country as far along as the unit's movement reaches. Example: a 5-sea path with
	 * movement 2 gives the second sea.
	 */
	public Country navigateShips(Unit unit, Country root)
	{
		Vector ports = getPorts();
		
		for (int maxDistance=0; maxDistance<maxDist; maxDistance++)
		{
			Vector path = new Vector();
			Vector seen = new Vector();
			seen.add(root);
			Country target = navigate(root, seen, new Vector(), path, 0, maxDistance, -1, ports);
			// A target with an empty path means the ships are already there, so the deeper tries
			// end in null and they stay.
			if (target != null && path.size() > 0)
			{
				
				return (Country) path.get(Math.min(path.size()-1,unit.getMovement()-1));
			}
		}
		return null;
	}
	
	/**
	 * Strength 0 sends empty boats to a port; a positive strength seeks a sea with a landing from
	 * findCountryToUnloadTransports.
	 */
	public Country navigateTransport(int transportAttackStrength, Country root)
	{
		Vector ports = getPorts();
		if (ports.size() == 0 && transportAttackStrength == 0)
		{
			return null;
		}
		
		for (int maxDistance=0; maxDistance<maxDist; maxDistance++)
		{
			Vector path = new Vector();
			Vector seen = new Vector();
			seen.add(root);
			Country target = navigate(root, seen, new Vector(), path, 0, maxDistance, transportAttackStrength, ports);
			if (path.size() > 0)
			{
				
				return (Country) path.get(Math.min(path.size()-1,transportBoat.getMovement()-1));
			}
			// The root already qualifies, so the boats stay.
			if (target != null)
			{
				return null;
			}
			
		}
		return null;
	}
		
	/**
	 * Depth-limited depth-first search through water. seen is copied per call so sibling branches
	 * do not block each other, while willSeeLater holds neighbours of earlier levels so a sea is
	 * not reached by a longer route. path holds the route from root, and dead ends are removed as
	 * the search backs out.
	 */
	public Country navigate(Country root, Vector seenBefore, List willSeeLater, Vector path, int distance, int maxDistance, int transportAttackStrength, Vector ports)
	{
		Vector seen = new Vector(seenBefore);
		distance++;

		if (root.getTeam() != world.getTeam(ID) && ! root.isEmpty())
		{
			// An occupied foreign sea ends the branch; only warships (strength -1) treat it as a
			// target.
			if (transportAttackStrength == -1)
			{
				return root;
			}
			return null;
		}

		if ( (transportAttackStrength == 0 && ports.contains(root))
			|| (transportAttackStrength == -1 && seaWarOver && ports.contains(root))
			|| (transportAttackStrength > 0 && findCountryToUnloadTransports(transportAttackStrength, root) != null) )
		{
			return root;
		}
		// distance counts call depth: with maxDistance 3 the root and its neighbours are expanded,
		// so seas two steps away are tested as targets.
		if (distance < maxDistance)
		{
			List around = root.getAdjoiningList();
			Vector willSeeLaterOn = new Vector(willSeeLater);
			willSeeLaterOn.addAll(around);
			for (int i=0; i<around.size(); i++)
			{
				Country border = (Country) around.get(i);
				if (!seen.contains(border) && !willSeeLater.contains(border))
				{
					if (border.isWater())
					{
						seen.add(border);
						path.add(border);
						Country target = navigate(border, seen, willSeeLaterOn, path, distance, maxDistance, transportAttackStrength, ports);
						if (target != null)
						{
							return target;
						}
						path.remove(border);
					}
				}
			}
		}
		return null;
	}
	

	/**
	 * Each occupied own-team land country tries one attack, in array order.
	 */
	public void groundAttack()
	{
		for (int i=0; i<countries.length; i++)
		{
			if (!countries[i].isWater())
			{
				UnitStackGroup usg = countries[i].getUnitStackGroup();
				if (usg.getTotalUnitCount() > 0 && countries[i].getTeam().equals(world.getTeam(ID)))
				{
					groundAttackFrom(countries[i]);
				}
			}
		}
	}
	
	/**
	 * Attacks the weakest adjoining enemy land, first found on ties, only with more than one and a
	 * half times its defence. Example: defence 6 needs attack above 9; defence 5 needs above 5+2 =
	 * 7.
	 */
	public void groundAttackFrom(Country from)
	{
		int attackStrength = findAttackStrength(from);
		int weakestDefence = bigValue;
		Country weakestCountry = null;
		List adjoiningList = from.getAdjoiningList();
		for (int i=0; i<adjoiningList.size(); i++)
		{
			Country border = (Country) adjoiningList.get(i);
			if (!border.isWater() && !border.getTeam().equals(world.getTeam(ID)))
			{
				int defence = findDefenceStrength(border);
				if (defence < weakestDefence)
				{
					weakestDefence = defence;
					weakestCountry = border;
				}
			}
		}
		
		if (weakestCountry != null && attackStrength > weakestDefence + weakestDefence/2)
		{
			attack(from, weakestCountry);
		}
	}
	
	/**
	 * Moves every own stack that can move; in a castle country infantry leaves factDef behind.
	 */
	public void attack(Country from, Country to)
	{
		UnitStackGroup usg = from.getUnitStackGroup();
		for (int u=0; u<usg.size(); u++)
		{
			UnitStack us = usg.get(u);
			if (us.getUnit().getMovement() > 0 && us.getOwner().getID() == ID)
			{
				if (!from.hasCastle() || us.getUnit().getType() != infantry.getType())
				{
					world.moveUnit(us, from, to, us.getCount());
					// the whole stack left, so scan the group again from the start
					u=-1;
				}
				else if (us.getCount() > factDef)
				{
					// Only the surplus over factDef leaves, and the scan goes on from the next
					// index.
					world.moveUnit(us, from, to, us.getCount() - factDef);
				}
			}
		}
	}

	
	public int findTransportAttackStrength(UnitStack us)
	{
		// Attack of the carried units that belong to this agent.
		return findStrength(us.getCarriedUnits(), ID, true);
	}
	
	public int findAttackStrength(Country from)
	{
		// Own attack from a country, less factDef for a castle guard, never below zero.
		int attackStrength = findStrength(from.getUnitStackGroup(), ID, true);
		if (from.hasCastle() && from.getTeam().equals(world.getTeam(ID)))
		{
			attackStrength = Math.max(attackStrength - factDef,0);
		}
		return attackStrength;
	}
	
	public int findDefenceStrength(Country from)
	{
		// Defence of all units there, whoever owns them.
		return findStrength(from.getUnitStackGroup(), -1, false);
	}
	
	// owner==-1 means include all
	public int findStrength(UnitStackGroup usg, int owner, boolean attack)
	{
		int strength = 0;
		for (int u=0; u<usg.size(); u++)
		{
			UnitStack us = usg.get(u);
			if (us.getOwner().getID() == owner || owner == -1)
			{
				if (attack)
				{
					strength += us.getCount()*us.getUnit().getAttack();
				}
				else
				{
					strength += us.getCount()*us.getUnit().getDefend();
				}
			}
		}
		return strength;
	}
	
	/**
	 * Spreads movable own stacks of more than one unit of the given type from each own-team land
	 * country.
	 */
	public void equalizeUnits(Unit unit)
	{
		for (int i=0; i<countries.length; i++)
		{
			if (!countries[i].isWater())
			{
				UnitStackGroup usg = countries[i].getUnitStackGroup();
				if (usg.getTotalUnitCount() > 0 && countries[i].getTeam().equals(world.getTeam(ID)))
				{
					for (int u=0; u<usg.size(); u++)
					{
						UnitStack us = usg.get(u);
						if(	(us.getUnit().getType() == unit.getType())
							&& (us.getOwner().getID() == ID)
							&& (us.getUnit().getMovement() > 0)
							&& us.getCount() > 1)
						{
							equalizeUnitsFrom(us, countries[i]);
						}
					}
				}
			}
		}
	}

	/**
	 * Moves one unit at a time to the weakest own neighbour while from has more than one above it;
	 * counts leave out castle guards.
	 */
	public void equalizeUnitsFrom(UnitStack us, Country from)
	{
		Unit unit = us.getUnit();
		
		Country to = findWeakestFriendAround(unit, from);
		while (to != null && getUnitDefCount(unit,from) > getUnitDefCount(unit,to) + 1)
		{
			world.moveUnit(us, from, to, 1);
			to = findWeakestFriendAround(unit, from);
		}
	}
	
	/**
	 * Own-team land neighbour with the fewest counted units; ties keep the first found; null when
	 * there is none.
	 */
	public Country findWeakestFriendAround(Unit unit, Country from)
	{
		
		int weakest = bigValue;
		Country weakestCountry = null;
		List adjoiningList = from.getAdjoiningList();
		for (int i=0; i<adjoiningList.size(); i++)
		{
			Country border = (Country) adjoiningList.get(i);
			if (!border.isWater() && border.getTeam().equals(world.getTeam(ID)))
			{
				int unitCount = getUnitDefCount(unit, border);
				if (unitCount < weakest)
				{
					weakest = unitCount;
					weakestCountry = border;
				}
			}
		}
		return weakestCountry;
	}
	
	
	public UnitStack getUnitStack(Unit unit, Country from)
	{
		return getUnitStack(unit,from.getUnitStackGroup());
	}
	
	public UnitStack getDefUnitStack(Unit unit, Country from)
	{
		// Same search over the country's defending stacks as given by the world.
		return getUnitStack(unit, world.getDefendersUnitStackGroup(from));
	}
		
	/**
	 * First stack of this unit's type owned by this agent; null when unit is null or nothing
	 * matches.
	 */
	public UnitStack getUnitStack(Unit unit, UnitStackGroup usg)
	{
		for (int u=0; u<usg.size(); u++)
		{
			UnitStack us = usg.get(u);
			if (unit != null && (us.getUnit().getType() == unit.getType()) && (us.getOwner().getID() == ID))
			{
				return us;
			}
		}
		return null;
	}
	
	/**
	 * In an own-team castle country infantry above factDef are counted, never below zero. Example:
	 * 12 infantry with factDef 10 count 2.
	 */
	public int getUnitDefCount(Unit unit, Country from)
	{
		int count = 0;
		UnitStack us = getDefUnitStack(unit, from);
		if (us != null)
		{
			if (from.hasCastle() && unit.getType() == infantry.getType() && from.getTeam().equals(world.getTeam(ID)))
			{
				count += us.getCount() - factDef;
			}
			else
			{
				count += us.getCount();
			}
		}
		return Math.max(count,0);
	}
	
	
	
    // This method should return the Agent's name.
	public String name()
	{
		return "DumBot";
	}
	
	public float version()
	{
		return 1.10f;
	}

    // Description of bot behavior, perferably one or two sentences.
	public String description()
	{
		return "DumBot is not very bright.";
	}

    // Phrases to victory.  Return one of several phrases, randomly chosen.
	public String youWon()
	{
		String[] answers = {"Duh!", "Huh, what just happened here?", "Me good. You bad.", "I wonder what I was afraid of.", "I thought humans were intelligent.", "Dumbot is not so dumb after all."};
		// Picks one reply at random.
		return answers[rand.nextInt(answers.length)];
	}

    // Returns null for bots which do not respond.
	public String message(String message, Object data)
	{
		return null;
	}
}
