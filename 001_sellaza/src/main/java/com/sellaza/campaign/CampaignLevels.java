/*
 * Holds a fixed catalogue of twelve campaign maps, numbered 0 to 11, and the player's progress
 * through them. Parallel switch statements map each index to a file name, a display name, a
 * briefing, help text, a reference location and a display height. Indices with no case give an
 * empty string, or a height of 80. The only mutable state is the static selected index, which is
 * clamped when set and read by getCurrentMap to build a Profile. The rest reads per-difficulty
 * flags and counters from Preferences through string keys, then combines them into a statistics
 * summary and a welcome message whose wording depends on completion and on whether every level was
 * unlocked without cheats.
 */
package com.sellaza.campaign;

import com.sellaza.util.Console;
import com.sellaza.util.Preferences;
import com.sellaza.lux.Profile;

/**
 * Every member is static and the class keeps no instance state. Each lookup is keyed by the same
 * 0-based map index, so case n must describe the same map in every table. Adding a map means
 * adding a case to each lookup and raising getLastMapIndex in step with it.
 */
public class CampaignLevels {

    /**
     * The selected map, shared by every caller in the process. It starts at the first map and is
     * written only by setCurrentMapIndex, which keeps it within 0..getLastMapIndex().
     */
    private static int currentMapIndex = 0;

    /**
     * Clamps out-of-range input instead of rejecting it, so a caller can step one past either end
     * of the list without checking bounds first.
     */
    public static void setCurrentMapIndex(int mapIndex) {
        // min caps the value at the last index and max then raises it to 0. For example, 20
        // becomes min(20, 11) = 11, -3 becomes max(-3, 0) = 0, and 5 stays 5. This way
        // getCurrentMap and the log line always use an index that has a case in every table.
        currentMapIndex = Math.max(Math.min(mapIndex, getLastMapIndex()), 0);
        // Logs after the assignment, so the message shows the clamped index and its empire name
        // rather than the raw argument.
        Console.log("CampaignOptions.currentMapIndex is now equal to " + currentMapIndex + ": " + getEmpireName(currentMapIndex));
    }

    /**
     * Highest valid index, giving twelve maps (0 through 11). The loops in this class run level <=
     * this value, and the summary prints this value + 1 as the total number of empires.
     */
    public static int getLastMapIndex() {
        return 11;
    }

    /**
     * Returns the stored index, which setCurrentMapIndex has already clamped, so no range check is
     * needed here.
     */
    public static int getCurrentMapIndex() {
        return CampaignLevels.currentMapIndex;
    }

    /**
     * Builds a new Profile from the selected map's file name on every call and caches nothing, so
     * two calls return two separate objects.
     */
    public static Profile getCurrentMap() {
        return new Profile(CampaignLevels.getMapFileName(getCurrentMapIndex()));
    }

    /**
     * Each file name carries a two-digit ordinal one higher than the index, so index 0 maps to the
     * "01-" name and index 11 to the "12-" name.
     */
    public static String getMapFileName(int mapIndex) {
        // Starts empty so that an index with no case returns "" instead of null or an exception.
        String name = "";

        switch (mapIndex) {
            case 0:
                name = "01-AEL Sumeria";
                break;
            case 1:
                name = "02-AEL Egypt";
                break;
            case 2:
                name = "03-AEL Indus Valley";
                break;
            case 3:
                name = "04-AEL Babylonia";
                break;
            case 4:
                name = "05-AEL Zhou";
                break;
            case 5:
                name = "06-AEL Greek City States";
                break;
            case 6:
                name = "07-AEL Carthage";
                break;
            case 7:
                name = "08-AEL Persia";
                break;
            case 8:
                name = "09-AEL Han";
                break;
            case 9:
                name = "10-AEL Macedonia";
                break;
            case 10:
                name = "11-AEL Maurya";
                break;
            case 11:
                name = "12-AEL Rome";
                break;
        }
        // Returns "" for any index outside 0..11, because no case assigned a name.
        return name;
    }

    /**
     * Display name for a map index, used in the log line written by setCurrentMapIndex. Like the
     * other text lookups it returns "" for an index with no case.
     */
    public static String getEmpireName(int mapIndex) {
        String name = "";

        switch (mapIndex) {
            case 0:
                name = "Sumerian Empire";
                break;
            case 1:
                name = "Egyptian Kingdom";
                break;
            case 2:
                name = "Indus Valley Civilization";
                break;
            case 3:
                name = "Babylonia";
                break;
            case 4:
                name = "Zhou Dynasty";
                break;
            case 5:
                name = "Greek City States";
                break;
            case 6:
                name = "Carthage";
                break;
            case 7:
                name = "Persian Empire";
                break;
            case 8:
                name = "Han Dynasty";
                break;
            case 9:
                name = "Macedonian Empire";
                break;
            case 10:
                name = "Maurya";
                break;
            case 11:
                name = "Roman Empire";
                break;
        }
        return name;
    }

    /**
     * Briefing text for a map. Each entry starts with a line of two spaces and the historical
     * span, then a newline, then paragraphs separated by blank lines ("\n\n"). Indices outside
     * 0..11 return "".
     */
    public static String getDescription(int mapIndex) {
        String description = "";

        switch (mapIndex) {
            case 0:
                // The span line and the narrative are separate literals joined with +, so the span
                // can be edited without touching the body text.
                description = "  c.2445 BC-c.1800 BC\n" + "The Sumerian people have settled in the region of southern Mesopotamia for centuries. Having perfected the art of irrigation, they have harnessed the power of the mighty Tigris and Euphrates rivers to transform this once arid and barren land into a thriving agricultural center. \n\nDozens of city-states have emerged in this Fertile Crescent around the two rivers. The ruler of the metropolitan city of Lagash, King Eannatum, has plans to extend his power and influence over the entire area, forcing all the other cities to bow to his will. \n\nThe other rulers of the rapidly growing region stand in his way of annexing all of Sumer. Foremost is Eannatum's archrival, the city-state of Umma, with their large military and expanding economic ties into nearby Elam and the city of Susa. The courageous Mesannepada, or ❝hero chosen by Heaven❞ leads the large city of Ur, with its vast network of trading routes. To the north is the powerful city of Kish, led by the young and insidious king, Jushur. The distant outpost of Sippar, having reported to be in allegiance with the Akkadians in upper Mesopotamia will not go down without a bloody fight to the death. The time is ripe for conquering! Plunder your neighbors, destroy your enemies, and reap the rewards!";
                break;
            case 1:
                description = "  c.2125 BC-c.1648 BC\n" + "The Egyptian Kingdom has been split for thousands of years. Lower Egypt, with its capital in the great city of Memphis, is an economic juggernaut. Situated at the mouth of the ominous Nile River, Memphis commands a dominating presence of the region. Their leader, the aging but still omnipotent King Mentuhotep II, plans on extending his domain and securing the title of Pharaoh of all of Egypt. \n\nFurther south however, Upper Egypt has seen a new King rise to power, the illustrious King Amenemhat I. Amenemhat has grown to be a powerful threat. His great capital city, Thebes, has seen a boom in trade and population and their influence grows. Amenemhat, like his rival to the north, is eyeing the title of Pharaoh of Egypt and plans on reaching his goal by any means necessary. \n\nTo the south of the Nile's first cataract, two Nubian generals are mobilizing to curb this growing Egyptian menace. Meanwhile, the mysterious ❝Sea peoples❞ have invaded the Sinai peninsula and are positioned to enter Egyptian soil. Harness the turbulent Nile River and unite all of Egypt under one ruler, the Pharaoh!";
                break;
            case 2:
                description = "  c.2600 BC-c.1900 BC\n" + "The once nomadic Dravidian society, now inhabiting the Indus Valley, has blossomed over the ages. Making giant leaps in science, urban planning, and technology, the Indus Valley is now one of the world's largest and most advanced civilizations. Being highly egalitarian, the Indus Valley has remained peaceful for ages, being referred to by some as a magnificent utopia. \n\nAs trade flourishes, more cities begin to emerge as commercial centers and rivalries are developing between them. A rich and powerful merchant class has emerged and the civilization heads down a dark, unknown path towards war. \n\nThe largest economic centers, Harappa, Mohenjo-Daro, and Lothal are vying for total dominance of the region. Meanwhile, the smaller cities have been forced to form alliances in order stand a chance in the upcoming battle. The southern cities, led by the distant outpost of Sutkagen Dor, are spread thin, but are resilient. The northern cities, led by the commanding city of Ganweriwala, are strong and steadfast. Lead your army and once again return the valley to peace and prosperity!";
                break;
            case 3:
                description = "  c.1900 BC-c.1595 BC\n" + "The Babylonian King Hammurabi has gained hegemony over all of Sumer and Akkadia. He has carved out an extensive empire reaching from the mouth of the Tigris River to the foothills of the Taurus Mountains. Hammurabi's code of laws has kept his subjects loyal and obedient, while his military prowess has resulted in a well-disciplined and ruthless army. \n\nThe Babylonian army has swept over the land conquering all in its path. Now they have overreached and are positioned at the outskirts of the Assyrian Empire. The Assyrian King, Shamshi-Adad I, has carved out an extensive empire of his own and has established trade with the kingdom of Elam. Now the Assyrians look to exploit the overextended Babylonian armies. \n\nMeanwhile the Egyptian Kingdom, led by the Pharaoh Merneferre Ai, is expanding into the territory of the Mitanni and quickly becoming a grave threat to Hammurabi and the Babylonian empire. The stage is set for an epic struggle for control of Mesopotamia. Lead your armies in the field of battle, vanquish the infidels, and exert your dominance!";
                break;
            case 4:
                description = "  c.1122 BC-c.256 BC\n" + "The power of the Ji family, who has ruled China for hundreds of years, is waning. The once loyal warlords can sense the growing weakness plaguing the Zhou Dynasty and are keen to exploit it. \n\nIn a sign that they now view the Zhou emperor as nothing more than a figurehead, the warlords adopt the title of King and begin to consolidate their power by annexing nearby states. In an audacious move, the powerful Zhi family attempted to form an alliance with the Wei and Zhao families in a devious plan to secure dominance. However, the Wei and Zhao had plans of their own, turning on the Zhi King and wiping out his forces. \n\nThe Zhou emperor looks on helplessly as China plunges into chaos. Other warlords join the fray in an attempt to seize control of the ailing empire. The northern Yan family immediately attacks their archrival, the Qi. The Chu army is heading towards the Zhou capital at Luoyang. Qin Shi Huang leads the once backwards Qin kingdom and is quickly emerging as a most formidable opponent. \n\nThe Warring States period has begun! The Zhou Dynasty is crumbling! Save the empire before it's too late!";
                break;
            case 5:
                description = "  c.1100 BC-c.338 BC\n" + "The population of the Aegean peninsula has increased rapidly. Overseas colonies have emerged to cope with the extreme overpopulation. This has created a need for increased trade and a stronger economy. A powerful mercantile class has arisen to fill the void, which has resulted in a class conflict in the Aegean Peninsula. Now this small landowning aristocracy holds most of the power as the city centers become more and more authoritative over the populace. \n\nThe dominant cities of Athens, Sparta, Aegae, and Troy are expanding rapidly, forging alliances and generating enemies. Athens, under the guidance of King Peisistratos, has become a major maritime power with a stranglehold on commerce. Sparta, Athens' archrival, has established a militarist regime bent on destroying the Athenian domination. The King of Macedon is poised to seize the Athenian gold and silver mines in Northern Attica, while Troy is positioned to control the Hellespont, the main source of Greece's grain imports. \n\nAs Greece descends into turmoil, the mighty Persian Empire looms ominously in the distance. Knowing that a unified Greece will be much harder to subdue, the Persian tyrant Darius I bides his time waiting for the opportune moment to strike at the ruptured peninsula. The fate of western civilization is in your hands!";
                break;
            case 6:
                description = "  c.814 BC-c.146 BC\n" + "Since Phoenician colonists founded Carthage in Northern Africa, it has become a vast economic power throughout the Mediterranean. Its wealth and influence knew no bounds as political leaders skillfully managed the burgeoning superpower. \n\nNow, however, the rise of the Roman Republic has presented Carthage with a new dilemma: the Roman sphere of influence is growing increasingly larger and Carthage's mighty Navy is no longer unchallenged. Carthage acts quickly to secure its interests in Hispania and the islands of the western Mediterranean. \n\nKnowing that their maritime technology is subservient compared to that of Carthage, the Romans keenly replicate captured Carthaginian warships in preparation for the inevitable bloodbath. The ill-defended islands of Sicily, Corsica, and Sardinia brace themselves for the conflict between the two behemoths. Now a newly designed Roman fleet is advancing on the strategically important island of Sicily. \n\nThe Punic Wars have begun! At stake is control of the entire Mediterranean, as well as glory and riches beyond your wildest imagination!";
                break;
            case 7:
                description = "  c.648 BC-c.150 BC\n" + "After the collapse of the Babylonian Empire, the Assyrians became the dominant power in the region. The small kingdom of Parsu was forced to pay tribute to the brutal and merciless Assyrian King, Ashurbanipal. \n\nThe Parsu people, growing increasingly resentful of the Assyrians, migrated south to the strategically important Anshan region of southern Iran, thus forming the first Persian state. The unforgiving Ashurbanipal made sure to keep this new state weak and subordinate to Assyria. \n\nThe Persians are in desperate need of a brave and determined leader; they find it in the great Cyrus II.  Cyrus works quickly to unite the Persians and is now ready to finally throw off the shackles of Assyrian domination. \n\nIn the abundant Indus Valley, the thriving Kushan Empire is closely watching the growing schism occurring in the west.  Their neighbors to the north, the Scythians, are also inclined to reap the benefits of an all out war between Persia and Assyria. Concurrently, the Spartan-dominated Greek City States are expanding at an incredible rate. \n\nOnce again Mesopotamia is on the eve of total war! Blood will spill, kings will fall, and only one Empire can remain!";
                break;
            case 8:
                description = "  c.206 BC-c.220 BC\n" + "Following the collapse of the Zhou Dynasty, Qin Shi Huang was installed as the first emperor of China and leader of the Qin Dynasty.  However, his reign was very unpopular and his enemies were numerous.  Following his death in 206 BC, the Qin Dynasty collapsed and revolts erupted throughout China. \n\nThe brilliant military tactician and leader of the Chu state, Xiang Yu, won a major military victory against Qin forces at the battle of Julu, and as a result, became de facto leader of the splintered empire.  His leadership was to prove short-lived as he made grave political mistakes. Unable to solidify his power, Xiang Yu is quickly losing control of China as more and more kings rise up to overthrow his government. \n\nThe most powerful upstart leader is Liu Bang from Han state. Beloved by both the populace and kings alike, Liu Bang is positioned to become the new emperor. Meanwhile, the nomadic and unscrupulous Xiongnu people, have breached the Great Wall and are raiding the villages in western China. \n\nAccording to tradition, whomever is able to retain control of the old Qin capital of Guangzhou will be named Emperor of China. Once again China has descended into chaos and bloody warfare! The Chu-Han contention is underway and the fate of China hangs in the balance. Secure Guangzhou and massacre your enemies!";
                break;
            case 9:
                description = "  c.338 BC-c.197 BC\n" + "The Greek City State of Thebes had been embroiled in a disastrous and ineffectual war with their neighbor Phocis for many years. Bankrupt and exhausted, the Thebans appealed to King Philip II of Macedon for help. \n\nDreaming of becoming the leader of all of Greece and re-conquering the Persian gains in Asia, Philip saw this as his one opportunity to realize his ambitions. His effective campaign against the Phocians brought him great recognition and a steady increase in power. After securing the major gold mines controlled by the Athenian colony of Amphipolis, Philip had the finances and political power to subdue the rest of Greece. \n\nIn a desperate attempt to curb Philip's thriving power, Athens and Thebes formed an alliance to resist Macedonian encroachment. Philip acted quickly, and destroyed the combined allied forces at the battle of Chaeronea, effectively ending any future opposition. Now Philip was ready to invade Persian-held Asia and restore the Greek Kingdom to its former glory.  \n\nHowever, in 336 Philip was assassinated in the middle of his daughter's wedding. The controversial assassination elevated his only son, Alexander the Great, to the throne. Alexander is determined to fulfill his father's dreams and defeat the Persian King Darius III. He immediately crosses the Hellespont into Persian-held Asia with an enormous Greek army. The vast and mighty Persian Empire is ready and determined to destroy this pompous Macedonian upstart. A major showdown has begun, the results of which will be felt on every corner of the known world! Make your mark!";
                break;
            case 10:
                description = "  c.321 BC-c.185 BC\n" + "Under the reign of the Nanda Dynasty, the grand and militant Magadha Empire was strong enough to repel the advances of Alexander the Great. Although unpopular and corrupt, the Nanda Dynasty had a firm grasp on power. \n\nThe astute and brilliant Chanakya was particularly dismayed with the Nanda King Dhana and vowed to overthrow him. Together with the freedom fighter Chandragupta Maurya, Chanakya devised an ingenious plan to usurp the government. Gathering together guerilla fighters and dissatisfied peasants, the forces of Chandragupta challenged the Nanda King to a battle. \n\nWhile the Magadha army was dispatched to meet the rebel force, Chanakya sent spies to bribe the Magadha generals and insight a civil war in the capital city of Pataliputra. Amid the chaos, the heir to the throne of Magadha was killed and Chanakya was able to garner popular sentiment. King Dhana was forced to abdicate in favor of Chandragupta Maurya. Chandragupta successfully united the many factions under a common banner. His next goal was to unify the entire Indian subcontinent and expel the Macedonian invaders. \n\nSheltered in the dense rainforests to the East is the Funan Empire, ready and eager to conquer their wealthy neighbors. Meanwhile, the powerful Han dynasty is rapidly expanding with covetous eyes on India. The time has come for a new order! Go forth and conquer India!";
                break;
            case 11:
                description = "  c.31 BC-c.1453 AD\n" + "After a glorious victory against the barbaric hordes in Gaul, Julius Caesar was lauded as a hero of Rome. However, his rivals remained suspicious of his intentions. They were convinced he was intent on becoming King and dissolving the Senate. \n\nLed by Pompey, Caesar was ordered to disband his army and return to Rome. Fearing he was going to be arrested, Caesar crossed the river Rubicon with his experienced and dedicated legion of troops. This bold act of insubordination ignited a bloody civil war that would prove to tear Rome apart. \n\nWith the help of his loyal and accomplished subordinate Mark Antony, Caesar was able to defeat his foes and restore the Roman Republic. Under his guidance, the Roman Republic flourished. His immense popularity and growing power struck fear in his opponents, who were still distrustful of his true motivations. \n\nThen, on the Ides of March in 44 BC, the unthinkable occurred: a group of Senators ambushed their leader and stabbed him to death on the steps of the portico. His trusted and beloved adopted son, Octavius, was the heir to the throne as dictated in Caesar's will. Now Mark Antony, together with the Egyptian Queen Cleopatra, vowed to avenge Caesar, topple the corrupt Senate, and vanquish the assassins. Octavius has taken the helm of the shattered Republic as civil war once again descends upon the empire. \n\nMeanwhile, the Parthian Empire has inherited the old Persian Empire and is keen to exploit Rome's weaknesses. The Germanic tribes of northern Europe are steadily becoming more organized and presenting a much stronger menace. The gods of war are smiling upon you! Conquer your enemies and create the greatest civilization the world has ever seen!";
                break;
        }

        // Returns the initial "" when mapIndex matched no case.
        return description;
    }

    /**
     * Gameplay tips for a map, with paragraphs separated by "\n\n". Every entry is a fixed text
     * except index 1, which is rebuilt on each call because it names a platform-specific key.
     */
    public static String getHelpText(int mapIndex) {
        String helpText = "";

        switch (mapIndex) {
            case 0:
                helpText = "You control the blue player. Place armies on your countries and then attack the enemy.\n\n"
                            + "Take control of cities to gain bonus armies and take them away from your enemies. " +
                            "Cities provide the only access across the rivers. \n\n" +
                            "Before ending your turn you can move each of your men by one territory in the Fortify mode.\n\n" +
                            "Attack with 3 or more men for the best odds of winning.";
                break;

            case 1:
                // The key is called "option" on Mac keyboards and "alt" elsewhere, so this part of
                // the text is chosen at call time from Console.isMac.
                helpText = "Follow the dotted lines and arrows to attack using the Nile. Sack the cities to add forces to your army " +
                            "pool. Unite a region to become even stronger.\n\nTIP: Use the right-mouse button (or shift-click) to " +
                            "place all your armies at once. \n\nWhen attacking, hold down the "
                            + (Console.isMac ? "option" : "alt")
                            + " key to attack all-at-once. Hold down the shift key " +
                            "while attacking to automatically advance all of your men.";
                break;

            case 2:
                helpText = "The dotted lines and arrows represent trade routes, which you can use to invade and conquer cities. " +
                            "Cities provide the only access across the rivers.\n\nTIP: Make sure to take at least one territory on " +
                            "your turn and you will get a card. Cash in a set of 3 matching cards or 3 different ones to get bonus " +
                            "armies at the start of your turn.\n\nThe card values increase with each cash, so it's better to hold " +
                            "your cards until after your enemies have used theirs.";
                break;

            case 3:
                helpText = "The dotted lines and arrows represent trade routes and lines of attack; use them to cross bodies of water " +
                            "or traverse great distances quickly.\n\nThe capital cities of Babylon, Assur, and Thebes yield the largest troop bonuses. \n\n" +
                            "For more points, choose a more difficult starting position. A higher multiplier in the ❝Starting Position❞ " +
                            "dialog box represents a greater difficulty. ";
                break;

            case 4:
                helpText = "Bridges and cities are the only access across rivers. Follow the dotted lines and arrows to attack using the " +
                            "Yellow Sea.\n\nThe Zhou capital at Luoyang is worth a large army bonus but has many borders and is surrounded by " +
                            "hostile enemies. \n\nTo view your overall player stats click on ❝Player Stats❞ at the bottom of this screen.";
                break;

            case 5:
                helpText = "The solid black lines are not lines of attack, but borders for the sea zones. " +
                            "Sea zones can attack any adjacent sea zone as well as any adjacent land or " +
                            "island territory. Likewise land and island territories can attack any adjacent " +
                            "sea zone. \n\nControl the area around Mount Olympus so that the gods will " +
                            "bless your armies. \n\nFollow the black dotted line to use the trade route " +
                            "connecting Athens to the islands of Ithaca.";
                break;

            case 6:
                helpText = "The solid black lines are not lines of attack, but borders for the sea zones. " +
                            "Sea zones can attack any adjacent sea zone as well as any adjacent land or " +
                            "island territory. Likewise land and island territories can attack any adjacent " +
                            "sea zone. \n\nUse the white dotted line and arrow to retrace Hannibal's one-way " +
                            "crossing of the Alps into northern Italy. \n\nThe docks of the 2 " +
                            "capital cities are the only parts of the city that are connected to the sea.";
                break;

            case 7:
                helpText = "The solid black lines are not lines of attack, but borders for the sea zones. " +
                            "Sea zones can attack any adjacent sea zone as well as any adjacent land or " +
                            "island territory. Likewise land and island territories can attack any adjacent " +
                            "sea zone. \n\nFollow the black dotted lines and arrows to use the Royal Highway "
                            + "and to cross the Lower Sea into Persis. \n\nThe lone capital city of "
                            + "Persepolis is powerful, but isolated and surrounded by mighty enemies.";
                break;

            case 8:
                helpText = "The solid black lines are not lines of attack, but borders for the sea zones. "
                            + "Sea zones can attack any adjacent land and vice versa. "
                            + "\n\nCities provide the only access across the rivers. The Great Wall is passable from both sides."
                            + "\n\nBeware of the seemingly complacent forces of the former Qin Dynasty. If gone unchecked, they could rapidly strengthen and overwhelm your lands.";
                break;

            case 9:
                helpText = "The solid black lines are not lines of attack, but borders for the sea zones. " +
                            "Sea zones can attack any adjacent land territory and vice versa. \n\nFollow the " +
                            "black dotted lines and arrows to use the old Persian Royal Highway and to cross " +
                            "bodies of water. \n\nThe Egyptians seem to be amicable to the Macedonian cause, " +
                            "but treat them well or they'll revolt.";
                break;

            case 10:
                helpText = "The solid black lines are not lines of attack, but borders for the sea zones. " +
                            "Sea zones can attack any adjacent land or island territory and vice versa.\n\n" +
                            "Unite all of India to gain a whopping 10 reinforcements! While the southern " +
                            "Pandya Kingdom looks weak, do not underestimate its resiliency. \n\nFollow the " +
                            "black dotted line and arrow to attack out of or into the city of Pyu via the " +
                            "Irrawaddy River.";
                break;

            case 11:
                helpText = "The solid black lines are not lines of attack, but borders for the sea zones." +
                        " Sea zones can attack any adjacent land or island territory and vice versa.\n\nThe" +
                        " connection from northern Germania into Britannia representing the Anglo-Saxon migration" +
                        " is one-way coming from Germania. So don't get stuck in Britannia Superior and curse me " +
                "for not making it more apparent.";
                break;
        }
        // Empty for indices without a case, the same as the other string lookups.
        return helpText;
    }

    /**
     * Returns a fixed reference-article location string for the map. The value is a literal per
     * index with no validation here, and any index outside 0..11 gives "".
     */
    public static String getWikiUrl(int mapIndex) {
        String wikiUrl = "";

        switch (mapIndex) {
            case 0:
                wikiUrl = "http://en.wikipedia.org/wiki/History_of_Sumer";
                break;
            case 1:
                wikiUrl = "http://en.wikipedia.org/wiki/Ancient_Egypt";
                break;
            case 2:
                wikiUrl = "http://en.wikipedia.org/wiki/Indus_Valley_Civilization";
                break;
            case 3:
                wikiUrl = "http://en.wikipedia.org/wiki/Babylonia";
                break;
            case 4:
                wikiUrl = "http://en.wikipedia.org/wiki/Zhou_Dynasty";
                break;
            case 5:
                wikiUrl = "http://en.wikipedia.org/wiki/Ancient_Greece";
                break;
            case 6:
                wikiUrl = "http://en.wikipedia.org/wiki/Carthage";
                break;
            case 7:
                wikiUrl = "http://en.wikipedia.org/wiki/Persian_Empire";
                break;
            case 8:
                wikiUrl = "http://en.wikipedia.org/wiki/Han_Dynasty";
                break;
            case 9:
                wikiUrl = "http://en.wikipedia.org/wiki/Macedonian_Empire";
                break;
            case 10:
                wikiUrl = "http://en.wikipedia.org/wiki/Maurya";
                break;
            case 11:
                wikiUrl = "http://en.wikipedia.org/wiki/Roman_Empire";
                break;
        }
        return wikiUrl;
    }

    /**
     * Height of the display area for a map. Unlike the string lookups it has a default branch, so
     * an unknown index gives 80 rather than a blank value.
     */
    public static int getDisplayHeight(int mapIndex) {
        switch (mapIndex) {
            case 0:
                return 80;
            case 1:
                // Indices 1 and 2 depend on the platform. Index 1 gives 108 on Mac and 106
                // elsewhere, while index 2 gives 125 on Mac and 135 elsewhere, so the order of
                // difference is not the same for both.
                return Console.isMac ? 108 : 106;
            case 2:
                return Console.isMac ? 125 : 135;
            case 3:
                return 137;
            case 4:
                return 80;
            case 5:
                return 80;
            case 6:
                return 80;
            case 7:
                return 130;
            case 8:
                return 120;
            case 9:
                return 135;
            case 10:
                return 140;
            case 11:
                return 132;
            // Covers negative and too-large indices with the same 80 used by several maps.
            default:
                return 80;
        }
    }

    public static int getDifficultyCount() {
        return 3;
    }

    /**
     * Builds a multi-line statistics report for one difficulty. The text begins with a newline so
     * it can follow a greeting directly, as getWelcomeMessage does. Each counter is read with 0
     * passed as its default, so a profile with nothing stored prints zeros throughout, including
     * "0 %".
     */
    public static String getStatsSummary(int difficulty) {
        StringBuffer statsSummary = new StringBuffer();
        // Counts levels whose unlocked-without-cheats flag is set for this difficulty, from 0 to
        // 12.
        int conquered = getLevelsUnlocked(difficulty);
        // Sum of the stored per-level counts of starting positions won for this difficulty.
        int wonPositions = getFactionsBeaten(difficulty);

        statsSummary.append("\nYou have conquered ");
        statsSummary.append(conquered);
        statsSummary.append(" of the ");
        // Prints getLastMapIndex() + 1, which is 12, so the sentence reads "n of the 12 ancient
        // empires".
        statsSummary.append(getLastMapIndex() + 1);
        statsSummary.append(" ancient empires.");

        statsSummary.append("\nYou have won with ");
        statsSummary.append(wonPositions);
        statsSummary.append(" of the ");
        // The denominator comes from getStartingPositionCount, which is 58. The numerator is a
        // plain sum of stored counts with no cap applied.
        statsSummary.append(getStartingPositionCount());
        statsSummary.append(" starting positions.");

        statsSummary.append("\n\nHere are your full statistics for ");
        // Uses the rank word for the difficulty, so an unknown difficulty is labelled with the
        // first rank's title.
        statsSummary.append(getRankTitle(difficulty));
        statsSummary.append(" difficulty:");

        statsSummary.append("\nGames Started: ");
        // Counter keys follow "diff" + difficulty + "_" + name, so difficulty 2 reads
        // "diff2_gamesStarted". These strings must match the stored keys exactly, letter case
        // included ("_gamesStarted" but "_totalwins").
        int gamesStarted = Preferences.getInt("diff" + difficulty + "_gamesStarted", 0);
        statsSummary.append(gamesStarted);

        statsSummary.append("\nGames Won: ");
        int totalWins = Preferences.getInt("diff" + difficulty + "_totalwins", 0);
        statsSummary.append(totalWins);

        statsSummary.append("\nWin Percentage: ");
        // The win count is held in a float so the division below is done in floating point. For
        // example, 3 wins out of 8 games gives 3f / 8 = 0.375, times 100 = 37.5, rounded to 38.
        // Integer division 3 / 8 would give 0.
        float percentage = totalWins;
        // Skips the division when no games were started, to avoid dividing by zero. In that case
        // the raw win count is printed as the percentage.
        if (gamesStarted > 0) {
            percentage = Math.round((percentage / gamesStarted) * 100);
        }
        // Cast to int so the text reads "38 %" rather than the float form "38.0 %".
        statsSummary.append((int) percentage);
        statsSummary.append(" %");

        statsSummary.append("\nAverage Turns Per Win: ");
        // With zero wins the integer division below would throw ArithmeticException, so a literal
        // 0 is printed instead.
        if (totalWins == 0) {
            statsSummary.append("0");
        } else {
            // Integer division truncates, so 50 total rounds over 3 wins prints 16 rather than
            // 16.67.
            statsSummary.append(Preferences.getInt("diff" + difficulty + "_totalrounds", 0) / totalWins);
        }

        statsSummary.append("\n\nTotal Enemies Defeated: ");
        // Each total below is printed exactly as stored, with no scaling or formatting.
        statsSummary.append(Preferences.getInt("diff" + difficulty + "_totalenemyDefeated", 0));

        statsSummary.append("\nTotal Soldiers Lost: ");
        statsSummary.append(Preferences.getInt("diff" + difficulty + "_totalhumanLost", 0));

        statsSummary.append("\nTotal Soldiers Produced: ");
        statsSummary.append(Preferences.getInt("diff" + difficulty + "_totalproduced", 0));

        statsSummary.append("\nTotal Turns Taken: ");
        // Reads the same "_totalrounds" key that the average above divides.
        statsSummary.append(Preferences.getInt("diff" + difficulty + "_totalrounds", 0));

        statsSummary.append("\n\nYou have spent a grand total of ");
        // Play time is one total for the whole profile and is not keyed by difficulty like the
        // counters above.
        long secondsPlayed = Preferences.getLong("secondsPlayed");
        // Splits the total into whole days, hours and minutes and drops leftover seconds. For
        // example, 93784 s gives 93784 / 86400 = 1 day, then 7384 / 3600 = 2 hours, then 93784 %
        // 3600 = 184 and 184 / 60 = 3 minutes, printed as "1 day, 2 hours, 3 minutes".
        int days = (int) (secondsPlayed / 86400);
        int hours = (int) (secondsPlayed % 86400 / 3600);
        // Taking the remainder by 3600 gives the same result as subtracting days and hours first,
        // because 86400 is an exact multiple of 3600.
        int minutes = (int) (secondsPlayed % 3600 / 60);

        // Days and hours are left out entirely when zero, but minutes always print, so under a
        // minute of play reads "0 minutes".
        if (days > 1) {
            statsSummary.append(days + " days, ");  // plural days
        } else if (days > 0) {
            statsSummary.append(days + " day, ");  // singular day
        }

        // Same singular and plural rule as days: exactly 1 gives "hour" and 2 or more gives
        // "hours".
        if (hours > 1) {
            statsSummary.append(hours + " hours, ");  // plural hours
        } else if (hours > 0) {
            statsSummary.append(hours + " hour, ");  // singular hour
        }

        statsSummary.append(minutes);
        // Only exactly 1 takes the singular form; 0 and anything above 1 use "minutes".
        if (minutes == 1) {
            statsSummary.append(" minute");
        } else {
            statsSummary.append(" minutes");
        }

        statsSummary.append(" playing Ancient Empires Lux.");

        return statsSummary.toString();
    }

    /**
     * Maps difficulties 1 to 5 to a rank title. Any other value, including 0 or a negative number,
     * falls back to the first rank's title.
     */
    public static String getRankTitle(int difficulty) {
        String title;

        switch (difficulty) {
            case 1:
                title = "Soldier";
                break;
            case 2:
                title = "Commander";
                break;
            case 3:
                title = "King";
                break;
            case 4:
                title = "Emperor";
                break;
            case 5:
                // Difficulty 5 uses a single symbol character, written as a Unicode escape and
                // chosen per platform through Console.isMac, in place of a word.
                title = (Console.isMac ? "\u262F" : "\u263C");
                break;
            // Gives out-of-range difficulties the same title as difficulty 1 instead of null, so
            // string concatenation in the greetings never prints "null".
            default:
                title = "Soldier";
                break;
        }
        return title;
    }

    /**
     * Depends only on the stored completion flag, so unlike getWelcomeMessage it does not check
     * whether levels were unlocked with cheats.
     */
    public static String getChampionTitle(int difficulty) {
        if (isCampaignCompleted(difficulty)) {
            return "Ancient Lux Champion";
        } else {
            return "Your empire awaits...";
        }
    }

    /**
     * Counts the flagged levels from 0 through getLastMapIndex() for one difficulty, giving a
     * value from 0 to 12. A level with no stored flag counts as locked because false is passed as
     * the default.
     */
    public static int getLevelsUnlocked(int difficulty) {
        int count = 0;
        // The flag key is "levelUnlockedWithoutCheats_" + difficulty + "_" + level, so difficulty
        // 2, level 0 reads "levelUnlockedWithoutCheats_2_0". This uses a different prefix pattern
        // from the "diff" counter keys.
        for (int level = 0; level <= getLastMapIndex(); level++) {
            // only levels unlocked without cheat codes are counted
            if (Preferences.getBoolean("levelUnlockedWithoutCheats_" + difficulty + "_" + level, false)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Reads one stored flag per difficulty, such as "diff3_campaignCompleted", with false as the
     * default when nothing is stored.
     */
    public static boolean isCampaignCompleted(int difficulty) {
        return Preferences.getBoolean("diff" + difficulty + "_campaignCompleted", false);
    }

    /**
     * Returns true only when all twelve level flags are set for the difficulty.
     */
    public static boolean isAllLevelsUnlocked(int difficulty) {
        boolean allUnlocked = true;
        for (int level = 0; level <= getLastMapIndex(); level++) {
            // only levels unlocked without cheat codes are counted
            if (Preferences.getBoolean("levelUnlockedWithoutCheats_" + difficulty + "_" + level, false) == false) {
                // Stops at the first level without its flag, since one missing flag already
                // settles the result as false.
                allUnlocked = false;
                break;
            }
        }
        return allUnlocked;
    }

    /**
     * Adds up a stored per-level count for one difficulty. Levels with no stored value add 0
     * through the default, and the stored numbers are summed as they are, with no deduplication.
     */
    public static int getFactionsBeaten(int difficulty) {
        int count = 0;
        for (int level = 0; level <= getLastMapIndex(); level++) {
            count = count + Preferences.getInt("factionsBeaten_" + difficulty + "_" + level, 0);
        }
        return count;
    }

    /**
     * Fixed total of starting positions across all maps, used by getStatsSummary as the
     * denominator in its "won with n of the 58" sentence.
     */
    public static int getStartingPositionCount() {
        return 58;
    }

    /**
     * Chooses one of three greetings. If the campaign is not completed, it gives a welcome, with a
     * special text for difficulty 5. If it is completed but a level lacks its without-cheats flag,
     * it gives a note about cheat codes. If it is completed with every level flagged, it gives a
     * per-difficulty award. Every branch ends with getStatsSummary, whose leading newline starts
     * the statistics on a new line.
     */
    public static String getWelcomeMessage(int difficulty) {
        // Completion is tested before the cheat check, so an incomplete campaign always gets the
        // plain welcome whatever the level flags say.
        if (isCampaignCompleted(difficulty) == false) {
            // not done with campaign
            getLevelsUnlocked(difficulty);
            // The difficulty 5 text names the rank but leaves out the player name, unlike the
            // other welcomes.
            if (difficulty == 5) {
                // ultimate difficulty
                return "You have unlocked the super-secret " + getRankTitle(difficulty) + " difficulty!\nOnly true Lux fanatics should dare to attempt it..."
                    + getStatsSummary(difficulty);
            } else {
                // The trailing comma is followed directly by the summary's leading newline, so the
                // greeting ends its own line.
                return "Welcome " + getRankTitle(difficulty) + " " + CampaignPlayer.getPlayerName() + "," + getStatsSummary(difficulty);
            }
        } else if (isAllLevelsUnlocked(difficulty) == false) {
            // Reached when the completion flag is set but isAllLevelsUnlocked is false, meaning at
            // least one level has no flag marking it as unlocked without cheats.
            return "Welcome " + getRankTitle(difficulty) + " " + CampaignPlayer.getPlayerName() + "!\nYou have reached the end of Ancient Empires Lux."
                    + " Too bad you used cheat codes to do it! Work your way through each empire without using"
                    + " cheat codes to see the real honors."
                    + getStatsSummary(difficulty);
        } else {
            // done with campaign
            switch (difficulty) {
                // Cases 1 to 4 share the same greeting and summary and differ only in the award
                // sentence between them.
                case 1:
                    return "Congratulations " + getRankTitle(difficulty) + " " + CampaignPlayer.getPlayerName() + "!\nYou have beaten all of Ancient Empires Lux."
                            + " You have been awarded the Sword and Shield of Lux. Work your way up through the difficulty ranks for more honors."
                            + getStatsSummary(difficulty);
                case 2:
                    return "Congratulations " + getRankTitle(difficulty) + " " + CampaignPlayer.getPlayerName() + "!\nYou have beaten all of Ancient Empires Lux."
                            + " You have been awarded the Banner of Luxtopia."
                            + getStatsSummary(difficulty);
                case 3:
                    return "Congratulations " + getRankTitle(difficulty) + " " + CampaignPlayer.getPlayerName() + "!\nYou have beaten all of Ancient Empires Lux"
                            + " at an impressive skill level. You have been seated upon the Gold Throne of Luxdom, where your subjects may worship you."
                            + getStatsSummary(difficulty);
                case 4:
                    return "Congratulations " + getRankTitle(difficulty) + " " + CampaignPlayer.getPlayerName() + "!\nYou have beaten all of Ancient Empires Lux"
                            + " at an outstandingly hard level of difficulty. For this rare feat you have been annointed with"
                            + " the Golden Lux Laurel Crown. You are a complete Ancient Empires Lux Champion!"
                            + getStatsSummary(difficulty);
                // Difficulty 5 joins an empty literal after the name, so the name runs straight
                // into the newline without the "!" that the other award texts add.
                case 5:
                    // super-secret difficulty level
                    return "Congratulations " + getRankTitle(difficulty) + " " + CampaignPlayer.getPlayerName() + "" + "\nYou are the best there is."
                            + getStatsSummary(difficulty);

                // Any difficulty outside 1 to 5 recurses with difficulty 1, so the branch chosen
                // and the statistics shown come from difficulty 1's stored data, not the
                // argument's. The recursion ends after one step, because difficulty 1 either
                // returns from an earlier branch or matches case 1.
                default:
                    // any other difficulty falls back to the first rank's message
                    return (getWelcomeMessage(1));
            }
        }
    }
}
