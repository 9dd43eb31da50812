/*
 * Runs a game with no user interface. The constructor starts a thread whose run() builds a
 * LuxWorld, fills it through LoadBoard and starts the world on its own thread. Callbacks for user
 * input and display are empty or return fixed values. When a game ends, gameOver() promotes the
 * winner through the NetBoss. If Lux.autoplay is set, a second thread then counts down and calls
 * clickNextMap(). playNextMap() kills the current world and starts the same build thread again.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.GameControllerAbstract;
import com.sellaza.lux.net.NetBoss;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.SS;

/**
 * GameControllerHeadless is a very simple version of GameController for a headless server mode. 
 * 
 * Most of the user interface callbacks do nothing here.
 */
public class GameControllerHeadless extends GameControllerAbstract implements Runnable
{
	public GameControllerHeadless(LuxOptions ops, boolean masterControl, NetBoss netBoss)
	{
		super(ops, masterControl, netBoss);
	    
		// Building happens on a new thread, so the constructor returns before the world exists;
		// doneCreation is set only near the end of run().
		startGame();
	}
	
	protected void playNextMap()
	{
		// The old world is killed and the field cleared before startGame(), whose thread assigns a
		// fresh LuxWorld.
		if (world != null) {
			world.kill();
			SS.debug("killed world");
			world = null;
		}
		
		startGame();
	}
	
	public void createUserButtons()
	{
	}
	
	public void giveUserButtons()
	{
	}
	
	public void updateCardButton(int numberCards, boolean hasSet)
	{
	}
	
	public void clickCards()
	{
	}
	
	public void clickEndTurn()
	{
	}
	
	public void giveUpPlayer(int i)
	{
	}
	
	protected void forceLocalEndTurn()
	{
	}
	
	protected void ensureCashCardsAvailable()
	{
	}
	
	public void setHelperTextAfterName(String text)
	{
	}
	
	public void setArrowOnCountry(int c1, int c2)
	{
	}
	
	public void setArrowOnCountry(int c1, int c2[])
	{
	}
	
	public void setArrowOnCountry(int c1, int[] c2, boolean doubleArrow)
	{
	}
	
	public void setLoadText(String text)
	{
	}
	
	public int getFluxArmies()
	{
		return 0;
	}
	
	public void setFluxBox(int player)
	{
	}
	
	public void startUserTurn(Card[] cards)
	{
	}
	
	public void userMoveInArmies()
	{
	}
	
	public void doneMovingIn()
	{
	}
	
	public void cardsWereCashed()
	{
	}
	
	public void userChooseCountries()
	{
	}
	
	public void userPlaceInitialArmies()
	{
	}
	
	public void userAttackDraw()
	{
	}
	
	public void userAttackPhase()
	{
	}
	
	public void userEliminatedPlayer()
	{
	}
	
	public void flashContinent(int continent)
	{
	}

	public void startGame()
	{
		new Thread(this, "GameControllerHeadless").start();
	}
	
	public boolean cardsMode()
	{
		return false;
	}
	
	public void gameOver()
	{
		netBoss.promoteWinner();
		
		if (Lux.autoplay)
		{
			autoplayHandler();
		}
	}
	
	public void autoplayHandler()
	{
		 Runnable autoplayRunnable = new Runnable()
		 {
		 	public void run()
		 	{
				// With superfast set, the countdown is skipped and the next map is asked for at
				// once. Otherwise the loop sleeps 1 second 20 times and messages every client when
				// i is 0, 5, 10 and 15, giving 20, 15, 10 and 5 seconds. The players figure is
				// humans minus guest-only, over all humans.
				if (!PrefsCache.superfast)
				{
					for (int i=0; i<20; i++)
					{
						if (i%5 == 0)
						{
							netBoss.printToAll("tra: 3 :Autoplaygamewillstart: " +(20-i)+" :seconds: - "+(netBoss.getNumberOfHumans()-netBoss.getNumberOfGuestOnly())+"/"+netBoss.getNumberOfHumans()+" :players:");
						}
				       	
				       	 try
				       	 {
				       	 	Thread.sleep(1000);
				         }
				         catch (Exception e)
				         {
				         	// An interrupted sleep is only logged; the countdown carries on.
				         	debug("autoplay exception 83746");
				         }
					}		  
				}
						
		      	clickNextMap();		
		 	}
		};
		new Thread(autoplayRunnable, "Headless-Autoplay-runner").start();
	}
	
	public void run()
	{
		try {
	    	// On a non-Mac, non-Windows headless host with a scenario, a 3 second pause comes
	    	// before the world is built.
	    	if (PrefsCache.headless && !SS.isMacintosh && !SS.isWindows && ops.useScenario) {
				SS.debug("headless linux host wait for a sec");
				try {
					Thread.yield();
					Thread.sleep(3000);
					Thread.yield();
				} catch (Exception ex) { ex.printStackTrace(); }
			}
	    
		    world = new LuxWorld(this);
	    
		    try {
		    	new LoadBoard(this);
			} catch (Throwable e) {
				SS.debug("Lux -> a GameController failed to load his board. Kill him off");
				e.printStackTrace();
				ops.deleteRandomBoardFile();
				String boardName = null;
				if (ops != null) {
					boardName = ops.boardName();
				}
		    	kill();
				return;
			}
	    
	    
		    world.finishCreation();
	    
			gameIsOver = false;
	
	    	if (PrefsCache.headless && !SS.isMacintosh && !SS.isWindows) {
				SS.debug("headless linux host wait for a sec");
				try {
					Thread.yield();
					Thread.sleep(1000);
					Thread.yield();
				} catch (Exception ex) { ex.printStackTrace(); }
			}
		    new Thread(world, "LuxWorld").start();
	    
	    	doneCreation = true;
	    
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
