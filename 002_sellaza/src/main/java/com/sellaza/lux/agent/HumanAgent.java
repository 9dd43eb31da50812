/*
 * Acts as the LuxAgent for a human seat. It gives fixed identity strings and stores its seat ID
 * and board through setPrefs. Its decision callbacks only return fixed values or do nothing, so
 * the agent itself makes no choices. youWon picks a victory line either from messages stored in
 * preferences or from a built-in list.
 */
package com.sellaza.lux.agent;

import com.sellaza.lux.Board;
import com.sellaza.lux.Card;
import com.sellaza.tools.Prefs;

import java.util.Random;

public class HumanAgent implements LuxAgent
{
   Board board;
   int ID;

   public String name( )           { return "Human"; }
   public float  version( )        { return 1.0f; }
   public String description( )    { return "Human is the Lux's interface with human players."; }

   /**
    * Must run before youWon, which reads the player name from the stored board and ID.
    */
   public void setPrefs( int newID, Board theboard )
   {
      ID = newID;
      board = theboard;
   }
   /**
    * Returns -1 and does no work; no country choice comes from this object.
    */
   public int pickCountry( )             { return -1; }
   public int placeInitialArmy( )        { return -1; }

   public void cardsPhase(Card[] cards) { }

   public void placeInitialArmies( int numberOfArmies ) { }

   public void placeArmies( int numberOfArmies ) { }

   public void attackPhase() { }

   public int moveArmiesIn( int countryCodeAttacker, int countryCodeDefender )
   {
      return 1000000;
   }

   public void fortifyPhase( ) { }

   public String message( String message, Object data ) { return null; }


   //
   //  WIN MESSAGES!
   //  This is stuff you see when you humanAgent.youWon();
   //
   static String[] answers = {
   "I am Human, hear me roar",
   "Lux Long and Prosper!",
   "Welcome to Luxtopia",
   "Lux me baby, one more time",
   "It's your Lux, it's now or never",
   "Lux to the Twenty-First Century",
   "Lux like it's 1999",
   "Excellent. Now meet me in the Map Room",
   "You passed the Turing Test",
   "Congrats Human",
   "You're a credit to humanity",
   "You win! Now take off your pants",
   "You've got Luxtential, kid",
   "I dub thee Sir Luxer von Lux",
   "Knights of the Lux Table",
   "Look outside, you're king of the world",
   "You risk-ed it all and took it...all",
   "Win 10 more times and I'll tell you a secret",
   "You win! Now go to www.site.example",
   "Way to go, chump...I mean...chimp",
   "You sunk my battle-Lux",
   "MORTAL KOMBAT!",
   "bet you a sapling you can't win again",
   "You take a lickin' and keep on...Luxin'",
   "You get a degree in Luxology",
   "Like a virgin, Luxed for the very first time",
   "The Lux-addict is in my mind",
   "I Lux you were here",
   "Lux it or Lose it",
   "Welcome to the Luxchine",
   "I have become,\n comfortably Luxed",
   "It's too late to Lux the weight you used to need",
   "You're like that guy from American History Lux",
   "You're like that guy, you know, Malcom Lux?",
   "Speaking words of wisdom, Lux it be",
   "This week, on the Lux-philes...you win",
   "Lux like an Egyptian",
   "Blinded by the Lux",
   "You're high-class in borrowed Lux",
   "The cow says...Lux",
   "Is this the real life?\nIs this just Luxtasy?",
   "Caught in a Luxslide,\nNo escape from reality",
   "Oh the humanity!!!",
   "Keep on Luxin' in the Free World",
   "Captain of the SS Luxatron",
   "Lux... I am Your Father!"
   };

   public String youWon( )
   {
      Random rand = new Random();
      // The stored count says how many custom messages exist, stored under keys winMessage0 up to
      // winMessage(count-1).
      int number = Prefs.getInt( "winMessageNumber", 0 );
      if( number > 0 )
      {
         // There are custom messages
         String winningNick = Prefs.get( "winningMessagesNick", "" );
         // A blank nick applies the custom messages to every human winner, otherwise only to the
         // player whose name matches after trimming.
         if( "".equals(winningNick.trim()) || winningNick.trim().equals( board.getPlayerName( ID ) ) )
         {
            // No nick is set, or it matches this player, so use these messages.
            return Prefs.get( "winMessage" + rand.nextInt( number ), "I win!" ).replaceAll( "\\\\n", "\n" );
         }
      }

      // No custom messages for this user, use these canned responders.
      return answers[ rand.nextInt( answers.length ) ];
   }
}
