/*
 * Keeps per-player army, country and income totals for the board and recomputes them only when
 * needed. As an observer of the view manager, it hears owner and army changes and marks the
 * affected totals dirty. Each getter recounts from the world's countries when its dirty flag is
 * set, then clears the flag. All arrays have six slots, one per player index from 0 to 5. Calling
 * kill detaches the observer and drops the arrays, so it must be the last call.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.GameControllerAbstract;
import com.sellaza.lux.util.BoardHelper;
import com.sellaza.lux.util.CountryIterator;
import com.sellaza.lux.util.PlayerIterator;

import java.util.Date;

/*****************************
  class Stats
  Used by Lux classes to get quick stats.
  It observes changes to the board, and updates its numbers as needed.
*****************************/
public class Stats implements LuxObserver
{
   GameControllerAbstract control;
   /**
    * One flag per player, because army counts can go stale for a single player on their own.
    */
   private boolean armiesDirty[];
   private boolean ownedDirty;
   private boolean incomesDirty;


   private int[] armies;
   private int[] owned;
   private int[] incomes;

   /**
    * Holds -1 until gotoPlayer runs while the turn timer option is on.
    */
   private long turnTimerStart = -1;

   public Stats( GameControllerAbstract control )
   {
      this.control = control;
      int players = 6;
      armiesDirty = new boolean[players];
      for( int i = 0; i < players; i++ ) armiesDirty[i] = true;
      ownedDirty = true;
      incomesDirty = true;
      armies = new int[players];
      owned = new int[players];
      incomes = new int[players];
      control.viewManager.addObserver( this );
   }

   /**
    * Owner -1 means the country is left unowned, so there is no player whose army total needs
    * marking.
    */
   public synchronized void setCountryOwner( int countryCode, int ownerCode )
   {
      ownedDirty = true;
       incomesDirty = true;
      if( ownerCode == -1 ) return;
      armiesDirty[ownerCode] = true;
   }

   public synchronized void setCountryArmies( int countryCode, int armies )
   {
      // Reads the current owner from the world to find out whose army total went stale.
      int owner = control.world.countries[countryCode].getOwner();
      if( owner == -1 ) return;
      armiesDirty[owner] = true;
   }

   public void reset( )
   {
   }

   public void gotoPlayer( int playerID )
   {
       if( control.ops.useTurnTimer )
       {
           turnTimerStart = new Date().getTime();
       }
   }

   public void gameOver( String reason ) {}
   public void selectCountry( int country ) {}
   public void explode( int attackingCountry ) {}


   public synchronized int getArmies( int whichAgent )
   {
      // Sums the armies of every country this player owns, with PlayerIterator filtering by owner.
      if( armiesDirty[whichAgent] )
      {
         armies[whichAgent] = 0;
         CountryIterator iterator = new PlayerIterator( whichAgent, control.world.countries );
         while( iterator.hasNext() )
         {
            armies[whichAgent] += iterator.next().getArmies();
         }
         armiesDirty[whichAgent] = false;
      }
      return armies[whichAgent];
   }

   public synchronized int getOwned( int whichAgent )
   {
      if( ownedDirty )
      {
         countOwned();
      }
      return owned[whichAgent];
   }

   /**
    * Counts all players in one pass over the countries, skipping unowned ones (owner -1); with a
    * null country array every count stays 0.
    */
   private void countOwned( )
   {
      ownedDirty = true;
      for( int p = 0; p < owned.length; p++ )
      {
         owned[p] = 0;
      }

      Country[] countries = control.world.countries;
      if( countries != null )
      {
         for( int i = 0; i < countries.length; i++ )
         {
            int owner = countries[i].getOwner();
            if( owner != -1 )
            {
               owned[owner]++;
            }
         }
      }
      ownedDirty = false;
   }

   /**
    * Computes incomes for all players at once, refreshing owned counts first because the base
    * income depends on them.
    */
   public synchronized int getIncome( int whichAgent )
   {
      if( incomesDirty )
      {
         if( ownedDirty )
         {
            countOwned();
         }

         Country[] countries = control.world.countries;
         LuxWorld world = control.world;

         for( int p = 0; p < incomes.length; p++ )
         {
            if( owned[p] < 1 )
            {
               incomes[p] = 0;
            }
            else
            {
               // Add your regular country income
               incomes[p] = owned[p] / 3;
               // Applies a floor of 3: for example 7 countries gives 7/3 = 2, which is raised to
               // 3, while 14 countries gives 4.
               incomes[p] = Math.max( incomes[p], 3 );

               // Add in your continent scores
               for( int i = 0; i < world.getNumberOfContinents(); i++ )
               {
                  if( BoardHelper.playerOwnsContinent( p, i, countries ) )
                  {
                     incomes[p] += world.getContinentBonus( i );
                  }
               }
               // Applies the floor again after continent bonuses, so the final income is never
               // below 3 for a player who owns any country.
               incomes[p] = Math.max( incomes[p], 3 );
            }
            // A seat whose agent name is "Empty" gets no income, whatever it owns.
            if( "Empty".equals( world.getBoard().getAgentName( p ) ) )
            {
               incomes[p] = 0;
            }
         }
         incomesDirty = false;
      }
      return incomes[whichAgent];
   }

   public synchronized int getCards( int whichAgent )
   {
      // Returns 0 for a negative player index or before a world exists.
      if( whichAgent < 0 || control.world == null )
      {
         return 0;
      }
      else
      {
         return control.world.agentsCards[whichAgent].size();
      }
   }

   public void kill( )
   {
      if( control.viewManager != null )
      {
         control.viewManager.removeObserver( this );
      }
      control = null;
      owned = null;
      armies = null;
      incomes = null;
      armiesDirty = null;
   }

   /**
    * Lets outside code force a recount of incomes on the next getIncome call.
    */
   public void dirtyIncomes( )
   {
       incomesDirty = true;
   }
   public void dirtyArmies( int player )
   {
       armiesDirty[player] = true;
   }

   public long getTurnTimerStart( )
   {
       return turnTimerStart;
   }
}
