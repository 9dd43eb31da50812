/*
 * Computer player for the VoxWorld map game. Each turn declareMoves stores the country array and
 * runs recon, which refreshes the per-country flags and defence figures; it then moves subs and
 * cruisers, spends income, sails transports, launches land attacks and spreads infantry and
 * knights over friendly land. The buying, navigation and attack helpers all read isLandWar,
 * defence, landWarOver and seaWarOver, so recon must run before them. Castle countries keep
 * factDef infantry back as a garrison. Sea routes come from a depth-limited search over water
 * whose limit grows by one on each try.
 */
package com.sellaza.vox.agent;

import com.sellaza.vox.Country;
import com.sellaza.vox.Unit;
import com.sellaza.vox.UnitStack;
import com.sellaza.vox.UnitStackGroup;
import com.sellaza.vox.UnitStackGroupIterator;
import com.sellaza.vox.VoxWorld;
import com.sellaza.vox.unit.UnitCastle;
import com.sellaza.vox.unit.UnitKnight;
import com.sellaza.vox.unit.UnitPawn;

import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * State is split into game-long fields set by setPrefs and per-turn fields refreshed by
 * declareMoves; isLandWar and defence are indexed by Country.getID(), so IDs must fall within 0 to
 * countries.length-1.
 */
public class Nemo implements VoxAgent {	

	// Standard agent variables
	protected int ID;
	protected VoxWorld world;
	protected Country[] countries;
	protected Random rand;
	
	// Constants specific to my agent
	protected int bigValue = 999999999;
	/**
	 * Infantry left behind in castle countries when loading, attacking or spreading units;
	 * declareMoves raises it by one with a 1-in-3 chance each turn.
	 */
	protected int factDef = 10;
	/**
	 * Upper bound for the search depth in navigateShips and navigateTransport, so maxDistance runs
	 * from 0 to 19.
	 */
	protected int maxDist = 20;
	
	// Reconnaissance variables
	protected boolean landWarOver;
	/**
	 * Both flags start true in recon and are cleared by any counter-example found during that
	 * turn's scan.
	 */
	protected boolean seaWarOver;
	/**
	 * Set at the end of buyUnits when more than 20 is left over; on the next turn it lets castles
	 * be bought.
	 */
	protected boolean cannotSpendIncome = false;

	// Useful unit shortcuts
	protected Unit knight;
	/**
	 * Templates used to match stacks by type; a null template makes getUnitStack return null.
	 */
	protected Unit infantry;
	protected Unit transportBoat;
	protected Unit cruiser;
	protected Unit sub;
	protected Unit castle;
	protected Unit base;
	protected Unit artillery;
	
	// Which countries can reach an enemy by land
	protected boolean[] isLandWar;
	
	// Strength of defence for each country
	protected int[] defence;
	
	
	////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Called at the start of the game to tell your agent what its ID is and to give it a link to the world object.
	// 
	public void setPrefs(int newID, VoxWorld theworld)
		{
		// Only infantry, knight and castle get templates owned by this player; the other shortcuts
		// are set to null.
		ID = newID;
		world = theworld;
		
		infantry = new UnitPawn(world.getPlayer(ID));
		knight = new UnitKnight(world.getPlayer(ID));
		
		transportBoat = null;
		cruiser = null;
		sub = null;
		
		castle = new UnitCastle(world.getPlayer(ID));
		base = null;
		artillery = null;
		}
	
	public Nemo()
		{
		rand = new Random();
		}
		
		
	public int pickCountry()
		{
		// Always picks country 0.
		return 0;
		}
	
	
	//////////
	//
	public void recon()
	//
		{
		// Allocated once, sized from the first turn's country array, so the number of countries
		// must stay the same for the rest of the game.
		if( isLandWar == null )
			{
			isLandWar = new boolean[countries.length];
			defence = new int[countries.length];
			}
			
		landWarOver = true;
		seaWarOver = true;
		for( int i=0; i < countries.length; i++ )
			{
			if( countries[i].isWater() == false && !countries[i].getTeam().equals(world.getTeam(ID)) )
				{
				landWarOver = false;
				}
			// Sea counts as contested only if it is water, not on our team and holds units.
			if( countries[i].isWater() == true && !countries[i].getTeam().equals(world.getTeam(ID)) && !countries[i].isEmpty() )
				{
				seaWarOver = false;
				}

			// Stored by country ID rather than by loop index i.
			isLandWar[countries[i].getID()] = isEnemyReachableByLand(countries[i]);
			
			defence[countries[i].getID()] = findDefenceStrength(countries[i]);
			}
		}

	
	//////////
	//
	public boolean isEnemyReachableByLand(Country root)
	//
		{
		return isEnemyReachableByLand(root, new Vector() );
		}
		
	/**
	 * Depth-first search over land only: water neighbours are never crossed, and seen is shared by
	 * the whole recursion, so each land country is expanded at most once. It returns true at the
	 * first land neighbour on another team; for example, A(ours)-B(ours)-C(enemy) visits B from A,
	 * sees C and returns true.
	 */
	public boolean isEnemyReachableByLand(Country root, Vector seen)
	//
		{
		seen.add(root);
		List around = root.getAdjoiningList();
		for( int i=0; i < around.size(); i++ )
			{
			Country border = (Country)around.get(i);
			if( border.isWater() == false )
				{
				if( seen.contains(border) == false )
					{
					if( !border.getTeam().equals(world.getTeam(ID)) )
						{
						return true;
						}
					else if( isEnemyReachableByLand(border, seen) )
						{
						return true;
						}
					}
				}
			}
			
		return false;
		}
	
	
	//////////
	//
	public void buyUnits(int money)
	//
		{
		// Place some castles
		UnitStack usCastle = new UnitStack(castle,1);
		new UnitStack(base,1);
		for( int i=0; i < countries.length; i++ )
			{
			// Castles are considered only for our own countries with a bonus of 4 or more.
			if( countries[i].getBonus() >= 4 && countries[i].getOwner().getID() == ID )
				{
				getUnitStack(infantry, countries[i] );
				if( cannotSpendIncome )
					{
					// Needs money strictly above the castle cost and no castle already there;
					// spent money is subtracted so later purchases see the lower total.
					if( money > castle.getCost() && !countries[i].hasCastle() && countries[i].canBuildUnits(usCastle) )
						{
						world.placeUnits( usCastle, countries[i] );
						money -= castle.getCost();
						}
					}
				}
			}
			
		List factories = world.getCastleCountriesOwnedBy( ID );
		// Without castle countries nothing can be bought; money is left as it is and
		// cannotSpendIncome keeps last turn's value.
		if( factories.size() == 0 )
			{
			return;
			}
		
		
		// Purchase land units
		for( int i=0; i < factories.size(); i++ )
			{
			Country baseCountry = (Country)factories.get(i);
			// Castle countries whose land reaches an enemy buy land units; the rest go to buyFleet
			// in the next loop.
			if( isLandWar[baseCountry.getID()] == true )
				{
				money = buyLandUnits( money, baseCountry );
				}
			}
			
		
		// Purchase sea units
		for( int i=0; i < factories.size(); i++ )
			{
			Country baseCountry = (Country)factories.get(i);
			if( !isLandWar[baseCountry.getID()] )
				{
				money = buyFleet( money, baseCountry );
				}
			}
			
		cannotSpendIncome = money > 20;
		}
	
	
	///////////
	//
	public int getMissingCruisers(Country from)
	//
		{
		// If they don't have a proper cruiser ratio, return the number missing.
		// If they don't have any cruisers, return just a positive number
		// If they have too many cruisers, return a negative number
		
		UnitStack usTransports = getUnitStack( transportBoat, from );
		int transports = 0;
		if( usTransports != null )
			{
			if( usTransports.getRemainingCarryCapacity() == 0 )
				{
				// The transports here are fully loaded
				return 0;
				}
			transports = usTransports.getCount();
			}
			
		if( transports == 2 ) transports = 3;
			
		UnitStack usCruiser = getUnitStack( cruiser, from );
		int cruisers = 0;
		if( usCruiser != null )
			{
			cruisers = usCruiser.getCount();
			}
			
		return transports / 3 - cruisers;
		}
	
	
	///////////
	//
	public int buyFleet(int money, Country from)
	//
		{
		int numTransportBoat = 0;
		int numCruiser = 0;
		int numSub = 0;
		
		int unitsBought = 0;
		int bonus = from.getBonus();
		
		// Find the port to buy units at
		Country port = getPort(from);
		// With no adjoining sea or no cruiser template, money comes back untouched.
		if( port == null || cruiser == null )
			{
			return money;
			}
		// The port counts as occupied when it is off our team and holds units.
		boolean portOccupied = !port.getTeam().equals(world.getTeam(ID)) && port.isEmpty() == false;
		
		boolean transportsLoaded = false;
		// Adjoining seas holding our transports with free room are filled first; transportsLoaded
		// then blocks the transport-buying branch.
		List around = from.getAdjoiningList();
		for (int i=0; i < around.size(); i++) 
			{
			Country border = (Country)around.get(i);
			UnitStack us = getUnitStack( transportBoat, border );
			if( us != null && us.getRemainingCarryCapacity() > 0 )
				{
				loadTransports( transportBoat, from, border );
				transportsLoaded = true;
				}
			}
		
		// Buy cruisers to escort the transports at the port
		int missingCruisers = getMissingCruisers(port);
		// Escorts use strict money > cost, while the later loops allow money equal to the cost.
		while( missingCruisers > 0 && money > cruiser.getCost() && unitsBought < bonus )
			{
			numCruiser++;
			unitsBought++;
			money -= cruiser.getCost();
			missingCruisers--;
			}
		if( numCruiser > 0 )
			{
			world.placeUnits( new UnitStack(cruiser,numCruiser), port );
			numCruiser = 0;
			}
		
		// Decide if we're buying transports, combat ships or land units
		if( seaWarOver == false && ( landWarOver || rand.nextInt(15) == 0 || portOccupied ) )
			{
			// Buy lots and lots of combat ships
			while( money >= cruiser.getCost() && unitsBought < bonus )
				{
				if( money >= cruiser.getCost() && unitsBought < bonus )
					{
					numCruiser++;
					unitsBought++;
					money -= cruiser.getCost();
					}
				if( money >= sub.getCost() && unitsBought < bonus )
					{
					numSub++;
					unitsBought++;
					money -= sub.getCost();
					}
				}
			if( numCruiser > 0 )
				{
				world.placeUnits( new UnitStack(cruiser,numCruiser), port );
				}
			if( numSub > 0 )
				{
				world.placeUnits( new UnitStack(sub,numSub), port );
				}
			}
		else if( !transportsLoaded && rand.nextInt(2) != 0 )
			{
			// Buy mostly transports
			while( money >= transportBoat.getCost() && unitsBought < bonus )
				{
				if( money >= transportBoat.getCost() && unitsBought < bonus )
					{
					numTransportBoat++;
					unitsBought++;
					money -= transportBoat.getCost();
					}
				if( money >= transportBoat.getCost() && unitsBought < bonus )
					{
					numTransportBoat++;
					unitsBought++;
					money -= transportBoat.getCost();
					}
				if( money >= cruiser.getCost() && unitsBought < bonus )
					{
					numCruiser++;
					unitsBought++;
					money -= cruiser.getCost();
					}
				if( money >= transportBoat.getCost() && unitsBought < bonus )
					{
					numTransportBoat++;
					unitsBought++;
					money -= transportBoat.getCost();
					}
				}
			if( numTransportBoat > 0 )
				{
				world.placeUnits( new UnitStack(transportBoat,numTransportBoat), port );
				}
			if( numCruiser > 0 )
				{
				world.placeUnits( new UnitStack(cruiser,numCruiser), port );
				}
			}
		else
			{
			// Buy land units
			return buyLandUnits( money, from );
			}
			
		return money;
		}
	

	///////////
	//
	public Vector getPorts()
	//
		{
		Vector ports = new Vector();
		List bases = world.getCastleCountriesOwnedBy( ID );
		for( int i=0; i < bases.size(); i++ )
			{
			Country baseCountry = (Country)bases.get(i);
			if( isLandWar[baseCountry.getID()] == false )
				{
				Country port = getPort( baseCountry );
				if( port != null )
					{
					ports.add(port);
					}
				}
			}
		
		return ports;
		}
		
	
	///////////
	//
	public Country getPort(Country from)
	//
		{
		// Prefer a sea next to land near an enemy; otherwise take any adjoining sea
		List adjoiningList = from.getAdjoiningList();
		Country altChoice = null;
		for( int i=0; i < adjoiningList.size(); i++ )
			{
			Country border = (Country)adjoiningList.get(i);
			
			if( border.isWater() == true )
				{
				altChoice = border;
				List aroundPort = border.getAdjoiningList();
				for( int j=0; j < aroundPort.size(); j++ )
					{
					Country portBorder = (Country)aroundPort.get(j);
					if( portBorder.isWater() == false && isNearLandEnemy(portBorder) )
						{
						return border;
						}
					}
				}
			}
			
		return altChoice;
		}
		
		
	/////////////
	//
	public void loadTransports(Unit transport, Country from, Country to)
	//
		{
		UnitStack usTransport = getUnitStack( transport, to );
		UnitStack usKnight = getUnitStack( knight, from );
		UnitStack usInfantry = getUnitStack( infantry, from );
		UnitStack usArtillery = getUnitStack( artillery, from );
		
		if( usTransport == null )
			{
			return;
			}

		int otherRatio = 2;
		if( usKnight != null && usArtillery != null )
			{
			otherRatio = 3;
			}
		
		if( usInfantry == null || usInfantry.getCount() <= factDef )
			{
			otherRatio = 1;
			}
		if( usKnight != null )
			{
			int knightsToLoad = Math.min( usKnight.getCount(), 
										  usTransport.getRemainingCarryCapacity() / (otherRatio*knight.transportWeight()) );
			if( knightsToLoad > 0 )
				{
				world.loadTransport(usKnight, usTransport, from, to, knightsToLoad);
				}
			}
		if( usArtillery != null )
			{
			int artilleryToLoad = Math.min( usArtillery.getCount(), 
										    usTransport.getRemainingCarryCapacity() / (otherRatio*artillery.transportWeight()) );
			if( artilleryToLoad > 0 )
				{
				world.loadTransport(usArtillery, usTransport, from, to, artilleryToLoad);
				}
			}
		if( usInfantry != null )
			{
			// Infantry beyond the factDef garrison are loaded; a result of zero or less loads
			// nothing.
			int infantryToLoad = Math.min( usInfantry.getCount() - factDef, 
										   usTransport.getRemainingCarryCapacity() / infantry.transportWeight() );
			if( infantryToLoad > 0 )
				{
				world.loadTransport(usInfantry, usTransport, from, to, infantryToLoad);
				}
			}
		}
		
		
	///////////
	//
	public int buyLandUnits(int money, Country from)
	//
		{
		UnitStack us = getUnitStack( infantry, from );
		int defence = 0;
		if( us != null )
			{
			defence = us.getCount();
			}
			
		int numInf = 0;
		int numKnight = 0;
		int numArt = 0;
		int bonus = from.getBonus();
		
		while( money >= infantry.getCost() && numInf + numKnight + numArt < bonus )
			{
			if( money >= infantry.getCost() && numInf + numKnight + numArt < bonus )
				{
				numInf++;
				money -= infantry.getCost();
				}
			if( money >= infantry.getCost() && numInf + numKnight + numArt < bonus )
				{
				numInf++;
				money -= infantry.getCost();
				}
			if( money >= knight.getCost() && numInf + numKnight + numArt < bonus && defence + numInf >= factDef )
				{
				numKnight++;
				money -= knight.getCost();
				}
			}
			
		world.placeUnits( new UnitStack(infantry,numInf), from );
		world.placeUnits( new UnitStack(knight,numKnight), from );
		return money;
		}
		
		
	/////////////
	//
	public void declareMoves(Country[] countries)
	//
		{
		// The order matters: recon first, then warships move, and buyUnits loads transports before
		// moveTransports sails the full ones in the same turn.
		this.countries = countries;
	
		recon();
		moveShips(sub);
		moveShips(cruiser);
		buyUnits( world.getPlayerMoney(ID) );
		moveTransports();
		groundAttack();
		equalizeUnits( infantry );
		equalizeUnits( knight );
		
		if( rand.nextInt(3) == 0 )
			{
			factDef++;
			}
		}
		
	
	
	////////////
	//
	public void moveShips(Unit unit)
	//
		{
		for( int i=0; i < countries.length; i++ )
			{
			if( countries[i].isWater() == true )
				{
				UnitStack us = getUnitStack( unit, countries[i] );
				if( us != null )
					{
					if( unit.getType() == cruiser.getType() && getUnitStack(transportBoat, countries[i]) != null )
						{
						// Don't move cruisers out of a sea with transports in it
						}
					else
						{
						Country target = navigateShips(us, countries[i]);
						if( target != null )
							{
							world.moveUnit( us, countries[i], target, us.getCount() );
							}
						}
					}
				}
			}
		}
		
	
	///////////
	//
	public void moveProtectingCruisers(Country from, Country to, int transports)
	//
		{
		UnitStack usCruiser = getUnitStack( cruiser, from );
		if( usCruiser == null )
			{
			return;
			}
			
		if( transports == 2 ) transports = 3;
		int numToMove = Math.min(transports / 3, usCruiser.getCount());
		
		if( numToMove > 0 )
			{
			world.moveUnit( usCruiser, from, to, numToMove );
			}
		}
	
	
	////////////
	//
	public void moveTransports()
	//
		// Note: moveTransports includes moving cruisers from the source to protect the transports.
		{
		for( int i=0; i < countries.length; i++ )
			{
			if( countries[i].isWater() == true )
				{
				UnitStack us = getUnitStack( transportBoat, countries[i] );
				if( us != null )
					{
					// Integer division counts only wholly empty transports, so partly loaded ones
					// count as full. For example, 4 transports of capacity 4 with 9 room left give
					// 2 empty and 2 full.
					int emptyTransports = us.getRemainingCarryCapacity() / us.getUnit().transportCapacity();
					int fullTransports = us.getCount() - emptyTransports;
					
					if( fullTransports > 0 )
						{
						// Full transports search with their carried attack strength; empty ones
						// pass 0, which makes them head for a port.
						Country to = navigateTransport( findTransportAttackStrength(us), countries[i] );
						if( to != null )
							{
							world.moveUnit( us, countries[i], to, fullTransports );
							moveProtectingCruisers( countries[i], to, fullTransports );
							}
						}
					if( emptyTransports > 0 )
						{
						Country to = navigateTransport( 0, countries[i] );
						if( to != null )
							{
							world.moveUnit( us, countries[i], to, emptyTransports );
							moveProtectingCruisers( countries[i], to, emptyTransports );
							}
						}
					
					}
				}
			}
		}
	
	
	/////////
	//
	public boolean isNearLandEnemy(Country from)
	//
		{
		if( from.isWater() == false && !from.getTeam().equals(world.getTeam(ID)) )
			{
			return true;
			}

		List around = from.getAdjoiningList();
		for( int i=0; i < around.size(); i++ )
			{
			Country border = (Country)around.get(i);
			if( border.isWater() == false )
				{
				if( !border.getTeam().equals(world.getTeam(ID)) )
					{
					return true;
					}
				List aroundBorder = border.getAdjoiningList();
				for( int j=0; j < aroundBorder.size(); j++ )
					{
					Country borderBorder = (Country)aroundBorder.get(j);
					if( borderBorder.isWater() == false )
						{
						if( !borderBorder.getTeam().equals(world.getTeam(ID)) )
							{
							return true;
							}
						}
					}
				}
			}
		return false;
		}
	
		
	///////////
	//
	public Country findCountryToUnloadTransports(int transportAttackStrength, Country from)
	//
		{
		List around = from.getAdjoiningList();
		int weakestDefenceStrength = bigValue;
		Country weakestCountry = null;
		
		for( int i=0; i < around.size(); i++ )
			{
			Country border = (Country)around.get(i);
			if( border.isWater() == true ) continue;

			if( border.getTeam().equals(world.getTeam(ID)) )
				{
				// If it's a friendly country and it's near enemy land, we can unload there
				if( isNearLandEnemy(border) == true )
					{
					return border;
					}
				}
			else	// Enemy (or unowned)
				{
				int defenceStrength = defence[border.getID()];
				if( defenceStrength < weakestDefenceStrength || (defenceStrength == weakestDefenceStrength && rand.nextInt(2)==0) )
					{
					weakestDefenceStrength = defenceStrength;
					weakestCountry = border;
					}
				}
			}
		
		if( weakestCountry != null && transportAttackStrength >= Math.max( weakestDefenceStrength*2, 8 ) )
			{
			return weakestCountry;
			}
		
		return null;
		}

			
	///////////
	//
	public Country navigateShips(UnitStack us, Country root)
	//
		{
		// Return null if the best bet is staying put
		
		Unit unit = us.getUnit();
		Vector ports = getPorts();
		for( int maxDistance = 0; maxDistance < maxDist; maxDistance++ )
			{
			Vector path = new Vector();
			Vector seen = new Vector();
			seen.add( root );
			Country target = navigate( root, seen, new Vector(), path, 0, maxDistance, -1, ports, us );
			if( target != null && path.size() > 0 )
				{
				return (Country)path.get( Math.min(path.size()-1, unit.getMovement()-1) );
				}
			}
		
		return null;
		}
	
	
	///////////
	//
	public Country navigateTransport(int transportAttackStrength, Country root)
	//
		{
		// Return null if the best bet is staying put
		
		Vector ports = getPorts();
			
		// Empty transports with no port to go to stay put.
		if( ports.size() == 0 && transportAttackStrength == 0 )
			{
			return null;
			}
			
		for( int maxDistance = 0; maxDistance < maxDist; maxDistance++ )
			{
			Vector path = new Vector();
			Vector seen = new Vector();
			seen.add( root );
			Country target = navigate( root, seen, new Vector(), path, 0, maxDistance, transportAttackStrength, ports, null );
			if( path.size() > 0 )
				{
				return (Country)path.get( Math.min(path.size()-1, transportBoat.getMovement()-1) );
				}
			else if( target != null )
				{
				return null;
				}
			}
		
		return null;
		}
		
		
	//////////
	//
	public Country navigate(Country root, Vector seenBefore, List willSeeLater, Vector path, int distance, int maxDistance, int transportAttackStrength, Vector ports, UnitStack us)
	//
		{
		// Pass in a list of countries that will be examined this round so that they don't get double-evaluated
		
		Vector seen = new Vector(seenBefore);
		// Root counts as distance 1, so limits 0 and 1 test only the root, and limit 2 first
		// reaches the neighbours.
		distance++;
		
		if( root.getTeam() != world.getTeam(ID) && root.isEmpty() == false )
			{
			// If it is an enemy country and not empty, return it if we can take it
			if( transportAttackStrength == -1 && findAttackStrengthUS(us) > findDefenceStrength(root) )
				{
				return root;
				}
			else
				{
				return null;
				}
			}
			
		else if( (transportAttackStrength == 0 && ports.contains(root)) || 
				 (transportAttackStrength == -1 && seaWarOver && ports.contains(root)) ||
				 (transportAttackStrength > 0 && findCountryToUnloadTransports(transportAttackStrength, root) != null) )
			{
			
			return root;
			}
		
		else if( distance < maxDistance )
			{
			List around = root.getAdjoiningList();
			// Neighbours already listed by an ancestor are skipped in deeper branches, so a
			// country reachable at a shallower depth is not explored twice.
			Vector willSeeLaterOn = new Vector(willSeeLater);
			willSeeLaterOn.addAll(around);
			for( int i=0; i < around.size(); i++ )
				{
				Country border = (Country)around.get(i);
				if( !seen.contains(border) && !willSeeLater.contains(border) && border.isWater() == true )
					{
					seen.add(border);
					path.add(border);
					Country target = navigate( border, seen, willSeeLaterOn, path, distance, maxDistance, transportAttackStrength, ports, us );
					if( target != null )
						{
						return target;
						}
					// Backtrack so path holds only the current branch.
					path.remove(border);
					}
				}
			}
			
		return null;
		}

	
	//////////
	//
	public void groundAttack()
	//
		{
		for( int i=0; i < countries.length; i++ )
			{
			if( countries[i].isWater() == false )
				{
				UnitStackGroup usg = countries[i].getUnitStackGroup();
				if( usg.getTotalUnitCount() > 0 && countries[i].getTeam().equals(world.getTeam(ID)) )
					{
					int attackStrength = findAttackStrength(countries[i]);
					if( attackStrength > 0 )
						{
						groundAttackFrom(countries[i], attackStrength );
						}
					}
				}
			}
		}
		
		
	/////////
	//
	public void groundAttackFrom(Country from, int attackStrength)
	//
		{
		int weakestDefence = bigValue;
		Country weakestCountry = null;
		
		List adjoiningList = from.getAdjoiningList();
		for( int i=0; i < adjoiningList.size(); i++ )
			{
			Country border = (Country)adjoiningList.get(i);
			if( border.isWater() == true ) continue;
			
			if( !border.getTeam().equals(world.getTeam(ID)) )
				{
				int defenceStrength = getEnemyDefenceAround(border);
				if( defenceStrength < weakestDefence || (defenceStrength == weakestDefence && rand.nextInt(2)==0) )
					{
					weakestDefence = defenceStrength;
					weakestCountry = border;
					}
				}
			}
		
		if( weakestCountry != null && attackStrength > weakestDefence + weakestDefence / 2 )
			{
			attack(from, weakestCountry);
			}
		}
		
		
	///////////	
	//
	public void attack(Country from, Country to)
	//
		{
		UnitStackGroupIterator usgIter = new UnitStackGroupIterator(from);
		while( usgIter.hasNext() == true )
			{
			UnitStack us = usgIter.next();
			if( us.getUnit().getMovement() > 0 && us.getOwner().getID() == ID )
				{
				attackWithUS(us, to);
				}
			}
		}
	
	
	//////////
	//
	public void attackWithUS(UnitStack us, Country to)
	//
		{
		Country from = us.getOriginalCountry(world);
		if( from.hasCastle() == true && us.getUnit().getType() == infantry.getType() )
			{
			if( us.getCount() > factDef )
				{
				world.moveUnit( us, from, to, us.getCount() - factDef );
				}
			}
		else
			{
			world.moveUnit( us, from, to, us.getCount() );
			}
		}
	
	
	////////////
	//
	public int getEnemyDefenceAround(Country from)
	//
		{
		int defenceStrength = defence[from.getID()];
		
		// If there's no castle, count adjoining enemies' attack strength as a proportional threat
		if( !from.hasCastle() )
			{
			List adjoiningList = from.getAdjoiningList();
			for( int i=0; i < adjoiningList.size(); i++ )
				{
				Country border = (Country)adjoiningList.get(i);
				if( border.isWater() == true ) continue;
				if( !border.getTeam().equals(world.getTeam(ID)) )
					{
					defenceStrength += findEnemyAttackStrength(border) / 2;
					}
				}
			}
			
		return defenceStrength;
		}
	
	
	////////////
	//
	public int findTransportAttackStrength(UnitStack us)
	//
		{
		// Counts only the carried units owned by this player, using their attack values.
		return findStrength( us.getCarriedUnits(), ID, true );
		}
		
		
	////////////
	//
	public int findAttackStrengthUS(UnitStack us)
	//
		{
		int attackStrength = findStrength( us, ID, true );
		Country from = us.getOriginalCountry(world);
		if( from.hasCastle() && from.getTeam().equals(world.getTeam(ID)) && us.getUnit().getType() == infantry.getType() )
			{
			// The garrison is taken off and the result is clamped at 0, so a castle with 10
			// infantry and factDef 10 gives 0.
			attackStrength = Math.max(attackStrength - factDef, 0);
			}
		return attackStrength;
		}
		
	
	////////////
	//
	public int findAttackStrength(Country from)
	//
		{
		int attackStrength = findStrength( from.getUnitStackGroup(), ID, true );
		// For a castle country, factDef is taken off the whole group's attack, not just the
		// infantry part.
		if( from.hasCastle() && from.getTeam().equals(world.getTeam(ID)) )
			{
			attackStrength = Math.max(attackStrength - factDef, 0);
			}
		return attackStrength;
		}
		
		
	////////////
	//
	public int findEnemyAttackStrength(Country from)
	//
		{
		// Owner -1 counts every stack, whoever owns it.
		return findStrength( from.getUnitStackGroup(), -1, true );
		}

		
	/////////
	//
	public int findDefenceStrength(Country from)
	//
		{
		int defenceStrength = findStrength( from.getUnitStackGroup(), -1, false );
		if( from.hasFort() == true && base != null )
			{
			// A fort doubles the defence of the units beyond the base itself
			defenceStrength = (defenceStrength-base.getDefend())*2 + base.getDefend();
			}
		return defenceStrength;
		}
		
		
	/////////
	//
	public int findStrength(UnitStackGroup usg, int owner, boolean attack)
	//
		{
		// Null or empty groups count as 0.
		if( usg == null || usg.size() == 0 )
			{
			return 0;
			}
		
		int strength = 0;
		UnitStackGroupIterator usgIter = new UnitStackGroupIterator(usg);
		while( usgIter.hasNext() == true )
			{
			UnitStack us = usgIter.next();
			strength += findStrength(us, owner, attack);
			}
		
		return strength;
		}
		
		
	/////////
	//
	public int findStrength(UnitStack us, int owner, boolean attack)
	//
		{
		// A stack counts only if it has units and matches the owner; owner -1 matches any owner.
		// Strength is count times the unit's attack or defend.
		if( us == null || us.getCount() <= 0 || (us.getOwner().getID() != owner && owner != -1) )
			{
			return 0;
			}
		
		if( attack == true )
			{
			return us.getCount() * us.getUnit().getAttack();
			}
		else
			{
			return us.getCount() * us.getUnit().getDefend();
			}
		}
	
	
	//////////
	//
	public void equalizeUnits(Unit unit)
	//
		{
		for( int i=0; i < countries.length; i++ )
			{
			if( countries[i].isWater() == true ) continue;
			
			if( countries[i].getTeam().equals(world.getTeam(ID)) )
				{
				// We own this one; spread units to weaker friendly neighbours
				UnitStackGroupIterator usgIter = new UnitStackGroupIterator(countries[i]);
				while( usgIter.hasNext() == true )
					{
					UnitStack us = usgIter.next();
					if( us.getUnit().getType() == unit.getType() && us.getOwner().getID() == ID && 
						us.getUnit().getMovement() > 0 && us.getCount() > 0 )
						{
						equalizeUnitsFrom( us, countries[i] );
						}
					}
				}
			}
		}
		
	
	////////////
	//
	public void equalizeUnitsFrom(UnitStack us, Country from)
	//
		{
		Unit unit = us.getUnit();
		Country to = findWeakestFriendAround( unit, from );
		while( to != null && us.getCount() > 0 && 
			   getUnitDefCount(unit, from) > getUnitDefCount(unit, to)+1 )
			{
			world.moveUnit(us, from, to, 1);
			to = findWeakestFriendAround( unit, from );
			}
		}
	
	
	/////////////
	//
	public Country findWeakestFriendAround(Unit unit, Country from)
	//
		{
		int weakest = bigValue;
		Country weakestCountry = null;
		List adjoiningList = from.getAdjoiningList();
		for( int i=0; i < adjoiningList.size(); i++ )
			{
			Country border = (Country)adjoiningList.get(i);
			if( border.isWater() == true ) continue;
			
			if( border.getTeam().equals(world.getTeam(ID)) )
				{
				int unitCount = getUnitDefCount( unit, border );
				if( unitCount < weakest )
					{
					// Remember the weakest so far
					weakest = unitCount;
					weakestCountry = border;
					}
				}
			}
		
		return weakestCountry;
		}
	

	//////// 
	//
	public UnitStack getUnitStack(Unit unit, Country from)
	//
		{
		return getUnitStack(unit, from.getUnitStackGroup() );
		}
		
		
	/////////
	//
	public UnitStack getDefUnitStack(Unit unit, Country from)
	//
		{
		// Same lookup as getUnitStack, but on the world's defenders group for the country.
		return getUnitStack( unit, world.getDefendersUnitStackGroup(from) );
		}
	
	
	//////////
	//
	public UnitStack getUnitStack(Unit unit, UnitStackGroup usg)
	//
		{
		// Returns the first stack of this type owned by this player; a null template always gives
		// null.
		UnitStackGroupIterator usgIter = new UnitStackGroupIterator(usg);
		while( usgIter.hasNext() == true )
			{
			UnitStack us = usgIter.next();
			if( unit != null && us.getUnit().getType() == unit.getType() && us.getOwner().getID() == ID )
				{
				return us;
				}
			}
		return null;
		}
		
	
	//////////
	//
	public int getUnitDefCount(Unit unit, Country from)
	//
		{
		int count = 0;
		UnitStack us = getDefUnitStack( unit, from );
		if( us != null )
			{
			if( from.hasCastle() == true && unit.getType() == infantry.getType() && from.getTeam().equals(world.getTeam(ID)) )
				{
				count += us.getCount() - factDef;	// Only count infantry above the castle garrison
				}
			else
				{
				count += us.getCount();
				}
			}
		return Math.max(count,0);
		}
	
	
	public String name()
		{
		return "Nemo";
		}
		
	public float version()
		{
		return 1.0f;
		}
	
	public String description()
		{
		return "Nemo rules the oceans.";
		}
		
	public String youWon()
		{
		String[] answers = {	"Duh!", "Huh, what just happened here?", "Me good. You bad.", "I wonder what I was afraid of.", 
								"I thought humans were intelligent.", "Arrrrrr! The oceans are mine to rule." };
		// Picks one line at random.
		return answers[rand.nextInt(answers.length)];
		}
		
	public String message(String message, Object data)
		{
		// Always null.
		return null;
		}

	}
