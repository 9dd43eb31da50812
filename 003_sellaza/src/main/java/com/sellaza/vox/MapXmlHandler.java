/*
 * Parses a map XML file with a SAX reader and moves what it reads into a VoxServer. startElement
 * creates the objects that carry attributes (teams, players, continents, countries, unit
 * definitions and units), characters collects element text into one shared buffer, and endElement
 * applies that text to whichever country, continent or line is currently open. Owner IDs are
 * looked up while parsing, so player tags must come before any country or unit that names an
 * owner. endDocument links country neighbours, checks that players exist, hands each collected
 * list to the server and then drops its own references.
 */
package com.sellaza.vox;

import com.sellaza.game.unit.Unit;
import com.sellaza.tools.Animatable;
import com.sellaza.tools.GraphicsUtil;
import com.sellaza.tools.Log;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class MapXmlHandler extends DefaultHandler {
    private VoxServer target;

    /**
     * Both start at -1, meaning not read yet. Only the first width element sets the map width, so
     * later width tags inside line elements do not overwrite it.
     */
    private int width = -1;
    private int height = -1;

    private String title;
    private String theme;

    /**
     * Holds only the text seen since the most recent start tag, because startElement replaces it
     * each time. An element's value is therefore only complete when it has no child elements.
     */
    private StringBuffer textBuffer;
    private Country3 currentCountry;
    /**
     * Collects every polygon of the country being parsed as separate closed subpaths. It is handed
     * to the country and replaced when the country closes.
     */
    private GeneralPath borderPath = new GeneralPath();
    private List countries = new ArrayList();
    private Continent currentContinent;
    private List continents = new ArrayList();
    /**
     * Gives each continent a sequential index from 0 in the order the continents appear in the
     * file.
     */
    private int continentCount = 0;
    private List teams = new ArrayList();
    private List players = new ArrayList();
    /**
     * Players attach to the most recently opened team. The field is not cleared when a team
     * closes, so a player takes the last team seen before it, or null if no team came first.
     */
    private Element currentTeam;
    private List units = new ArrayList();
    /**
     * Becomes true once the first unit tag has settled the unit-type list, so the default or
     * reorder step below runs only once per file.
     */
    private boolean unitsDeclared = false;
    private int gameRound = 1;
    private String steamSessionId = null;

    private List borderLines = new ArrayList();
    private Animatable currentLine;

    /**
     * Numbers unit definitions 0, 1, 2… in file order; the number is passed to each Unit as it is
     * built.
     */
    private int unitDefCount = 0;



    /**
     * Builds a fresh handler for each call, so every parse starts from empty lists. Configuration
     * and I/O errors are rewrapped as SAXException, which gives callers a single exception type to
     * handle.
     */
    public static void load(String filename, VoxServer target) throws org.xml.sax.SAXException {
        Log.info(" ");
        Log.info("Loading map at path " + filename);

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Map files never need external entities, so don't resolve them
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            XMLReader xmlReader = sp.getXMLReader();
            xmlReader.setContentHandler(new MapXmlHandler(target));

            File file = new File(filename);
            // The reader takes a system ID rather than a path, so the file is passed as a file:
            // URI.
            xmlReader.parse(file.toURI().toString());
        }
        catch (ParserConfigurationException pce) {
            throw new SAXException(pce.getMessage(), pce);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
            throw new SAXException(ioe);
        }
    }



    public MapXmlHandler(VoxServer target) {
        super();
        this.target = target;
    }

    /**
     * A missing or non-numeric ID makes parseInt throw, and that becomes a SAXException that keeps
     * the cause. An unknown numeric ID fails later, in findPlayerById.
     */
    private Player findPlayer(String idString) throws SAXException {
        int id = -1;
        try {
            id = Integer.parseInt(idString);
        }
        catch (Exception e) {
            throw new SAXException("Player/owner ID '" + idString + "' is not an integer", e);
        }

        return findPlayerById(id);
    }

    /**
     * Linear search through the players in declaration order, so the first player with a given ID
     * wins. It throws instead of returning null, which stops the parse at the first bad reference.
     */
    private Player findPlayerById(int id) {
        for (int i = 0; i < players.size(); i++) {
            if (((Player)players.get(i)).getId() == id) {
                return (Player)players.get(i);
            }
        }

        throw new RuntimeException("Couldn't find any player with ID=" + id + ". Note that all player tags must be declared before any country tags.");
    }





    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) throws SAXException {
        // Tags are matched by qualified name, ignoring case.
        if ("team".equalsIgnoreCase(qName)) {
            currentTeam = new Element(attrs);
            teams.add(currentTeam);
        }
        else if ("player".equalsIgnoreCase(qName)) {
            Player player = new Player(attrs, currentTeam);
            players.add(player);
        }
        else if ("continent".equalsIgnoreCase(qName)) {
            currentContinent = new Continent(attrs);
            currentContinent.setIndex(continentCount);
            continentCount++;
        }
        else if ("country".equalsIgnoreCase(qName)) {
            currentCountry = new Country3(attrs);
        }
        else if ("unitdef".equalsIgnoreCase(qName)) {
            units.add(new Unit(attrs, unitDefCount));
            unitDefCount++;
        }
        else if ("unit".equalsIgnoreCase(qName)) {
            // The count must be an integer. A missing number attribute also lands in the catch and
            // stops the parse.
            int number = 0;
            try {
                number = Integer.parseInt(attrs.getValue("number"));
            }
            catch(Exception e) {
                throw new RuntimeException("Unit number '" + attrs.getValue("number") + "' is not an integer.");
            }

            // If no unitdef tags came before the first unit, the default unit list replaces the
            // empty one and is also what endDocument sends to the server.
            if (units.size() == 0) {
                units = VoxOptions.defaultUnits();
                unitsDeclared = true;
            }
            else {
                if (!unitsDeclared) {
                    // Example: with three unitdefs whose last is labelled HQ and has border count
                    // 2, HQ moves to index 0 with type 0. The other two get type border count + 1,
                    // so counts 0 and 1 become types 1 and 2.
                    if (units.size() == 3) {
                        // Move a trailing HQ unit to the front and renumber the others
                        Unit soldier = (Unit)units.get(2);
                        if ("HQ".equals(soldier.getLabel()) &&
                            soldier.getBorderCount() == 2) {
                            soldier.setType(0);
                            units.remove(2);
                            units.add(0, soldier);
                            for (int i = 1; i < units.size(); ++i) {
                                Unit unitType = (Unit)units.get(i);
                                unitType.setType(unitType.getBorderCount() + 1);
                            }
                        }
                    }
                    unitsDeclared = true;
                }
            }

            // The unit is added to the country that is open at this point, so unit tags belong
            // inside a country.
            UnitType unit = UnitFactory.createUnitOrThrow(attrs.getValue("type"), findPlayer(attrs.getValue("owner")), units);
            if (unit != null)
                currentCountry.addUnits(unit, number);
        }

        // Reset on every start tag, so each element collects only its own text.
        textBuffer = new StringBuffer();
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // The parser may deliver one element's text in several pieces, so each piece is appended
        // rather than assigned.
        String string = new String(ch, start, length);
        textBuffer.append(string);
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if      ("width".equalsIgnoreCase(qName)) {
            // Set the map's overall width if it's not already set. Always set the line width if we're drawing one.
            if (width == -1) {
                width = Integer.parseInt(textBuffer.toString());
            }
            if (currentLine != null) {
                currentLine.lineWidth = Integer.parseInt(textBuffer.toString());
            }
        }
        else if ("height".equalsIgnoreCase(qName)) {
            height = Integer.parseInt(textBuffer.toString());
        }
        else if ("title".equalsIgnoreCase(qName)) {
            title = textBuffer.toString();
        }
        else if ("theme".equalsIgnoreCase(qName)) {
            theme = textBuffer.toString();
        }
        else if ("gameRound".equalsIgnoreCase(qName)) {
            gameRound = Integer.parseInt(textBuffer.toString());
        }
        else if ("steamSessionID".equalsIgnoreCase(qName)) {
            steamSessionId = textBuffer.toString();
        }
        else if ("polygon".equalsIgnoreCase(qName)) {
            // Points are "x,y" pairs split on spaces or commas, and each y is flipped against the
            // map height. With height 600, "10,50" becomes (10, 550), so the height tag must come
            // before any polygon. An odd count of numbers throws NoSuchElementException.
            StringTokenizer st = new StringTokenizer(textBuffer.toString(), " ,");
            int x1 = Integer.parseInt(st.nextToken());
            int y1 = height - Integer.parseInt(st.nextToken());
            borderPath.moveTo(x1, y1);
            while (st.hasMoreTokens()) {
                int x2 = Integer.parseInt(st.nextToken());
                int y2 = height - Integer.parseInt(st.nextToken());

                borderPath.lineTo(x2, y2);
            }
            borderPath.closePath();
        }
        else if ("adjoining".equalsIgnoreCase(qName)) {
            currentCountry.setAdjoiningIdsText(textBuffer.toString());
        }
        else if ("water".equalsIgnoreCase(qName)) {
            // Only the exact text "true" counts as water; any other text, including "TRUE", means
            // land.
            currentCountry.setWater(textBuffer.toString().equals("true"));
        }
        else if ("voxPoints".equalsIgnoreCase(qName)) {
            currentCountry.setVoxPoints(textBuffer.toString());
        }
        else if ("income".equalsIgnoreCase(qName)) {
            currentCountry.setIncome(textBuffer.toString());
        }
        else if ("name".equalsIgnoreCase(qName)) {
            currentCountry.setName(textBuffer.toString());
        }
        else if ("id".equalsIgnoreCase(qName)) {
            currentCountry.setIdFromString(textBuffer.toString());
        }
        else if ("initialOwner".equalsIgnoreCase(qName)) {
            currentCountry.setOwner(findPlayer(textBuffer.toString()));
        }
        else if ("armylocation".equalsIgnoreCase(qName)) {
            currentCountry.setLabelLocation(textBuffer.toString());
        }
        else if ("country".equalsIgnoreCase(qName)) {
            // Closing a country finalises it. The continent's water flag replaces any value set by
            // a water tag, so countries must sit inside a continent.
            currentCountry.setShape(borderPath);
            currentCountry.setWater(currentContinent.isWater());
            borderPath = new GeneralPath();
            countries.add(currentCountry);
            currentCountry = null;
        }
        else if ("playerInfoLocation".equalsIgnoreCase(qName)) {
            target.setPlayerInfoLocation(textBuffer.toString());
        }
        else if ("countryBorderWidth".equalsIgnoreCase(qName)) {
            target.setCountryBorderWidth(textBuffer.toString());
        }
        else if ("continentname".equalsIgnoreCase(qName)) {
            currentContinent.setName(textBuffer.toString());
        }
        else if ("bonus".equalsIgnoreCase(qName)) {
            currentContinent.setBonus(textBuffer.toString());
        }
        else if ("labellocation".equalsIgnoreCase(qName)) {
            currentContinent.setLabelLocation(textBuffer.toString());
        }
        else if ("color".equalsIgnoreCase(qName)) {
            // Colour goes to the open continent first and only otherwise to the open line.
            if (currentContinent != null)
                currentContinent.setColor(textBuffer.toString());
            else if (currentLine != null)
                currentLine.color = GraphicsUtil.parseColor(textBuffer.toString());
        }
        else if ("position".equalsIgnoreCase(qName)) {
            // Reads four integers x1 y1 x2 y2 and starts a new line. width, color and above only
            // affect a line that already exists, so position must come first inside each line.
            String text = textBuffer.toString();
            StringTokenizer st = new StringTokenizer(text, " ,");
            Point p1 = new Point  (Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
            Point p2 = new Point  (Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()));
            currentLine = new Animatable(p1, p2, 3, null, false);
        }
        else if ("above".equalsIgnoreCase(qName)) {
            if ((currentLine != null) && ("true".equals(textBuffer.toString())))
                currentLine.above = true;
        }
        else if ("line".equalsIgnoreCase(qName)) {
            // The finished line goes to the list that endDocument passes to setLabels.
            borderLines.add(currentLine);
            currentLine = null;
        }
        else if ("continent".equalsIgnoreCase(qName)) {
            continents.add(currentContinent);
            currentContinent = null;
        }
    }

    @Override
    public void endDocument() throws SAXException {
        // link the countries together
        Log.info("Finished reading in a map file. Finalizing...");
        // Runs only after every country has been read, so adjoining IDs may refer to countries
        // that appear later in the file.
        for (int i=0; i<countries.size(); i++) {
            ((Country3)countries.get(i)).linkAdjoining(countries);
        }

        // Finish transfering the parsed data to the VoxServer
        if (players == null || players.size() == 0) {
            throw new SAXException("You must set the players. \n" +
                                   "And make sure to set their team IDs. \n" +
                                   "(Set Scenario Player Info in the Editor)");
        }

        // initializeGame runs after countries, continents, labels, players, teams and units are
        // all set. The game round and session ID are applied after it.
        target.setDisplayParams(width, height, title, theme);
        target.setCountries(countries);
        target.setContinents(continents);
        target.setLabels(borderLines);
        target.setPlayerList(players);
        target.setTeams(teams);
        target.setRegions(units);
        target.initializeGame();
        target.setGameRound(gameRound);
        target.setSteamSessionId(steamSessionId);

        // Clear out our own references
        target = null;
        textBuffer = null;
        currentTeam = null;
        currentCountry = null;
        countries = null;
        players = null;
        teams = null;
        steamSessionId = null;
    }
}
