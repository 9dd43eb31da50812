package com.sellaza.vox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sellaza.vox.agent.DumBot;
import com.sellaza.vox.agent.Nemo;
import com.sellaza.vox.agent.VoxAgent;
import com.sellaza.vox.command.BuildCommand;
import com.sellaza.vox.unit.UnitCastle;
import com.sellaza.vox.unit.UnitKnight;
import com.sellaza.vox.unit.UnitPawn;

import org.junit.Before;
import org.junit.Test;

/**
 * Moving, recruiting and fighting on the Siege map: 0 Highgate (Red castle, 4 pawns) - 1 Westmoor
 * (12 Red knights) - 2 Eastmarch (Blue castle, 3 pawns) - 3 Riverside - ... in a row.
 */
public class VoxRulesTest {
	private VoxWorld world;
	private Player red;
	private VoxServer server;

	@Before
	public void setUp() {
		Vox.headless = true;
		Vox.superfast = true;
		// With no person seated the server loads the map but does not start playing.
		server = new VoxServer("Siege", "", "Nemo", false, 0, "Host");
		world = server.getWorld();
		red = world.getPlayer(1);
	}

	@Test
	public void movesGoOnlyAsFarAsTheUnitsReach() {
		Country highgate = world.countryWithID(0);
		UnitStack pawns = highgate.getUnitStackGroup().get(1);

		// Pawns move one country: Eastmarch does not adjoin Highgate.
		world.moveUnit(pawns, highgate, world.countryWithID(2), 2);
		assertEquals(0, world.getCommands().size());
		assertEquals(4, pawns.getCount());

		world.moveUnit(pawns, highgate, world.countryWithID(1), 2);
		assertEquals(1, world.getCommands().size());
		assertEquals(2, highgate.getUnitStackGroup().get(1).getCount());
	}

	@Test
	public void recruitingCostsTheUnitsPriceAndStopsAtTheMoney() {
		Country highgate = world.countryWithID(0);
		world.setMoney(red, 20);

		world.placeUnits(new UnitStack(new UnitPawn(red), 4), highgate);
		assertEquals(20 - 4 * 3, world.getPlayerMoney(red));

		// 8 left buys one knight of cost 5, not three.
		world.placeUnits(new UnitStack(new UnitKnight(red), 3), highgate);
		assertEquals(3, world.getPlayerMoney(red));
		assertEquals(2, world.getCommands().size());
		assertEquals(1, ((BuildCommand) world.getCommands().get(1)).getUnitCount());

		// Units are recruited only where the player has a castle.
		world.placeUnits(new UnitStack(new UnitPawn(red), 1), world.countryWithID(1));
		assertEquals(3, world.getPlayerMoney(red));
		world.undoCommand();
		assertEquals(8, world.getPlayerMoney(red));
	}

	@Test
	public void combatRemovesTheLosersUnitsCheapestFirst() {
		UnitStackGroup group = new UnitStackGroup();
		group.add(new UnitStack(new UnitCastle(red), 1));
		group.add(new UnitStack(new UnitPawn(red), 3));
		group.killUnits(3);
		assertEquals(1, group.getTotalUnitCount());
		assertTrue(group.hasCastle());

		VoxWorld.rand.setSeed(7);
		Country westmoor = world.countryWithID(1);
		Country eastmarch = world.countryWithID(2);
		world.moveUnit(westmoor.getUnitStackGroup().get(0), westmoor, eastmarch, 12);
		world.resolveBattles();

		Player winner = eastmarch.getOwner();
		assertEquals(red, winner);
		UnitStackGroup left = eastmarch.getUnitStackGroup();
		for (int i = 0; i < left.size(); i++) {
			assertEquals(winner, left.get(i).getOwner());
		}
		// The castle falls to the conqueror.
		assertTrue(eastmarch.hasCastle(red));
		assertFalse(eastmarch.hasCastle(world.getPlayer(2)));
	}

	@Test(timeout = 10000)
	public void agentsSwitchedWithSetAIPlayTheEvenMapToAWinner() throws Exception {
		// The seats start with Boring, which never moves; /setAI must hand each seat's world the new agent.
		VoxServer server = new VoxServer("Ring", "-- None --", "Boring", false, 0, "Host");
		server.dealWithChat("/setAI 1 Capitalist");
		server.dealWithChat("/setAI 2 Capitalist");

		while (!server.isGameOver()) Thread.sleep(20);
		assertNotNull(server.gameOverConditions());
	}

	@Test
	public void nemoRecruitsOnATurnWhenASeaHoldsUnits() {
		assertRecruitsWhenASeaHoldsUnits(new Nemo());
	}

	@Test
	public void dumBotRecruitsOnATurnWhenASeaHoldsUnits() {
		assertRecruitsWhenASeaHoldsUnits(new DumBot());
	}

	private void assertRecruitsWhenASeaHoldsUnits(VoxAgent agent) {
		// Fenwick, with its 2 neutral pawns, made a sea.
		world.countryWithID(4).setWater(true);
		world.setMoney(world.getPlayer(2), 20);
		agent.setPrefs(2, world);
		agent.declareMoves(world.getCountriesArray());
		assertFalse(world.getCommands().isEmpty());
	}

	@Test
	public void aStackOfAMapDefinedUnitLoadsWithItsUnit() {
		UnitStack archers = new UnitStack(new Unit(red, "Archer", 4, 3, 2, 1, 3), 5);
		UnitStack loaded = new UnitStack(archers.toStringXML(), server);
		assertEquals(1, loaded.getOwner().getID());
		assertEquals(20, loaded.getCost());
	}
}
