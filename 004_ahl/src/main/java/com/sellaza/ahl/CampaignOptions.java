/*
 * Holds the fixed campaign catalog of twelve maps (indexes 0 through 11) and the selected map, and
 * builds the campaign statistics and end-of-campaign messages from stored per-difficulty progress.
 * Each per-index lookup is a switch with one case per map index; an index outside 0..11 falls
 * through to an empty string, or to 80 for the width lookup. setCurrentMapIndex clamps and stores
 * the selection in a static field, and getOptionsForCurrentIndex later turns it into a LuxOptions
 * built from that map's board file name. getWinningTextForDifficulty sits on top of the progress
 * readers: it checks completion and cheat-free flags, picks a greeting, and appends the text from
 * getStatsForDifficulty, which reads counters and flags from Prefs under keys built from the
 * difficulty number and map index.
 */
package com.sellaza.ahl;

import com.sellaza.lux.LuxOptions;
import com.sellaza.tools.Prefs;
import com.sellaza.tools.SS;

public class CampaignOptions 
	{
	/**
	 * Index of the selected map, shared by every caller through static state. setCurrentMapIndex
	 * keeps it within 0..getMaxMapIndex(), so the lookups that use it hit a real case rather than
	 * the empty-string fallback.
	 */
	private static int currentMapIndex = 0;

	/**
	 * Clamps out-of-range input instead of rejecting it. For example, 15 becomes 11 and -3 becomes
	 * 0. The upper bound comes from getMaxMapIndex, so adding a map means updating that method and
	 * every switch in this class together.
	 */
	public static void setCurrentMapIndex(int anIndex)
		{
		// The minimum must be applied before the maximum. Both orders give the same result only
		// while getMaxMapIndex() is at least 0.
		anIndex = Math.min(anIndex, getMaxMapIndex());
		anIndex = Math.max(anIndex, 0);
		currentMapIndex = anIndex;
		// Logs the stored index and its display name. Because clamping has already run, the name
		// always comes from one of the twelve switch cases.
		SS.debug("CampaignOptions.currentMapIndex is now equal to "+currentMapIndex+": "+getDisplayNameForIndex(currentMapIndex));
		}

	/**
	 * Highest valid map index, not the number of maps. The loops below use <= with it, and the
	 * statistics text adds 1 to it, so 11 means twelve maps.
	 */
	public static int getMaxMapIndex()
		{
		return 11;
		}

	public static int getCurrentMapIndex()
		{
		return currentMapIndex;
		}

	/**
	 * Builds new options every time it is called, from the board file name of the current index.
	 * Call setCurrentMapIndex first to pick a map other than the initial index 0.
	 */
	public static LuxOptions getOptionsForCurrentIndex()
		{
		return new LuxOptions( getBoardFileNameForIndex(currentMapIndex) );
		}

	/**
	 * Maps an index to the board file name passed to LuxOptions. The numeric prefix on each name
	 * is one more than its index, so case 0 gives a name starting with "01".
	 */
	public static String getBoardFileNameForIndex(int anIndex)
		{
		switch (anIndex)
			{
			case 0: return "01-AEL Sumeria";
			case 1: return "02-AEL Egypt";
			case 2: return "03-AEL Indus Valley";
			case 3: return "04-AEL Babylonia";
			case 4: return "05-AEL Zhou";
			case 5: return "06-AEL Greek City States";
			case 6: return "07-AEL Carthage";
			case 7: return "08-AEL Persia";
			case 8: return "09-AEL Han";
			case 9: return "10-AEL Macedonia";
			case 10: return "11-AEL Maurya";
			case 11: return "12-AEL Rome";
			}

		// Reached only for indexes outside 0..11, which setCurrentMapIndex never stores but direct
		// callers can pass.
		return "";
		}

	/**
	 * Player-facing name for each map. It is used in the debug line of setCurrentMapIndex and,
	 * presumably, in menus. Indexes outside 0..11 give an empty string.
	 */
	public static String getDisplayNameForIndex(int anIndex)
		{
		switch (anIndex)
			{
			case 0: return "Sumerian Empire";
			case 1: return "Egyptian Kingdom";
			case 2: return "Indus Valley Civilization";
			case 3: return "Babylonia";
			case 4: return "Zhou Dynasty";
			case 5: return "Greek City States";
			case 6: return "Carthage";
			case 7: return "Persian Empire";
			case 8: return "Han Dynasty";
			case 9: return "Macedonian Empire";
			case 10: return "Maurya";
			case 11: return "Roman Empire";
			}

		return "";
		}

	/**
	 * Long introductory text for each map. Each entry starts with an indented date range line,
	 * followed by paragraphs separated by blank lines ("\n\n"), so a display component must wrap
	 * long lines itself.
	 */
	public static String getDescriptionForIndex(int anIndex)
		{
		switch (anIndex)
			{
			// The leading two spaces and the trailing "\n" keep the date range on its own indented
			// first line, apart from the story paragraphs.
			case 0: return "  c.2445 BC-c.1800 BC\n"+
					"The Sumerian people have settled in the region of southern Mesopotamia for centuries. Having "+
					"perfected the art of irrigation, they have harnessed the power of the mighty Tigris and Euphrates "+
					"rivers to transform this once arid and barren land into a thriving agricultural center. \n\n"+
					"Dozens of city-states have emerged in this Fertile Crescent around the two rivers. The ruler of the "+
					"metropolitan city of Lagash, King Eannatum, has plans to extend his power and influence over the entire "+
					"area, forcing all the other cities to bow to his will. \n\n"+
					"The other rulers of the rapidly growing region stand in his way of annexing all of Sumer. "+
					"Foremost is Eannatum's archrival, the city-state of Umma, with their large military and expanding "+
					"economic ties into nearby Elam and the city of Susa. The courageous Mesannepada, or \u275dhero chosen by "+
					"Heaven\u275e leads the large city of Ur, with its vast network of trading routes. To the north is "+
					"the powerful city of Kish, led by the young and insidious king, Jushur. The distant outpost of Sippar, "+
					"having reported to be in allegiance with the Akkadians in upper Mesopotamia will not go down without a "+
					"bloody fight to the death. The time is ripe for conquering! Plunder your neighbors, destroy your enemies, "+
					"and reap the rewards!";
			case 1: return "  c.2125 BC-c.1648 BC\n"+
					"The Egyptian Kingdom has been split for thousands of years. Lower Egypt, with its capital in the great city of "+
					"Memphis, is an economic juggernaut. Situated at the mouth of the ominous Nile River, Memphis commands "+
					"a dominating presence of the region. Their leader, the aging but still omnipotent King Mentuhotep II, "+
					"plans on extending his domain and securing the title of Pharaoh of all of Egypt. \n\n"+
					"Further south however, Upper Egypt has seen a new King rise to power, the illustrious King Amenemhat I. "+
					"Amenemhat has grown to be a powerful threat. His great capital city, Thebes, has seen a boom in trade "+
					"and population and their influence grows. Amenemhat, like his rival to the north, is eyeing the title "+
					"of Pharaoh of Egypt and plans on reaching his goal by any means necessary. \n\n"+
					"To the south of the Nile's first cataract, two Nubian generals are mobilizing to curb this growing "+
					"Egyptian menace. Meanwhile, the mysterious \u275dSea peoples\u275e have invaded the Sinai peninsula "+
					"and are positioned to enter Egyptian soil. Harness the turbulent Nile River and unite all of Egypt "+
					"under one ruler, the Pharaoh!";
			case 2: return "  c.2600 BC-c.1900 BC\n"+
					"The once nomadic Dravidian society, now inhabiting the Indus Valley, has blossomed over the ages. "+
					"Making giant leaps in science, urban planning, and technology, the Indus Valley is now one of the world's "+
					"largest and most advanced civilizations. Being highly egalitarian, the Indus Valley has remained peaceful "+
					"for ages, being referred to by some as a magnificent utopia. \n\n"+
					"As trade flourishes, more cities begin to emerge as commercial centers and rivalries are developing "+
					"between them. A rich and powerful merchant class has emerged and the civilization heads down a dark, "+
					"unknown path towards war. \n\n"+
					"The largest economic centers, Harappa, Mohenjo-Daro, and Lothal are vying for total dominance "+
					"of the region. Meanwhile, the smaller cities have been forced to form alliances in order stand a chance "+
					"in the upcoming battle. The southern cities, led by the distant outpost of Sutkagen Dor, are spread "+
					"thin, but are resilient. The northern cities, led by the commanding city of Ganweriwala, are strong and "+
					"steadfast. Lead your army and once again return the valley to peace and prosperity!";
			case 3: return "  c.1900 BC-c.1595 BC\n"+
					"The Babylonian King Hammurabi has gained hegemony over all of Sumer and Akkadia. He has carved out "+
					"an extensive empire reaching from the mouth of the Tigris River to the foothills of the Taurus Mountains. "+
					"Hammurabi's code of laws has kept his subjects loyal and obedient, while his military prowess has resulted "+
					"in a well-disciplined and ruthless army. \n\n"+
					"The Babylonian army has swept over the land conquering all in its path. Now they have overreached and "+
					"are positioned at the outskirts of the Assyrian Empire. The Assyrian King, Shamshi-Adad I, has carved "+
					"out an extensive empire of his own and has established trade with the kingdom of Elam. Now the Assyrians "+
					"look to exploit the overextended Babylonian armies. \n\n"+
					"Meanwhile the Egyptian Kingdom, led by the Pharaoh Merneferre Ai, is expanding into the territory of "+
					"the Mitanni and quickly becoming a grave threat to Hammurabi and the Babylonian empire. The stage "+
					"is set for an epic struggle for control of Mesopotamia. Lead your armies in the field of battle, "+
					"vanquish the infidels, and exert your dominance!";
			case 4: return "  c.1122 BC-c.256 BC\n"+
					"The power of the Ji family, who has ruled China for hundreds of years, is waning. The once loyal warlords "+
					"can sense the growing weakness plaguing the Zhou Dynasty and are keen to exploit it. \n\n"+
					"In a sign that they now view the Zhou emperor as nothing more than a figurehead, the warlords adopt "+
					"the title of King and begin to consolidate their power by annexing nearby states. In an audacious move, "+
					"the powerful Zhi family attempted to form an alliance with the Wei and Zhao families in a devious plan "+
					"to secure dominance. However, the Wei and Zhao had plans of their own, turning on the Zhi King "+
					"and wiping out his forces. \n\n"+
					"The Zhou emperor looks on helplessly as China plunges into chaos. Other warlords join the fray in "+
					"an attempt to seize control of the ailing empire. The northern Yan family immediately attacks their "+
					"archrival, the Qi. The Chu army is heading towards the Zhou capital at Luoyang. Qin Shi Huang leads "+
					"the once backwards Qin kingdom and is quickly emerging as a most formidable opponent. \n\n"+
					"The Warring States period has begun! The Zhou Dynasty is crumbling! Save the empire before it's too late!";
			case 5: return "  c.1100 BC-c.338 BC\n"+
					"The population of the Aegean peninsula has increased rapidly. Overseas colonies have emerged to cope "+
					"with the extreme overpopulation. This has created a need for increased trade and a stronger economy. "+
					"A powerful mercantile class has arisen to fill the void, which has resulted in a class conflict in the "+
					"Aegean Peninsula. Now this small landowning aristocracy holds most of the power as the city centers "+
					"become more and more authoritative over the populace. \n\n"+
					"The dominant cities of Athens, Sparta, Aegae, and Troy are expanding rapidly, forging alliances and "+
					"generating enemies. Athens, under the guidance of King Peisistratos, has become a major maritime "+
					"power with a stranglehold on commerce. Sparta, Athens' archrival, has established a militarist regime "+
					"bent on destroying the Athenian domination. The King of Macedon is poised to seize the Athenian gold "+
					"and silver mines in Northern Attica, while Troy is positioned to control the Hellespont, the main "+
					"source of Greece's grain imports. \n\n"+
					"As Greece descends into turmoil, the mighty Persian Empire looms ominously in the distance. Knowing "+
					"that a unified Greece will be much harder to subdue, the Persian tyrant Darius I bides his time waiting "+
					"for the opportune moment to strike at the ruptured peninsula. The fate of western civilization is in your hands!";
			case 6: return "  c.814 BC-c.146 BC\n"+
					"Since Phoenician colonists founded Carthage in Northern Africa, it has become a vast economic power "+
					"throughout the Mediterranean. Its wealth and influence knew no bounds as political leaders skillfully "+
					"managed the burgeoning superpower. \n\n"+
					"Now, however, the rise of the Roman Republic has presented Carthage with a new dilemma: the Roman "+
					"sphere of influence is growing increasingly larger and Carthage's mighty Navy is no longer unchallenged. "+ 
					"Carthage acts quickly to secure its interests in Hispania and the islands of the western Mediterranean. \n\n"+
					"Knowing that their maritime technology is subservient compared to that of Carthage, the Romans keenly "+
					"replicate captured Carthaginian warships in preparation for the inevitable bloodbath. The ill-defended "+
					"islands of Sicily, Corsica, and Sardinia brace themselves for the conflict between the two behemoths. "+
					"Now a newly designed Roman fleet is advancing on the strategically important island of Sicily. \n\n"+
					"The Punic Wars have begun! At stake is control of the entire Mediterranean, as well as glory "+
					"and riches beyond your wildest imagination!";
			case 7: return "  c.648 BC-c.150 BC\n"+
					"After the collapse of the Babylonian Empire, the Assyrians became the dominant power in the region. "+
					"The small kingdom of Parsu was forced to pay tribute to the brutal and merciless Assyrian King, "+
					"Ashurbanipal. \n\n"+
					"The Parsu people, growing increasingly resentful of the Assyrians, migrated south to the strategically "+
					"important Anshan region of southern Iran, thus forming the first Persian state. The unforgiving "+
					"Ashurbanipal made sure to keep this new state weak and subordinate to Assyria. \n\n"+
					"The Persians are in desperate need of a brave and determined leader; they find it in the great Cyrus II.  "+
					"Cyrus works quickly to unite the Persians and is now ready to finally throw off the shackles of Assyrian "+
					"domination. \n\n"+
					"In the abundant Indus Valley, the thriving Kushan Empire is closely watching the growing schism "+
					"occurring in the west.  Their neighbors to the north, the Scythians, are also inclined to reap the benefits "+
					"of an all out war between Persia and Assyria. Concurrently, the Spartan-dominated Greek City States "+
					"are expanding at an incredible rate. \n\n"+
					"Once again Mesopotamia is on the eve of total war! Blood will spill, kings will fall, and only one "+
					"Empire can remain!";
			case 8: return "  c.206 BC-c.220 BC\n"+
					"Following the collapse of the Zhou Dynasty, Qin Shi Huang was installed as the first emperor of China and "+
					"leader of the Qin Dynasty.  However, his reign was very unpopular and his enemies were numerous.  "+
					"Following his death in 206 BC, the Qin Dynasty collapsed and revolts erupted throughout China. \n\n"+
					"The brilliant military tactician and leader of the Chu state, Xiang Yu, won a major military victory "+
					"against Qin forces at the battle of Julu, and as a result, became de facto leader of the splintered "+
					"empire.  His leadership was to prove short-lived as he made grave political mistakes. Unable to solidify "+
					"his power, Xiang Yu is quickly losing control of China as more and more kings rise up to overthrow "+
					"his government. \n\n"+
					"The most powerful upstart leader is Liu Bang from Han state. Beloved by both the populace and kings "+
					"alike, Liu Bang is positioned to become the new emperor. Meanwhile, the nomadic and unscrupulous "+
					"Xiongnu people, have breached the Great Wall and are raiding the villages in western China. \n\n"+
					"According to tradition, whomever is able to retain control of the old Qin capital of Guangzhou will "+
					"be named Emperor of China. Once again China has descended into chaos and bloody warfare! The "+ 
					"Chu-Han contention is underway and the fate of China hangs in the balance. Secure Guangzhou and "+ 
					"massacre your enemies!";
			case 9: return "  c.338 BC-c.197 BC\n"+
					"The Greek City State of Thebes had been embroiled in a disastrous and ineffectual war with their neighbor "+
					"Phocis for many years. Bankrupt and exhausted, the Thebans appealed to King Philip II of Macedon for "+
					"help. \n\n"+
					"Dreaming of becoming the leader of all of Greece and re-conquering the Persian gains in Asia, Philip "+
					"saw this as his one opportunity to realize his ambitions. His effective campaign against the Phocians "+
					"brought him great recognition and a steady increase in power. After securing the major gold mines "+
					"controlled by the Athenian colony of Amphipolis, Philip had the finances and political power to subdue "+
					"the rest of Greece. \n\n"+
					"In a desperate attempt to curb Philip's thriving power, Athens and Thebes formed an alliance to resist "+
					"Macedonian encroachment. Philip acted quickly, and destroyed the combined allied forces at the battle "+
					"of Chaeronea, effectively ending any future opposition. Now Philip was ready to invade Persian-held "+
					"Asia and restore the Greek Kingdom to its former glory.  \n\n"+
					"However, in 336 Philip was assassinated in the middle of his daughter's wedding. The controversial "+
					"assassination elevated his only son, Alexander the Great, to the throne. Alexander is determined to "+
					"fulfill his father's dreams and defeat the Persian King Darius III. He immediately crosses the Hellespont "+
					"into Persian-held Asia with an enormous Greek army. The vast and mighty Persian Empire is ready "+
					"and determined to destroy this pompous Macedonian upstart. A major showdown has begun, the results "+
					"of which will be felt on every corner of the known world! Make your mark!";
			case 10: return "  c.321 BC-c.185 BC\n"+
					"Under the reign of the Nanda Dynasty, the grand and militant Magadha Empire was strong enough to "+
					"repel the advances of Alexander the Great. Although unpopular and corrupt, the Nanda Dynasty had "+
					"a firm grasp on power. \n\n"+
					"The astute and brilliant Chanakya was particularly dismayed with the Nanda King Dhana and vowed "+
					"to overthrow him. Together with the freedom fighter Chandragupta Maurya, Chanakya devised an "+
					"ingenious plan to usurp the government. Gathering together guerilla fighters and dissatisfied peasants, "+
					"the forces of Chandragupta challenged the Nanda King to a battle. \n\n"+
					"While the Magadha army was dispatched to meet the rebel force, Chanakya sent spies to bribe the "+
					"Magadha generals and insight a civil war in the capital city of Pataliputra. Amid the chaos, the heir "+
					"to the throne of Magadha was killed and Chanakya was able to garner popular sentiment. King Dhana "+
					"was forced to abdicate in favor of Chandragupta Maurya. Chandragupta successfully united the many "+
					"factions under a common banner. His next goal was to unify the entire Indian subcontinent and expel "+
					"the Macedonian invaders. \n\n"+
					"Sheltered in the dense rainforests to the East is the Funan Empire, ready and eager to conquer their "+
					"wealthy neighbors. Meanwhile, the powerful Han dynasty is rapidly expanding with covetous eyes on "+
					"India. The time has come for a new order! Go forth and conquer India!";
			case 11: return "  c.31 BC-c.1453 AD\n"+
					"After a glorious victory against the barbaric hordes in Gaul, Julius Caesar was lauded as a hero "+
					"of Rome. However, his rivals remained suspicious of his intentions. They were convinced he "+
					"was intent on becoming King and dissolving the Senate. \n\n"+
					"Led by Pompey, Caesar was ordered to disband his army and return to Rome. Fearing he was "+
					"going to be arrested, Caesar crossed the river Rubicon with his experienced and dedicated "+
					"legion of troops. This bold act of insubordination ignited a bloody civil war that would "+
					"prove to tear Rome apart. \n\n"+
					"With the help of his loyal and accomplished subordinate Mark Antony, Caesar was able to defeat "+
					"his foes and restore the Roman Republic. Under his guidance, the Roman Republic flourished. "+ 
					"His immense popularity and growing power struck fear in his opponents, who were still distrustful "+
					"of his true motivations. \n\n"+
					"Then, on the Ides of March in 44 BC, the unthinkable occurred: a group of Senators ambushed their "+
					"leader and stabbed him to death on the steps of the portico. His trusted and beloved adopted son, "+ 
					"Octavius, was the heir to the throne as dictated in Caesar's will. Now Mark Antony, together with "+
					"the Egyptian Queen Cleopatra, vowed to avenge Caesar, topple the corrupt Senate, and vanquish the "+ 
					"assassins. Octavius has taken the helm of the shattered Republic as civil war once again descends upon "+
					"the empire. \n\n"+
					"Meanwhile, the Parthian Empire has inherited the old Persian Empire and is keen to exploit Rome's "+
					"weaknesses. The Germanic tribes of northern Europe are steadily becoming more organized and "+
					"presenting a much stronger menace. The gods of war are smiling upon you! Conquer your enemies "+
					"and create the greatest civilization the world has ever seen!";
			}

		return "";
		}

	/**
	 * Gameplay hints for each map, with paragraphs separated by "\n\n". Some text is chosen when
	 * the method runs rather than being fixed, so each call can yield platform-specific wording.
	 */
	public static String getRulesForIndex(int anIndex)
		{
		switch (anIndex)
			{
			case 0: return "You control the blue player. Place armies on your countries and then attack "+
					"the enemy.\n\n"+
					"Take control of cities to gain bonus armies and take them away from your enemies. Cities "+
					"provide the only access across the rivers. \n\n"+
					"Before ending your turn you can move each of your men by one territory in the Fortify mode.\n\n"+
					"Attack with 3 or more men for the best odds of winning.";
			// The attack-all modifier key named in this text is chosen from SS.isMacintosh each
			// time the string is built, so one call site shows the correct key on either platform.
			case 1: return "Follow the dotted lines and arrows to attack using the Nile. "+
					"Sack the cities to add forces to your army pool. Unite a region to become "+
					"even stronger.\n\nTIP: Use the right-mouse button (or shift-click) to place all your armies at once. "+
					"\n\nWhen attacking, hold down the "+(SS.isMacintosh? "option" : "alt")+" key to attack all-at-once. "+
					"Hold down the "+ "shift key while attacking to automatically advance all of your men.";
			case 2: return "The dotted lines and arrows represent trade routes, which you can use to invade "+
					"and conquer cities. Cities provide the only access across the rivers.\n\n"+
					"TIP: Make sure to take at least one territory on your turn and you will get a card. "+
					"Cash in a set of 3 matching cards or 3 different ones to get bonus armies at the start of your turn.\n\n"+
					"The card values increase with each cash, so it's better to hold your cards until after your "+
					"enemies have used theirs.";
			// The multiplier mentioned here refers to the starting position dialog elsewhere in
			// the program. This class does not compute any score.
			case 3: return "The dotted lines and arrows represent trade routes and lines of attack; use them "+
					"to cross bodies of water or traverse great distances quickly.\n\n"+
					"The capital cities of Babylon, Assur, and Thebes yield the largest troop bonuses. \n\n"+
					"For more points, choose a more difficult starting position. A higher multiplier in the "+
					"\u275dStarting Position\u275e dialog box represents a greater difficulty. ";
			case 4: return "Bridges and cities are the only access across rivers. Follow the dotted lines "+
					"and arrows to attack using the Yellow Sea.\n\n"+
					"The Zhou capital at Luoyang is worth a large army bonus but has many borders and is "+
					"surrounded by hostile enemies. \n\n"+
					"To view your overall player stats click on \u275dPlayer Stats\u275e at the bottom of"+
					" this screen.";
			case 5: return "The solid black lines are not lines of attack, but borders for the sea "+
					"zones. Sea zones can attack any adjacent sea zone as well as any adjacent land or "+
					"island territory. Likewise land and island territories can attack any adjacent "+
					"sea zone. \n\n"+
					"Control the area around Mount Olympus so that the gods will bless your armies. \n\n"+
					"Follow the black dotted line to use the trade route connecting Athens to the islands "+
					"of Ithaca.";
			case 6: return "The solid black lines are not lines of attack, but borders for the sea "+
					"zones. Sea zones can attack any adjacent sea zone as well as any adjacent land or "+
					"island territory. Likewise land and island territories can attack any adjacent "+
					"sea zone. \n\n"+
					"Use the white dotted line and arrow to retrace Hannibal's one-way crossing of the "+
					"Alps into northern Italy. \n\n"+
					"The docks of the 2 capital cities are the only parts of the city that are connected "+
					"to the sea.";
			case 7: return "The solid black lines are not lines of attack, but borders for the sea "+
					"zones. Sea zones can attack any adjacent sea zone as well as any adjacent land or "+
					"island territory. Likewise land and island territories can attack any adjacent "+
					"sea zone. \n\n"+
					"Follow the black dotted lines and arrows to use the Royal Highway and to cross the "+
					"Lower Sea into Persis. \n\n"+
					"The lone capital city of Persepolis is powerful, but isolated and surrounded by mighty "+
					"enemies.";
			case 8: return "The solid black lines are not lines of attack, but borders for the sea "+
					"zones. Sea zones can attack any adjacent land and vice versa. \n\n"+
					"Cities provide the only access across the rivers. The Great Wall is passable from both sides.\n\n"+
					"Beware of the seemingly complacent forces of the former Qin Dynasty. If gone unchecked, they could "+
					"rapidly strengthen and overwhelm your lands.";
			case 9: return "The solid black lines are not lines of attack, but borders for the sea "+
					"zones. Sea zones can attack any adjacent land territory and vice versa. \n\n"+
					"Follow the black dotted lines and arrows to use the old Persian Royal Highway "+
					"and to cross bodies of water. \n\n"+
					"The Egyptians seem to be amicable to the Macedonian cause, but treat them well "+
					"or they'll revolt.";
			case 10: return "The solid black lines are not lines of attack, but borders for the sea "+
					"zones. Sea zones can attack any adjacent land or island territory and vice versa.\n\n"+
					"Unite all of India to gain a whopping 10 reinforcements! While the southern Pandya Kingdom looks "+
					"weak, do not underestimate its resiliency. \n\n"+
					"Follow the black dotted line and arrow to attack out of or into the city of Pyu via the Irrawaddy River.";
			case 11: return "The solid black lines are not lines of attack, but borders for the sea "+
					"zones. Sea zones can attack any adjacent land or island territory and vice versa.\n\n"+
					"The connection from northern Germania into Britannia representing the Anglo-Saxon migration "+
					"is one-way coming from Germania. So don't get stuck in Britannia Superior and curse me for not "+
					"making it more apparent.";
			}

		return "";
		}

	/**
	 * Returns a reference web address string for each map, or an empty string outside 0..11.
	 * Callers that open it should check for the empty case.
	 */
	public static String getURLForIndex(int anIndex)
		{
		switch (anIndex)
			{
			case 0: return "http://en.wikipedia.org/wiki/History_of_Sumer";
			case 1: return "http://en.wikipedia.org/wiki/Ancient_Egypt";
			case 2: return "http://en.wikipedia.org/wiki/Indus_Valley_Civilization";
			case 3: return "http://en.wikipedia.org/wiki/Babylonia";
			case 4: return "http://en.wikipedia.org/wiki/Zhou_Dynasty";
			case 5: return "http://en.wikipedia.org/wiki/Ancient_Greece";
			case 6: return "http://en.wikipedia.org/wiki/Carthage";
			case 7: return "http://en.wikipedia.org/wiki/Persian_Empire";
			case 8: return "http://en.wikipedia.org/wiki/Han_Dynasty";
			case 9: return "http://en.wikipedia.org/wiki/Macedonian_Empire";
			case 10: return "http://en.wikipedia.org/wiki/Maurya";
			case 11: return "http://en.wikipedia.org/wiki/Roman_Empire";
			}

		return "";
		}

	/**
	 * Per-map integer width that callers use alongside the display name. Unlike the string
	 * lookups, an unknown index yields 80 rather than an empty or zero value.
	 */
	public static int getNameWidthForIndex(int anIndex)
		{
		switch (anIndex)
			{
			case 0: return 80;
			// Maps 1 and 2 have different widths depending on SS.isMacintosh. Every other map uses
			// one value on all platforms.
			case 1: return (SS.isMacintosh? 108 : 106);
			case 2: return (SS.isMacintosh? 125 : 135);
			case 3: return 137;
			case 4: return 80;
			case 5: return 80;
			case 6: return 80;
			case 7: return 130;
			case 8: return 120;
			case 9: return 135;
			case 10: return 140;
			case 11: return 132;
			}

		// Shared fallback for indexes outside 0..11. It equals the value used by several real
		// maps, so a bad index still gives a usable width.
		return 80;
		}

   // Shareware consts
   public static int getSharewareLimit()
		{
		// Fixed count returned to callers. Nothing in this class compares it against the map
		// index.
		return 3;
		}

	/**
	 * Builds a multi-line statistics report for difficulty d from values stored in Prefs. It
	 * starts with the counts of maps and starting positions beaten, then lists per-difficulty
	 * counters, then total play time. The result begins with "\n", so callers can append it
	 * directly after a greeting line.
	 */
	public static String getStatsForDifficulty(int d)
		{
		StringBuffer buff = new StringBuffer();

		// Begin by counting levels beaten for this level.
		int beatenLevels = hasBeatenCount(d);
		// Sums the per-map faction counters, while the line above counts maps flagged as beaten
		// without cheats. The two figures can therefore differ even for the same progress.
		int beatenPositions = hasBeatenPositionCount(d);

		buff.append("\nYou have conquered ");
		buff.append(beatenLevels);
		buff.append(" of the ");
		// Shows the total as getMaxMapIndex()+1 (12), turning the highest index into a count of
		// maps.
		buff.append( (CampaignOptions.getMaxMapIndex()+1) );
		buff.append(" ancient empires.");

		buff.append("\nYou have won with ");
		buff.append(beatenPositions);
		buff.append(" of the ");
		// The denominator is the fixed value from getTotalPositionCount, not a sum over the maps.
		// If the maps' position counts change, that constant must change too.
		buff.append(CampaignOptions.getTotalPositionCount());
		buff.append(" starting positions.");

		buff.append("\n\n"+"Here are your full statistics for "+CampaignOptions.getNameForDifficulty(d)+" difficulty:");
		buff.append("\nGames Started: ");
		// Each counter key is "diff" + d + a suffix, so each difficulty keeps separate totals. 0
		// is passed as the fallback for a key with no stored value.
		int games = Prefs.getInt("diff"+d+"_gamesStarted", 0);
		buff.append(games);
		buff.append("\nGames Won: ");
		int wins = Prefs.getInt("diff"+d+"_totalwins", 0);
		buff.append(wins);
		buff.append("\nWin Percentage: ");
		// Starts as the raw win count so the division below is done in floating point instead of
		// integer arithmetic.
		float winPercent = wins;
		// The division is skipped when no games were started, which avoids dividing by zero.
		if (games > 0)
			{
			winPercent = winPercent / games;
			// Converts the fraction to a whole percentage. For example, 3 wins out of 4 games
			// gives 0.75, then 75.0, printed as "75 %".
			winPercent = Math.round(winPercent*100);
			}
		// The cast drops the fractional part. That part is already zero after Math.round on the
		// branch above.
		buff.append((int)winPercent);
		buff.append(" %");
		buff.append("\nAverage Turns Per Win: ");
		// When there are no wins, "0" is written directly, because the integer division below
		// would throw on a zero divisor.
		if (wins == 0)
			buff.append("0");
		else buff.append(Prefs.getInt("diff"+d+"_totalrounds", 0) / wins);
		
		// These totals are printed as stored, with no formatting. The same total-rounds key used
		// for the turn average above is printed again here as the total number of turns.
		buff.append("\n\nTotal Enemies Defeated: ");
		buff.append(Prefs.getInt("diff"+d+"_totalenemyDefeated",0));
		buff.append("\nTotal Soldiers Lost: ");
		buff.append(Prefs.getInt("diff"+d+"_totalhumanLost",0));
		buff.append("\nTotal Soldiers Produced: ");
		buff.append(Prefs.getInt("diff"+d+"_totalproduced",0));
		buff.append("\nTotal Turns Taken: ");
		buff.append(Prefs.getInt("diff"+d+"_totalrounds",0));
		
		buff.append("\n\nYou have spent a grand total of ");
		// Total play time is stored once under a key that has no difficulty in it, so the same
		// figure appears in the report for every difficulty.
		long seconds = Prefs.getLong("secondsPlayed");
		// Splits seconds into days, hours and minutes, and discards the leftover seconds. For
		// example, 90061 gives 1 day; 90061 % 86400 = 3661 gives 1 hour; 90061 % 3600 = 61 gives 1
		// minute.
		int days = (int)(seconds / 86400);
		int hours = (int)((seconds%86400) / 3600);
		int minutes = (int)((seconds%3600) / 60);
		// Day and hour parts are left out when they are zero, and made plural only above 1. The
		// example above prints "1 day, 1 hour, 1 minute".
		if (days > 1) buff.append(days+" days, ");
		else if (days > 0) buff.append(days+" day, ");
		if (hours > 1) buff.append(hours+" hours, ");
		else if (hours > 0) buff.append(hours+" hour, ");
		// Minutes are always printed, even when zero, so a fresh profile shows "0 minutes".
		buff.append(minutes);
		if (minutes == 1) buff.append(" minute");
		else buff.append(" minutes");
		
		buff.append(" playing Ancient Empires Lux.");
		
		return buff.toString();
		}

	/**
	 * Rank title for each difficulty, 1 through 5. Any other value, including 0, returns
	 * "Soldier", while the Prefs keys still use the raw number passed in.
	 */
	public static String getNameForDifficulty(int d)
		{
		switch (d)
			{
			case 1: { return "Soldier";}
			case 2: { return "Commander";}
			case 3: { return "King";}
			case 4: { return "Emperor";}
			// Difficulty 5 has no word title. It uses a single symbol character that depends on
			// SS.isMacintosh.
			case 5: { return (SS.isMacintosh? "\u262f" : "\u263c");}
			}

		// Fallback title for difficulties outside 1..5.
		return "Soldier";
		}

	/**
	 * The champion title depends only on the completion flag, so a campaign finished with cheats
	 * still gets it. The stricter cheat-free check is used only in getWinningTextForDifficulty.
	 */
	public static String getWinningTitleForDifficulty(int d)
		{
		if (hasBeatenDifficulty(d))
			return "Ancient Lux Champion";
		else return "Your empire awaits...";
		}

	/**
	 * Counts the maps at difficulty diff whose cheat-free flag is set, checking indexes 0 through
	 * getMaxMapIndex(). The result ranges from 0 to 12.
	 */
	public static int hasBeatenCount(int diff)
		{
		int count = 0;
		for (int i=0; i<=getMaxMapIndex(); i++)
			{
			// Key format is "levelUnlockedWithoutCheats_" + difficulty + "_" + map index, the same
			// key hasBeatenDifficultyWithoutCheatCodes reads.
			boolean beatenWithoutCheats = Prefs.getBoolean("levelUnlockedWithoutCheats_"+diff+"_"+i, false);
			if (beatenWithoutCheats) count++;
			}
		return count;
		}

	/**
	 * Reads a single completion flag per difficulty. It does not check the per-map flags, so it
	 * can be true while some maps lack their cheat-free flag.
	 */
	public static boolean hasBeatenDifficulty(int diff)
		{
		return Prefs.getBoolean("diff"+diff+"_campaignCompleted", false);
		}

	/**
	 * True only if all twelve maps have their cheat-free flag at this difficulty. It returns false
	 * on the first unset flag found, scanning from index 0.
	 */
	public static boolean hasBeatenDifficultyWithoutCheatCodes(int diff)
		{
		for (int i=0; i<=getMaxMapIndex(); i++)
			{
			boolean beatenWithoutCheats = Prefs.getBoolean("levelUnlockedWithoutCheats_"+diff+"_"+i,false);
			// Returns at the first missing flag, so later indexes are not read.
			if (!beatenWithoutCheats) return false;
			}
		return true;
		}

	/**
	 * Adds the stored per-map faction counters for one difficulty. Unlike hasBeatenCount, each map
	 * can contribute more than 1 to the total.
	 */
	public static int hasBeatenPositionCount(int diff)
		{
		// Loop through all the map positions and add up how many we have beaten.
		int count = 0;
		for (int i=0; i<=getMaxMapIndex(); i++)
			{
         // Key format is "factionsBeaten_" + difficulty + "_" + map index, with 0 passed as the
         // fallback.
         count += Prefs.getInt("factionsBeaten_"+diff+"_"+i,0);
			}
		return count;
		}

	/**
	 * Fixed total of starting positions, shown as the denominator in the statistics text.
	 */
	public static int getTotalPositionCount()
		{
		return 58;
		}

	/**
	 * Chooses the message for difficulty d in three stages. If the campaign is not completed, it
	 * returns a welcome, or an unlock notice for difficulty 5. If it is completed but not every
	 * map has its cheat-free flag, it returns a cheat notice. Otherwise it returns the honor text
	 * for that difficulty. Every branch ends with getStatsForDifficulty(d).
	 */
	public static String getWinningTextForDifficulty(int d)
		{
		// If the current difficulty hasn't been beaten then they haven't done anything
		// to earn a prize.
		if (!hasBeatenDifficulty(d))
			{
			// Start by counting levels beaten for this level.
			int beatenLevels = hasBeatenCount(d);

			// Difficulty 5 gets an unlock message instead of the welcome line, but only while it
			// is not completed. Once completed, it goes through the same cheat check as the
			// others.
			if (d==5)
				return "You have unlocked the super-secret "+CampaignOptions.getNameForDifficulty(d)+" difficulty!\n" +
						"Only true Lux fanatics should dare to attempt it..."+CampaignOptions.getStatsForDifficulty(d);
				 
			// The greeting ends with a comma, and the stats text starts with "\n", so the
			// statistics appear on the next line.
			return "Welcome "+CampaignOptions.getNameForDifficulty(d)+" "+AccountsPanel.getActiveAccount()+"," +
					CampaignOptions.getStatsForDifficulty(d);
			}

		// If this difficulty has been beaten, check to see if
		// they won using cheat codes (telling them to please try for real), or without.
		if ( !CampaignOptions.hasBeatenDifficultyWithoutCheatCodes(d) )
			{
			// Reached only when the completion flag is set but at least one of the twelve per-map
			// cheat-free flags is missing.
			return "Welcome "+CampaignOptions.getNameForDifficulty(d)+" "+AccountsPanel.getActiveAccount()
					+"!\nYou have reached the end of Ancient Empires Lux."
					+" Too bad you used cheat codes to do it!"
					+" Work your way through each empire without using cheat codes to see the real honors."
					+CampaignOptions.getStatsForDifficulty(d);
			}
		
		// Report the honors earned for difficulty d.
		switch (d)
			{
			// Each case from 1 to 5 names a different award, and all of them append the same
			// statistics report for d.
			case 1:
				{
				return "Congratulations "+CampaignOptions.getNameForDifficulty(d)+" "+AccountsPanel.getActiveAccount()
						+"!\nYou have beaten all of Ancient Empires Lux."
						+" You have been awarded the Sword and Shield of Lux."
						+" Work your way up through the difficulty ranks for more honors."
						+CampaignOptions.getStatsForDifficulty(d);
				}
			case 2:
				{
				return "Congratulations "+CampaignOptions.getNameForDifficulty(d)+" "+AccountsPanel.getActiveAccount()
						+"!\nYou have beaten all of Ancient Empires Lux."
						+" You have been awarded the Banner of Luxtopia."
						+CampaignOptions.getStatsForDifficulty(d);
				}
			case 3:
				{
				return "Congratulations "+CampaignOptions.getNameForDifficulty(d)+" "+AccountsPanel.getActiveAccount()
						+"!\nYou have beaten all of Ancient Empires Lux at an impressive skill level."
						+" You have been seated upon the Gold Throne of Luxdom, where your subjects may worship you."
						+CampaignOptions.getStatsForDifficulty(d);
				}
			case 4:
				{
				return "Congratulations "+CampaignOptions.getNameForDifficulty(d)+" "+AccountsPanel.getActiveAccount()
						+"!\nYou have beaten all of Ancient Empires Lux at an outstandingly hard level of difficulty."
						+" For this rare feat you have been annointed with the Golden Lux Laurel Crown. You are"
						+" a complete Ancient Empires Lux Champion!"
						+CampaignOptions.getStatsForDifficulty(d);
				}
			case 5:
				{
				return "Congratulations "+CampaignOptions.getNameForDifficulty(d)+" "+AccountsPanel.getActiveAccount()+"\nYou are the best there is."
						+CampaignOptions.getStatsForDifficulty(d);
				}
			// Reached for a completed difficulty outside 1..5. It returns the message for
			// difficulty 1, which runs the whole check again using difficulty 1's flags and stats
			// rather than d's.
			default: return CampaignOptions.getWinningTextForDifficulty(1);
			}
		}
	}
