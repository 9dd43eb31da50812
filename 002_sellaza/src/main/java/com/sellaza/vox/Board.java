/*
 * Holds a game's country array and continent names, which can be set only until finished is
 * called, and forwards team, player and castle lookups to its VoxWorld. getCountries hands out a
 * copy of the array, so callers cannot replace the board's entries, though the Country objects
 * themselves are shared. Player count, income and name come from fixed values, not from the world.
 */
package com.sellaza.vox;

import java.util.List;

public class Board {
	private Country[] countries;
	private String[] contNames;
	private VoxWorld world;
	private boolean finished = false;
	
	public Board(VoxWorld newWorld) {
		world = newWorld;
	}
	
	public VoxWorld getWorld() {
		return world;
	}
	
	/**
	 * Casts each element to Country, so a list holding anything else throws ClassCastException;
	 * calls after finished are ignored.
	 */
	void setCountries(List newCountries) {
		if (!finished) {
			countries = new Country[newCountries.size()];
			for (int i=0; i<countries.length; i++) {
				countries[i] = (Country) newCountries.get(i);
			}
		}
	}
	
	public Team getTeam(int ID) {
		return world.getTeam(ID);
	}
	
	public void setContinentNames(String[] contNames) {
		if (!finished) this.contNames = contNames;
	}
	
	public void finished() {
		finished = true;
	}
	
	/**
	 * Before setCountries has run, countries is null and this throws NullPointerException.
	 */
	public Country[] getCountries() {
		Country[] dupe = new Country[countries.length];
		for (int i=0; i<countries.length; i++) {
			dupe[i] = countries[i];
		}
	
		return dupe;
	}
	
	public int getNumberOfCountries() {
		return countries.length;
	}
	
	public String getContinentName(int cont) {
		return contNames[cont];
	}
	
	/**
	 * Returns 5 whatever the world holds, and the two methods below likewise ignore their
	 * argument.
	 */
	public int getNumberOfPlayers() {
		return 5;
	}
	
	public int getPlayerIncome(int player) {
		return 10;
	}
	
	public String getPlayerName(int player) {
		return "foo";
	}
	
	public Player getPlayer(int player) {
		return world.getPlayer(player);
	}
	
	public List getCastleCountriesOwnedBy(int ID) {
		return world.getCastleCountriesOwnedBy(ID);
	}
}
