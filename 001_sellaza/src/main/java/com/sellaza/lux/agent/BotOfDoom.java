/*
 * Lux agent that chooses starting countries, cashes cards, places armies, attacks, fortifies and
 * answers chat. placeArmies builds state that attackPhase and helpers read later in the same turn:
 * the kill plan in toKillPlayer, planArrows, planWeights and placedToKill, and per-country
 * reservations in contArmies and contGoals. Static fields such as continentClaims, teamingOff and
 * sentFarmRequest are shared by every instance in the JVM, which lets several copies coordinate
 * continent claims and teaming. Route searches keep each path as an array with the newest country
 * first. Every attack sets moveInMemory beforehand because moveArmiesIn returns it to decide how
 * many armies advance.
 */
package com.sellaza.lux.agent;

import com.sellaza.lux.Board;
import com.sellaza.lux.Card;
import com.sellaza.lux.Country;
import com.sellaza.lux.util.ArmiesIterator;
import com.sellaza.lux.util.BoardHelper;
import com.sellaza.lux.util.ClusterBorderIterator;
import com.sellaza.lux.util.ContinentIterator;
import com.sellaza.lux.util.CountryIterator;
import com.sellaza.lux.util.CountryPathStack;
import com.sellaza.lux.util.CountryRoute;
import com.sellaza.lux.util.NeighborIterator;
import com.sellaza.lux.util.PlayerIterator;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * Agent logic built on SmartAgentBase; board, countries, numCountries, numContinents, ID and
 * moveInMemory are not declared here and are used from the base class throughout.
 */
public class BotOfDoom extends SmartAgentBase {

    // Variables to record the state of this bot.
    int turnNumber = 0;
    boolean killingAPlayer = false;
    /**
     * Checksum of the current map, computed in setPrefs; map-specific branches compare it with ==
     * against the constants below.
     */
    double mapsum;
    /**
     * Seeded from the clock in setPrefs and used for random picks, random borders and taglines.
     */
    Random rand;
    /**
     * Set after the first cooperative chat line, so sendCooperativeMessage speaks only once per
     * instance.
     */
    boolean sentCooperativeMessage = false;
    boolean sentBrokeContinentMessage[] = null;
    /**
     * Checksum values of particular maps, matched exactly against mapsum; only CLASSIC_RISK and
     * AFRIKA_KORPS are compared in this class.
     */
    final double CLASSIC_RISK = 30587.652000000053;
    final double ASSAULT      = 328515.6600000003;
    final double CASTLE_SI    = 359852.53999999975;
    final double SCALUXTRIC   = 13941.069000000003;
    final double AFRIKA_KORPS = 120255.68299999992;
    /**
     * Claimed continents indexed by continent, holding the claiming player's ID or -1. It is
     * static, so all instances read and write one array: a claim made by one copy blocks the
     * others in canTakeContinent and shapes isValidCardAttack and fortifyPhase.
     */
    static int continentClaims[] = null;
    /**
     * Static, so at most one farm request goes out across all instances until the next setPrefs
     * call clears it.
     */
    static boolean sentFarmRequest = false;
    /**
     * Static switch set by the team off and team on chat commands; while true, isAllied only
     * counts ourselves and helpingAllies returns false.
     */
    static boolean teamingOff = false;
    /**
     * Static and never cleared here, so the chat-command announcement is made once per JVM, by
     * whichever instance places armies first under its own name.
     */
    static boolean announcementsMade = false;

    // Performance tracking variables
    long turnStart;

    // Info about what this player's immediate goals are
    int toKillPlayer;
    ArrayList attackRoutes = new ArrayList();
    /**
     * Set by placeArmies when a kill plan was placed; attackPhase executes the plan while it is
     * true.
     */
    boolean placedToKill;
    /**
     * Attack arrows from placeToKill: planArrows[from][to] is 1 for an attack in the plan and -1
     * otherwise.
     */
    int planArrows[][];
    /**
     * Armies each country needs for the kill plan, from findPlanWeights and then scaled up in
     * placeToKill.
     */
    int planWeights[];
    int expectedCasualties;
    /**
     * Per country: the armies placed this turn by placeArmiesToTakeCont and the continent they are
     * meant for (-1 if none); canCountryBeUsedToTakeOverContinent reads them to keep those armies
     * for that continent.
     */
    int contArmies[], contGoals[];

    // DEBUG
    boolean disp = false;

    // While set, continent breaking only uses cheap routes and fortification
    // pulls threatened armies back onto our continent borders
    boolean beCautious = true;

    void printTimeSince(long time) {
    }

    // Declare the name of this element
    //
    public String name() {
        return "BotOfDoom";
    }

    // Provide a brief description of this element.
    //
    public String description() {
        return "A cunning, world-conquering duck. Version 3.1 fixes the bug that was "
                + "causing BotOfDoom to periodically hang Lux. It also includes some "
                + "other improvements.";
    }

    // Report the version of this element.
    //
    public float version() {
        return 3.1f;
    }

    /**
     * Called once, as soon as the player is added to a game. Tells the player
     * what ID it is, and other set up information.
     */
    public void setPrefs(int ID, Board b) {
        // Runs before the rest of setup, which reads inherited fields such as numContinents,
        // numCountries and countries.
        super.setPrefs(ID, b);
        sentFarmRequest = false;
        // The static array is only reallocated when the continent count changes, so instances on
        // the same map share one array.
        if (continentClaims == null || continentClaims.length != numContinents) {
            continentClaims = new int[numContinents];
        }
        // Every instance clears all claims here, including claims that an instance added earlier
        // has already made.
        for (int a = 0; a < numContinents; a++) {
            continentClaims[a] = -1;
        }

        rand = new Random(new Date().getTime());
        sentBrokeContinentMessage = new boolean[numContinents];
        for (int a = 0; a < numContinents; a++) {
            sentBrokeContinentMessage[a] = false;
        }

        // Checksum used to recognise particular maps
        mapsum = 0.0;
        // The weighted sum of country count, continent count, bonuses and adjacency lists
        // identifies a map. Because it is compared with == and floating-point addition depends on
        // order, the factors and the order of these additions must stay as they are or the map
        // constants stop matching.
        mapsum += 1.592 * this.board.getNumberOfCountries();
        mapsum += 8.483 * this.board.getNumberOfContinents();
        for (int i = 0; i < numContinents; i++) {
            mapsum += i * 1.239 * this.board.getContinentBonus(i);
        }
        for (int i = 0; i < numCountries; i++) {
            // Each adjacency list adds its length times the country index, plus a weighted sum of
            // its neighbour codes.
            Country[] adjList = countries[i].getAdjoiningList();
            mapsum += adjList.length * i * 3.487;
            for (int j = 0; j < adjList.length; j++) {
                mapsum += 4.839 * adjList[j].getCode();
            }
        }
    }

    /**
     * Prints to standard output prefixed with our player name; used to trace why a country was
     * picked.
     */
    protected void debug(String output) {
        System.out.println("" + board.getPlayerName(ID) + " says: " + output);
    }

    /**
     * Called during the initial country selection. Returns the code of the
     * country to pick.
     */
    public int pickCountry() {
        // Picks in order: finish securing a claimed continent, claim a new continent with the
        // fewest borders, fill our claimed continents, block an opponent close to a continent,
        // move toward our claim, else random. Claims written here go into the shared
        // continentClaims, so other instances see them on their next pick.
        int contsAlreadyOwned = 0;
        int contsPresent = 0;
        // Counts bonus continents and our own claims in one pass, returning early if a claimed
        // continent is not yet secure, meaning not full and we do not hold more of it than
        // everyone else combined.
        for (int i = 0; i < numContinents; i++) {
            if (board.getContinentBonus(i) > 0) {
                contsPresent++;
            }
            if (continentClaims[i] == ID) {
                contsAlreadyOwned++;
                if (!continentIsSecure(i)) {
                    debug("picking country to secure " + board.getContinentName(i));
                    return pickCountryInContinent(i);
                }
            }
        }
        // Target claim count is bonus continents divided by players, at least 1: 6 bonus
        // continents and 4 players give 1, with 2 players it is 3.
        if (contsAlreadyOwned < Math.max(contsPresent / board.getNumberOfPlayers(), 1)) {
            // Try to find a cont we can hold
            int bestCont = -1;
            int minBorderLength = 1000000;
            // Fewest border countries wins; only unclaimed continents with a positive bonus are
            // eligible.
            for (int i = 0; i < numContinents; i++) {
                int contBordLength = BoardHelper.getContinentBorders(i, countries).length;
                if (board.getContinentBonus(i) > 0 && contBordLength < minBorderLength
                        && continentClaims[i] == -1) {
                    bestCont = i;
                    minBorderLength = contBordLength;
                }
            }
            if (bestCont != -1) {
                continentClaims[bestCont] = ID;
                debug("claiming and picking in " + board.getContinentName(bestCont));
                return pickCountryInContinent(bestCont);
            }
        }
        // If we haven't consolidated our hold over a continent... do that
        for (int i = 0; i < numContinents; i++) {
            // Keeps picking inside a claimed continent until no country in it is unowned.
            if (continentClaims[i] == ID && !continentIsFull(i)) {
                debug("consoldiating our hold on " + board.getContinentName(i));
                return pickCountryInContinent(i);
            }
        }
        // Try to keep any other player from getting a continent
        for (int i = 0; i < numContinents; i++) {
            // A non-allied opponent is blocked when it holds at least half of a bonus continent
            // that is not yet full (integer half, so 3 of a 7-country continent) and no other
            // player owns any country there.
            if (board.getContinentBonus(i) > 0 && !continentIsFull(i)) {
                int contSize = BoardHelper.getContinentSize(i, countries);
                for (int j = 0; j < board.getNumberOfPlayers(); j++) {
                    if (!isAllied(j) && j != ID
                            && getPlayerCountriesInContinent(j, i) >= contSize / 2
                            && getEnemyCountriesInContinent(j, i) == 0) {
                        debug("frustrating " + board.getPlayerName(j) + "'s attempt"
                                + " to take" + board.getContinentName(i));
                        return pickCountryInContinent(i);
                    }
                }
            }
        }

        // (place in the ballpark of a country we own)
        int minDist = 1000000;
        int bestCode = -1;
        for (int i = 0; i < numContinents; i++) {
            if (continentClaims[i] == ID) {
                // The returned path starts with the unowned country found, so ar[0] is the pick
                // and ar.length measures the distance; the shortest over all our claims wins.
                int ar[] = closestUnownedCountryToCont(i);
                if (ar.length < minDist) {
                    minDist = ar.length;
                    bestCode = ar[0];
                }
            }
        }
        if (bestCode != -1) {
            debug("Picking country near claimed continent: "
                    + countries[bestCode].getName());
            return bestCode;
        }

        // just pick at random
        debug("picking random country");
        // Fallback when nothing above applies: any country code from 0 to numCountries - 1.
        return rand.nextInt(numCountries);
    }

    /**
     * Searches outward from every border country of cont at once, each stacked entry carrying the
     * running army total along its path, until it pops a country whose owner is -1, meaning
     * unowned. Returns that path with the unowned country first and the border country last, or
     * null if the search runs out of countries.
     */
    protected int[] closestUnownedCountryToCont(int cont) {
        int cost = 0;
        int ally = -1;
        // Each country is stacked at most once, because visited is set when a country is pushed
        // rather than when it is popped.
        boolean visited[] = new boolean[countries.length];
        for (int i = 0; i < countries.length; i++) {
            visited[i] = false;
        }

        CountryPathStack stack = new CountryPathStack();
        int borders[] = BoardHelper.getContinentBorders(cont, countries);
        for (int i = 0; i < borders.length; i++) {
            int borderCode = borders[i];
            cost = 0;
            int[] history = new int[1];
            history[0] = borderCode;
            visited[borderCode] = true;
            // Every border starts with cost 0 and a one-element history, so a border that is
            // itself unowned comes back as a one-element path.
            stack.pushWithValueAndHistory(countries[borders[i]], cost, history);
        }

        // Get the one with the lowest army count, adjust its neighbors..
        do {
            cost = stack.topValue();
            int[] history = stack.topHistory();
            int index = stack.pop();
            if (countries[index].getOwner() == ally) {
                return history;
            }
            Country[] neighbors = countries[index].getAdjoiningList();
            for (int i = 0; i < neighbors.length; i++) {
                if (visited[neighbors[i].getCode()] == false) {
                    // The new history puts the neighbour first and copies the old path after it,
                    // so the array grows toward its starting border at the end.
                    int[] newArray = new int[history.length + 1];
                    newArray[0] = neighbors[i].getCode();
                    for (int j = 1; j < newArray.length; j++) {
                        newArray[j] = history[j - 1];
                    }
                    stack.pushWithValueAndHistory(neighbors[i],
                            (neighbors[i].getArmies() + cost), newArray);
                    visited[neighbors[i].getCode()] = true;
                }
            }
        } while (stack.isEmpty() == false);

        System.out.println("ERROR in cheapestRouteFromOwnerToCont->can't pop");
        return null;

    }

    /**
     * Counts the continent's countries owned by player.
     */
    protected int getPlayerCountriesInContinent(int player, int cont) {
        int count = 0;
        ContinentIterator i = new ContinentIterator(cont, countries);
        while (i.hasNext()) {
            Country nextCountry = i.next();
            if (nextCountry.getOwner() == player) {
                count++;
            }
        }
        return count;
    }

    /**
     * Counts the continent's countries owned by anyone other than player, ignoring unowned ones
     * whose owner is -1.
     */
    protected int getEnemyCountriesInContinent(int player, int cont) {
        int count = 0;
        ContinentIterator i = new ContinentIterator(cont, countries);
        while (i.hasNext()) {
            Country nextCountry = i.next();
            int owner = nextCountry.getOwner();
            if (owner != player && owner != -1) {
                count++;
            }
        }
        return count;
    }

    /**
     * True once no country in the continent is unowned; this holds even when other players own all
     * of it.
     */
    protected boolean continentIsFull(int cont) {
        ContinentIterator i = new ContinentIterator(cont, countries);
        while (i.hasNext()) {
            Country nextCountry = i.next();
            if (nextCountry.getOwner() == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * A full continent counts as secure whoever owns it; otherwise the player needs more countries
     * there than all other owners combined, unowned countries not counted.
     */
    protected boolean continentIsSecure(int cont) {
        if (continentIsFull(cont)) {
            return true;
        }
        return (getPlayerCountriesInContinent(ID, cont)
                > getEnemyCountriesInContinent(ID, cont));
    }

    /**
     * Called when it is your turn to cash cards. The Cards in your hand are
     * handed to the bot for inspection.
     *
     * @see Card
     * @param cards A Card[] containing the Cards in your hand.
     */
    public void cardsPhase(Card[] cards) {
        // Figure out whether it is better to put them in now or hold out for
        // more, based on how many players are left and how strong we are.

        boolean progressionWorthSaving = true;

        // Saving for a bigger set is the default; any one of the checks below turns saving off.
        int goleToUse = board.getNextCardSetValue();
        // With three or fewer players left the cards are cashed.
        if (board.getNumberOfPlayersLeft() <= 3) {
            progressionWorthSaving = false;
        }
        // Also cash when the next set alone is worth more than all our armies.
        if (goleToUse > BoardHelper.getPlayerArmies(ID, countries)) {
            progressionWorthSaving = false;
        }
        int numPlayersWeAreAheadOf = 0;
        // Counts every seat, including eliminated players with no armies, so they count as players
        // we are ahead of.
        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            if (BoardHelper.getPlayerArmies(i, countries) < BoardHelper.getPlayerArmies(ID, countries)) {
                numPlayersWeAreAheadOf++;
            }
        }
        // Cash when we lead fewer than half of the remaining players; with 5 left, 5 / 2 = 2, so
        // we must lead at least 2 to keep saving.
        if (numPlayersWeAreAheadOf < board.getNumberOfPlayersLeft() / 2) {
            progressionWorthSaving = false;
        }

        // In consolidation mode cards are cashed once turnNumber has passed 5.
        if (shouldConsolidate() && turnNumber > 5) {
            progressionWorthSaving = false;
        }

        // More than 5 cards are always cashed. Card.getBestSet may find no set, in which case
        // nothing is cashed.
        if (!progressionWorthSaving || cards.length > 5) {
            // We can cash the cards
            Card[] bestCardSet = Card.getBestSet(cards, ID, countries);
            if (bestCardSet != null) {
                board.cashCards(bestCardSet[0], bestCardSet[1], bestCardSet[2]);
            }
        }

    }

    /**
     * Returns how many armies to move into a conquered country, as set in
     * moveInMemory before the attack.
     */
    public int moveArmiesIn(int numberLeft, int countryLeftWith) {
        // Ignores both arguments; each attack in this class sets moveInMemory first, using 1000000
        // to advance as many armies as possible, 0 for as few as possible, and a count in between
        // for partial moves.
        return moveInMemory;
    }

    /**
     * Chooses the opponent to eliminate this turn into toKillPlayer, or -1. dislike = nextSetValue
     * * cards / 3 - armies - countries, plus half our available armies unless teaming and the
     * player is an ally. Example: set value 10, 4 cards, 12 armies, 5 countries, 8 available: 40 /
     * 3 = 13, then 13 - 12 - 5 + 4 = 0.
     */
    void setToKillPlayer(int armiesAvailFromCard) {
        int mostHatedPlayer = -1;
        int bestDislike = -100000;
        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            // How much do we hate/fear this player
            if (i != ID && BoardHelper.playerIsStillInTheGame(i, countries)) {
                int dislike = 0;
                if (helpingAllies() && isAllied(i)) {
                    dislike = board.getNextCardSetValue() * board.getPlayerCards(i) / 3
                            - BoardHelper.getPlayerArmies(i, countries)
                            - BoardHelper.getPlayerCountries(i, countries);
                } else {
                    dislike = board.getNextCardSetValue() * board.getPlayerCards(i) / 3
                            - BoardHelper.getPlayerArmies(i, countries)
                            - BoardHelper.getPlayerCountries(i, countries)
                            + (armiesAvailFromCard / 2);
                }
                if (dislike > bestDislike) {
                    bestDislike = dislike;
                    mostHatedPlayer = i;
                }
            }
        }
        toKillPlayer = -1;
        // The top score is used only if it beats minus a quarter of our armies: with 40 armies it
        // must exceed -10, so the 0 above qualifies.
        if (bestDislike > -BoardHelper.getPlayerArmies(ID, countries) / 4) {
            toKillPlayer = mostHatedPlayer;
        }
    }

    boolean highCardGame() {
        String prog = board.getCardProgression();
        if (prog.equals("5, 10, 15...") || prog.equals("4, 6, 8, 10, 15, 20...")) {
            return true;
        }
        return false;
    }

    /**
     * Plans the elimination of toKillPlayer and, if worthwhile, places the armies for it and
     * returns true; attackPhase then runs executePlan on planArrows and planWeights. For each of
     * his connected clusters it chooses a launch country and a path into the cluster, then a
     * take-over plan across the cluster. It returns false without placing if a cluster cannot be
     * reached, the armies needed exceed armiesAvailFromCard, or the card balance says to wait.
     */
    boolean placeToKill(int armiesAvailFromCard) {
        Vector playerClusters[] = getPlayerClusters(toKillPlayer);
        int clusterArmies[] = new int[playerClusters.length];
        // lineSet marks countries the path search may not enter: all of his cluster countries
        // first, then each chosen path and cluster as it is planned.
        boolean lineSet[] = new boolean[numCountries];
        int bestDefendValue[] = new int[playerClusters.length];
        planArrows = new int[numCountries][numCountries];
        planWeights = new int[numCountries];
        // defendGoals holds, for countries already in the plan, the strength they offer as a
        // launch point (-1 means not in the plan); later clusters may start from them.
        int defendGoals[] = new int[numCountries];

        // Init variables
        for (int i = 0; i < numCountries; i++) {
            defendGoals[i] = -1;
            lineSet[i] = false;
            planWeights[i] = -1;
            for (int j = 0; j < numCountries; j++) {
                planArrows[i][j] = -1;
            }
        }

        // Set up the goals for each cluster
        for (int i = 0; i < playerClusters.length; i++) {
            clusterArmies[i] = 0;

            // Also sums each cluster's armies, the strength that must be overcome.
            for (int j = 0; j < playerClusters[i].size(); j++) {
                lineSet[((Integer) (playerClusters[i].get(j))).intValue()] = true;
                clusterArmies[i] += countries[((Integer) (playerClusters[i].get(j))).intValue()].getArmies();
            }
        }
        for (int i = 0; i < playerClusters.length; i++) {
            Vector cluster = playerClusters[i];

            int smallestLine = 100000;
            int smallestDefendValue = 100000;
            int smallestArray[] = null;
            // Tries every possible launch country j against every member of the current cluster.
            for (int j = 0; j < numCountries; j++) {
                // Find a country we can use to attack here
                int totalGuard = defendGoals[j];
                // For our own countries without a goal, totalGuard is armies - 1 because
                // defendGoals is -1.
                if (countries[j].getOwner() == ID) {
                    totalGuard += countries[j].getArmies();
                }

                // Only our own countries or countries already on the plan may launch.
                if (defendGoals[j] == -1 && countries[j].getOwner() != ID) {
                    continue;
                }
                // Skips launch points that are too weak: the guard must exceed the cluster's
                // armies minus what we can still place.
                if (totalGuard <= clusterArmies[i] - armiesAvailFromCard) {
                    continue;
                }
                // j is opened for its own search and closed again after the inner loop.
                lineSet[j] = false;
                for (int k = 0; k < cluster.size(); k++) {
                    boolean visited[] = new boolean[numCountries];
                    for (int x = 0; x < numCountries; x++) {
                        // A copy per search because the search marks entries visited; the target
                        // cluster country is opened in the copy.
                        visited[x] = lineSet[x];
                    }
                    visited[((Integer) (cluster.get(k))).intValue()] = false;
                    // Excluding our ID means the path crosses only other players' countries; it
                    // comes back with the target first and j last.
                    int array[] = easyCostBetweenCountriesExcludingArrayExcludingOwner(
                            j, ((Integer) (cluster.get(k))).intValue(), visited, ID, countries);
                    if (array != null) {
                        Vector defendArray = new Vector();
                        // Walks from j toward the target and stops at the first of his countries
                        // after j; since all his other countries are closed, that is the target.
                        int p = array.length - 1;
                        boolean keepMoving = true;
                        while (keepMoving) {
                            defendArray.add(new Integer(array[p]));
                            p--;
                            if (countries[array[p + 1]].getOwner() == toKillPlayer && p != array.length - 2) {
                                keepMoving = false;
                            }
                        }
                        // Reverses the cut path so realArray runs from the target back to j.
                        int realArray[] = new int[defendArray.size()];
                        for (int x = 0; x < defendArray.size(); x++) {
                            realArray[x] = ((Integer) defendArray.get(defendArray.size() - x - 1)).intValue();
                        }
                        int cost = 0;
                        int unknownCountries = 0;
                        // Cost counts only third-party armies on the path; our armies and his do
                        // not add.
                        for (int x = 0; x < realArray.length; x++) {
                            if (countries[realArray[x]].getOwner() == ID || countries[realArray[x]].getOwner() == toKillPlayer) {
                                continue;
                            }
                            cost += countries[realArray[x]].getArmies();
                        }
                        // defendValue is the shortfall of this launch: third-party cost plus
                        // cluster armies minus the guard.
                        int defendValue = cost + clusterArmies[i] - totalGuard;
                        // && binds tighter than ||: the path is taken if it is cheaper and its
                        // shortfall is within 20% of the best, or if its shortfall is lower while
                        // the best so far still exceeds this cluster's share of the placement plus
                        // 5.
                        if (cost < smallestLine && defendValue < smallestDefendValue * 1.2
                                || defendValue < smallestDefendValue
                                && smallestDefendValue > (armiesAvailFromCard / playerClusters.length) + 5) {

                            // Then we want to use this path
                            smallestLine = cost;
                            smallestArray = realArray;
                            smallestDefendValue = defendValue;
                        }
                    }
                }
                lineSet[j] = true;

            }
            // One unreachable cluster aborts the whole plan before anything is placed.
            if (smallestArray == null) {
                return false;
            }
            int tempArray[] = new int[cluster.size()];
            for (int x = 0; x < cluster.size(); x++) {
                tempArray[x] = ((Integer) (cluster.get(x))).intValue();
            }
            // Arrows that take the whole cluster, starting from the entry country
            // smallestArray[0].
            int shortestMove[][] = findGoodPlanToTakeOverArray(smallestArray[0], tempArray);

            // Adds arrows along the path from j toward the entry, closes the path for later
            // clusters, and gives non-owned path countries a goal of at least -1 so they can
            // launch.
            for (int x = 1; x < smallestArray.length; x++) {
                if (countries[smallestArray[x]].getOwner() != ID) {
                    defendGoals[smallestArray[x]] = Math.max(-smallestDefendValue, -1);

                }

                shortestMove[smallestArray[x]][smallestArray[x - 1]] = 1;
                lineSet[smallestArray[x]] = true;
            }
            bestDefendValue[i] = smallestArray[smallestArray.length - 1];
            for (int j = 0; j < numCountries; j++) {
                for (int k = 0; k < numCountries; k++) {
                    if (shortestMove[j][k] == 1) {
                        planArrows[j][k] = 1;
                    }
                }
            }
            // Cluster countries become launch points with the leftover strength: this cluster's
            // share of the placement minus the shortfall, floored at 0.
            for (int x = 0; x < cluster.size(); x++) {
                defendGoals[tempArray[x]] = Math.max(
                        -smallestDefendValue + (armiesAvailFromCard / playerClusters.length), 0);
                lineSet[((Integer) (cluster.get(x))).intValue()] = true;
            }
        }
        int enemyPlanArmies = 0;
        // The computed weights replace the initial array; each nonzero weight w becomes (int)(1.1
        // * w + 3.0), so 10 becomes 14.
        planWeights = findPlanWeights(planArrows);

        for (int i = 0; i < numCountries; i++) {
            if (planWeights[i] != 0) {
                planWeights[i] = (int) (1.1 * planWeights[i] + 3.0);
            }
        }
        int neededArmies = 0;
        // neededArmies sums the shortfalls of our plan countries; enemyPlanArmies sums the armies
        // on plan countries we do not own.
        for (int i = 0; i < numCountries; i++) {
            if (planWeights[i] > 0 && countries[i].getOwner() == ID
                    && countries[i].getArmies() < planWeights[i]) {
                neededArmies += planWeights[i] - countries[i].getArmies();
            }
            if (planWeights[i] > 0 && countries[i].getOwner() != ID) {
                enemyPlanArmies += countries[i].getArmies();
            }
        }

        // Card balance if he dies and we take his cards: with 2 of ours and 4 of his, cashes = (6
        // - 2) / 3 = 1 and newCards = 6 - 3 = 3.
        int cashes = (board.getPlayerCards(ID) + board.getPlayerCards(toKillPlayer) - 2) / 3;
        int currentCards = board.getPlayerCards(ID);
        int newCards = board.getPlayerCards(ID) + board.getPlayerCards(toKillPlayer)
                - cashes * 3;
        int currentArmies = BoardHelper.getPlayerArmies(ID, countries);
        // Net armies from the kill: cash value plus this placement minus what the plan must
        // destroy; netLossWithCards also prices the change in card count at cardWorth each.
        int netLossCashing = -enemyPlanArmies
                + (cashes * board.getNextCardSetValue()) + armiesAvailFromCard;
        int netLossWithCards = netLossCashing + (newCards - currentCards) * cardWorth();
        if (neededArmies <= armiesAvailFromCard) {
            // When hogWildCheck passes the card checks are skipped. Otherwise the plan is declined
            // when the kill loses armies and even the cards do not pay it back (or he is an ally),
            // or when our cards are worth less than our armies now but the new hand would be worth
            // more than our armies after the kill.
            if (hogWildCheck(armiesAvailFromCard)) {
            } else if (netLossCashing < 0 && (netLossWithCards < 0 || isAllied(toKillPlayer))) {
                return false;
            } else if (currentCards * cardWorth() < currentArmies
                    && newCards * cardWorth() > currentArmies + netLossCashing) {
                return false;
            }
            // Each army goes to our plan country with the largest weight minus armies, recomputed
            // for every single army.
            for (int i = 0; i < armiesAvailFromCard; i++) {
                int bestLackingCountry = -1;
                int maxLack = -1000;
                for (int j = 0; j < numCountries; j++) {
                    if (planWeights[j] > 0
                            && countries[j].getOwner() == ID) {
                        int lack = planWeights[j]
                                - countries[j].getArmies();
                        if (lack > maxLack) {
                            maxLack = lack;
                            bestLackingCountry = j;
                        }
                    }
                }
                board.placeArmies(1, bestLackingCountry);
            }
            return true;
        } else {
            return false;
        }

    }

    /**
     * Value of one card: a third of the next set, rounded down, so a set worth 10 gives 3.
     */
    int cardWorth() {
        return board.getNextCardSetValue() / 3;
    }

    /**
     * Runs placement strategies in priority order. Most return once they have placed everything,
     * while card placement and continent stepping use only part of the armies and pass the rest
     * on.
     */
    public void placeArmies(int numberOfArmies) {
        // Announce the chat commands once
        if (name().equals(board.getAgentName(ID)) && !announcementsMade) {
            // Only instances running under this agent's own name announce, and the static flag
            // makes it happen once per JVM.
            announcementsMade = true;
            board.sendChat("To turn off BotOfDoom self-teaming, type "
                    + "\"bod team off\". For other commands type "
                    + "\"bod help\"");
        }

        // Reservations are cleared at every placement and then filled by placeArmiesToTakeCont.
        contArmies = new int[numCountries];
        contGoals = new int[numCountries];
        for (int i = 0; i < numCountries; i++) {
            contArmies[i] = 0;
            contGoals[i] = -1;
        }

        setToKillPlayer(numberOfArmies);
        if (toKillPlayer != -1) {
            // A successful kill plan uses every army and returns before turnNumber is counted, so
            // turnNumber only counts turns without a kill plan.
            placedToKill = placeToKill(numberOfArmies);
            if (placedToKill) {
                return;
            }
        }

        turnNumber++;

        // Each seat sends its threat line on the counted turn equal to its ID.
        if (turnNumber == ID) {
            sendThreateningMessage();
        }
        if (board.useCards()) {
            // Try to place armies for a card
            int moveUse = placeArmiesForCard(numberOfArmies);
            numberOfArmies -= moveUse;
        }

        if (helpingAllies()) {
            int totalIncome = 0;
            int alliedIncome = 0;
            int totalPlayerArmies = 0;
            int alliedCountries = 0;
            int alliedPlayerArmies = 0;

            for (int i = 0; i < board.getNumberOfPlayers(); i++) {
                totalPlayerArmies += BoardHelper.getPlayerArmies(i, countries);
                totalIncome += board.getPlayerIncome(i);
                if (isAllied(i)) {
                    alliedIncome += board.getPlayerIncome(i);
                    alliedPlayerArmies += BoardHelper.getPlayerArmies(i, countries);
                    alliedCountries += BoardHelper.getPlayerCountries(i, countries);
                }
            }
            int enemyPlayerArmies = totalPlayerArmies - alliedPlayerArmies;
            int enemyIncome = totalIncome - alliedIncome;
            // In team mode, once allies hold more than twice the enemy armies, every army
            // reinforces the weakest of our attackers against enemy countries.
            if (alliedPlayerArmies > (enemyPlayerArmies * 2)) {
                //Outnumber them!
                boolean allPlaced = true;
                allPlaced = placeToOutnumberEnemies(numberOfArmies);
                if (allPlaced) //Then we can do the attack.
                {
                    return;
                }
            }
        }
        // If another player dominates, all armies go toward his nearest continent.
        if (placeArmiesToKillDominantPlayer(numberOfArmies)) {
            return;
        }

        // All-out placement is used only when not teaming with allies.
        if (hogWildCheck(numberOfArmies) && !helpingAllies()) {
            placeHogWild(numberOfArmies);
            return;
        }

        // When continent bonuses are worth less than cards, stack the biggest army.
        if (shouldConsolidate()) {
            board.placeArmies(numberOfArmies, BoardHelper.getPlayersBiggestArmy(ID, countries));
            return;
        }

        // If we can step off the middle of multiple continents do it
        int i = numberOfArmies;
        // i tracks the armies still unplaced through the stepping and claiming steps below.
        boolean restart = true;
        int tryDivisorCount = 1;
        // Continent scores are computed once and reused for every divisor tried.
        int canTakeAllCont[] = getCanTakeContinentForAllContinents();
        // Splits armies evenly across unowned bonus continents whose score plus the share is
        // positive. The divisor grows until the number of such continents is at most the divisor;
        // this always ends, since raising the divisor shrinks the share and never adds continents.
        while (restart) {
            restart = false;
            int numWillingToStep = 0;
            for (int j = 0; j < numContinents; j++) {
                if (BoardHelper.playerOwnsContinent(ID, j, countries)) {
                    continue;
                }
                if (canTakeAllCont[j] + numberOfArmies / tryDivisorCount > 0 && board.getContinentBonus(j) > 0) {
                    numWillingToStep++;
                }
            }
            // Exactly one continent per share: each gets numberOfArmies / tryDivisorCount.
            if (numWillingToStep == tryDivisorCount) {
                // at least as many conts on the table as we have to step
                for (int j = 0; j < numContinents; j++) {
                    if (BoardHelper.playerOwnsContinent(ID, j, countries)) {
                        continue;
                    }
                    if (board.getContinentBonus(j) <= 0) {
                        continue;
                    }
                    if (!(canTakeAllCont[j] + numberOfArmies / tryDivisorCount > 0)) {
                        continue;
                    }
                    placeArmiesToTakeCont(numberOfArmies / tryDivisorCount, j);
                    i -= numberOfArmies / tryDivisorCount;
                }
            } else if (numWillingToStep < tryDivisorCount) {
                // do as many as we want, then repeat if possible
                if (tryDivisorCount > 1) {
                    i = numberOfArmies;
                    for (int j = 0; j < numContinents; j++) {
                        if (BoardHelper.playerOwnsContinent(ID, j, countries)) {
                            continue;
                        }
                        if (board.getContinentBonus(j) <= 0) {
                            continue;
                        }
                        if (!(canTakeAllCont[j] + numberOfArmies / (tryDivisorCount - 1) > 0)) {
                            continue;
                        }
                        if (!(i >= numberOfArmies / (tryDivisorCount - 1))) {
                            continue;
                        }
                        placeArmiesToTakeCont(numberOfArmies / (tryDivisorCount - 1), j);
                        i -= numberOfArmies / (tryDivisorCount - 1);
                    }
                }
            } else {
                restart = true;
                tryDivisorCount++;
            }
        }

        // Looks for a bonus continent we own outright.
        boolean soleOwnsCont = false;
        for (int j = 0; j < numContinents; j++) {
            if (BoardHelper.playerOwnsContinent(ID, j, countries)
                    && board.getContinentBonus(j) > 0) {
                soleOwnsCont = true;
            }
        }

        // Claims are tidied before a new claim is considered.
        cleanUpContinentClaims();
        // If we have no cont bonus consider making a cont.
        if (!soleOwnsCont) {
            int bestCont = -1;
            int bestValue = -10000000;
            // Candidates are unclaimed bonus continents scored by canTakeContinent; by precedence,
            // a continent we already claim and hold a country in is also taken whatever its score,
            // and a later one in the loop can still replace it.
            for (int j = 0; j < numContinents; j++) {
                int value = canTakeContinent(j);
                if (value > bestValue && board.getContinentBonus(j) > 0
                        && continentClaims[j] == -1
                        || continentClaims[j] == ID && BoardHelper.playerOwnsContinentCountry(ID, j, countries)) {
                    bestValue = value;
                    bestCont = j;
                }
            }
            if (bestCont != -1) {
                // The remaining armies go there, the claim moves to it and our other claims are
                // released.
                placeArmiesToTakeCont(Math.max(i, 0), bestCont);
                continentClaims[bestCont] = ID;
                for (int j = 0; j < numContinents; j++) {
                    if (j != bestCont && continentClaims[j] == ID) {
                        continentClaims[j] = -1;
                    }
                }
                return;
            }
        }

        // Collect our essential borders
        Vector indexVector = new Vector();
        // Collects our essential borders; if any exist they receive every remaining army.
        for (int j = 0; j < numCountries; j++) {
            if (countries[j].getOwner() == ID && isEssentialBorder(j)) {
                indexVector.add(new Integer(j));
            }
        }

        int indexArray[] = new int[indexVector.size()];
        for (int j = 0; j < indexArray.length; j++) {
            indexArray[j] = ((Integer) (indexVector.get(j))).intValue();
        }

        // If we have essential borders...
        if (indexArray.length > 0) {
            for (int j = 0; j < i; j++) {
                int mostThreatenedCountry = -1;
                double maxPercentOverflow = -1000000.00;
                // Each army goes to the border with the highest threatToCountry, recomputed per
                // army since the threat divides by the country's armies.
                for (int k = 0; k < indexArray.length; k++) {
                    // Shore up the most threatened border
                    double percentOverflow = threatToCountry(indexArray[k]);
                    if (percentOverflow > maxPercentOverflow) {
                        maxPercentOverflow = percentOverflow;
                        mostThreatenedCountry = indexArray[k];
                    }
                }
                board.placeArmies(1, mostThreatenedCountry);
            }
            return;
        }
        int j = 0;
        // With no essential border, each pass puts one army on the cluster border of every
        // continent we own; if we own none, nothing more is placed.
        while (j < i) {
            boolean placed = false;
            for (int k = 0; k < numContinents; k++) {
                if (BoardHelper.playerOwnsContinent(ID, k, countries)) {
                    placeArmiesOnClusterBorder(1,
                            countries[BoardHelper.getCountryInContinent(k, countries)]);
                    j++;
                    placed = true;
                }
            }
            if (!placed) {
                break;
            }
        }
    }

    /**
     * True when every neighbour outside the country's continent lies in a continent we own
     * completely; neighbours in the same continent are ignored, and a country with no outside
     * neighbours returns true.
     */
    protected boolean weOwnContsArround(Country countryToCheck) {
        int originalCont = countryToCheck.getContinent();
        CountryIterator neighbors = new NeighborIterator(countryToCheck);
        while (neighbors.hasNext()) {
            Country neighbor = neighbors.next();

            if (neighbor.getContinent() != originalCont
                    && !BoardHelper.playerOwnsContinent(ID,
                            neighbor.getContinent(), countries)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Puts numberOfArmies toward continent cont and records them in contArmies and contGoals, so
     * later attack planning treats them as reserved for cont. On an owned continent armies go one
     * at a time to borders; otherwise to our country inside with the most enemy targets there, or
     * to the start of the cheapest route in.
     */
    protected void placeArmiesToTakeCont(int numberOfArmies, int cont) {
        if (BoardHelper.playerOwnsContinent(ID, cont, countries)) {
            // If we own it...
            int[] borders = BoardHelper.getContinentBorders(cont, countries);
            for (int i = 0; i < numberOfArmies; i++) {
                int bestCountryIndex = -1;
                int bestCountryArmies = 1000000;

                for (int j = 0; j < borders.length; j++) {
                    // The weakest border that is not fully surrounded by our continents gets the
                    // army; strict < keeps the first of equals.
                    if (countries[borders[j]].getArmies() < bestCountryArmies && !weOwnContsArround(countries[borders[j]])) {
                        bestCountryArmies = countries[borders[j]].getArmies();
                        bestCountryIndex = borders[j];
                    }
                }

                // If every border is surrounded by our continents, a random border is used.
                if (bestCountryIndex == -1) {
                    bestCountryIndex = borders[rand.nextInt(borders.length)];
                }
                board.placeArmies(1, bestCountryIndex);
                contArmies[bestCountryIndex]++;
                contGoals[bestCountryIndex] = cont;
            }
            return;
        }
        // Otherwise find a good country on the border
        CountryIterator c = new ContinentIterator(cont, countries);

        int maxAttackable = 0;
        Country castCountry = null;
        // Counts, for each of our countries inside cont, its neighbours inside cont that we do not
        // own; the highest count gets all the armies. A count of 0 never wins, so castCountry
        // stays null when none of ours touches an enemy there.
        while (c.hasNext()) {
            Country country = c.next();
            if (country.getOwner() == ID) {
                int countryMaxAttackable = 0;
                CountryIterator nItr = new NeighborIterator(country);
                while (nItr.hasNext()) {
                    Country neighbor = nItr.next();
                    if (neighbor.getOwner() != ID
                            && neighbor.getContinent() == cont) {
                        countryMaxAttackable++;
                    }
                }
                if (countryMaxAttackable > maxAttackable) {
                    maxAttackable = countryMaxAttackable;
                    castCountry = country;
                }
            }
        }

        if (castCountry != null) {
            board.placeArmies(numberOfArmies, castCountry);
            contArmies[castCountry.getCode()] += numberOfArmies;
            contGoals[castCountry.getCode()] = cont;
            return;
        }

        // No foothold inside: element 0 of the cheapest route from our territory into cont is used
        // as the starting country.
        int[] dCost = BoardHelper.cheapestRouteFromOwnerToCont(ID, cont, countries);
        int dest = dCost[0];
        contArmies[dest] += numberOfArmies;
        contGoals[dest] = cont;
        board.placeArmies(numberOfArmies, dest);
    }

    /**
     * Prepares one card-earning attack: if the best card attack is not yet worth it, tops up the
     * attacker so isValidCardAttack reaches exactly 1, and returns the armies used. Games whose
     * sets are fixed at 5 skip this.
     */
    protected int placeArmiesForCard(int numberOfArmies) {
        if (board.getCardProgression().equals("5, 5, 5...")) {
            return 0;
        }
        // The target must hold fewer armies than a third of the next set plus 2, so 5 when the set
        // is worth 10.
        int useTurnIn = board.getNextCardSetValue() / 3;
        useTurnIn += 2;

        int[] moves = getBestCardAttack();
        int from = moves[0];
        int to = moves[1];
        // Check to make sure we can go here.
        if (from >= 0 && to >= 0 && from < numCountries && to < numCountries
                && countries[from].canGoto(to)) {
            int toPlace = 0;
            int result = isValidCardAttack(moves[0], moves[1]);
            // Example: from 4 against 2 off an essential border scores 4 - max(5, 3) = -1, so 2
            // armies are placed, making it 6 - 5 = 1; if the score is already 1 or more, nothing
            // is placed.
            if (result < 1) {
                if (useTurnIn > countries[moves[1]].getArmies()) {
                    toPlace = Math.min(numberOfArmies, 1 - result);
                    board.placeArmies(toPlace, moves[0]);
                }
            }
            return toPlace;
        } else {
            return 0;
        }
    }

    /**
     * Keeps the shared claims current. If any other seat runs under the agent name BotOfDoom while
     * we are not teaming, all claims are cleared; then any claimant that already owns a continent
     * or is out of the game loses its claims.
     */
    protected void cleanUpContinentClaims() {
        int botsLeft = 0;
        for (int j = 0; j < board.getNumberOfPlayers(); j++) {
            if (j != ID && board.getAgentName(j).equals("BotOfDoom")) {
                botsLeft = 1;
            }
        }
        if (!helpingAllies() && botsLeft != 0) {
            for (int i = 0; i < numContinents; i++) {
                continentClaims[i] = -1;
            }
        }

        for (int i = 0; i < numContinents; i++) {
            int claimKing = continentClaims[i];

            // If they own any, or are out, drop their claim
            if (claimKing != -1
                    && (BoardHelper.playerOwnsAnyContinent(claimKing, countries)
                    || !BoardHelper.playerIsStillInTheGame(claimKing, countries))) {
                continentClaims[i] = -1;
            }
        }
    }

    /**
     * Per army, finds among non-allied countries the one where our strongest adjacent attacker has
     * the smallest lead, and reinforces that attacker. Example: an enemy of 5 next to our 3 and 7
     * gives lead 2; an enemy of 4 next to our 5 gives 1, so the 5 gets the army. Returns false as
     * soon as none of our countries can attack any enemy.
     */
    protected boolean placeToOutnumberEnemies(int armiesToPlace) {
        for (int i = 0; i < armiesToPlace; i++) {
            int minStayingStrength = 1000000;
            int minStayingIndex = -1;
            for (int j = 0; j < numCountries; j++) {
                // For each enemy country..
                if (isAllied(countries[j].getOwner())) {
                    continue;
                }

                int minStayingStrengthForCountry = -1000000;
                int minStayingIndexForCountry = -1;
                Country[] neighbors = getAttackerList(countries[j]);
                for (int k = 0; k < neighbors.length; k++) {
                    // Find who we've got adjacent to it
                    if (neighbors[k].getOwner() == ID
                            && (neighbors[k].getArmies()
                            - countries[j].getArmies()) > minStayingStrengthForCountry) {
                        minStayingStrengthForCountry
                                = neighbors[k].getArmies() - countries[j].getArmies();
                        minStayingIndexForCountry = neighbors[k].getCode();
                    }
                }
                if (minStayingIndexForCountry != -1
                        && minStayingStrengthForCountry < minStayingStrength) {
                    // Then this is a better support than the others
                    minStayingStrength = minStayingStrengthForCountry;
                    minStayingIndex = minStayingIndexForCountry;
                }
            }
            if (minStayingIndex == -1) {
                // Then we are not adjacent to any of the enemy countries
                return false;
            }
            board.placeArmies(1, minStayingIndex);
        }
        // We should be able to do it
        return true;
    }

    /**
     * Spreads armies over entry points to the enemy's connected groups. Each group's entry is our
     * strongest adjacent country and its size is the sum of armies + 1 over its countries; each
     * army goes to the entry with the largest size minus entry armies. Example: size 20 with entry
     * 8 and size 9 with entry 2 give 12 and 7, so the first entry gets it.
     */
    protected void placeHogWild(int numberOfArmies) {
        Vector hogList[] = getAntiClusters();
        int hogEntries[] = new int[hogList.length];
        int hogSizes[] = new int[hogList.length];
        for (int j = 0; j < hogList.length; j++) {
            Vector vector = hogList[j];
            int array[] = new int[vector.size()];
            for (int k = 0; k < array.length; k++) {
                array[k] = ((Integer) (vector.get(k))).intValue();
            }
            int hogTotalArmies = 0;
            int bestAttackNeighbor = -1;
            int bestAttackNeighborsStrength = -1;
            for (int k = 0; k < array.length; k++) {
                hogTotalArmies += countries[array[k]].getArmies() + 1;
                Country neighbors[] = countries[array[k]].getAdjoiningList();
                for (int m = 0; m < neighbors.length; m++) {
                    if (neighbors[m].getOwner() == ID
                            && neighbors[m].getArmies() > bestAttackNeighborsStrength) {
                        bestAttackNeighbor = neighbors[m].getCode();
                        bestAttackNeighborsStrength = neighbors[m].getArmies();
                    }
                }
            }
            hogEntries[j] = bestAttackNeighbor;
            hogSizes[j] = hogTotalArmies;
        }

        for (int i = 0; i < numberOfArmies; i++) {
            int bestHogIndex = -1;
            int bestHogValue = -100000;
            for (int j = 0; j < hogList.length; j++) {
                int hogValue = hogSizes[j] - countries[hogEntries[j]].getArmies();
                if (hogValue > bestHogValue) {
                    bestHogIndex = hogEntries[j];
                    bestHogValue = hogValue;
                }
            }
            board.placeArmies(1, bestHogIndex);
        }
    }

    /**
     * Finds another player holding at least half of all armies, all income or all countries (the
     * last such seat wins), records it in mustKillPlayer and places everything at the start of the
     * cheapest route into one of its continents. Returns false if there is no such player or it
     * owns no reachable continent.
     */
    protected boolean placeArmiesToKillDominantPlayer(int numberOfArmies) {
        int numPlayers = board.getNumberOfPlayers();
        int dominantPlayerID = -1;

        int playerIncomes[] = new int[numPlayers];
        int playerArmiesArr[] = new int[numPlayers];
        int playerCountries[] = new int[numPlayers];

        int totalArmies = 0;
        int totIncome = 0;

        for (int i = 0; i < numPlayers; i++) {
            playerArmiesArr[i] = BoardHelper.getPlayerArmies(i, countries);
            playerIncomes[i] = board.getPlayerIncome(i);
            playerCountries[i] = BoardHelper.getPlayerCountries(i, countries);
            totalArmies += playerArmiesArr[i];
            totIncome += playerIncomes[i];
        }

        for (int i = 0; i < numPlayers; i++) {
            if (i != ID) {
                if (playerArmiesArr[i] >= .5 * totalArmies || playerIncomes[i] >= .5 * totIncome || playerCountries[i] >= .5 * numCountries) {
                    dominantPlayerID = i;
                }
            }
        }

        if (dominantPlayerID != -1) {
            mustKillPlayer = dominantPlayerID;
            if (placeArmiesToKillPlayer(numberOfArmies, dominantPlayerID)) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Returns false, placing nothing, when the player owns no continent or no route to one exists;
     * otherwise all armies go on the start of the route with the lowest pathCost.
     */
    protected boolean placeArmiesToKillPlayer(int numberOfArmies, int playerID) {
        // Mark the continents the player owns, then place everything at the
        // start of the cheapest route into one of them
        mustKillPlayerOwnsCont = new boolean[numContinents];
        // Marks the player's continents in the inherited mustKillPlayerOwnsCont.
        for (int i = 0; i < numContinents; i++) {
            mustKillPlayerOwnsCont[i] = false;
            if (BoardHelper.playerOwnsContinent(playerID, i, countries)) {
                mustKillPlayerOwnsCont[i] = true;
            }

        }


        int bestDistances[] = new int[numContinents];
        int minDistance = 1000000;
        int bestStart = -1;

        for (int i = 0; i < numContinents; i++) {
            bestDistances[i] = -1;
            if (mustKillPlayerOwnsCont[i]) {
                int costArr[] = BoardHelper.cheapestRouteFromOwnerToCont(ID, i, countries);
                if (costArr == null) {
                    continue;
                }
                bestDistances[i] = pathCost(costArr);
                if (bestDistances[i] < minDistance) {
                    bestStart = costArr[0];
                    minDistance = bestDistances[i];
                }
            }
        }
        if (bestStart == -1) {
            return false;
        }

        board.placeArmies(numberOfArmies, bestStart);
        return true;
    }

    /**
     * Cheapest-path search from from to any country owned by toSeek: entries owned by toSeek add
     * minus their armies to the running cost, others add their armies. Returns the path with the
     * found country first and from last, a one-element array if from already belongs to toSeek, or
     * null on a bad index or when the search runs out. visited is modified in place, so callers
     * pass a fresh array.
     */
    public static int[] easyCostCountryWithOwnerExcludingArray(int from, int toSeek, boolean[] visited, Country countries[]) {
        if (from < 0 || countries.length <= from) {
            System.out.println("ERROR from easyCostCountryWithOwner: bad params");
            return null;
        }

        if (countries[from].getOwner() == toSeek) {
            int array[] = new int[1];
            array[0] = from;
            return array;
        }

        int packMinPathCost = 0;
        int minIndex = from;

        CountryPathStack packMinPathCostStack = new CountryPathStack();
        Country[] neighbors;

        int[] history = new int[1];
        history[0] = minIndex;
        visited[minIndex] = true;

        do {
            neighbors = countries[minIndex].getAdjoiningList();
            for (int i = 0; i < neighbors.length; i++) {
                if (visited[neighbors[i].getCode()] == false) {
                    int[] newArray = new int[history.length + 1];
                    newArray[0] = neighbors[i].getCode();
                    for (int j = 1; j < newArray.length; j++) {
                        newArray[j] = history[j - 1];
                    }

                    packMinPathCostStack.pushWithValueAndHistory(neighbors[i], packMinPathCost + (neighbors[i].getOwner() == toSeek ? -neighbors[i].getArmies() : neighbors[i].getArmies()), newArray);
                    visited[neighbors[i].getCode()] = true;
                }
            }

            if (packMinPathCostStack.isEmpty()) {
                System.out.println("ERROR in easyCostCountryWithOwner->can't pop");
                return null;
            }
            packMinPathCost = packMinPathCostStack.topValue();
            history = packMinPathCostStack.topHistory();
            minIndex = packMinPathCostStack.pop();
        } while (countries[minIndex].getOwner() != toSeek);

        return history;
    }

    /**
     * Cheapest path from from to the single country toSeek, never entering countries of from's
     * owner; a target owned by that player is therefore unreachable and yields null. The target is
     * stacked with minus its armies, every other country with plus. Returns target first and from
     * last; visited is changed in place, and entries already true are never entered.
     */
    int[] easyCostBetweenCountriesExcludingArray(int from, int toSeek, boolean visited[], Country countries[]) {
        if (from < 0 || countries.length <= from || toSeek < 0 || countries.length <= toSeek) {
            System.out.println("ERROR in easyCostBetweenCountries() -> bad parameters.");
            return null;
        }
        int ally = countries[from].getOwner();
        int packMinPathCost = 0;
        int minIndex = from;

        CountryPathStack packMinPathCostStack = new CountryPathStack();
        Country neighbors[];

        int[] history = new int[1];
        history[0] = minIndex;
        visited[minIndex] = true;

        do {
            neighbors = countries[minIndex].getAdjoiningList();
            for (int i = 0; i < neighbors.length; i++) {
                if (visited[neighbors[i].getCode()] == false) {

                    if (neighbors[i].getOwner() == ally) {
                        continue;
                    }
                    int[] newArray = new int[history.length + 1];
                    newArray[0] = neighbors[i].getCode();
                    for (int j = 1; j < newArray.length; j++) {
                        newArray[j] = history[j - 1];
                    }

                    packMinPathCostStack.pushWithValueAndHistory(neighbors[i], packMinPathCost + (neighbors[i].getCode() == toSeek ? -neighbors[i].getArmies() : neighbors[i].getArmies()), newArray);
                    visited[neighbors[i].getCode()] = true;
                }
            }

            if (packMinPathCostStack.isEmpty()) {
                return null;
            }
            packMinPathCost = packMinPathCostStack.topValue();
            history = packMinPathCostStack.topHistory();
            minIndex = packMinPathCostStack.pop();
        } while (minIndex != toSeek);

        return history;
    }

    /**
     * Same search as easyCostBetweenCountriesExcludingArray, but the owner whose countries are not
     * entered is given as allyS; placeToKill passes our ID so its paths cross only other players'
     * countries.
     */
    int[] easyCostBetweenCountriesExcludingArrayExcludingOwner(int from, int toSeek, boolean visited[], int allyS, Country countries[]) {
        if (from < 0 || countries.length <= from || toSeek < 0 || countries.length <= toSeek) {
            System.out.println("ERROR in easyCostBetweenCountries() -> bad parameters.");
            return null;
        }
        int ally = allyS;
        int packMinPathCost = 0;
        int minIndex = from;

        CountryPathStack packMinPathCostStack = new CountryPathStack();
        Country neighbors[];

        int[] history = new int[1];
        history[0] = minIndex;
        visited[minIndex] = true;
        do {
            neighbors = countries[minIndex].getAdjoiningList();
            for (int i = 0; i < neighbors.length; i++) {
                if (visited[neighbors[i].getCode()] == false) {

                    if (neighbors[i].getOwner() == ally) {
                        continue;
                    }
                    int[] newArray = new int[history.length + 1];
                    newArray[0] = neighbors[i].getCode();
                    for (int j = 1; j < newArray.length; j++) {
                        newArray[j] = history[j - 1];
                    }

                    packMinPathCostStack.pushWithValueAndHistory(neighbors[i], packMinPathCost + (neighbors[i].getCode() == toSeek ? -neighbors[i].getArmies() : neighbors[i].getArmies()), newArray);
                    visited[neighbors[i].getCode()] = true;
                }
            }
            if (packMinPathCostStack.isEmpty()) {
                return null;
            }
            packMinPathCost = packMinPathCostStack.topValue();
            history = packMinPathCostStack.topHistory();
            minIndex = packMinPathCostStack.pop();
        } while (minIndex != toSeek);

        return history;
    }

    /**
     * Attacks step by step along the route. Returns false as soon as an
     * attack reports result 13, true otherwise.
     * @param route The route of countries to attack along.
     */
    protected boolean attackAlongRoute(CountryRoute route) {
        // Steps are skipped, not stopped, when the previous country is not ours, has 1 army or
        // cannot reach the next; each attempted step advances as many armies as possible.
        for (int i = 1; i < route.size(); i++) {
            moveInMemory = 1000000;
            if (route.get(i - 1).getArmies() > 1
                    && route.get(i - 1).canGoto(route.get(i))
                    && route.get(i - 1).getOwner() == ID) {
                if (board.attack(route.get(i - 1), route.get(i), true) == 13) {
                    moveInMemory = -1;
                    return false;
                }
            }
        }
        // Leaves moveInMemory at -1, the value the other attack helpers also restore after
        // attacking.
        moveInMemory = -1;
        return true;
    }

    /**
     * Runs an attack plan: arrows[i][j] == 1 means attack j from i, and weights give the armies
     * each node needs. Each sweep visits our plan countries that still border someone and hold
     * more than 1 army, attacking their arrow targets we do not own; sweeps repeat while any
     * attack was launched, so captured countries can attack in the next sweep.
     */
    protected void executePlan(int arrows[][], int weights[]) {
        boolean couldAttack = true;
        while (couldAttack) {
            couldAttack = false;

            for (int i = 0; i < numCountries; i++) {
                if (countries[i].getOwner() != ID
                        || weights[i] <= 0
                        || !isBorder(i)
                        || countries[i].getArmies() <= 1) {
                    continue;
                }
                int enemyNeighbors = 0;
                for (int j = 0; j < numCountries; j++) {
                    if (arrows[i][j] == 1
                            && countries[j].getOwner() != ID) {
                        enemyNeighbors++;
                    }
                }
                if (enemyNeighbors <= 0) {
                    continue;
                }
                // A single target takes every army.
                if (enemyNeighbors == 1 && countries[i].getArmies() > 1) {
                    for (int j = 0; j < numCountries; j++) {
                        if (arrows[i][j] == 1
                                && countries[j].getOwner() != ID) {

                            moveInMemory = 1000000;
                            board.attack(i, j, true);
                            couldAttack = true;
                        }
                    }
                    continue;
                }

                // If there are leaf attacks..do them
                if (enemyNeighbors > 1) {
                    // Leaves, targets with no outgoing arrows, are taken first with moveInMemory 0
                    // so the armies stay with the attacker.
                    int enemyNeighborsRemaining = enemyNeighbors;
                    for (int j = 0; j < numCountries; j++) {
                        if (arrows[i][j] == 1
                                && countries[j].getOwner() != ID
                                && countries[i].getArmies() > 1) {

                            int neighborValue = 0;
                            for (int k = 0; k < numCountries; k++) {
                                if (arrows[j][k] == 1) {
                                    neighborValue++;
                                }
                            }
                            if (neighborValue == 0) {
                                // This is a leaf..make the kill
                                moveInMemory = 0;

                                board.attack(i, j, true);
                                enemyNeighborsRemaining--;
                            }
                        }

                    }
                    // Each target is worn down by repeated attack calls with the flag false,
                    // stopping at 2 armies in the target or 1 in the attacker.
                    if (enemyNeighborsRemaining > 1) {
                        // Wear down each target without taking it
                        for (int j = 0; j < numCountries; j++) {
                            if (arrows[i][j] == 1
                                    && countries[j].getOwner() != ID
                                    && countries[i].getArmies() > 1) {

                                while (countries[i].getArmies() > 1
                                        && countries[j].getArmies() > 2) {
                                    board.attack(i, j, false);
                                }
                            }
                        }
                    }
                    // Sum of the weights the remaining targets need for their own further attacks.
                    int neighborWeights = 0;
                    for (int j = 0; j < numCountries; j++) {
                        if (arrows[i][j] == 1
                                && countries[j].getOwner() != ID) {
                            neighborWeights += weights[j];
                        }
                    }

                    if (enemyNeighborsRemaining > 0) {
                        // Spare armies are split evenly after each target's weight and 2 per
                        // target: 30 armies with weights 8 and 6 give (30 - 14 - 4) / 2 = 6, so
                        // the first capture moves 8 + 6 = 14.
                        int splitArmies = (countries[i].getArmies() - neighborWeights
                                - enemyNeighborsRemaining * 2) / enemyNeighborsRemaining;
                        for (int j = 0; j < numCountries; j++) {
                            if (arrows[i][j] == 1
                                    && countries[j].getOwner() != ID
                                    && countries[i].getArmies() > 1) {

                                moveInMemory = weights[j] + splitArmies;
                                // The last target gets everything
                                if (enemyNeighborsRemaining == 1) {
                                    moveInMemory = 1000000;
                                }
                                board.attack(i, j, true);
                                enemyNeighborsRemaining--;
                                couldAttack = true;
                            }
                        }
                    }
                }

            }
        }

    }

    /**
     * All-out attacking. In a two-player endgame it first goes after the opponent's continents if
     * he has more armies. Then, while each round gains countries, it plans a take-over of every
     * enemy group from our strongest adjacent country and runs it with executePlan.
     */
    protected void attackHogWild() {
        if (board.getNumberOfPlayersLeft() == 2) {
            // Go after the last opponent if he is bigger than us
            int lastPlayer = -1;
            for (int i = 0; i < board.getNumberOfPlayers(); i++) {
                if (i != ID && BoardHelper.playerIsStillInTheGame(i, countries)) {
                    lastPlayer = i;
                }
            }
            if (BoardHelper.getPlayerArmies(lastPlayer, countries) > BoardHelper.getPlayerArmies(ID, countries)) {
                attackToKillPlayer(lastPlayer);
            }
        }

        int myCount = BoardHelper.getPlayerCountries(ID, countries);
        int lastCount = 0;

        // Keep going as long as we gain countries
        while (myCount > lastCount) {
            lastCount = myCount;
            int plan[][] = new int[numCountries][numCountries];

            for (int i = 0; i < numCountries; i++) {
                for (int j = 0; j < numCountries; j++) {
                    plan[i][j] = 0;
                }
            }

            // Find all the anti-clusters
            Vector hogList[] = getAntiClusters();

            for (int i = 0; i < hogList.length; i++) {
                Vector vector = hogList[i];
                int array[] = new int[vector.size()];
                for (int j = 0; j < array.length; j++) {
                    array[j] = ((Integer) (vector.get(j))).intValue();
                }

                // Enter from our strongest neighboring country
                int consistentEntryPoint = -1;
                int value = -1;
                for (int j = 0; j < array.length; j++) {
                    Country neighbors[] = countries[array[j]].getAdjoiningList();
                    for (int k = 0; k < neighbors.length; k++) {
                        if (neighbors[k].getOwner() == ID
                                && neighbors[k].getArmies() > value) {
                            consistentEntryPoint = neighbors[k].getCode();
                            value = neighbors[k].getArmies();
                        }
                    }
                }
                // The first neighbour of the entry point that belongs to the group becomes the
                // first target and the root of the take-over plan.
                Country neighbors[] = countries[consistentEntryPoint].getAdjoiningList();
                int firstTarget = -1;
                for (int j = 0; j < neighbors.length; j++) {
                    if (findCountryInArray(neighbors[j].getCode(), array) != -1) {
                        plan[consistentEntryPoint][neighbors[j].getCode()] = 1;
                        firstTarget = neighbors[j].getCode();
                        break;
                    }
                }

                int[][] takeOverPlan = findGoodPlanToTakeOverArray(firstTarget, array);

                for (int j = 0; j < numCountries; j++) {
                    for (int k = 0; k < numCountries; k++) {
                        if (takeOverPlan[j][k] == 1) {
                            plan[j][k] = 1;
                        }
                    }
                }

            }

            // Weights come from the merged plan so executePlan knows how many armies each step
            // carries forward.
            int weights[] = findPlanWeights(plan);
            executePlan(plan, weights);

            myCount = BoardHelper.getPlayerCountries(ID, countries);
        }
    }


    /**
     * Order: kill plan from placement, dominant players, then either an all-out attack, a team
     * attack, or continent taking with consolidation and continent breaking; every path ends with
     * endAttackPhase, which takes a card and sends messages.
     */
    public void attackPhase() {
        // Snapshot of who is alive, used at the end to greet players killed this turn.
        boolean wasInGame[] = new boolean[board.getNumberOfPlayers()];
        for (int i = 0; i < wasInGame.length; i++) {
            wasInGame[i] = BoardHelper.playerIsStillInTheGame(i, countries);
        }
        // Cautious by default each turn; switched off below only when hogWildCheck passes.
        beCautious = true;
        // If we made a kill plan in our placement - then execute it!
        while (placedToKill) {
            // placedToKill is cleared before the plan runs, so the loop repeats only if a new kill
            // plan gets placed with no extra armies.
            placedToKill = false;
            executePlan(planArrows, planWeights);
            if (toKillPlayer == -1) {
                setToKillPlayer(0);
                if (toKillPlayer != -1) {
                    placedToKill = placeToKill(0);
                }
            }
        }

        if (hogWildCheck()) {
            beCautious = false;
        }

        int numPlayers = board.getNumberOfPlayers();
        int totIncome = 0;
        int totalArmies = 0;
        int playerIncomes[] = new int[numPlayers];
        int playerArmies[] = new int[numPlayers];

        for (int i = 0; i < numPlayers; i++) {
            playerIncomes[i] = board.getPlayerIncome(i);
            playerArmies[i] = BoardHelper.getPlayerArmies(i, countries);
            totalArmies += playerArmies[i];
            totIncome += playerIncomes[i];
        }

        // Attack any enemy with more than half the income or armies
        for (int i = 0; i < numPlayers; i++) {
            if (!hogWildCheck()) {
                if (i == ID || isAllied(i)) {
                    continue;
                }
                // Attacks a non-allied player whose armies exceed half of all armies, or whose
                // income exceeds both half of all income and the next card set. hogWildCheck is
                // re-evaluated for each player, so these attacks stop once we are dominant.
                if ((playerIncomes[i] <= totIncome / 2 || playerIncomes[i] <= board.getNextCardSetValue()) && playerArmies[i] <= totalArmies / 2) {
                    continue;
                }
                if (shouldConsolidate()) {
                    continue;
                }

                attackToKillPlayer(i);
            }
        }


        // Dominant and not teaming: attack everything and finish.
        if (!helpingAllies() && hogWildCheck()) {
            sendDominantMessage();
            attackHogWild();
            endAttackPhase(wasInGame);
            return;
        }

        int alliedIncome = 0;
        int alliedPlayerArmies = 0;
        int alliedCountries = 0;
        for (int i = 0; i < numPlayers; i++) {
            if (isAllied(i)) {
                alliedIncome += playerIncomes[i];
                alliedPlayerArmies += playerArmies[i];
                alliedCountries += BoardHelper.getPlayerCountries(i, countries);
            }
        }
        int enemyPlayerArmies = totalArmies - alliedPlayerArmies;
        int enemyIncome = totIncome - alliedIncome;
        // Team attack once allies hold more than twice the enemy armies.
        if (helpingAllies() && alliedPlayerArmies > enemyPlayerArmies * 2) {
            sendCooperativeMessage();
            // alliedCountries includes ours since isAllied(ID) is true, so this size equals enemy
            // countries plus ours, matching the filter below.
            int teamCountryCount = (countries.length - alliedCountries)
                    + BoardHelper.getPlayerCountries(ID, countries);
            int teamCountries[] = new int[teamCountryCount];
            int temp = 0;
            for (int i = 0; i < numCountries; i++) {
                if (!isAllied(countries[i].getOwner())
                        || countries[i].getOwner() == ID) {
                    teamCountries[temp] = i;
                    temp++;
                }
            }

            hogWildInArray(teamCountries);
            killIsolatedEnemies();
            endAttackPhase(wasInGame);
            return;

        }

        // If only one non-BotOfDoom player is left...kill them!
        int botsLeft = 0;
        int other = -1;
        // botsLeft counts living seats running under this agent's name, us included; when exactly
        // one living player is not among them, that player is attacked.
        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            if (BoardHelper.playerIsStillInTheGame(i, countries)) {
                if (board.getAgentName(i).equals(name())) {
                    botsLeft++;
                } else {
                    other = i;
                }
            }
        }
        if (board.getNumberOfPlayersLeft() - 1 == botsLeft) {
            attackToKillPlayer(other);
        }

        if (shouldConsolidate()) {
            endAttackPhase(wasInGame);
            return;
        }

        // With more than half of all income and an income above the next card set, no continent
        // attacks are made.
        if (playerIncomes[ID] > totIncome / 2
                && board.getNextCardSetValue() < board.getPlayerIncome(ID)) {
            endAttackPhase(wasInGame);
            return;
        }

        // Try to know when to take a continent and when to hold back...
        helpAlliesTakeContinents();
        BoardHelper.playerOwnsAnyContinent(ID, countries);
        disp = true;

        int[] canTakeCont = new int[numContinents];
        boolean doneCont[] = new boolean[numContinents];
        // Each bonus continent is attacked at most once per phase, highest score first; scores are
        // recomputed after each attempt and the loop ends once the best remaining score is not
        // positive.
        for (int i = 0; i < numContinents; i++) {
            canTakeCont[i] = canTakeContinent(i);
            doneCont[i] = false;
        }
        boolean attackCont = true;
        while (attackCont) {
            attackCont = false;
            int maxWeight = -9999999;
            int maxIndex = -1;
            for (int i = 0; i < numContinents; i++) {
                int weight = canTakeCont[i];
                if (weight > maxWeight && !doneCont[i] && board.getContinentBonus(i) > 0) {
                    maxWeight = weight;
                    maxIndex = i;
                }
            }
            if (maxWeight <= 0) {
                continue;
            }
            attackCont = true;
            doneCont[maxIndex] = true;
            takeOverContinent(maxIndex);
            // If we made it, announce it.
            if (BoardHelper.playerOwnsContinent(ID, maxIndex, countries)) {
                sendTookContinentMessage(maxIndex);
            }
            canTakeCont = getCanTakeContinentForAllContinents();
        }

        disp = false;
        // Consolidate any direction we can
        if (BoardHelper.playerOwnsAnyContinent(ID, countries)) {
            // Each connected group of ours repeats safe consolidation until it stops attacking,
            // then enemy continents are broken.
            int[] roots = getAllClusterRoots();
            for (int i = 0; i < roots.length; i++) {
                while (attackSafeConsolidate(countries[roots[i]]));
            }

            breakContinents();

        }

        killIsolatedEnemies();
        endAttackPhase(wasInGame);

    }

    protected void endAttackPhase(boolean wasInGame[]) {
        // The card attack runs before any messages.
        attackForCard();
        // Farm request: only without a continent of our own, under our own name, and once across
        // all instances until setPrefs clears the static flag.
        if (!BoardHelper.playerOwnsAnyContinent(ID, countries) 
        	&& name().equals(board.getAgentName(ID))) {
	        if (!sentFarmRequest) {
	            for (int i = 0; i < numContinents; i++) {
	                // Only claimed continents where our armies inside exceed everyone else's are
	                // considered.
	                if (continentClaims[i] == ID
	                        && BoardHelper.getPlayerArmiesInContinent(ID, i, countries)
	                        > BoardHelper.getEnemyArmiesInContinent(ID, i, countries)) {
	
	                    String lazyPlayers = "";
	                    ContinentIterator c = new ContinentIterator(i, countries);
	                    while (c.hasNext()) {
	                        Country country = c.next();
	                        // Collects human-controlled owners with more than 1 army there, each
	                        // name once, joined by ", ".
	                        if (board.getAgentName(country.getOwner()).equals("Human")
	                                && country.getArmies() > 1 
	                                && lazyPlayers.indexOf(board.getPlayerName(country.getOwner())) == -1) {
	                            lazyPlayers += board.getPlayerName(country.getOwner()) + ", ";
	                        }
	                    }
	
	                    if (!lazyPlayers.equals("")) {
	                        board.sendChat(lazyPlayers + "please farm your armies out of "
	                                + board.getContinentName(i) + " or something.", this);
	                        sentFarmRequest = true;
	                    }
	                }
	            }
	        }
        }

        // Count the players who were in the game when the attack phase began
        int numWasInTotal = 0;

        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            if (wasInGame[i]) {
                numWasInTotal++;
            }
        }

        // Six players were alive when the phase began and every country is ours now.
        if (numWasInTotal == 6 && BoardHelper.getPlayerCountries(ID, countries) == numCountries) {
            board.sendChat("5 players killed in one turn. That was fun.", this);
        }


        // Send a fun message to any people we killed
        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            if (wasInGame[i] && !BoardHelper.playerIsStillInTheGame(i, countries)) {
                sendKilledPlayerMessage(i);
            }
        }

    }

    /**
     * Attacks each enemy country that only our countries can attack, when their armies minus 1
     * each add up to more than its armies: neighbours with 4 and 3 give 3 + 2 = 5 > 4. Each
     * attacker with more than 1 army attacks in turn until it falls. A country no one can attack
     * gets a sum of 0 and is left alone.
     */
    protected void killIsolatedEnemies() {
        for (int i = 0; i < numCountries; i++) {
            if (countries[i].getOwner() != ID) {
                boolean killOnly = true;
                Country neighbors[] = getAttackerList(countries[i]);
                for (int j = 0; j < neighbors.length; j++) {
                    if (neighbors[j].getOwner() != ID) {
                        killOnly = false;
                    }
                }
                // It is completely surrounded by us
                if (killOnly) {
                    int sum = 0;
                    for (int j = 0; j < neighbors.length; j++) {
                        sum += neighbors[j].getArmies() - 1;
                    }
                    if (sum > countries[i].getArmies()) {
                        // If we outnumber it in toto
                        for (int k = 0; k < neighbors.length; k++) {
                            if (neighbors[k].getArmies() > 1
                                    && countries[i].getOwner() != ID) {
                                board.attack(neighbors[k], countries[i], true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Attack the enemies inside continents claimed by allies
    protected void helpAlliesTakeContinents() {
        // For each continent claimed by another player, our countries in it that are neither
        // essential borders nor our biggest army attack every non-allied enemy neighbour in that
        // continent, advancing everything.
        for (int i = 0; i < numContinents; i++) {
            if (continentClaims[i] == -1
                    || continentClaims[i] == ID) {
                continue;
            }

            ContinentIterator territory = new ContinentIterator(i, countries);
            while (territory.hasNext()) {
                Country country = territory.next();
                // If we don't want to disturb it
                if (country.getOwner() != ID
                        || isEssentialBorder(country.getCode())
                        || country == BoardHelper.getPlayersBiggestArmy(ID, countries)) {
                    continue;
                }
                Country neighbors[] = country.getAdjoiningList();
                for (int k = 0; k < neighbors.length; k++) {
                    if (neighbors[k].getContinent() != i
                            || isAllied(neighbors[k].getOwner())
                            || neighbors[k].getOwner() == ID
                            || country.getArmies() <= 1) {

                        continue;
                    }

                    moveInMemory = 1000000;
                    board.attack(country, neighbors[k], true);
                }
            }
        }
    }

    /**
     * Requires our armies to exceed his armies times a factor, 4 normally or 2 when his full card
     * sets would bring more than his armies, plus canWipeOutPlayer. Example: 10 armies, 3 cards,
     * next set 12: 3 / 3 * 12 = 12 > 10, so the factor is 2 and we need more than 20.
     */
    protected boolean shouldWipeOutPlayer(int playerID) {
        if (isAllied(playerID)) {
            return false;
        }
        // Will the other players bonus exceed his armies?
        double exceedPercentage = 4.0;

        if (board.getPlayerCards(playerID) / 3 * board.getNextCardSetValue()
                > BoardHelper.getPlayerArmies(playerID, countries)) {
            exceedPercentage = 2;
        }

        boolean value
                = (BoardHelper.getPlayerArmies(playerID, countries) * exceedPercentage
                < BoardHelper.getPlayerArmies(ID, countries));

        if (value
                && canWipeOutPlayer(playerID)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * For every cluster of his, our armies in countries adjacent to it must reach its total
     * armies; a country of ours is added once per cluster member it touches, so a country next to
     * two members counts twice.
     */
    protected boolean canWipeOutPlayer(int playerID) {
        Vector playerClusters[] = getPlayerClusters(playerID);
        for (int i = 0; i < playerClusters.length; i++) {
            Vector cluster = playerClusters[i];
            int enemyArmies = 0;
            for (int k = 0; k < cluster.size(); k++) {
                int countryindex = ((Integer) (cluster.get(k))).intValue();
                enemyArmies += countries[countryindex].getArmies();
            }
            int ourArmies = 0;
            ArmiesIterator armItr2
                    = new ArmiesIterator(ID, 1, countries);
            while (armItr2.hasNext()) {
                Country country = armItr2.next();
                Country neighbors[]
                        = country.getAdjoiningList();
                for (int k = 0; k < neighbors.length; k++) {
                    if (cluster.contains(new Integer(neighbors[k].getCode()))) {
                        ourArmies += country.getArmies();
                    }
                }

            }
            if (ourArmies < enemyArmies) {
                return false;
            }
        }
        return true;
    }

    /**
     * For each living opponent that shouldWipeOutPlayer accepts, attacks all-out within the set of
     * our countries and his.
     */
    protected void wipeOutPlayers() {
        boolean checkAgain = true;
        while (checkAgain) {
            checkAgain = false;
            for (int i = 0; i < board.getNumberOfPlayers(); i++) {
                if (!BoardHelper.playerIsStillInTheGame(i, countries)
                        || i == ID) {
                    continue;
                }
                if (shouldWipeOutPlayer(i)) {
                    // List the countries
                    int countryList[]
                            = new int[
                            BoardHelper.getPlayerCountries(ID, countries)
                            + BoardHelper.getPlayerCountries(i, countries)];
                    int index = 0;
                    for (int j = 0; j < numCountries; j++) {
                        int sOrE = countries[j].getOwner();
                        if (sOrE == ID || sOrE == i) {
                            countryList[index] = j;
                            index++;
                        }
                    }
                    // Do it
                    hogWildInArray(countryList);
                }
            }
        }
    }

    /**
     * Default scoring, with the invasion estimate enabled.
     */
    protected int canTakeContinent(int continent) {
        return canTakeContinent(continent, true);
    }

    /**
     * Scores how well we can take continent a: usable armies minus enemy armies inside (plus 1 per
     * country) minus half the strongest outside attacker at each border. Returns -1000000 for
     * continents held by an ally or by us (allyOwnsContinent counts us), claimed by another
     * player, holding every country of a living ally, or excluded on the CLASSIC_RISK map.
     */
    protected int canTakeContinent(int a, boolean getJollyConcessions) {
        if (allyOwnsContinent(a)) {
            return -1000000;
        }

        if (continentClaims[a] != -1
                && continentClaims[a] != ID) {
            return -1000000;
        }

        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            if (isAllied(i) && i != ID && BoardHelper.playerIsStillInTheGame(i, countries)) {
                boolean weJustHelpThem = true;
                PlayerIterator itr
                        = new PlayerIterator(i, countries);
                while (itr.hasNext()) {
                    Country country = itr.next();
                    if (country.getContinent() != a) {
                        weJustHelpThem = false;
                    }
                }
                if (weJustHelpThem) {
                    return -1000000;
                }
            }

        }

        // Continental Prejudice
        if (mapsum == CLASSIC_RISK) {
            // Map-specific rule: on the CLASSIC_RISK map continent 5 is refused unless we own
            // continent 0 and hogWildCheck passes with half our armies added.
            if (a == 5 && !BoardHelper.playerOwnsContinent(ID, 0, countries)) {
                return -1000000;
            }
            if (a == 5 && !hogWildCheck(BoardHelper.getPlayerArmies(ID, countries) / 2)) {
                return -1000000;
            }
        }

        // Our usable strength and the cost of the enemies in the continent
        int maxArmies = 0;
        int minArmies = 0;

        // Skip the invasion estimate when we already clearly outnumber the enemy here
        if (BoardHelper.getPlayerArmiesInContinent(ID, a, countries)
                + BoardHelper.getPlayerArmiesAdjoiningContinent(ID, a, countries)
                > 2 * BoardHelper.getEnemyArmiesInContinent(ID, a, countries)) {
            // Example: 10 of ours inside and adjacent against 4 enemy armies inside exceeds 8, so
            // the invasion estimate is skipped.
            getJollyConcessions = false;
        }

        // This code finds the best countries to invade from
        int bestAttackCode = -1;
        int bestAttackValue = -1000000;
        if (getJollyConcessions) {
            bestAttackValue = -1000000;
            // Candidates come from ArmiesIterator with a third of the enemy armies inside as its
            // threshold, and must border someone.
            ArmiesIterator itr
                    = new ArmiesIterator(ID,
                            BoardHelper.getEnemyArmiesInContinent(ID, a, countries) / 3, countries);
            while (itr.hasNext()) {
                Country country = itr.next();
                int code = country.getCode();

                if (!isBorder(code)) {
                    continue;
                }

                int attackValue = canCountryBeUsedToTakeOverContinent(code, a);
                if (countries[code].getContinent() != a
                        && attackValue > 0) {
                    // get the cheapest route from this country
                    int route[] = BoardHelper.easyCostFromCountryToContinent(countries[code].getCode(), a, countries);
                    if (route != null) {
                        // Invasion value is the country's usable armies minus the route's army
                        // cost and its length.
                        int attackValueSub = attackValue - pathCost(route) - route.length;
                        if (attackValueSub > bestAttackValue) {
                            bestAttackValue = attackValueSub;
                            bestAttackCode = code;
                        }
                    }
                }
            }

            // A positive best value adds to our strength; a negative one is added as a penalty
            // only when we hold no country in a.
            if (bestAttackValue > 0
                    || bestAttackValue < 0 && !BoardHelper.playerOwnsContinentCountry(ID, a, countries)) {
                maxArmies += bestAttackValue;
            }
        }


        // Add in the armies next to the continent
        maxArmies += BoardHelper.getPlayerArmiesAdjoiningContinent(ID, a, countries);

        // Armies adjoining the continent always count; then each enemy or unowned country inside
        // costs its armies plus 1, and our countries facing enemies inside add their armies minus
        // 1.
        ContinentIterator continentItr = new ContinentIterator(a, countries);
        while (continentItr.hasNext()) {
            Country country = continentItr.next();
            // If we don't own it...
            if (country.getOwner() != ID) {
                minArmies += 1 + country.getArmies();
            } // if we do
            else {
                // If we're next to an enemy in the continent
                if (getNumberEnemyNeighborsInContinent(country.getCode(), a) > 0) {
                    maxArmies += country.getArmies() - 1;
                    continue;
                }
            }
        }

        // 1/2 score for borders
        int borderIndices[] = BoardHelper.getContinentBorders(a, countries);
        int permeablePenalty = 0;
        for (int i = 0; i < borderIndices.length; i++) {
            // Find the strongest outside attacker for that country..
            int strongestNeighbor = 0;
            Country attackers[] = getAttackerList(countries[borderIndices[i]]);
            for (int j = 0; j < attackers.length; j++) {
                int attCode = attackers[j].getCode();
                int attArmies = attackers[j].getArmies();
                if (countries[attCode].getContinent() == a
                        || countries[attCode].getOwner() == ID) {
                    continue;
                }
                if (attArmies > strongestNeighbor
                        && !isAllied(countries[attCode].getOwner())) {
                    strongestNeighbor = attArmies;
                }
            }
            // Half of the strongest non-allied outside attacker, in integer arithmetic: 7 gives 3.
            permeablePenalty += strongestNeighbor * 1 / 2;
        }
        // Example: 10 adjoining, enemies of 3 and 2 inside, one border facing 6 outside: 10 - (4 +
        // 3 + 3) = 0, which attackPhase does not attack because it needs a positive score.
        return maxArmies - (minArmies + permeablePenalty);
    }

    /**
     * Attacks into continent a from outside while a good invader exists, then clears the inside:
     * by one path through every country when we hold exactly one country there, else all-out
     * within the continent. Returns whether we own a afterwards.
     */
    protected boolean takeOverContinent(int a) {

        // Don't invade from outside if we already heavily outnumber the enemy here
        boolean attackCont = true;
        if (BoardHelper.getPlayerArmiesInContinent(ID, a, countries)
                > 3 * BoardHelper.getEnemyArmiesInContinent(ID, a, countries)) {
            attackCont = false;
        }

        // This code finds the best countries to invade from
        while (attackCont) {
            attackCont = false;
            int bestAttackCode = -1;
            int bestAttackValue = 0;
            int bestPath[] = null;
            // Each round picks our outside country with more than 1 army and the best usable
            // armies minus route cost and length; rounds repeat while that best value is positive.
            ArmiesIterator itr
                    = new ArmiesIterator(ID,
                            BoardHelper.getEnemyArmiesInContinent(ID, a, countries) / 3, countries);
            while (itr.hasNext()) {
                Country country = itr.next();
                int code = country.getCode();

                int attackValue = canCountryBeUsedToTakeOverContinent(code, a);
                if (countries[code].getOwner() != ID
                        || countries[code].getContinent() == a
                        || attackValue <= 0
                        || countries[code].getArmies() <= 1) {

                    continue;
                }
                // Route index 0 is the start and index 1 the first target, as the attack below
                // uses them.
                int route[] = BoardHelper.easyCostFromCountryToContinent(countries[code].getCode(), a, countries);
                if (route == null) {
                    // This country can't get to the continent
                    continue;
                }
                int attackValueSub = attackValue - pathCost(route) - route.length;
                if (attackValueSub > bestAttackValue) {
                    bestAttackValue = attackValueSub;
                    bestAttackCode = code;
                    bestPath = new int[route.length];
                    for (int i = 0; i < route.length; i++) {
                        bestPath[i] = route[i];
                    }
                }
            }

            // Armies beyond what canCountryBeUsedToTakeOverContinent allows stay at the start: 20
            // armies with 12 usable and a first target of 3 keep 8 back, so moveInMemory is 20 - 3
            // - 8 = 9; the rest of the route then starts from the captured country.
            if (bestAttackValue > 0) {
                int spreadAbility
                        = canCountryBeUsedToTakeOverContinent(bestAttackCode, a);
                // Leave part of the armies behind if we can't use them all
                if (spreadAbility < countries[bestAttackCode].getArmies()) {
                    int onPath = countries[bestAttackCode].getArmies() - spreadAbility;
                    moveInMemory = countries[bestAttackCode].getArmies()
                            - countries[bestPath[1]].getArmies() - onPath;
                    board.attack(bestAttackCode, bestPath[1], true);
                    int newRoute[] = new int[bestPath.length - 1];
                    for (int i = 1; i < bestPath.length; i++) {
                        newRoute[i - 1] = bestPath[i];
                    }
                    attackAlongPath(newRoute);
                } else {
                    attackAlongPath(bestPath);
                }

                attackCont = true;
            }
        }

        // Find if we own exactly one country in it.
        int ourRemainingCount = 0;
        ContinentIterator contCheckItr
                = new ContinentIterator(a, countries);
        int ori = -1;
        while (contCheckItr.hasNext()) {
            Country country = contCheckItr.next();
            if (country.getOwner() == ID) {
                ori = country.getCode();
                ourRemainingCount++;
            }
        }
        int pathDest[] = null;
        // Only with exactly one country of ours inside is a single path through every country
        // searched for.
        if (ori != -1) {
            if (ourRemainingCount == 1) {
                pathDest = findPathThroughArray(ori, getContinentAsArray(a));
            }
        }

        if (pathDest != null) {
            // Walk a path through the whole continent
            int index = 1;

            boolean attack = true;
            int continentBorders[] = BoardHelper.getContinentBorders(a, countries);

            while (index < pathDest.length && attack) {

                moveInMemory = 1000000;

                // Leave a share of armies behind on continent borders
                if (findCountryInArray(pathDest[index - 1], continentBorders) != -1) {
                    // On continent borders a share stays: (armies - enemy armies inside) /
                    // (borders + 1); 20 armies, 6 enemy and 3 borders keep 14 / 4 = 3, so against
                    // a target of 2 moveInMemory is 20 - 2 - 3 = 15.
                    int finalGroupSize = (countries[pathDest[index - 1]].getArmies()
                            - BoardHelper.getEnemyArmiesInContinent(ID, a, countries))
                            / (continentBorders.length + 1);
                    moveInMemory = countries[pathDest[index - 1]].getArmies()
                            - countries[pathDest[index]].getArmies() - finalGroupSize;
                }

                if (countries[pathDest[index - 1]].getArmies() == 1) {
                    break;
                }
                board.attack(pathDest[index - 1], pathDest[index], true);

                index++;
                // The walk continues only from a captured country with armies to spare.
                attack = countries[pathDest[index - 1]].getOwner() == ID
                        && countries[pathDest[index - 1]].getArmies() > 1;
            }
        } else {
            hogWildInArray(getContinentAsArray(a));
        }

        return BoardHelper.playerOwnsContinent(ID, a, countries);
    }

    // Keep attacking inside the array while any attack succeeds
    protected boolean hogWildInArray(int countries[]) {
        // The countries parameter holds codes and shadows the field, so board countries are
        // reached through this.countries.
        boolean attacked = true;
        while (attacked) {
            attacked = false;
            for (int i = 0; i < countries.length; i++) {
                while (tripleAttackPackInArray(countries)) {
                    attacked = true;
                }

                while (attackSplitUpInArray(countries)) {
                    attacked = true;
                }
            }
        }

        // Check if we own all of it
        boolean success = true;
        // Returns true only if every listed country is ours.
        for (int i = 0; i < countries.length; i++) {
            if (this.countries[countries[i]].getOwner() != ID) {
                success = false;
            }
        }
        return success;
    }

    /**
     * One expand, fill-out and consolidate round; the fill-out pass runs once and its result does
     * not count toward the return value.
     */
    protected boolean tripleAttackPackInArray(int countries[]) {
        boolean success = false;

        while (attackEasyExpandInArray(countries)) {
            success = true;
        }

        attackFillOutInArray(countries);

        while (attackConsolidateInArray(countries)) {
            success = true;
        }

        return success;
    }

    /**
     * Each of our listed countries with more than 1 army and exactly one enemy neighbour in the
     * list attacks that neighbour. All armies advance, except that when the target has no further
     * enemy neighbours in the list but the attacker has other enemy neighbours, the minimum
     * advances. Success counts only captures.
     */
    protected boolean attackEasyExpandInArray(int c[]) {

        boolean success = false;

        for (int i = 0; i < c.length; i++) {
            Country from = countries[c[i]];
            if (from.getOwner() != ID
                    || from.getArmies() <= 1
                    || getNumberEnemyNeighborsInArray(from.getCode(), c) != 1) {
                continue;
            }
            Country target = null;
            Country neighbors[] = from.getAdjoiningList();
            for (int j = 0; j < neighbors.length; j++) {
                if (neighbors[j].getOwner() != ID
                        && findCountryInArray(neighbors[j].getCode(), c) != -1) {
                    target = neighbors[j];
                }
            }
            moveInMemory = 1000000;
            if (getNumberEnemyNeighborsInArray(target.getCode(), c) == 0
                    && from.getNumberEnemyNeighbors() > 1) {
                moveInMemory = 0;
            }
            board.attack(from, target, true);
            if (target.getOwner() == ID) {
                success = true;
            }

        }
        return success;
    }

    /**
     * Attacks listed enemy neighbours that only our countries can reach and that have fewer armies
     * than the attacker, advancing the minimum; success is counted only for an attack result of 7.
     */
    protected boolean attackFillOutInArray(int c[]) {

        boolean success = false;
        for (int i = 0; i < c.length; i++) {
            Country attacker = countries[c[i]];
            if (attacker.getOwner() != ID) {
                continue;
            }

            // Enemy neighbors surrounded only by us are free kills
            CountryIterator neighbors
                    = new NeighborIterator(attacker);
            while (neighbors.hasNext()) {
                Country target = neighbors.next();
                if (target.getOwner() == ID) {
                    continue;
                }
                if (target.getNumberNotPlayerNeighbors(ID) != 0) {
                    continue;
                }
                if (findCountryInArray(target.getCode(), c) == -1) {
                    continue;
                }
                if (target.getArmies() >= attacker.getArmies()) {
                    continue;
                }

                moveInMemory = 0;
                int results = board.attack(attacker, target, true);
                if (results == 7) {
                    success = true;
                }
                moveInMemory = -1;
            }
        }
        return success;
    }

    /**
     * When one of our listed countries has a single listed enemy neighbour touching 2 or more of
     * ours, every country of ours next to it with no other enemy neighbour joins in, if their
     * combined armies exceed it. They attack in turn, advancing everything, until it falls;
     * success when an attack result is above 0.
     */
    protected boolean attackConsolidateInArray(int countries[]) {

        boolean success = false;
        for (int i = 0; i < countries.length; i++) {
            Country attacker = this.countries[countries[i]];
            if (attacker.getOwner() != ID) {
                continue;
            }

            if (getNumberEnemyNeighborsInArray(attacker.getCode(), countries) <= 0) {
                continue;
            }

            int enemyNeighborCount = 0;
            Country remainingNeighbor = null;
            CountryIterator neighbors
                    = new NeighborIterator(attacker);
            while (neighbors.hasNext()) {
                Country neighbor = neighbors.next();
                if (neighbor.getOwner() == ID) {
                    continue;
                }
                if (findCountryInArray(neighbor.getCode(), countries) == -1) {
                    continue;
                }
                enemyNeighborCount++;
                remainingNeighbor = neighbor;
            }

            // Only when we have exactly one enemy neighbor
            if (enemyNeighborCount != 1) {
                continue;
            }
            if (remainingNeighbor.getNumberPlayerNeighbors(ID) <= 1) {
                continue;
            }

            // Collect our countries whose only enemy is that neighbor
            Vector attackerInds = new Vector();


            neighbors = new NeighborIterator(remainingNeighbor);
            while (neighbors.hasNext()) {
                Country neighbor = neighbors.next();
                if (neighbor.getOwner() == ID
                        && neighbor.getNumberEnemyNeighbors() == 1
                        && findCountryInArray(neighbor.getCode(), countries) != -1
                        && neighbor.canGoto(remainingNeighbor)) {
                    attackerInds.add(neighbor);
                }
            }

            int armies = 0;
            for (int j = 0; j < attackerInds.size(); j++) {
                armies += ((Country) (attackerInds.get(j))).getArmies();
            }

            // If we've got em, take em.
            if (armies <= remainingNeighbor.getArmies()) {
                continue;
            }

            for (int j = 0; j < attackerInds.size(); j++) {
                if (remainingNeighbor.getOwner() == ID) {
                    break;
                }

                if (((Country) attackerInds.get(j)).getArmies() == 1) {
                    continue;
                }

                moveInMemory = 1000000;
                if (board.attack(
                        (Country) attackerInds.get(j), remainingNeighbor, true) > 0) {
                    success = true;
                }
            }
            moveInMemory = -1;
        }

        return success;
    }

    /**
     * Splits each listed attacker across all its listed enemy neighbours: each capture advances
     * armies / neighbour count, so 12 over 3 gives 4. Success is reported for every attack
     * launched, captured or not.
     */
    protected boolean attackSplitUpInArray(int[] countries) {
        // The attacker must hold more than 1% of the neighbours' total armies: 300 enemy armies
        // require more than 3.
        float mustAtleastFactor

                = .01f;
        boolean success = false;

        for (int i = 0; i < countries.length; i++) {
            // --- Check owner -- 
            Country attacker = this.countries[countries[i]];
            if (attacker.getOwner() != ID) {
                continue;
            }
            if (getNumberEnemyNeighborsInArray(attacker.getCode(), countries) <= 0) {
                continue;
            }

            // Find neighbors
            int neighborCount = 0;
            int totalNeighborSize = 0;
            Country lastNeighbor = null;
            CountryIterator neighbors
                    = new NeighborIterator(attacker);
            while (neighbors.hasNext()) {
                Country neighbor = neighbors.next();
                // self check
                if (neighbor.getOwner() == ID) {
                    continue;
                }
                if (findCountryInArray(neighbor.getCode(), countries) == -1) {
                    continue;
                }
                neighborCount++;
                lastNeighbor = neighbor;
                totalNeighborSize += neighbor.getArmies();
            }

            if (attacker.getArmies() <= totalNeighborSize * mustAtleastFactor) {
                continue;
            }
            int breakUpSize = attacker.getArmies() / Math.max(neighborCount, 1);

            neighbors = new NeighborIterator(attacker);
            while (neighbors.hasNext() && attacker.getArmies() > 1) {
                Country neighbor = neighbors.next();
                // self check
                if (neighbor.getOwner() == ID) {
                    continue;
                }
                if (findCountryInArray(neighbor.getCode(), countries) == -1) {
                    continue;
                }
                moveInMemory = breakUpSize;
                if (board.attack(attacker, neighbor, true) > 0) {
                    success = true;
                }
                moveInMemory = -1;

                success = true;
            }
        }
        return success;
    }

    // Attack lone enemies next to the cluster border with several of our countries at once
    protected boolean attackSafeConsolidate(Country nativeCountry) {
        // For each country on our cluster border with exactly one enemy neighbour, gathers our
        // countries next to that enemy with more than 1 army and no other enemy neighbour. At
        // least two are needed, and the armies left after subtracting the enemy must exceed their
        // average: 6 and 4 against 3 leave 7 > 5 and attack; against 6 only 4 remain and it is
        // skipped.
        boolean success = false;

        CountryIterator perimeter
                = new ClusterBorderIterator(nativeCountry);
        while (perimeter.hasNext()) {
            Country border = perimeter.next();
            CountryIterator neighbors
                    = new NeighborIterator(border);
            int enemiesBesides = 0;
            Country enemy = null;
            while (neighbors.hasNext()) {
                Country neighbor = neighbors.next();
                if (neighbor.getOwner() != ID) {
                    enemiesBesides++;
                    enemy = neighbor;
                }
            }

            // Only a single enemy neighbor that touches several of our countries
            if (enemiesBesides != 1) {
                continue;
            }
            if (enemy.getNumberPlayerNeighbors(ID) <= 1) {
                continue;
            }

            Vector consolidationVector = new Vector();
            // get their neighbors in an array
            CountryIterator becameNeighbors
                    = new NeighborIterator(enemy);
            while (becameNeighbors.hasNext()) {
                Country becameNeighbor = becameNeighbors.next();
                if (becameNeighbor.getArmies() > 1
                        && becameNeighbor.getOwner() == ID
                        && becameNeighbor.getNumberEnemyNeighbors() == 1) {
                    consolidationVector.add(becameNeighbor);
                }
            }

            int wanted = 0;
            int totalWanted = 0;
            for (int i = 0; i < consolidationVector.size(); i++) {
                totalWanted += ((Country) (consolidationVector.get(i))).getArmies();
            }

            // Don't attack a bonus continent an ally holds
            if ((allyOwnsContinent(enemy.getContinent())
                    && board.getContinentBonus(enemy.getContinent()) > 0)) {
                continue;
            }

            wanted = totalWanted - enemy.getArmies();

            if (consolidationVector.size() < 2) {
                continue;
            }
            if (wanted <= totalWanted / consolidationVector.size()) {
                continue;
            }
            for (int i = 0; i < consolidationVector.size() && !(enemy.getOwner() == ID); i++) {
                Country consolidator
                        = (Country) (consolidationVector.get(i));
                if (consolidator.getArmies() <= 1) {
                    continue;
                }
                if (!consolidator.canGoto(enemy)) {
                    continue;
                }

                // Advances everything; the loop stops once the enemy becomes ours.
                moveInMemory = 1000000;
                if (board.attack(consolidator, enemy, true) > 0) {
                    success = true;
                }
            }
            moveInMemory = -1;
        }
        return success;
    }

    // Try to break continents that enemies own
    protected void breakContinents() {
        // For each bonus continent held entirely by a non-allied other player, first tries one of
        // our non-essential countries whose cheapest route in costs less than its armies, and
        // while cautious also less than a tenth of our armies; the first success ends that
        // continent's attempt.
        boolean attacked;
        for (int i = 0; i < numContinents; i++) {
            if (!BoardHelper.anyPlayerOwnsContinent(i, countries)) {
                continue;
            }
            if (BoardHelper.playerOwnsContinent(ID, i, countries)) {
                continue;
            }
            if (isAllied(countries[BoardHelper.getCountryInContinent(i, countries)].getOwner())) {
                continue;
            }
            if (board.getContinentBonus(i) <= 0) {
                continue;
            }

            int owner = countries[BoardHelper.getCountryInContinent(i, countries)].getOwner();

            boolean attackEnable = false;
            // Map-specific flag: on the CLASSIC_RISK map continent 5 may also be hit when the
            // attacker merely outnumbers the border country.
            if (mapsum == CLASSIC_RISK) {
                if (i == 5) {
                    attackEnable = true;
                }
            }

            attacked = false;

            // Try to attack into the continent along a cheap path
            ArmiesIterator itr
                    = new ArmiesIterator(ID, 1, countries);
            while (itr.hasNext() && !attacked) {

                Country for_sack = itr.next();


                if (isEssentialBorder(for_sack.getCode())) {
                    continue;
                }
                int route[] = BoardHelper.easyCostFromCountryToContinent(
                        for_sack.getCode(), i, countries);
                if (route == null) {
                    continue;
                }
                if (for_sack.getArmies() <= pathCost(route)) {
                    continue;
                }
                if (beCautious
                        && pathCost(route) >= BoardHelper.getPlayerArmies(ID, countries) / 10) {
                    continue;
                }

                attacked = attackAlongPath(route);
            }


            if (!attacked) {
                // Otherwise hit the weakest border country from a much bigger army
                int minOwnCount = 1000000;
                int minEnemy = -1;
                int dest = -1;

                int borders[] = BoardHelper.getContinentBorders(i, countries);

                for (int j = 0; j < borders.length; j++) {
                    Country country = countries[borders[j]];
                    Country attackers[] = getAttackerList(country);
                    for (int k = 0; k < attackers.length; k++) {
                        if (attackers[k].getOwner() != ID) {
                            continue;
                        }
                        if (attackers[k].getArmies() - country.getArmies() <= 4) {
                            continue;
                        }

                        // more than 2x
                        if (!(attackers[k].getArmies() > 2 * country.getArmies())) {
                            continue;
                        }
                        if (!(country.getArmies() < minOwnCount)) {
                            continue;
                        }
                        minOwnCount = country.getArmies();
                        minEnemy = attackers[k].getCode();
                        dest = country.getCode();
                    }
                }

                // With no such target the whole method returns, so later continents are not tried
                // in this call.
                if (minEnemy == -1) {
                    return;
                }

                // if it can be killed easily..kill it
                if (minEnemy != -1
                        && (minOwnCount < BoardHelper.getPlayerArmies(ID, countries) / 15
                        || (attackEnable
                        && countries[minEnemy].getArmies() > countries[dest].getArmies()))) {
                    // Attacked if the border holds fewer than a fifteenth of our armies, or under
                    // the map-specific flag.
                    board.attack(minEnemy, dest, true);
                }

            }
            // Sends the broken-continent notice when nobody owns the continent any more.
            if (!BoardHelper.anyPlayerOwnsContinent(i, countries)) {
                sendBrokeContinentMessage(i, owner);
            }
        }
    }

    // Attack the continents the player owns, biggest bonus first
    protected void attackToKillPlayer(int playerID) {
        int conts[] = new int[numContinents];

        for (int i = 0; i < numContinents; i++) {
            if (BoardHelper.playerOwnsContinent(playerID, i, countries)) {
                conts[i] = board.getContinentBonus(i);
            } else {
                conts[i] = -1;
            }
        }
        // Only continents with a positive bonus are attacked, because maxBonus starts at 0 and
        // needs a larger value; each continent is attempted once.
        int maxBonus = 0;
        int maxBonusCont = 0;
        while (maxBonusCont != -1) {
            maxBonusCont = -1;
            maxBonus = 0;
            for (int i = 0; i < numContinents; i++) {
                if (conts[i] > maxBonus) {
                    maxBonusCont = i;
                    maxBonus = conts[i];
                }
            }
            if (maxBonusCont != -1) {
                attackToKillContinent(maxBonusCont);
                conts[maxBonusCont] = -1;
            }
        }
    }

    /**
     * Scores attacking to from from to earn a card; positive means worth doing. Invalid pairs,
     * including the -1 pair getBestCardAttack returns when nothing qualifies, and attacks leaving
     * a continent we claim score -1000000. Essential borders need four times the target: 10
     * against 4 gives -6. Elsewhere the penalty is max(to + 3, 1.5 * to): 10 against 4 gives 10 -
     * 7 = 3.
     */
    protected int isValidCardAttack(int from, int to) {
        if (from < 0 || to < 0
                || from >= numCountries || to >= numCountries
                || !countries[from].canGoto(to)) {
            debug("isValidCardAttack() parameter checking caught a problem");
            return -1000000;
        }

        if (continentClaims[countries[from].getContinent()] == ID
                && countries[from].getContinent() != countries[to].getContinent()) {
            return -1000000;
        }

        if (isEssentialBorder(from)) {
            int value = countries[from].getArmies() - 4 * countries[to].getArmies();
            return value;
        }

        int penalty = Math.max(countries[to].getArmies() + 3, (int) (countries[to].getArmies() * 1.5));
        return (countries[from].getArmies() - penalty);
    }

    /**
     * Runs only when cards are in use, no country was taken this turn and sets are not fixed at 5.
     * Attacks the best card target while its score stays positive until one is captured, setting
     * moveInMemory through setMoveInMemoryBeforeCardAttack each time.
     */
    protected void attackForCard() {
        // Determine if we have any countries we can take, and if we still want'em
        if (!board.useCards()) {
            return;
        }
        if (board.tookOverACountry()) {
            return;
        }
        if (board.getCardProgression().equals("5, 5, 5...")) {
            return;
        }

        int useTurnIn = board.getNextCardSetValue() / 3;
        useTurnIn += 2;

        boolean armLeft = true;
        boolean gotCountry = false;
        while (armLeft && !gotCountry) {
            int moves[] = getBestCardAttack();
            // Find whether we still want it or not;
            armLeft = isValidCardAttack(moves[0], moves[1]) > 0;

            // Otherwise...do it
            if (armLeft) {
                setMoveInMemoryBeforeCardAttack(moves[0], moves[1]);
                board.attack(moves[0], moves[1], true);
                if (countries[moves[1]].getOwner() == ID) {
                    gotCountry = true;
                }

            }

        }

    }

    /**
     * Looks at every target we do not own outside ally-held continents and every attacker of ours.
     * Prefers the target with the fewest armies among those scoring positive; otherwise returns
     * the highest-scoring pair, which may score 0 or less, or -1 and -1 when no pair exists.
     */
    protected int[] getBestCardAttack() {
        int maxVal = -1000000;
        int maxFrom = -1;
        int maxTo = -1;

        int minVal = 1000000;
        int minFrom = -1;
        int minTo = -1;
        for (int i = 0; i < numCountries; i++) {
            Country to = countries[i];
            if (to.getOwner() == ID) {
                continue;
            }
            if (allyOwnsContinent(to.getContinent())) {
                continue;
            }
            Country attackers[] = getAttackerList(to);
            for (int k = 0; k < attackers.length; k++) {
                Country from = attackers[k];
                if (from.getOwner() != ID) {
                    continue;
                }
                int toArmies = to.getArmies();
                int cardValue = isValidCardAttack(from.getCode(), to.getCode());
                if (cardValue > maxVal) {
                    maxVal = cardValue;
                    maxFrom = from.getCode();
                    maxTo = to.getCode();
                }
                if (toArmies < minVal && cardValue > 0) {
                    minFrom = from.getCode();
                    minTo = to.getCode();
                    minVal = toArmies;
                }
            }
        }

        if (minFrom != -1) {
            int retArray[] =
                    {
                        minFrom, minTo
                    };
            return retArray;
        }

        int returnArray[] =
                {
                    maxFrom, maxTo
                };

        return returnArray;
    }

    /**
     * Off essential borders, compares the weakest neighbour of any owner next to the attacker with
     * the weakest next to the target: if the attacker's is weaker the minimum advances, otherwise
     * everything does.
     */
    protected void setMoveInMemoryBeforeCardAttack(int moves0, int moves1) {
        if (isEssentialBorder(moves0)) {
            // Keep the armies on the border
            moveInMemory = 0;
        } else {
            int minNeighbor = 1000000;
            Country neighbors[] = countries[moves0].getAdjoiningList();
            for (int j = 0; j < neighbors.length; j++) {
                if (neighbors[j].getArmies() < minNeighbor) {
                    minNeighbor = neighbors[j].getArmies();
                }
            }
            int eqNeighbor = 1000000;
            neighbors = countries[moves1].getAdjoiningList();
            for (int j = 0; j < neighbors.length; j++) {
                if (neighbors[j].getArmies() < eqNeighbor) {
                    eqNeighbor = neighbors[j].getArmies();
                }
            }
            if (minNeighbor < eqNeighbor) {
                moveInMemory = 0;
            } else {
                moveInMemory = 1000000;
            }
        }

    }

    /**
     * Consolidation mode: the next card set is worth more than all positive continent bonuses
     * together; bonuses summing 24 and a set worth 25 turn it on.
     */
    boolean shouldConsolidate() {
        if (totalContinentBonuses() < board.getNextCardSetValue()) {
            return true;
        }
        return false;
    }

    /**
     * Sums only positive bonuses.
     */
    int totalContinentBonuses() {
        int value = 0;
        for (int i = 0; i < numContinents; i++) {
            int addValue = board.getContinentBonus(i);
            if (addValue > 0) {
                value += addValue;
            }
        }
        return value;
    }

    /**
     * Code of the first country with the most armies, or -1 for an empty array.
     */
    int largestArmyInArray(int array[]) {
        int retCode = -1;
        int maxSize = -1;
        for (int i = 0; i < array.length; i++) {
            if (countries[array[i]].getArmies() > maxSize) {
                maxSize = countries[array[i]].getArmies();
                retCode = array[i];
            }
        }
        return retCode;
    }

    /**
     * Consolidation mode stacks each cluster on its largest army. Otherwise armies move into
     * claimed continents, back onto owned-continent borders, toward essential borders and weaker
     * enemy fronts, and finally are evened out along each run of essential borders.
     */
    public void fortifyPhase() {
        if (shouldConsolidate()) {
            Vector clusters[] = getPlayerClusters(ID);
            for (int i = 0; i < clusters.length; i++) {
                int cluster[] = new int[clusters[i].size()];
                for (int j = 0; j < cluster.length; j++) {
                    cluster[j] = ((Integer) (clusters[i].get(j))).intValue();
                }

                // Each cluster gathers at its largest army.
                Country concentrationPoint = countries[largestArmyInArray(cluster)];

                // If it isn't on a border already, see if there is a direct path out...if so go there
                if (concentrationPoint.getNumberEnemyNeighbors() == 0) {
                    // Only our border countries count as destinations, and safeRoute[1] is the
                    // first step from the concentration point.
                    int safeRoute[] = null;
                    int safeLen = 10000;
                    for (int j = 0; j < numCountries; j++) {
                        if (countries[j].getOwner() == ID && isBorder(j)) {
                            int route[] = BoardHelper.friendlyPathBetweenCountries(concentrationPoint.getCode(), j, countries);
                            if (route != null) {
                                if (route.length < safeLen) {
                                    safeRoute = route;
                                    safeLen = route.length;
                                }
                            }
                        }
                    }
                    if (safeRoute != null) {
                        board.fortifyArmies(concentrationPoint.getMoveableArmies(),
                                concentrationPoint.getCode(),
                                safeRoute[1]);
                    }
                }

                // Move next to the weakest enemy neighbor
                Country weakest = concentrationPoint.getWeakestEnemyNeighbor();
                // Checks our neighbours of the concentration point for a weaker enemy next to
                // them; the winner is where the stack moves.
                Country neighbors[] = concentrationPoint.getAdjoiningList();
                int neighborIndex = concentrationPoint.getCode();
                for (int j = 0; j < neighbors.length; j++) {
                    if (neighbors[j].getOwner() == ID) {
                        Country potentialWeakest = neighbors[j].getWeakestEnemyNeighbor();
                        if (potentialWeakest != null) {
                            if (weakest == null || potentialWeakest.getArmies() < weakest.getArmies()) {
                                weakest = potentialWeakest;
                                neighborIndex = neighbors[j].getCode();
                            }
                        }
                    }
                }
                // dont move armies if they're already at the weakest point in our cluster
                if (concentrationPoint.getCode() != neighborIndex) {
                    if (concentrationPoint.getMoveableArmies() > 0) {
                        board.fortifyArmies(concentrationPoint.getMoveableArmies(),
                                concentrationPoint.getCode(),
                                neighborIndex);
                    }
                }

                // Move everything else toward our biggest army
                Country store = BoardHelper.getPlayersBiggestArmy(ID, countries);
                // Runs for every cluster but over all our countries, sending movable armies one
                // step along a friendly path toward our single biggest army.
                for (int j = 0; j < numCountries; j++) {
                    if (countries[j].getOwner() == ID
                            && countries[j].getMoveableArmies() > 0
                            && countries[j] != store) {

                        int path[] = BoardHelper.friendlyPathBetweenCountries(
                                j, store.getCode(), countries);
                        if (path != null) {
                            board.fortifyArmies(countries[j].getMoveableArmies(), j, path[1]);
                        }
                    }
                }
            }
            return;
        }

        // defendProcessed marks countries the last balancing loop must skip: not ours, essential
        // borders, and countries no enemy can attack.
        boolean defendProcessed[] = new boolean[numCountries];
        for (int i = 0; i < numCountries; i++) {
            defendProcessed[i] = false;
            if (countries[i].getOwner() != ID || isEssentialBorder(i) || !isBorder(i)) {
                defendProcessed[i] = true;
            }
        }

        // Pull armies into neighbors inside our claimed continents
        for (int i = 0; i < numCountries; i++) {
            // Countries outside our claimed continents push their movable armies to our neighbours
            // inside one.
            Country country = countries[i];
            if (country.getOwner() != ID
                    || country.getMoveableArmies() <= 0) {
                continue;
            }
            if (continentClaims[country.getContinent()] == ID) {
                continue;
            }

            Country neighbors[]
                    = country.getAdjoiningList();

            for (int j = 0; j < neighbors.length; j++) {
                if (continentClaims[neighbors[j].getContinent()] != ID) {
                    continue;
                }
                if (neighbors[j].getOwner() != ID) {
                    continue;
                }

                board.fortifyArmies(country.getMoveableArmies(), countries[i], neighbors[j]);
            }
        }

        // Pull outnumbered armies back onto the borders of continents we own
        if (beCautious) {
            // Borders of every continent we own outright.
            Vector borders = new Vector();
            for (int j = 0; j < numContinents; j++) {
                if (!BoardHelper.playerOwnsContinent(ID, j, countries)) {
                    continue;
                }
                int continentBorders[] = BoardHelper.getContinentBorders(j, countries);
                for (int k = 0; k < continentBorders.length; k++) {
                    borders.add(countries[continentBorders[k]]);
                }
            }

            ArmiesIterator itr
                    = new ArmiesIterator(ID, 2, countries);
            // A country outside our continents that is outnumbered by its strongest non-allied
            // neighbour retreats only when exactly one owned-continent border is adjacent, so the
            // destination is unambiguous.
            while (itr.hasNext()) {
                Country country = itr.next();
                int maxNeighbor = -1;
                Country neighbors[]
                        = country.getAdjoiningList();
                for (int j = 0; j < neighbors.length; j++) {
                    if (neighbors[j].getArmies() > maxNeighbor
                            && !isAllied(neighbors[j].getOwner())) {
                        maxNeighbor = neighbors[j].getArmies();
                    }
                }
                if (!BoardHelper.playerOwnsContinent(ID, country.getContinent(), countries)) {
                    if (country.getArmies() < maxNeighbor) {
                        Country bestFriend = null;
                        int count = 0;
                        NeighborIterator neighborItr
                                = new NeighborIterator(country, countries);

                        while (neighborItr.hasNext()) {
                            Country neighbor = neighborItr.next();
                            if (borders.contains(neighbor)) {
                                count++;
                                bestFriend = neighbor;
                            }
                        }

                        if (count == 1) {
                            board.fortifyArmies(country.getMoveableArmies(), country, bestFriend);
                        }
                    }
                }
            }
        }

        // Move armies from non-essential countries to the nearest essential borders
        ArmiesIterator itr
                = new ArmiesIterator(ID, 1, countries);
        while (itr.hasNext()) {
            Country country = itr.next();
            if (isEssentialBorder(country.getCode())) {
                continue;
            }
            if (country.getMoveableArmies() <= 0) {
                continue;
            }

            // Shortest friendly paths to our essential borders; ties keep every equally short
            // first step.
            int minDist = 1000000;

            Vector dests = new Vector();

            for (int j = 0; j < numCountries; j++) {
                if (countries[j].getOwner() != ID) {
                    continue;
                }
                if (!isEssentialBorder(j)) {
                    continue;
                }
                int pathToC[] = BoardHelper.friendlyPathBetweenCountries(country.getCode(), j, countries);
                if (pathToC != null) {
                    if (pathToC.length < minDist) {
                        dests = new Vector();
                        dests.add(new Integer(pathToC[1]));
                        minDist = pathToC.length;
                    } else if (pathToC.length == minDist) {
                        dests.add(new Integer(pathToC[1]));
                    }
                }
            }
            if (dests.size() <= 0) {
                continue;
            }
            // Rounds the split up: 7 movable over 2 first steps asks for 4 each. Moves go only
            // toward continents that are unclaimed or claimed by us.
            int divide = country.getMoveableArmies() / dests.size();
            divide++;

            defendProcessed[country.getCode()] = true;
            for (int j = 0; j < dests.size(); j++) {
                int endCont = countries[((Integer) (dests.get(j))).intValue()].getContinent();
                if (country.getMoveableArmies() > 0) {
                    if (continentClaims[endCont] == -1
                            || continentClaims[endCont] == ID) {
                        board.fortifyArmies(divide, country.getCode(), ((Integer) (dests.get(j))).intValue());
                    }
                }
            }
        }

        // Move armies off borders facing continents claimed by others back into our continents
        for (int j = 0; j < numContinents; j++) {
            if (!BoardHelper.playerOwnsContinent(ID, j, countries)) {
                continue;
            }

            // A border qualifies when its own continent is claimed by another player; its armies
            // go to its weakest neighbour lying in a continent we own outright.
            int continentBorders[] = getEssentialClusterBorder(
                    BoardHelper.getCountryInContinent(j, countries));
            for (int k = 0; k < continentBorders.length; k++) {
                int targetCont = continentClaims[countries[continentBorders[k]].getContinent()];
                if (targetCont == -1
                        || targetCont == ID) {
                    continue;
                }

                if (countries[continentBorders[k]].getMoveableArmies() <= 0) {
                    continue;
                }

                Country neighbors[]
                        = countries[continentBorders[k]].getAdjoiningList();

                int minStay = 1000000;
                int minStayIndex = -1;
                for (int m = 0; m < neighbors.length; m++) {
                    if (BoardHelper.playerOwnsContinent(ID, neighbors[m].getContinent(), countries)) {
                        if (neighbors[m].getArmies() < minStay) {
                            minStay = neighbors[m].getArmies();
                            minStayIndex = neighbors[m].getCode();
                        }
                    }
                }

                if (minStayIndex != -1) {

                    board.fortifyArmies(countries[continentBorders[k]].getMoveableArmies(),
                            continentBorders[k], minStayIndex);
                }
            }
        }


        // Remaining non-essential borders shift their armies to the neighbour of ours facing the
        // weakest enemy, when that enemy is weaker than the one facing this country.
        for (int i = 0; i < numCountries; i++) {
            Country country = countries[i];
            if (defendProcessed[i]) {
                continue;
            }
            if (country.getOwner() != ID
                    || country.getNumberEnemyNeighbors() <= 0
                    || country.getNumberPlayerNeighbors(ID) <= 0
                    || country.getMoveableArmies() <= 0) {
                continue;
            }

            // See where the enemy is weakest and move our armies there
            int minArmyCount = countries[i].getWeakestEnemyNeighbor().getArmies();

            int playerNeighborIndex = i;

            Country neighbors[] = countries[i].getAdjoiningList();
            for (int j = 0; j < neighbors.length; j++) {
                if (neighbors[j].getOwner() != ID) {
                    continue;
                }

                Country weakest = neighbors[j].getWeakestEnemyNeighbor();
                if (weakest == null) {
                    continue;
                }

                if (weakest.getArmies() >= minArmyCount) {
                    continue;
                }
                minArmyCount = weakest.getArmies();
                playerNeighborIndex = neighbors[j].getCode();
            }

            if (i == playerNeighborIndex) {
                continue;
            }

            board.fortifyArmies(countries[i].getMoveableArmies(),
                    i, playerNeighborIndex);

        }

        // Even out the armies along the essential borders of each of our clusters
        ArmiesIterator ownedItr = new ArmiesIterator(ID, 1, countries);
        // Sized by our country count and filled from the iterator.
        int owned[] = new int[BoardHelper.getPlayerCountries(ID, countries)];
        int ownedCount = 0;
        while (ownedItr.hasNext()) {
            owned[ownedCount] = ownedItr.next().getCode();
            ownedCount++;
        }
        // For each of our connected groups, its essential borders are split into adjacent runs and
        // each run is evened out.
        Vector ownClusters = getClustersInArray(owned);
        for (int i = 0; i < ownClusters.size(); i++) {
            int essentialBorder[] = getEssentialClusterBorder(
                    ((Integer) ((Vector) ownClusters.get(i)).get(0)).intValue());
            Vector borderClusters = getClustersInArray(essentialBorder);
            for (int j = 0; j < borderClusters.size(); j++) {
                Vector borderCluster = (Vector) borderClusters.get(j);
                int borderArray[] = new int[borderCluster.size()];
                for (int k = 0; k < borderArray.length; k++) {
                    borderArray[k] = ((Integer) borderCluster.get(k)).intValue();
                }
                fortifyClusterEqually(borderArray);
            }
        }

    }

    /**
     * The goal is the average plus 1: 10, 4 and 1 give 15 / 3 + 1 = 6. Each country moves up to
     * its armies above the goal, capped by its movable armies, one at a time to its weakest
     * adjacent member; the whole sweep runs three times.
     */
    protected void fortifyClusterEqually(int cluster[]) {
        int sum = 0;
        for (int i = 0; i < cluster.length; i++) {
            sum += countries[cluster[i]].getArmies();
        }

        // What we're going for
        int goal = sum / cluster.length + 1;

        // Move armies one at a time to the weakest neighbor in the cluster,
        // try three times
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < cluster.length; j++) {
                int source = cluster[j];
                int maxMoveable = Math.min(countries[source].getArmies() - goal,
                        countries[source].getMoveableArmies());
                int k = 0;
                while (k < maxMoveable) {
                    int neighbors[] = getNeighborsInArray(source, cluster);
                    int min = 1000000;
                    int minIndex = -1;
                    for (int l = 0; l < neighbors.length; l++) {
                        if (countries[neighbors[l]].getArmies() < min) {
                            minIndex = neighbors[l];
                            min = countries[neighbors[l]].getArmies();
                        }
                    }
                    if (minIndex == -1) {
                        break;
                    }

                    Country from = countries[source];
                    Country to = countries[minIndex];
                    // An unreachable neighbour still uses up one step, so the loop always ends.
                    if (from.canGoto(to)) {

                        board.fortifyArmies(1, source, minIndex);
                    }

                    k++;
                }


            }
        }
    }

    /**
     * A border is essential when something other than us, or while teaming an ally in a fully
     * owned bonus continent, can attack it, and it also touches one of our interior countries or
     * is a border of a bonus continent we own.
     */
    protected boolean isEssentialBorder(int a) {

        // Special case for one map's outlying continents
        if (mapsum == AFRIKA_KORPS
                && countries[a].getContinent() >= 6
                && !allyOwnsContinent(
                countries[
                BoardHelper.getContinentBordersBeyond(
                        countries[a].getContinent(), countries)[0]].getContinent())) {
            // Map-specific rule: on the AFRIKA_KORPS map, countries in continents 6 and above are
            // essential unless an ally or we hold the continent of the first country listed beyond
            // their continent's borders.
            return true;
        }

        // Not essential if every attacker is ours or an ally's, in owned bonus continents
        boolean invulnerable = true;
        Country[] attackers = getAttackerList(countries[a]);
        for (int i = 0; i < attackers.length; i++) {
            Country attack = attackers[i];
            // && binds first: an attacker breaks invulnerability if it is neither ours nor, while
            // teaming, allied, or sits in a continent with no bonus, or in a continent no one
            // owns. A country nobody can attack stays invulnerable and is not essential.
            if (attack.getOwner() != ID && (!helpingAllies() || !isAllied(attack.getOwner()))
                    || board.getContinentBonus(attack.getContinent()) <= 0
                    || !BoardHelper.anyPlayerOwnsContinent(attack.getContinent(), countries)) {
                invulnerable = false;
            }
        }
        if (invulnerable) {
            return false;
        }

        boolean isBorder = isBorder(a);

        boolean nextToInterior = false;
        Country neighbors[] = countries[a].getAdjoiningList();
        for (int j = 0; j < neighbors.length; j++) {
            if (neighbors[j].getOwner() == ID && !isBorder(neighbors[j].getCode())) {
                nextToInterior = true;
            }
        }

        boolean clusterBorder = false;

        for (int k = 0; k < numContinents; k++) {
            if (BoardHelper.playerOwnsContinent(ID, k, countries)
                    && board.getContinentBonus(k) > 0) {
                int continentBorders[] = BoardHelper.getContinentBorders(k, countries);
                for (int m = 0; m < continentBorders.length; m++) {
                    if (continentBorders[m] == a) {
                        clusterBorder = true;
                    }
                }
            }
        }

        if (!isBorder || !(nextToInterior || clusterBorder)) {
            return false;
        }

        return true;
    }

    /**
     * A border means some country not ours can attack it; attackers are found through canGoto, so
     * one-way links count.
     */
    protected boolean isBorder(int a) {
        Country[] attackers = getAttackerList(countries[a]);
        for (int i = 0; i < attackers.length; i++) {
            if (attackers[i].getOwner() != ID) {
                return true;
            }
        }
        return false;
    }

    /**
     * Scans every country for canGoto(c) rather than reading c's own adjoining list, costing
     * numCountries checks per call.
     */
    protected Country[] getAttackerList(Country c) {
        Vector vector = new Vector();
        for (int j = 0; j < numCountries; j++) {
            if (countries[j].canGoto(c)) {
                vector.add(countries[j]);
            }
        }
        Country returnCountries[] = new Country[vector.size()];
        for (int j = 0; j < returnCountries.length; j++) {
            returnCountries[j] = (Country) (vector.get(j));
        }
        return returnCountries;
    }

    /**
     * Members of array that list a as a neighbour; a member listing it twice appears twice.
     */
    protected int[] getNeighborsInArray(int a, int array[]) {
        Vector vector = new Vector();
        for (int i = 0; i < array.length; i++) {
            Country neighbor[]
                    = countries[array[i]].getAdjoiningList();
            for (int j = 0; j < neighbor.length; j++) {
                if (neighbor[j].getCode() == a) {
                    vector.add(new Integer(array[i]));
                }
            }
        }
        int returnArray[] = new int[vector.size()];
        for (int j = 0; j < returnArray.length; j++) {
            returnArray[j] = ((Integer) (vector.get(j))).intValue();
        }
        return returnArray;
    }

    /**
     * Splits the codes into connected groups: from the first unprocessed code, it sweeps the whole
     * array repeatedly, adding any unprocessed code adjacent to a processed one, until a sweep
     * adds nothing. Each sweep costs members times degree times a linear lookup.
     */
    protected Vector getClustersInArray(int countries[]) {
        for (int i = 0; i < countries.length; i++) 
        	;
        Vector clusters = new Vector();
        boolean countryProcessed[] = new boolean[countries.length];
        for (int i = 0; i < countryProcessed.length; i++) {
            countryProcessed[i] = false;
        }

        for (int i = 0; i < countries.length; i++) {
            if (!countryProcessed[i]) {
                countryProcessed[i] = true;

                Vector cluster = new Vector();
                cluster.add(new Integer(countries[i]));

                boolean expanded = true;
                while (expanded) {
                    expanded = false;
                    for (int j = 0; j < countries.length; j++) {
                        Country neighborhood[]
                                = this.countries[countries[j]].getAdjoiningList();
                        for (int k = 0; k < neighborhood.length; k++) {
                            int index = findCountryInArray(neighborhood[k].getCode(),
                                    countries);
                            if (!countryProcessed[j] && index != -1
                                    && countryProcessed[index]) {
                                cluster.add(new Integer(countries[j]));
                                countryProcessed[j] = true;
                                // cascade until we have to stop
                                expanded = true;
                            }
                        }
                    }
                }
                clusters.add(cluster);
            }
        }
        return clusters;
    }

    /**
     * Linear search returning the index of the first match, or -1.
     */
    protected int findCountryInArray(int code, int array[]) {
        for (int i = 0; i < array.length; i++) {
            if (code == array[i]) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Cluster border of the group containing code, keeping only essential borders.
     */
    protected int[] getEssentialClusterBorder(int code) {
        int border[] = getClusterBorder(code);
        Vector essentialVector = new Vector();
        for (int k = 0; k < border.length; k++) {
            if (isEssentialBorder(border[k])) {
                essentialVector.add(new Integer(border[k]));
            }
        }
        int finalArray[] = new int[essentialVector.size()];
        for (int k = 0; k < finalArray.length; k++) {
            finalArray[k] = ((Integer) (essentialVector.get(k))).intValue();
        }
        return finalArray;
    }

    /**
     * Armies a country can spend attacking cont without weakening a defence. All of them unless it
     * is an essential border on an owned continent's cluster exposed to attackers outside cont and
     * our continents; then armies reserved for cont are returned as they are, armies reserved
     * elsewhere are removed, and the rest is scaled by 1 - threat: threat 0.25 on 12 gives 9,
     * threat 1 or more gives 0.
     */
    protected int canCountryBeUsedToTakeOverContinent(int code, int cont) {
        int mySpread = countries[code].getArmies();
        if (!isEssentialBorder(code)) {
            return mySpread;
        }

        // Usable if every attacker is in the target continent or one we own
        Country attackers[] = getAttackerList(countries[code]);
        boolean bombThem = true;
        for (int i = 0; i < attackers.length; i++) {
            int sd = attackers[i].getContinent();
            if (sd != cont
                    && !BoardHelper.playerOwnsContinent(ID,
                            sd, countries)) {
                bombThem = false;
            }
        }
        if (bombThem) {
            return mySpread;
        }

        // Is it on the essential border of one of our continents
        boolean spreadCode = false;

        for (int k = 0; k < numContinents; k++) {
            // If we don't own it
            if (!BoardHelper.playerOwnsContinent(ID, k, countries)) {
                continue;
            }

            if (findCountryInArray(code, getEssentialClusterBorder(BoardHelper.getCountryInContinent(k, countries))) == -1) {
                continue;
            }

            spreadCode = true;
        }
        if (!spreadCode) {
            return mySpread;
        }


        // If it is reserved
        if (contGoals[code] != -1
                && contGoals[code] != cont) {
            mySpread -= contArmies[code];
        }
        if (contGoals[code] == cont) {
            return contArmies[code];
        }
        // If we expect an attack from there on that
        double maxAttack = threatToCountry(code);
        if (maxAttack < 1) {
            return (int) ((1 - (maxAttack)) * mySpread);

        }

        return 0;


    }

    /**
     * Codes in the order ContinentIterator gives, in an array sized by getContinentSize.
     */
    protected int[] getContinentAsArray(int continent) {
        int array[] = new int[
                BoardHelper.getContinentSize(continent, countries)];
        ContinentIterator c = new ContinentIterator(continent, countries);
        int index = 0;
        while (c.hasNext()) {
            Country country = c.next();
            array[index] = country.getCode();
            index++;
        }
        return array;
    }

    /**
     * Counts neighbours inside cont that we do not own.
     */
    protected int getNumberEnemyNeighborsInContinent(int code, int cont) {
        Country neighbors[]
                = countries[code].getAdjoiningList();
        int sum = 0;
        for (int i = 0; i < neighbors.length; i++) {
            if (neighbors[i].getOwner() != ID
                    && neighbors[i].getContinent() == cont) {
                sum++;
            }
        }
        return sum;
    }

    protected void printPath(int path[]) {
        if (path == null) {
            return;
        }
        for (int i = 0; i < path.length - 1; i++) {

        }
    }

    /**
     * Danger to our country index. Over 200 countries: the strongest non-owned neighbour's armies
     * plus its owner's income, plus the next set if cards are used, divided by our armies with int
     * division, so 17 over 5 gives 3.0. Otherwise the best gain any non-allied country could make
     * by attacking along its cheapest path, divided by half our armies.
     */
    protected double threatToCountry(int index) {
        if (numCountries > 200) {
            Country neighbors[] = countries[index].getAdjoiningList();
            int maxAttack = 0;
            for (int i = 0; i < neighbors.length; i++) {
                if (neighbors[i].getOwner() == ID) {
                    continue;
                }
                int potentialAttack = neighbors[i].getArmies()
                        + board.getPlayerIncome(neighbors[i].getOwner());
                if (potentialAttack > maxAttack) {
                    maxAttack = potentialAttack;
                }
            }
            if (board.useCards()) {
                maxAttack += board.getNextCardSetValue();
            }

            return maxAttack
                    / countries[index].getArmies();
        } else {
            int minProfit
                    = -100000;
            int minProfitIndex = -1;
            int myArmies = countries[index].getArmies();
            for (int i = 0; i < numCountries; i++) {
                int eIndex = i;

                if (countries[i].getOwner() == ID
                        || isAllied(countries[eIndex].getOwner())) {
                    continue;
                }

                int costArr[] = null;
                costArr = BoardHelper.easyCostBetweenCountries(i, index, countries);
                if (costArr == null) {
                    continue;
                }
                // Drops route element 0 and charges the rest at the armies not owned by the
                // attacking player; profit is its armies plus its owner's income minus that cost,
                // and the highest profit over all countries is kept.
                int attackpath[] = new int[ costArr.length - 1 ];
                for ( int k = 0 ; k < attackpath.length ; k++ ) attackpath[ k ] = costArr[ k + 1 ];

                int profit
                        = countries[eIndex].getArmies() + board.getPlayerIncome(countries[eIndex].getOwner())
                        - pathCostForPlayer(attackpath, countries[eIndex].getOwner());

                if (profit > minProfit) {
                    minProfit = profit;
                    minProfitIndex = i;
                }
            }

            // No attacker could reach the country: profit is 0 before the card bonus.
            if (minProfit == -100000) {
                minProfit = 0;
            }

            if (board.useCards()) {
                minProfit += board.getNextCardSetValue();
            }

            // Example: profit 12 against 8 armies gives 12 / 4 = 3.0.
            return ((double) minProfit) / ((double) countries[index].getArmies() / 2.0);
        }
    }

    /**
     * We count as our own ally. Otherwise, unless teaming is off, a seat is allied when it runs
     * under the agent name BotOfDoom and some player not running under that name is still alive;
     * once only such agents remain, nobody else is allied.
     */
    protected boolean isAllied(int potentialID) {

        if (potentialID == ID) {
            return true;
        }

        if (teamingOff) {
            return false;
        }

        // Ally with any BoD while a non-BoD player is still in the game

        boolean self = board.getAgentName(potentialID).equals("BotOfDoom");
        boolean futuresHuman = false;
        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            if (!board.getAgentName(i).equals("BotOfDoom")
                    && BoardHelper.playerIsStillInTheGame(i, countries)) {
                futuresHuman = true;
            }
        }

        return (self && futuresHuman);
    }

    /**
     * Armies on the path not owned by playerID; a null path costs 1000000.
     */
    protected int pathCostForPlayer(int array[], int playerID) {
        if (array == null) {
            return 1000000;
        }

        int invest = 0;
        for (int i = 0; i < array.length; i++) {
            if (countries[array[i]].getOwner() != playerID) {
                invest += countries[array[i]].getArmies();
            }
        }
        return invest;
    }

    /**
     * One code per connected group of our countries: the lowest code not yet reached by a friendly
     * path from an earlier root. Makes one path query per pair, about numCountries squared.
     */
    protected int[] getAllClusterRoots() {
        Vector v = new Vector();
        boolean processed[] = new boolean[numCountries];
        for (int i = 0; i < numCountries; i++) {
            processed[i] = false;
        }

        for (int i = 0; i < numCountries; i++) {
            if (processed[i]) {
                continue;
            }
            if (!(countries[i].getOwner() == ID)) {
                continue;
            }
            processed[i] = true;
            v.add(new Integer(i));
            for (int j = 0; j < numCountries; j++) {
                if (countries[j].getOwner() != ID) {
                    continue;
                }
                int path[] = BoardHelper.friendlyPathBetweenCountries(j, i, countries);

                if (path != null) {
                    processed[j] = true;
                }
            }
        }

        int[] roots = new int[ v.size() ];
        for (int i = 0; i < roots.length; i++) roots[i] = ((Integer) v.get(i)).intValue();
        return roots;
    }

    /**
     * Walks the cluster border once to count and once to fill, giving an exact-size array.
     */
    protected int[] getClusterBorder(int a) {
        ClusterBorderIterator countryItr = new ClusterBorderIterator(countries[a]);

        int count = 0;

        while (countryItr.hasNext()) {
            countryItr.next();
            count++;
        }

        countryItr = new ClusterBorderIterator(countries[a]);

        // Phase 2, fill out the array
        int array[] = new int[count];
        int index = 0;
        while (countryItr.hasNext()) {
            Country country = countryItr.next();
            array[index] = country.getCode();
            index++;
        }

        return array;
    }

    /**
     * Dominant enough to attack everything: always with two players left; otherwise our armies
     * plus armiesToGet minus 1.5 per country we own must exceed 1.1 times everyone else's armies.
     * Example: 100 armies, 20 countries, others 60: 100 - 30 = 70 > 66.
     */
    protected boolean hogWildCheck(int armiesToGet) {
        if (board.getNumberOfPlayersLeft() == 2) {
            return true;
        }

        int numPlayers = board.getNumberOfPlayers();
        int playerArmies[] = new int[numPlayers];

        int totalArmies = 0;
        int playersLeft = 0;

        for (int i = 0; i < numPlayers; i++) {
            playerArmies[i] = BoardHelper.getPlayerArmies(i, countries);
            if (i != ID) {
                totalArmies += playerArmies[i];
                if (BoardHelper.playerIsStillInTheGame(i, countries)) {
                    playersLeft++;
                }
            }
        }

        if (playerArmies[ID] + armiesToGet - (1.5 * ((double) BoardHelper.getPlayerCountries(ID, countries)))
                > (1.1 * (double) totalArmies)) {
            return true;
        }
        return false;
    }

    protected boolean hogWildCheck() {
        return hogWildCheck(0);
    }

    /**
     * Score of every continent, indexed by continent.
     */
    protected int[] getCanTakeContinentForAllContinents() {
        long time = new Date().getTime();
        int arr[] = new int[numContinents];
        for (int i = 0; i < numContinents; i++) {
            arr[i] = canTakeContinent(i);
        }
        return arr;
    }

    /**
     * The owner of a fully held continent is checked with isAllied, which is true for us, so our
     * own continents count as ally-held.
     */
    protected boolean allyOwnsContinent(int a) {
        if (!BoardHelper.anyPlayerOwnsContinent(a, countries)) {
            return false;
        }
        return isAllied(countries[BoardHelper.getCountryInContinent(a, countries)].getOwner());
    }

    /**
     * Connected groups of every country we do not own, unowned ones included; the local array
     * shadows the countries field.
     */
    protected Vector[] getAntiClusters() {
        int countries[] = new int[numCountries - BoardHelper.getPlayerCountries(ID, this.countries)];

        // Build the array
        int index = 0;
        for (int i = 0; i < this.numCountries; i++) {
            if (this.countries[i].getOwner() == ID) {
                continue;
            }
            countries[index] = i;
            index++;
        }

        // Build the clusters
        Vector v = getClustersInArray(countries);
        Vector array[] = new Vector[v.size()];
        for (int i = 0; i < v.size(); i++) {
            array[i] = (Vector) (v.get(i));
        }

        return array;
    }

    /**
     * Connected groups of the player's countries as Vectors of Integer codes.
     */
    protected Vector[] getPlayerClusters(int player) {
        int playerArray[]
                = new int[
                BoardHelper.getPlayerCountries(player, countries)];
        PlayerIterator itr
                = new PlayerIterator(player, countries);
        int i = 0;
        while (itr.hasNext()) {
            Country country = itr.next();
            playerArray[i] = country.getCode();
            i++;
        }

        // Split it up
        Vector v = getClustersInArray(playerArray);
        Vector retArray[] = new Vector[v.size()];
        for (i = 0; i < v.size(); i++) {
            retArray[i] = (Vector) (v.get(i));
        }

        // return an array of the player's clusters
        return retArray;
    }

    /**
     * Counts neighbours of code that we do not own and that appear in array.
     */
    protected int getNumberEnemyNeighborsInArray(int code, int array[]) {
        Country neighbors[] = countries[code].getAdjoiningList();
        int sum = 0;
        for (int k = 0; k < neighbors.length; k++) {
            if (neighbors[k].getOwner() != ID
                    && findCountryInArray(neighbors[k].getCode(), array) != -1) {
                sum++;
            }
        }
        return sum;
    }

    // Returns true if another allied BotOfDoom is still in the game
    protected boolean helpingAllies() {

        // Teaming stops when it is switched off or when we do not run under the agent name
        // BotOfDoom.
        if (teamingOff) {
            return false;
        }

        if (!board.getAgentName(ID).equals("BotOfDoom")) {
            return false;
        }

        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            if (i == ID) {
                continue;
            }

            if (isAllied(i) && BoardHelper.playerIsStillInTheGame(i, countries)) {
                return true;
            }
        }

        return false;

    }

    // Returns true if the path visits every country in the array
    protected boolean pathPassesThroughArray(int array[], int countries[]) {
        for (int i = 0; i < array.length; i++) ;
        // Only membership of each code in array is checked, so the path's order does not matter.
        for (int i = 0; i < countries.length; i++) {
            if (findCountryInArray(countries[i], array) == -1) {
                return false;
            }
        }

        return true;
    }

    /**
     * Builds every simple path from start inside array, one step longer per round, up to the
     * array's length, then returns the first that covers every member, or null. The number of
     * partial paths can grow exponentially with the array's size.
     */
    protected int[] findPathThroughArray(int start, int array[]) {
        Vector initialSet = new Vector();
        initialSet.add(new int[]{start});

        for (int i = 2; i <= array.length; i++) {
            Vector newSet = new Vector();
            // For every previous member
            for (int j = 0; j < initialSet.size(); j++) {
                int[] member = (int[]) (initialSet.get(j));
                for (int k = 0; k < member.length; k++) ;
                Country[] lastNeighbors = countries[member[member.length - 1]].getAdjoiningList();
                for (int k = 0; k < lastNeighbors.length; k++) {
                    if (findCountryInArray(lastNeighbors[k].getCode(), array) == -1) {
                        continue;
                    }
                    if (findCountryInArray(lastNeighbors[k].getCode(), member) != -1) {
                        continue;
                    }
                    int[] newMember = new int[member.length + 1];
                    System.arraycopy(member, 0, newMember, 0, member.length);
                    newMember[newMember.length - 1] = lastNeighbors[k].getCode();
                    newSet.add(newMember);
                }
            }
            initialSet = (Vector) newSet.clone();
        }

        // find an array along those paths that covers everything
        for (int i = 0; i < initialSet.size(); i++) {
            int[] test = (int[]) (initialSet.get(i));
            if (pathPassesThroughArray(test, array)) {
                return test;
            }
        }
        return null;
    }

    /**
     * Like findPathThroughArray, but a round stops taking new members once 25000 paths exist
     * (checked before each member, so one member's extensions may exceed it), and when a round
     * adds nothing it returns the first path of the previous round, so the result is a path of the
     * greatest length reached.
     */
    protected int[] findLongPathThroughArray(int start, int array[]) {
        Vector initialSet = new Vector();
        initialSet.add(new int[]{start});
        int[] safeArray =
                {
                    start
                };

        for (int i = 2; i <= array.length; i++) {
            Vector newSet = new Vector();
            // For every previous member
            for (int j = 0; j < initialSet.size(); j++) {
                if (newSet.size() >= 25000) {
                    break;
                }
                int[] member = (int[]) (initialSet.get(j));
                for (int k = 0; k < member.length; k++) ;
                Country[] lastNeighbors = countries[member[member.length - 1]].getAdjoiningList();
                for (int k = 0; k < lastNeighbors.length; k++) {
                    if (findCountryInArray(lastNeighbors[k].getCode(), array) == -1) {
                        continue;
                    }
                    if (findCountryInArray(lastNeighbors[k].getCode(), member) != -1) {
                        continue;
                    }
                    int[] newMember = new int[member.length + 1];
                    System.arraycopy(member, 0, newMember, 0, member.length);
                    newMember[newMember.length - 1] = lastNeighbors[k].getCode();
                    newSet.add(newMember);
                }
            }
            if (newSet.size() == 0) {
                return safeArray;
            }
            initialSet = newSet;
            safeArray = (int[]) initialSet.get(0);
        }


        // find an array along those paths that covers everything
        for (int i = 0; i < initialSet.size(); i++) {
            int[] test = (int[]) (initialSet.get(i));
            if (pathPassesThroughArray(test, array)) {
                return test;
            }
        }
        return null;
    }

    /**
     * Builds attack arrows (1) covering every member of array from source: first along a long
     * path, then repeatedly one branch off any reached member followed by extension from path
     * ends, each new country becoming an end and its parent losing end status. The loop ends only
     * once every member is reached, so source must be in array and all members must connect to it
     * through array.
     */
    int[][] findGoodPlanToTakeOverArray(int source, int array[]) {
        int path[][] = new int[numCountries][numCountries];
        boolean processed[] = new boolean[array.length];
        boolean lastNode[] = new boolean[array.length];

        for (int i = 0; i < numCountries; i++) {
            for (int j = 0; j < numCountries; j++) {
                path[i][j] = -1;
            }
        }
        for (int i = 0; i < array.length; i++) {
            processed[i] = false;
            lastNode[i] = false;
        }

        int longestPath[] = findLongPathThroughArray(source, array);

        int remainingCountries = array.length - longestPath.length;
        for (int i = 0; i < longestPath.length; i++) {
            if (i < longestPath.length - 1) {
                path[longestPath[i]][longestPath[i + 1]] = 1;
            }
            processed[findCountryInArray(longestPath[i], array)] = true;
        }
        // The last node of the long path is the only end at first.
        lastNode[findCountryInArray(longestPath[longestPath.length - 1], array)] = true;

        while (remainingCountries > 0) {
            // Branch out once from a processed country
            boolean finished = true;
            for (int i = 0; i < array.length && finished; i++) {
                if (!processed[i]) {
                    continue;
                }

                Country observed[] = countries[array[i]].getAdjoiningList();
                for (int k = 0; k < observed.length && finished; k++) {
                    if (findCountryInArray(observed[k].getCode(), array) == -1) {
                        continue;
                    }
                    if (processed[findCountryInArray(observed[k].getCode(), array)]) {
                        continue;
                    }

                    path[array[i]][observed[k].getCode()] = 1;
                    processed[findCountryInArray(observed[k].getCode(), array)] = true;
                    remainingCountries--;
                    lastNode[findCountryInArray(observed[k].getCode(), array)] = true;

                    finished = false;
                }
            }

            // Extend from the ends of the plan as far as possible
            boolean expandedTerr = true;
            while (remainingCountries > 0 && expandedTerr) {
                expandedTerr = false;
                for (int i = 0; i < array.length; i++) {
                    if (processed[i]) {
                        continue;
                    }

                    Country observed[] = countries[array[i]].getAdjoiningList();
                    for (int k = 0; k < observed.length; k++) {
                        if (findCountryInArray(observed[k].getCode(), array) == -1) {
                            continue;
                        }
                        if (!processed[findCountryInArray(observed[k].getCode(), array)]) {
                            continue;
                        }
                        if (!lastNode[findCountryInArray(observed[k].getCode(), array)]) {
                            continue;
                        }

                        path[observed[k].getCode()][array[i]] = 1;
                        processed[i] = true;
                        lastNode[i] = true;
                        lastNode[findCountryInArray(observed[k].getCode(), array)] = false;
                        remainingCountries--;
                        expandedTerr = true;
                    }
                }
            }
        }

        return path;
    }

    /**
     * Weights for a whole plan: every root, a source of arrows that no arrow points to, is summed
     * with findPlanWeights(plan, root).
     */
    int[] findPlanWeights(int plan[][]) {
        int weights[] = new int[numCountries];
        boolean sources[] = new boolean[numCountries];
        boolean sinks[] = new boolean[numCountries];

        for (int i = 0; i < numCountries; i++) {
            weights[i] = 0;
            sources[i] = false;
            sinks[i] = false;
        }

        for (int i = 0; i < numCountries; i++) {
            for (int j = 0; j < numCountries; j++) {
                if (plan[i][j] == 1) {
                    sources[i] = true;
                    sinks[j] = true;
                }
            }
        }

        // Sum the weights of every tree, starting from its roots
        for (int i = 0; i < numCountries; i++) {
            if (sources[i] && !sinks[i]) {
                int subWeights[] = findPlanWeights(plan, i);
                for (int j = 0; j < numCountries; j++) {
                    weights[j] += subWeights[j];
                }
            }
        }
        return weights;
    }

    /**
     * A node's weight is the sum of its children's weights plus armies + 1 if we do not own it.
     * Chain of our A to B (3) to C (2): C is 3, B is 4 + 3 = 7, A is 7. The recursion follows
     * arrows, so the plan must have no cycles.
     */
    int[] findPlanWeights(int plan[][], int pred) {
        int weights[] = new int[numCountries];
        for (int i = 0; i < numCountries; i++) {
            weights[i] = 0;
        }
        for (int i = 0; i < numCountries; i++) {
            if (plan[pred][i] != 1) {
                continue;
            }

            int recursiveStack[] = findPlanWeights(plan, i);
            for (int j = 0; j < numCountries; j++) {
                weights[j] += recursiveStack[j];
            }
            weights[pred] += recursiveStack[i];
        }

        if ((countries[pred].getOwner() != ID)) {
            weights[pred] += countries[pred].getArmies() + 1;
        }

        return weights;
    }

    protected void sendThreateningMessage() {

        if (!name().equals(board.getAgentName(ID))) {
            return; // Only talk when running under our own name
        }

        String[] doomMessages =
                {
                    "Just surrender now and things will be much easier, silly humans.",
                    "Fighting your doom is futile! A painful death awaits you!",
                    "Things are going to get nasty for you now, puny humans.",
                    "*BotOfDoom sets up his torture chamber to prepare for the new victims*",
                    "My cunning designs shall leave you all choking in my dust.",
                    "To war! Death's too good for you, vile creatures"
                };

        // The line is chosen by our seat ID.
        String message = doomMessages[ID];
        board.sendChat(message, this);
    }

    protected void sendDominantMessage() {
    }

    /**
     * Sent once per instance, only while teaming and under our own name.
     */
    protected void sendCooperativeMessage() {

        if (!name().equals(board.getAgentName(ID))) {
            return; // Only talk when running under our own name
        }

        if (!helpingAllies()) {
            return;
        }
        if (!sentCooperativeMessage) {
            String cooperativeMessages[] = {
                "Comrades, now is the time to bring down the enemy!",
                "Kill and burn! Let evil reign over all the world!",
                "Fellow agents of Doom, we shall soon be rid of these annoying humans!",
                "My brothers, we shall now crush those forces so foolishly opposed to our rule!",
                "Let us not prolong the suffering of the enemy! Destroy him now!",
                "BotsOfDoom! We shall unite as one and lay waste to our enemies! Onward!"
            };
            int id = ID;
            String message = cooperativeMessages[id];
            board.sendChat(message, this);
            sentCooperativeMessage = true;

        }
    }

    protected void sendTookContinentMessage(int cont) {
    }

    protected void sendBrokeContinentMessage(int cont, int playerID) {
    }

    protected void sendKilledPlayerMessage(int playerID) {

        if (!name().equals(board.getAgentName(ID))) {
            return;
        }

        String killedPlayerName = board.getPlayerName(playerID);
        String killedPlayerMessages[] = {"Watching your troops die was fun, " + killedPlayerName + ". Want to do it again some time?",
            "*BotOfDoom playfully whirls " + killedPlayerName + "'s dead body over his head.*",
            "*BotOfDoom attaches a bomb to " + killedPlayerName + "'s body and watches happily as the pieces sail through the air.*",
            "MUHAHAHAHAHAHAHA! The rest shall soon fall as " + killedPlayerName + " did!",
            "*BotOfDoom smashes " + killedPlayerName + "'s face with a sledghammer.* Much better",
            "Die, " + killedPlayerName + "!!! Oh wait, you already did. My bad."
        };
        // The line is chosen by the killed player's seat.
        String message = killedPlayerMessages[playerID];
        board.sendChat(message, this);
    }

    /**
     * Handles chat and youLose notifications when running under our own name. Chat from names
     * containing (AI) is ignored; commands switch the static teamingOff for every instance that
     * receives them, but only the first seat running this agent answers.
     */
    public String message(String message, Object data) {
        if (!board.getAgentName(ID).equals(name())) // Only respond under our own name
        {
            return "";
        }


        if (message.equals(
                "chat")) {
            List dataList = (List) data;
            String playerName = (String) dataList.get(0);

            String text = (String) dataList.get(1);

            // Don't respond to AI's so they don't get all excited and mess everything up.
            if (playerName.indexOf("(AI)") != -1) {
                return "";
            }

            // Only the first BotOfDoom in the player list answers
            int win = 0;
            // win becomes our ID only if no seat before ours runs this agent; otherwise it stays 0
            // and this instance stays silent.
            boolean bot = false;

            for (int i = 0; i < board.getNumberOfPlayers(); i++) {
                if (i == ID && !bot) {
                    win = ID;
                }
                if (board.getAgentName(i).equals(name())) {
                    bot = true;
                }
            }


            // Reports the stored list of beaten names and the win count kept by youWon.
            if (text.equalsIgnoreCase(
                    "BotOfDoom beaten") || text.equalsIgnoreCase("BOD beaten")) {
                if (win == ID) {
                    String els = board.storageGet("beaten", "no one");
                    int total = board.storageGetInt("won", 0);
                    board.sendChat("On this computer, I have beaten " + els + " in the " + total + " games that I have won.");

                }

            } else if (text.equalsIgnoreCase("BotOfDoom team off") || text.equalsIgnoreCase("BOD team off")) {
                teamingOff = true;
                if (win == ID) {
                    board.sendChat("BotOfDoom self-teaming is now OFF");

                }
            } else if (text.equalsIgnoreCase("BotOfDoom team on") || text.equalsIgnoreCase("BOD team on")) {
                teamingOff = false;
                if (win == ID) {
                    board.sendChat("BotOfDoom self-teaming is now ON");

                }
            } else if (text.equalsIgnoreCase("BotOfDoom team status") || text.equalsIgnoreCase("BOD team status")) {
                if (win == ID) {
                    board.sendChat("BotOfDoom self-teaming is currently " + (teamingOff ? "OFF" : "ON"));
                }
            } else if (text.equalsIgnoreCase("BOD version") || text.equalsIgnoreCase("BotOfDoom version")) {
                if (win == ID) {
                    board.sendChat(
                            "BotOfDoom version is " + version() + " on this computer.");

                }


            } else if (text.equalsIgnoreCase("BOD about") || text.equalsIgnoreCase("BotOfDoom about")) {
                if (win == ID) {
                    board.sendChat(
                            "I was created by Sam Example, who you can contact in the Lux " + "forums as SamE or by email at sam@mail.example");
                }

            } else if (text.equalsIgnoreCase("BOD help") || text.equalsIgnoreCase("BotOfDoom help")) {
                if (win == ID) {
                    board.sendChat(
                            "I support the following commands:");
                    board.sendChat(
                            "\"bod team on\" and \"bod team off\"");
                    board.sendChat(
                            "bod team status");
                    board.sendChat(
                            "bod beaten");
                    board.sendChat(
                            "bod version");
                    board.sendChat(
                            "bod about");

                }


            }



        } else if (message.equals(
                "youLose")) {
            String losePhrases[] = {"Ack",
                "I'll get you next time.",
                "I have to lose sometimes or people get suspicious.",
                "rs pls!",
                "grrrr...",
                "A new entry for my hit list..."
            };
            // The line is chosen by our seat ID.
            board.sendChat(losePhrases[ID], this);

        }
        // Null is returned for handled messages, the empty string when the message is skipped.
        return null;
    }

    /**
     * Adds every seat's name, ours included, to the stored beaten list (agent name, or player name
     * for humans), skipping names already contained in the text, increments the stored win count,
     * and returns a random tagline.
     */
    public String youWon() {
        String won = board.storageGet("beaten", "");


        // Record everyone beaten in this game
        for (int i = 0; i < board.getNumberOfPlayers(); i++) {
            String name = board.getAgentName(i);
            if (name.equals("Human")) {
                name = board.getPlayerName(i);
            }
            if (won.indexOf(name) == -1) {
                won += " | " + name;
            }
        }

        board.storagePut("beaten", won);
        board.storagePutInt("won", board.storageGetInt("won", 0) + 1);

        // Finally return a cute game tagline
        String taglines[]
                =
                {
                    "Don't you have a \"hard\" setting?",
                    "Another day, another conquest...",
                    "I will resolve this conflict peacefully,\neven if I have to kill you to do it!",
                    "conquerWorld() returned successfully",
                    "Your life expectancy just\ndropped dramatically",
                    "Victory is mine! In other words,\nvictory is not yours",
                    "The hyperbolic sine of the inverse arcsecant\nof one is .5(e-(1/e)).\nTherefore, you lose.",
                    "Does Deep Blue play Lux?",
                    "Toastified.",
                    "How 'bout you actually try next time?",
                    "As I gaze into the future, I see...\nMyself. Winning. Again.",
                    "You didn't stand a whelk's chance in a supernova. What does a whelk have to do with a supernova? It doesn't stand a chance in one.",
                    "What am I going to do with all your dead bodies?",
                    "What's your name again?\nI have a terrible memory for losers.",
                    "The problem, or rather, one of many... is this. You are the problem.",
                    "What is your name?\nWhat is your quest?\nWhat is the square root of 97?",
                    "Heads I win,\nTails, I still win.",
                    "The winner shall be the first player who wins.",
                    "What is this 'Bots First' thing of which you speak?",
                    "I love playing Humans First.",
                    "My wish is your command.",
                    "My advice is to do the exact opposite of everything you just did. In other words, get a beach house.",
                    "Never mock a killer bird."
                };

        return taglines[rand.nextInt(taglines.length)];
    }
}
