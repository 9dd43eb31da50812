/*
 * Board is the facade agents use to see and act on a game held by a LuxWorld. Moves such as
 * placing, attacking and fortifying are checked for null or bad counts, then passed to the world
 * by country code. Failures are printed rather than thrown, and callers get -1 or false. Country,
 * agent and continent-name arrays are set by the world until finished() makes the board read-only,
 * and kill() detaches it. The board also routes agent chat and emotes to the network, plays agent
 * sounds, and stores agent data in Prefs under an "agent_" prefix.
 */
package com.sellaza.lux;

import com.sellaza.lux.agent.LuxAgent;
import com.sellaza.lux.net.NetBoss;
import com.sellaza.lux.util.BoardHelper;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.PrefsCache;
import com.sellaza.widgets.SoundEffect;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.util.StringTokenizer;

public class Board
{
	private Country countries[];
	private LuxAgent agents[];
	private int[] agentCards;
	private boolean pickCountriesRandomly;
	private String contNames[];

	private LuxWorld world;
	/**
	 * Once true, setCountries, setAgents and setContinentNames ignore their calls; no shown code
	 * sets it back to false.
	 */
	private boolean finished = false;

	public Board(LuxWorld w)
	{
		world = w;
	}

	public boolean cashCards(Card c1, Card c2, Card c3)
	{
		return world.cashCards(c1, c2, c3);
	}

	/**
	 * A null country is reported with a stack dump and ignored; otherwise the call goes on by
	 * country code.
	 */
	public void placeArmies(int amount, Country c)
	{
		if (c == null)
		{
			System.out.println("ERROR in board.placeArmies() -> country==null");
			Thread.dumpStack();
			return;
		}
		placeArmies(amount, c.getCode());
	}

	public void placeArmies(int numberOfArmies, int code)
	{
		// Zero armies is a silent no-op and never reaches the world.
		if (numberOfArmies == 0) return;

		if (numberOfArmies < 0)
		{
			System.out.println("ERROR in board.placeArmies() -> numberOfArmies=" + numberOfArmies);
			Thread.dumpStack();
			return;
		}

		boolean success = world.placeArmies(numberOfArmies, code);
		// A refused placement is only logged, so the caller gets no signal that it failed.
		if (!success)
		{
			System.out.println("ERROR returned from board.placeArmies(). You don't own country " + code);
			Thread.dumpStack();
		}
	}

	public int attack(Country attacker, Country defender, boolean allOut)
	{
		// Returns -1 without calling the world if either country is null; otherwise it returns
		// whatever world.attack reports.
		if (attacker == null || defender == null)
		{
			System.out.println("board.attack -> (attacker == null || defender == null)");
			return -1;
		}
		return attack(attacker.getCode(), defender.getCode(), allOut);
	}

	public int attack(int attacker, int defender, boolean allOut)
	{
		return world.attack(attacker, defender, allOut);
	}

	public int fortifyArmies(int numberOfArmies, Country origin, Country destination)
	{
		if (origin == null || destination == null)
		{
			System.out.println("board.fortifyArmies -> (origin == null || destination == null)");
			return -1;
		}
		return fortifyArmies(numberOfArmies, origin.getCode(), destination.getCode());
	}

	public int fortifyArmies(int numberOfArmies, int origin, int destination)
	{
		// Zero or negative counts return -1 before the world is asked; origin and destination
		// codes are passed on unchecked.
		if (numberOfArmies <= 0)
		{
			System.out.println("board.fortifyArmies -> needs positive numberOfArmies (was sent " + numberOfArmies + ")");
			return -1;
		}
		return world.fortifyArmies(numberOfArmies, origin, destination);
	}

	// This is only for the LuxWorld to set the countries
	void setCountries(Country[] c)
	{
		// Calls after finished() are dropped silently, so LuxWorld must set everything before
		// finishing.
		if (!finished) countries = c;
	}

	// This is only for the LuxWorld to set the agents
	void setAgents(LuxAgent[] a)
	{
		if (!finished) agents = a;
	}

	public void setContinentNames(String[] o)
	{
		if (!finished) contNames = o;
	}

	// Turn the board into a read-only thing.
	public void finished()
	{
		finished = true;
	}

	// Returns a copy of the country array
	public Country[] getCountries()
	{
		// A shallow copy: callers cannot replace entries in the board's own array, but they share
		// the same Country objects.
		Country[] copy = new Country[countries.length];
		for (int i = 0; i < countries.length; i++)
			copy[i] = countries[i];
		return copy;
	}

	public int getNumberOfCountries()
	{
		return countries.length;
	}

	public int getNumberOfContinents()
	{
		// With countries in continents 0 to 5, max ends at 5 and the method returns 6; with no
		// countries it returns 1.
		int max = 0;
		for (int i = 0; i < getNumberOfCountries(); i++)
			max = Math.max(max, countries[i].getContinent());
		max++; // The max index is 1 less than the size of the array.
		return max;
	}

	public int getContinentBonus(int continent)
	{
		return world.getContinentBonus(continent);
	}

	public String getContinentName(int continent)
	{
		return contNames[continent];
	}

	public int getNumberOfPlayers()
	{
		return agents.length;
	}

	public int getNumberOfPlayersLeft()
	{
		int count = 0;
		// A null agents array, for example after kill(), gives 0 instead of throwing.
		if (agents == null)
		{
			System.out.println("oops in Board.getNumberOfPlayersLeft -> agents is null 65422211");
			return count;
		}

		for (int i = 0; i < agents.length; i++)
		{
			// Each agent index is used as the player number, so agent order must match player
			// numbering.
			if (BoardHelper.playerIsStillInTheGame(i, countries)) count++;
		}
		return count;
	}

	public int getPlayerIncome(int player)
	{
		return world.calculatePlayerIncome(player);
	}

	public String getPlayerName(int player)
	{
		return world.getPlayerName(player);
	}

	public String getAgentName(int player)
	{
		// Out-of-range or missing players give "no_player" instead of an exception.
		if (player < 0 || agents == null || player >= agents.length) return "no_player";
		return agents[player].name();
	}

	public int getPlayerCards(int player)
	{
		return world.control.stats.getCards(player);
	}

	public int getNextCardSetValue()
	{
		return world.getNextCardSetValue();
	}

	public String getMapTitle()
	{
		return world.control.ops.boardTitle();
	}

	public boolean tookOverACountry()
	{
		return world.tookOverACountry();
	}

	public boolean useCards()
	{
		return world.control.ops.useCards;
	}

	public boolean transferCards()
	{
		return world.control.ops.cardTransfer;
	}

	public boolean immediateCash()
	{
		return world.control.ops.immediateCardCash;
	}

	public String toString()
	{
		String str;
		// Builds one tab-separated row per country, using its array index as the country number.
		str = "";
		str += "Country #\t\tContinent\t\tOwner\t\tArmies\n";

		for (int i = 0; i < getNumberOfCountries(); i++)
		{
			str += "\t";
			str += i;
			str += "\t\t\t";
			str += countries[i].getContinent();
			str += "\t\t\t";
			str += countries[i].getOwner();
			str += "\t\t\t";
			str += countries[i].getArmies();
			str += "\n";
		}

		return str;
	}

	void kill(LuxWorld w)
	{
		// Only the owning world may detach the board; afterwards world, agents and countries are
		// all null.
		if (world == w)
		{
			world = null;
			agents = null;
			countries = null;
		} else
		{
			System.out.println("Someone not allowed tried to kill the board");
		}
	}

	public boolean playAudioAtURL(final String audioURL)
	{
		if (audioURL == null)
		{
			System.out.println("Board.playAudio() was called with audioURL == null");
			return false;
		}

		// Plays only when the global sound setting is on and the "soundAgents" pref, true by
		// default, allows it.
		if (PrefsCache.useSound && Prefs.getBoolean("soundAgents", true))
		{
			try
			{
				// Playback runs on its own thread so the agent does not wait; errors there are
				// only printed, and true means just that the thread started.
				Thread t = new Thread()
				{
					public void run()
					{

						try
						{
							SoundEffect.play(new URL(audioURL));
						} catch (Throwable t)
						{
							System.out.println(t + " caught while playing audio for an agent");
						}
					}
				};
				t.start();
			} catch (Exception e)
			{
				System.out.println("Board.playAudio() caught an exception (" + e + "). Perhaps the game hasn't started yet.");
				return false;
			}

			return true;
		}

		return false;
	}

	public boolean sendChat(String message, LuxAgent source)
	{
		if (message == null)
		{
			System.out.println("Board.sendChat() was called with message == null");
			return false;
		}

		// Interdict messages starting with a slash.
		if (message.startsWith("/") || message.startsWith("\\"))
		{
			System.out.println("Board.sendChat() was called with a message that starts with '/' or '\', which is not allowed");
			return false;
		}

		try
		{
			NetBoss n = world.control.netBoss;
			if (n == null) return false;
			// A gamePhase of -1 is treated as the game not having started yet.
			if (world.gamePhase == -1)
			{
				System.out.println("Board.sendChat() was called before the game has started");
				return false;
			}

			// The sender is the player that the world links to this agent; a null name means no
			// message is sent.
			String fromPlayerName = world.getPlayerName(source);
			if (fromPlayerName == null) return false;

			n.sendAiChat(message, fromPlayerName, source.name());
		} catch (Exception e)
		{
			System.out.println("Board.sendChat() caught an exception (" + e + "). Perhaps the game hasn't started yet.");
			return false;
		}

		return true;
	}

	public boolean sendChat(String message)
	{
		if (message == null)
		{
			System.out.println("Board.sendChat() was called with message == null");
			return false;
		}

		// Interdict messages starting with a slash.
		if (message.startsWith("/") || message.startsWith("\\"))
		{
			System.out.println("Board.sendChat() was called with a message that starts with '/' or '\', which is not allowed");
			return false;
		}

		try
		{
			NetBoss n = world.control.netBoss;
			if (n == null) return false;
			if (world.gamePhase == -1)
			{
				System.out.println("Board.sendChat() was called before the game has started");
				return false;
			}

			// Discover the caller
			StringWriter stringWriter = new StringWriter();
			// Captures the current call stack as text so the calling class can be named without
			// the caller passing itself.
			new Throwable().printStackTrace(new PrintWriter(stringWriter));
			String throwableFull = stringWriter.toString();
			StringTokenizer stackTokenizer = new StringTokenizer(throwableFull, "\n");

			stackTokenizer.nextToken(); // First two will be java.lang.Throwable and this from line.
			stackTokenizer.nextToken();

			// The third line is the frame of whoever called sendChat.
			String temp = stackTokenizer.nextToken();

			// For "\tat com.example.MyAgent.takeTurn(MyAgent.java:10)", caller is
			// "com.example.MyAgent.takeTurn", then callerClass is "com.example.MyAgent", trimmed
			// to "MyAgent".
			String caller = temp.substring(temp.indexOf("at ") + 3, temp.lastIndexOf("("));
			String callerClass = caller.substring(0, caller.lastIndexOf("."));
			int index = callerClass.lastIndexOf(".");
			if (index != -1) callerClass = callerClass.substring(index + 1);

			// The class name stands in as the sender, and no agent name is given.
			n.sendAiChat(message, callerClass, null);
		} catch (Exception e)
		{
			System.out.println("Board.sendChat() caught an exception (" + e + "). Perhaps the game hasn't started yet.");
			return false;
		}

		return true;
	}

	public boolean sendEmote(String message)
	{
		if (message == null)
		{
			System.out.println("Board.sendChat() was called with message == null");
			return false;
		}

		// Interdict messages starting with a slash.
		if (message.startsWith("/") || message.startsWith("\\"))
		{
			System.out.println("Board.sendChat() was called with a message that starts with '/' or '\', which is not allowed");
			return false;
		}

		try
		{
			NetBoss n = world.control.netBoss;
			if (n == null) return false;
			if (world.gamePhase == -1)
			{
				System.out.println("Board.sendChat() was called before the game has started");
				return false;
			}

			// Discover the caller
			StringWriter stringWriter = new StringWriter();
			new Throwable().printStackTrace(new PrintWriter(stringWriter));
			String throwableFull = stringWriter.toString();
			StringTokenizer stackTokenizer = new StringTokenizer(throwableFull, "\n");

			stackTokenizer.nextToken(); // First two will be java.lang.Throwable and this from line.
			stackTokenizer.nextToken();

			String temp = stackTokenizer.nextToken();

			// Same stack parsing as sendChat(String); the third line names the calling class.
			String caller = temp.substring(temp.indexOf("at ") + 3, temp.lastIndexOf("("));
			String callerClass = caller.substring(0, caller.lastIndexOf("."));
			int index = callerClass.lastIndexOf(".");
			if (index != -1) callerClass = callerClass.substring(index + 1);

			// Sent as an emote rather than a chat line.
			n.sendAiEmote(message, callerClass, null);
		} catch (Exception e)
		{
			System.out.println("Board.sendChat() caught an exception (" + e + "). Perhaps the game hasn't started yet.");
			return false;
		}

		return true;
	}

	public boolean sendEmote(String message, LuxAgent source)
	{
		if (message == null)
		{
			System.out.println("Board.sendEmote() was called with message == null");
			return false;
		}

		// Interdict messages starting with a slash.
		if (message.startsWith("/") || message.startsWith("\\"))
		{
			System.out.println("Board.sendEmote() was called with a message that starts with '/' or '\', which is not allowed");
			return false;
		}

		try
		{
			NetBoss n = world.control.netBoss;
			if (n == null) return false;

			if (world.gamePhase == -1)
			{
				System.out.println("Board.sendEmote() was called before the game has started");
				return false;
			}

			String fromPlayerName = world.getPlayerName(source);
			if (fromPlayerName == null) return false;

			// Like sendChat(message, source), but sent as an emote under the player's name and
			// agent name.
			n.sendAiEmote(message, fromPlayerName, source.name());
		} catch (Exception e)
		{
			System.out.println("Board.sendChat() caught an exception (" + e + "). Perhaps the game hasn't started yet.");
			return false;
		}

		return true;
	}

	public static String getAgentPath()
	{
		// Agents folder inside the desktop support folder, ending with a separator so file names
		// can be appended.
		return DesktopTool.supportFolderPath() + "Agents" + File.separator;
	}

	public String storageGet(String key, String def)
	{
		// Keys share the app's Prefs, so each is prefixed: key "wins" is stored as "agent_wins".
		return Prefs.get("agent_" + key, def);
	}

	public boolean storageGetBoolean(String key, boolean def)
	{
		return Prefs.getBoolean("agent_" + key, def);
	}

	public int storageGetInt(String key, int def)
	{
		return Prefs.getInt("agent_" + key, def);
	}

	public float storageGetFloat(String key, float def)
	{
		return Prefs.getFloat("agent_" + key, def);
	}

	public void storagePut(String key, String data)
	{
		Prefs.put("agent_" + key, data);
	}

	public void storagePutBoolean(String key, boolean data)
	{
		Prefs.putBoolean("agent_" + key, data);
	}

	public void storagePutInt(String key, int data)
	{
		Prefs.putInt("agent_" + key, data);
	}

	public void storagePutFloat(String key, float data)
	{
		Prefs.putFloat("agent_" + key, data);
	}

	public void storageRemoveKey(String key)
	{
		Prefs.remove("agent_" + key);
	}

	public LuxAgent getAgentInstance(String name)
	{
		// The lookup is done by SSClassLoader.getAgentNamed with the given name.
		return SSClassLoader.getAgentNamed(name);
	}

	public String getCardProgression()
	{
		// Returns the progression text for the game's card sequence code, or "0" when cards are
		// off.
		if (useCards()) return CardSequence.sequences[world.control.ops.cardSequenceCode];
		return "" + 0;
	}

	/**
	 * The number of times so far that cards have been cashed for armies.
	 */
	public int getCardCashesPerformed()
	{
		return world.control.ops.cardSequence.getCardCashesPerformed();
	}

	/**
	 * Get the value of the Nth set of cards turned in for armies.
	 * 
	 * @return The value of the nth card cash.
	 */
	public int getNthCardCashValue(int nth)
	{
		return world.control.ops.cardSequence.getNthCardCashValue(nth);
	}

	/**
	 * How much continent bonus will increase by next proceedural call.
	 */
	public int getContinentIncrease()
	{
		return world.control.ops.continentSequence.intIncrease();
	}

	/**
	 * Number of seconds remaining in the current turn.
	 * 
	 * @return number of seconds remaining.
	 */
	public int getTurnSecondsLeft()
	{
		return world.control.getTurnSecondsLeft();
	}

	/**
	 * The number of turns that have passed in this game.
	 */
	public int getTurnCount()
	{
		// Reads the world's gameRound counter directly.
		return world.gameRound;
	}

	/**
	 * Check if this game is using the scenario option.
	 */
	public boolean useScenario()
	{
		return world.control.ops.useScenario;
	}

	/**
	 * The folder where saved maps are stored.
	 */
	public String getMapPath()
	{
		// Saved custom maps live under Boards/Saved in the support folder, with a trailing
		// separator.
		return DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator;
	}
}
