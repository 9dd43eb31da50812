/*
 * Declares the callbacks game logic uses to reach its world: look up players, stats and options,
 * report finished moves, and request notices, explosions, country and buy-panel refreshes and AI
 * chat.
 */
package com.sellaza.vox;

import java.awt.Point;

public interface VoxWorldManager {
	public Player getPlayer(int p);
	public void finishedMoves(int p);
	public void showNotice(String text, Point inLocation, long time);
	public void orderExplosion(int country, int size);
	public void orderExplosion(int country, int size, boolean flash);
	public void refreshBuyPanel(Object o);
	public boolean isHuman(int p);
	public void updateCountry(Country c, boolean sound);
	public void updateCountry(Country c, boolean sound, boolean showArmies);
	public Stats getStats();
	public VoxOptions getOps();
	public void AIChat(int p, String type);
}
