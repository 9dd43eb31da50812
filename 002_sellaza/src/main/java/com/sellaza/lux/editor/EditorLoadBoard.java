/*
 * Loads a board file into a MapEditor: the constructor first reads the whole file as UTF-8 text
 * into contents, then load pulls tags out of that text with XMLTool and feeds them to the editor's
 * setters and add methods. load handles board metadata and size first because the height is needed
 * to flip every y coordinate, then teams, extra info, continents with their countries, adjacencies
 * and units, and finally extra lines. Failures surface as exceptions whose messages name the tag
 * or country involved. A file whose first line is exactly "luxboard-1.0" is rejected.
 */
package com.sellaza.lux.editor;

import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.StringTool;
import com.sellaza.tools.StringTriple;
import com.sellaza.tools.XMLTool;

import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class EditorLoadBoard {

	// Throws if we were unable to build the board for some reason
	public EditorLoadBoard(MapEditor editor, String path) throws Exception {
		try {
			createFromPath(path);
			load(editor);
		} catch (Exception e) {
			throw e;
		}
	}
	

	/**
	 * The finally block closes the stream even when reading fails; errors from that close are
	 * ignored.
	 */
	private void createFromPath(String path) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
		try {
			createFromReader(in);
		} finally {
			try {
				in.close();
			} catch (Exception e) {
			}
		}
	}
	
	
	private void createFromReader(BufferedReader in) throws Exception {
		StringBuffer inputBuffer = new StringBuffer();

		// The first line is read on its own so it can be checked for the old format header; it is
		// still appended so contents hold the whole file. For an empty file readLine returns null
		// and the buffer receives the text "null".
		String temp = in.readLine();
		inputBuffer.append(temp);
		inputBuffer.append("\n");
		
		if ("luxboard-1.0".equals(temp)) {
			// the old luxboard-1.0 format is not supported
			 throw new Exception("The board file is malformed");
		}

		while ((temp = in.readLine()) != null) {
			inputBuffer.append(temp);
			inputBuffer.append("\n");
		}

		try {
			in.close();
		} catch (Exception e) {
		}

		contents = inputBuffer.toString();
	}

	
	
	
	/**
	 * Whole file text with every line ending in "\n"; filled by createFromReader and read by load
	 * and readLine.
	 */
	private String contents;
	
	
	
	
	
	
	
	
	/**
	 * Needs contents already filled by createFromPath.
	 */
	void load(MapEditor editor) throws Exception {
		boolean usedZeroPlayerID = false;
		boolean usedZeroCountryOwnerID = false;

		// board
		editor.setBoardName( StringTool.xmlSafeReverse(XMLTool.extract("title", contents)));
		// height is declared outside the try because the continent, country and line parsing below
		// use it to flip y coordinates.
		int height = 0;
		try {
			height = Integer.parseInt(XMLTool.extract("height", contents));
			editor.setBoardSize(Integer.parseInt(XMLTool.extract("width", contents)), height);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error in <width> or <height>: "+e.getMessage());
		}
		editor.setTheme(XMLTool.extract("theme", contents));
		editor.setArmySet(XMLTool.extract("armySet", contents));
		editor.setAuthor(XMLTool.extract("author", contents));
		editor.setDescription(XMLTool.extract("description", contents));
		editor.setWebpage(XMLTool.extract("webpage", contents));
		editor.setVersion(XMLTool.extract("version", contents));
		editor.setEmail(XMLTool.extract("email", contents));
		editor.setEmptyPlayer(XMLTool.extract("emptyPlayerID", contents));

		// teams
		String temp;
		// c counts teams found so far and is passed to addTeam as the team's index; the loop ends
		// at the first missing team.
		for (int c = 0;; c++) {
			 temp = XMLTool.extractFull("team", contents, c);
			if (temp == null) {
				break;
			}
			
			List playerList = new ArrayList();
			
			String player;
			for (int p = 0; ; p++) {
				 player = XMLTool.extractContained("player", temp, p);
				if (player == null) {
					break;
				}
				
				String playerIDCheck = XMLTool.extractAttribute("id", player);
				if ("0".equals(playerIDCheck)) {
					usedZeroPlayerID = true;
				}
				
				// Each player becomes a StringTriple of id, name and color, with agent in s4 and
				// money in s5, all as unparsed strings.
				StringTriple playerData = new StringTriple(	XMLTool.extractAttribute("id", player),
															StringTool.xmlSafeReverse(XMLTool.extractAttribute("name", player)),
															XMLTool.extractAttribute("color", player) );
				
				playerData.s4 = XMLTool.extractAttribute("agent", player);
				playerData.s5 = XMLTool.extractAttribute("money", player);
				
				playerList.add( playerData );
			}
			
			editor.addTeam( c, StringTool.xmlSafeReverse(XMLTool.extractAttribute("name", temp)),
							XMLTool.extractAttribute("symbol", temp), playerList );
		}

		// extra info
		editor.setExtraInfo(XMLTool.extract("extraInfo", contents));
		editor.setShortContinentLabels("true".equals(XMLTool.extract("shortContinentLabels", contents)));
		editor.setPlayerInfoLocation(XMLTool.extract("playerInfoLocation", contents));
		
		// Country ids must run from 0 to numCountries - 1; with three countries the ids 0, 1 and 2
		// are accepted, 3 is rejected as too high, and a repeated 1 as a duplicate.
		int numCountries = XMLTool.count("country", contents);

		int[] contCodes = new int[numCountries];
		// Mark every code as unused so we can check for dupes later
		for (int i = 0; i < numCountries; i++) {
			contCodes[i] = -1; // since 0 is a valid code
		}
		
		int numContinents = XMLTool.count("continent", contents);

		// continents
		for (int cont = 0; ; cont++) {
			 temp = XMLTool.extract("continent", contents, cont);
			if (temp == null) {
				break;
			}
			String continentName = StringTool.xmlSafeReverse(XMLTool.extract("continentname", temp));
			int bonus = 0;;
			String colorString = null;
			String labelLocation = null;
			try {
				bonus = Integer.parseInt(XMLTool.extract("bonus", temp));
			} catch (Exception e) {
				throw new Exception("Error in the <bonus> tag for continent '"+continentName+"': "+e.getMessage());
			}
			try {
				colorString = XMLTool.extract("color", temp);
			} catch (Exception e) {
				throw new Exception("Error in the <color> tag for continent '"+continentName+"': "+e.getMessage());
			}
			try {
				labelLocation = GraphicsTool.flipPointStringY( XMLTool.extract("labellocation", temp),  height);
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error in the <labellocation> tag in continent '"+continentName+"': "+e.getMessage());
			}
			
			// The returned id ties each country read from this continent's text to it.
			int contID = editor.createContinent(continentName, bonus, colorString, labelLocation );

			// countries
			String country;
			for (int c = 0; ; c++) {
				 country = XMLTool.extract("country", temp, c);
				if (country == null) {
					break;
				}
				String countryName = StringTool.xmlSafeReverse(XMLTool.extract("name", country));
				try {
					// id 
					int code;
					try {
						code = Integer.parseInt(XMLTool.extract("id", country));
						if (code >= contCodes.length) {
							throw new Exception("You are using an <id> that is too high (" + code + "). " +
												"Note that the <id>s must start at 0, not 1.");
						}
						if (contCodes[code] != -1) {
							throw new Exception("Duplicate <id>: " + code);
						}
						// Storing the continent index marks the id as used. A negative id fails on
						// the array access and is reported through the country catch below.
						contCodes[code] = cont;
					} catch (Exception e) {
						throw e;
					}
					
					// polygons
					GeneralPath shape = new GeneralPath();
					List points = new Vector();
					for (int s = 0; ; s++) {
						String poly = XMLTool.extract("polygon", country, s);
						if (poly == null) {
							break;
						}
	
						// Splitting on both spaces and commas accepts "10,20 30,40" as well as "10
						// 20 30 40". Tokens are read in x,y pairs and y is flipped, so with height
						// 500 a y of 120 becomes 380; an odd token count throws and is reported as
						// a country error.
						StringTokenizer tok = new StringTokenizer(poly, " ,");
						int first_x = Integer.parseInt(tok.nextToken());
						int first_y = height - Integer.parseInt(tok.nextToken());
						points.add(new Point(first_x, first_y));
	
						shape.moveTo(first_x, first_y);
						while (tok.hasMoreTokens()) {
							int x = Integer.parseInt(tok.nextToken());
							int y = height - Integer.parseInt(tok.nextToken());
							points.add(new Point(x, y));
	
							shape.lineTo(x, y);
						}
						shape.closePath();
	
					}
					
					
					String initialOwner = XMLTool.extract("initialOwner", country);
					
					if ( "0".equals(initialOwner) ) {
						usedZeroCountryOwnerID = true;
					}

					editor.addCountryToContinent( Integer.parseInt(XMLTool.extract("id", country)), 
												  countryName, 
												  shape, 
												  points, 
												  GraphicsTool.flipPointStringY( XMLTool.extract("armylocation", country), height),  
												  initialOwner,
												  XMLTool.extract("initialArmies", country),
												  contID,
												  XMLTool.extract("water", country),
												  XMLTool.extract("income", country),
												  XMLTool.extract("voxPoints", country) );

					// Each comma-separated entry adds one adjacency from this country's code to
					// the listed id.
					StringTokenizer tok = new StringTokenizer(XMLTool.extract("adjoining", country), ",");
					while (tok.hasMoreTokens()) {
						int c1 = code;
						int c2 = Integer.parseInt(tok.nextToken());
						editor.addAdjoining( c1, c2 );
					}
					
					for (int s = 0; ; s++) {
						String unit = XMLTool.extractContained("unit", country, s);
						if (unit == null) {
							break;
						}
						SS.debug(unit);
						// Unit number, type and owner are passed to the editor as strings.
						editor.addUnits( code, XMLTool.extractAttribute("number", unit),
											   XMLTool.extractAttribute("type", unit),
											   XMLTool.extractAttribute("owner", unit) );
					}

				} catch (Exception e) {
					e.printStackTrace();
					// Wraps any failure inside a country with the country's name so the message
					// shows where it occurred.
					throw new Exception("Error in country '"+countryName+"': "+e.getMessage());
				}
			}

		}
		
		try {
			for (int h = 0;; h++) {
				temp = XMLTool.extract("line", contents, h);
				if (temp == null) {
					break;
				}
				String tempPosition = XMLTool.extract("position", temp);
				// A line whose position is blank is skipped with a console message instead of
				// being added.
				if (!tempPosition.trim().equals("")) {
					editor.addLine( new ExtraLine(temp), true );
				} else {
					debug("There is a <line> with an empty <position>");
				}

			}
		} catch (Exception e) {
			throw new Exception("Error in <line>: "+e.getMessage());
		}

	}


	
	
	/**
	 * Offset in contents where the next readLine call begins.
	 */
	private int mark = 0;
			
	/**
	 * Returns the text up to the next newline and moves mark past it. When no newline remains it
	 * returns null and resets mark to 0, so a further call starts from the beginning again.
	 * Because every stored line ends in "\n", the last line is returned before null.
	 */
	private String readLine() {
		int nextMark = contents.indexOf('\n', mark);
		if (nextMark == -1) {
			mark = 0;
			return null;
		}
		String foo = contents.substring(mark, nextMark);
		mark = nextMark + 1;
		return foo;
	}

	/**
	 * Flushing right after printing makes the message appear at once on the console.
	 */
	void debug(Object foo) {
		System.out.println(foo);
		System.out.flush();
	}

}
