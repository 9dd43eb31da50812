/*
 * Reads a map XML file with SAX and hands the result to a VoxServer. loadMap builds a parser with
 * external entities and DTD loading turned off and streams the file through one MapLoader.
 * startElement creates teams, players, continents, countries and units from attributes; characters
 * collects element text; endElement applies that text to whichever country, continent or extra
 * line is open. endDocument resolves country adjacency and pushes everything to the server. The
 * document must declare players before any owner reference, height before polygons, and countries
 * inside a continent.
 */
package com.sellaza.vox;

import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;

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

public class MapLoader extends DefaultHandler {

	private VoxServer control;

	/**
	 * Runs the whole parse synchronously, so the server has received the map by the time this
	 * returns; parser configuration and I/O failures are rethrown as SAXException.
	 */
	public static void loadMap(String path, VoxServer control) throws SAXException {
		SS.debug(" ");
		SS.debug("Loading map at path " + path);

		SAXParser saxParser;
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Do not resolve external entities or DTDs from map files.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			saxParser = spf.newSAXParser();

			XMLReader parser = saxParser.getXMLReader();
			MapLoader handler = new MapLoader(control);
			parser.setContentHandler(handler);
			// The file path is turned into a URI string because parse(String) expects a system
			// identifier.
			parser.parse(((new File(path)).toURI()).toString());
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} catch (IOException e) {
			e.printStackTrace();
			throw new SAXException(e);
		}
	}

	public MapLoader(VoxServer control) {
		this.control = control;
	}

	private int width = -1; // -1 = nothing has been read in yet.
	private int height = -1;
	private String title;
	private String theme;
	private StringBuffer buffer;
	private Country currentCountry;
	private GeneralPath shape = new GeneralPath();
	private List countries = new ArrayList();
	private Continent currentCont;
	private List continents = new ArrayList();
	private int nextContID = 0;
	private List teams = new ArrayList();
	private List players = new ArrayList();
	private Team currentTeam;
	private int gameRound = 1;
	private List lines = new ArrayList();
	private ExtraLine currentLine;

	/**
	 * Wraps a non-numeric ID as a SAXException, so a bad owner attribute aborts the parse with the
	 * offending text in the message.
	 */
	private Player getPlayerWithID(String id) throws SAXException {
		int intID;
		try {
			intID = Integer.parseInt(id);
		} catch (Exception e) {
			throw new SAXException("Player/owner ID '" + id + "' is not an integer", e);
		}
		return getPlayerWithID(intID);
	}

	/**
	 * Linear search through players read so far; an ID not yet declared throws, which is why
	 * player tags must precede countries and units.
	 */
	private Player getPlayerWithID(int id) {
		for (int i = 0; i < players.size(); i++) {
			if (((Player) players.get(i)).getID() == id) {
				return (Player) players.get(i);
			}
		}
		throw new RuntimeException("Couldn't find any player with ID=" + id + ". Note that all player tags must be declared before any country tags.");
	}

	/**
	 * The buffer is reset on every opening tag, so at a closing tag it holds the text since the
	 * most recently opened element; for "<id>7</id>" it holds "7".
	 */
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes att) throws SAXException {

		// Not a simple tag, as it has multiple parts that need to be added all together.
		if ("team".equalsIgnoreCase(qualifiedName)) {
			// Each following player tag is attached to this team; a player read before any team
			// gets a null team.
			currentTeam = new Team(att);
			teams.add(currentTeam);

		} else if ("player".equalsIgnoreCase(qualifiedName)) {
			players.add(new Player(att, currentTeam));

		} else if ("continent".equalsIgnoreCase(qualifiedName)) {
			currentCont = new Continent(att);
			// Continent IDs are assigned in document order from 0, and countries take the ID of
			// the continent open at their closing tag.
			currentCont.setID(nextContID);
			nextContID++;

		} else if ("country".equalsIgnoreCase(qualifiedName)) {
			currentCountry = new Country(att);

		} else if ("unit".equalsIgnoreCase(qualifiedName)) {
			int number;
			try {
				number = Integer.parseInt(att.getValue("number"));
			} catch (Exception e) {
				throw new RuntimeException("Unit number '" + att.getValue("number") + "' is not an integer.");
			}
			// The unit must sit inside a country tag and its owner must already be declared; a
			// null result from UnitPack adds nothing.
			Unit u = UnitPack.createUnit(att.getValue("type"), getPlayerWithID(att.getValue("owner")));
			if (u != null) {
				currentCountry.addUnits(u, number);
			}
		}

		buffer = new StringBuffer();
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		String value = new String(ch, start, length);
		// SAX may deliver one text node in several chunks, so chunks are appended rather than
		// replacing the buffer.
		buffer.append(value);
	}

	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		if ("width".equalsIgnoreCase(qualifiedName)) {
			// Only the first width element sets the map width; a later width inside a line whose
			// position is already read sets that line's width instead. For example, 800 then 5
			// leaves the map at 800 and the line at 5.
			if (width == -1) {
				width = Integer.parseInt(buffer.toString());
			}
			if (currentLine != null) { // Also means these are for an extraline, and not overall map width.
				currentLine.width = Integer.parseInt(buffer.toString());
			}
		} else if ("height".equalsIgnoreCase(qualifiedName)) {
			height = Integer.parseInt(buffer.toString());
		} else if ("title".equalsIgnoreCase(qualifiedName)) {
			title = buffer.toString();
		} else if ("theme".equalsIgnoreCase(qualifiedName)) {
			theme = buffer.toString();
		} else if ("gameRound".equalsIgnoreCase(qualifiedName)) {
			gameRound = Integer.parseInt(buffer.toString());
		}

		else if ("polygon".equalsIgnoreCase(qualifiedName)) {
			// Text is "x,y x,y ..." pairs; each y is flipped against the map height, so with
			// height 600 the point "10,50" becomes (10,550). Several polygons in one country are
			// added to the same shape.
			StringTokenizer tok = new StringTokenizer(buffer.toString(), " ,");
			int firstX = Integer.parseInt(tok.nextToken());
			int firstY = height - Integer.parseInt(tok.nextToken());
			shape.moveTo(firstX, firstY);

			while (tok.hasMoreTokens()) {
				int x = Integer.parseInt(tok.nextToken());
				int y = height - Integer.parseInt(tok.nextToken());
				shape.lineTo(x, y);
			}
			shape.closePath();
		}

		// Properties of a country:
		else if ("adjoining".equalsIgnoreCase(qualifiedName)) {
			currentCountry.setAdjoiningList(buffer.toString());
		} else if ("water".equalsIgnoreCase(qualifiedName)) {
			// Only the exact text "true" marks water.
			currentCountry.setWater(buffer.toString().equals("true"));
		} else if ("voxPoints".equalsIgnoreCase(qualifiedName)) {
			currentCountry.setVoxPoints(buffer.toString());
		} else if ("income".equalsIgnoreCase(qualifiedName)) {
			currentCountry.setBonus(buffer.toString());
		} else if ("name".equalsIgnoreCase(qualifiedName)) {
			currentCountry.setName(buffer.toString());
		} else if ("id".equalsIgnoreCase(qualifiedName)) {
			currentCountry.setID(buffer.toString());
		} else if ("initialOwner".equalsIgnoreCase(qualifiedName)) {
			currentCountry.setOwner(getPlayerWithID(buffer.toString()));
		} else if ("armylocation".equalsIgnoreCase(qualifiedName)) {
			currentCountry.setLabelLocation(buffer.toString());
		}

		else if ("country".equalsIgnoreCase(qualifiedName)) {
			// Hands the accumulated shape to the country and starts a fresh path for the next
			// country; currentCont must be open here or this throws.
			currentCountry.setShape(shape);
			currentCountry.setContinentID(currentCont.getID());
			shape = new GeneralPath();
			countries.add(currentCountry);
			currentCountry = null;
		}

		// For Vox:
		else if ("playerInfoLocation".equalsIgnoreCase(qualifiedName)) {
			control.setPlayerInfoLocation(buffer.toString());
		} else if ("countryBorderWidth".equalsIgnoreCase(qualifiedName)) {
			control.setCountryBorderWidth(buffer.toString());
		}

		// Properties of a continent
		else if ("continentname".equalsIgnoreCase(qualifiedName)) {
			currentCont.setName(buffer.toString());
		} else if ("bonus".equalsIgnoreCase(qualifiedName)) {
			currentCont.setBonus(buffer.toString());
		} else if ("labellocation".equalsIgnoreCase(qualifiedName)) {
			currentCont.setLabelLocation(buffer.toString());
		} else if ("color".equalsIgnoreCase(qualifiedName)) {
			// An open continent takes the color; otherwise an open line does; otherwise the value
			// is ignored.
			if (currentCont != null) {
				currentCont.setColor(buffer.toString());
			} else if (currentLine != null) {
				currentLine.color = GraphicsTool.colorFromString(buffer.toString());
			}
		}

		// Properties of an ExtraLine
		else if ("position".equalsIgnoreCase(qualifiedName)) {
			String pos = buffer.toString();
			StringTokenizer tok = new StringTokenizer(pos, " ,");
			// Position needs four integers "x1,y1 x2,y2"; the line starts with width 3, no color
			// and not above, and width, color or above tags before position are not applied to it.
			Point from = new Point(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()));
			Point to = new Point(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()));
			currentLine = new ExtraLine(from, to, 3, null, false);
		} else if ("above".equalsIgnoreCase(qualifiedName)) {
			if (currentLine != null && "true".equals(buffer.toString())) {
				currentLine.above = true;
			}
		} else if ("line".equalsIgnoreCase(qualifiedName)) {
			// Closing a line stores it and clears currentLine, so later width and color tags go
			// back to the map and continents.
			lines.add(currentLine);
			currentLine = null;
		}

		// All done with this entire continent.
		else if ("continent".equalsIgnoreCase(qualifiedName)) {
			continents.add(currentCont);
			currentCont = null;
		}
	}

	/**
	 * Adjacency is resolved only here because an adjoining list may name countries that appear
	 * later in the file. The server calls run in a fixed order, with finishedLoading before
	 * setGameRound, and the references are then cleared, so one handler serves a single document.
	 */
	public void endDocument() throws SAXException {
		// All finished reading in. Now we must resolve things.
		SS.debug("Finished reading in a map file. Finalizing...");

		for (int i = 0; i < countries.size(); i++) {
			Country c = (Country) countries.get(i);
			c.resolveAdjoiningList(countries);
		}

		// Otherwise, we probably got nothing ever set.
		if (players == null || players.size() == 0) {
			throw new SAXException("You must set the players. \nAnd make sure to set their team IDs. \n(Set Scenario Player Info in the Editor)");
		}
		

		// Send to Vox.
		control.setMapInfo(width, height, title, theme);
		control.setCountries(countries);
		control.setContinents(continents);
		control.setLines(lines);
		control.setPlayers(players);
		control.setTeams(teams);
		control.finishedLoading();

		control.setGameRound(gameRound);

		// Clean up references:
		control = null;
		buffer = null;
		currentTeam = null;
		currentCountry = null;
		countries = null;
		players = null;
		teams = null;

		return;
	}
}
