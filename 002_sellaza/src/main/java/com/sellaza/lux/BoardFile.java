/*
 * Holds a board or saved-game description as one block of XML-like text and turns it into game
 * state, display state, or new files. The constructors fill `contents` from a board file on disk,
 * from a map generator plugin, or (after construction) from the `Biohazard` transform, always
 * through `createFromReader`. `load` then parses `contents` with `XMLTool` and pushes continents,
 * countries, polygons and lines into the `LuxWorld` and `LuxView` it is given. The save methods
 * rebuild text from `contents`, either unchanged, scaled, or merged with the live game state. The
 * scenario helpers and `armySet` answer questions straight from `contents`, and `readLine` walks
 * it through a shared `mark` cursor.
 */
package com.sellaza.lux;

import com.sellaza.lux.gui.GameControllerAbstract;
import com.sellaza.lux.gui.GameControllerGUI;
import com.sellaza.lux.gui.LuxView;
import com.sellaza.lux.plugin.PluginManager;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.FileTool;
import com.sellaza.tools.GraphicsTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.XMLTool;

import java.awt.geom.GeneralPath;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Keeps the raw board text in memory so it can be loaded, previewed or rewritten without reading
 * the source file again; parsed results go to the caller's world and view, not into this object.
 */
public class BoardFile implements Serializable {
	
    // set the serialVersionUID for serialization
    static final long serialVersionUID = 3422169136258069307L;
    
	/**
	 * The entire board text, one "\n"-terminated line per input line; every reader in this class
	 * works from it, so replacing it (as `biohazard` does) changes what later loads and saves see.
	 */
	public String contents;
	/**
	 * Name used when saving back into the Saved folder; for files under Saved it may include
	 * subfolders, for generated boards it is a fixed label.
	 */
	private String filename;
	/**
	 * These three are filled only by `load`, so their getters return null or false until a load
	 * has run.
	 */
	private String description;
	private String playerInfoLocation;
	private boolean shortContinentLabels;

	/**
	 * Builds a board with no controller, so generation runs without a GUI-backed `MapLoader`.
	 */
	public BoardFile(String boardSize, int boardNumber) throws Exception {
		this(boardSize, boardNumber, null);
	}

	public BoardFile(String boardSize, int boardNumber, GameControllerAbstract control) throws Exception {
		// The cached file name joins size and number directly, e.g. size "X" and number 7 give
		// "X7.luxb" in Boards/Generated; an existing file is reused instead of generating again.
		String path = DesktopTool.supportFolderPath() + "Boards" + File.separator + "Generated" + File.separator + boardSize + boardNumber + ".luxb";
		if (new File(path).exists()) {
			createFromPath(path);
		} else {
			SS.debug("we are using createFromGenerator(" + boardSize + ", " + boardNumber + ")");
			// Only a GUI controller is passed on to the generator; any other controller type is
			// treated like no controller.
			if (control instanceof GameControllerGUI) {
				createFromGenerator(boardSize, boardNumber, (GameControllerGUI)control);
			} else {
                createFromGenerator(boardSize, boardNumber, null);
			}
			
		}

	}

	/**
	 * Generates the board text into a memory buffer, then reads it back through the same path as a
	 * file, so generated and stored boards end up in `contents` the same way.
	 */
	private void createFromGenerator(String boardSize, int boardNumber, GameControllerGUI control) throws Exception {
		StringWriter resultBuffer = new StringWriter();
		PrintWriter out = new PrintWriter(resultBuffer);
	
		// Find the MapGenerator that can generate this type of board.
		LuxMapGenerator mapgen = PluginManager.getInstance().getMapGeneratorForChoice(boardSize);
		// Generate this board onto the provided output stream
		mapgen.generate(out, boardSize, boardNumber, new MapLoader(control));

		// Closing flushes the `PrintWriter` into the `StringWriter` before its text is taken.
		try { out.close(); } catch (Exception e) {}

		createFromReader(new BufferedReader(new StringReader(resultBuffer.toString())));
		filename = "Generated.luxb"; // name attached to generated map
	}


	public BoardFile(String path) throws Exception {
		createFromPath(path);
	}

	/**
	 * The boolean is not read; this overload only selects the Saved folder and appends ".luxb" to
	 * the given name.
	 */
	public BoardFile(String filename, boolean custom) throws Exception {
		createFromPath(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + filename + ".luxb");
	}

	private void createFromPath(String path) throws Exception {		
		System.out.println("BoardFile createFromPath: " + path);
		// The separator plus "Saved" plus separator is seven characters when the separator is one
		// character, which the `+ 7` below relies on.
		int savedAt = path.indexOf(File.separator + "Saved" + File.separator);
		// For ".../Boards/Saved/sub/map.luxb" this keeps "sub/map.luxb", so later saves land in
		// the same subfolder; paths outside Saved keep only the last name.
		filename = (savedAt == -1) ? new File(path).getName() : path.substring(savedAt + 7);
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));

		try {
			createFromReader(in);
		} finally {
			try { in.close(); } catch (Exception e) {}
		}
	}

	/**
	 * Copies every line into one buffer, adding "\n" after each, and assigns `contents` only at
	 * the end, so a rejected input leaves any earlier `contents` unchanged.
	 */
	private void createFromReader(BufferedReader in) throws Exception {
        StringBuffer inputBuffer = new StringBuffer();
        String temp = in.readLine();
        inputBuffer.append(temp);
        inputBuffer.append("\n");
        
        // Files whose first line is the old version header are rejected
		if (("luxboard-1.0").equals(temp)) {
			throw new Exception("The board file is malformed");
		}
        while((temp = in.readLine()) != null)
        {
          inputBuffer.append(temp);
          inputBuffer.append("\n");
        }
        try { in.close(); } catch (Exception e) {}

        contents = inputBuffer.toString();		
	}

	/**
	 * Full load for a running game: uses the controller's world and, for a GUI controller, its
	 * view.
	 */
	void load(GameControllerAbstract control) throws Exception {
		LuxWorld luxWorld = control.world;
        
        LuxView luxView = null;
        
        if (control instanceof com.sellaza.lux.gui.GameControllerGUI) {
            luxView = ((com.sellaza.lux.gui.GameControllerGUI)control).luxView;   
        }
        
        load(control, luxWorld, luxView);
	}
	
    /**
     * Preview load with no controller or world: only the view is filled, and world-only steps are
     * skipped because `fullLoad` is false.
     */
    public void load(LuxView luxView) throws Exception {
        load(null, null, luxView);
    }

	/**
	 * Parses `contents` in a fixed order: board settings, continents with their countries, then
	 * world initial values, then extra lines, then board-level extras, and finally tells the view
	 * it is done. `fullLoad` is true exactly when a controller is given, and all world updates are
	 * guarded by it.
	 */
	private void load(GameControllerAbstract control, LuxWorld luxWorld, LuxView luxView) throws Exception {

	    if (control != null) control.setLoadText("loading file " + filename);
	    
		boolean fullLoad = (control != null);

		System.out.println("\nLoading -> " + filename);

		// Custom boards lacking the XML declaration are rewritten on disk with one added; a
		// failure here is only printed, so loading goes on from the in-memory text.
		if (!contents.startsWith("<?xml") && control != null && control.ops.customBoard) {
			try {
				if (control != null) control.setLoadText("adding XML declaration");
				SS.debug("BoardFile.load is adding the xml declaration to a file it reads in");
				saveToPath(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + filename);
			} catch (Exception e) {
				System.out.println("Tried to add the XML declaration to a board file that was missing it, but failed.");
			}
		}
		String title = XMLTool.extract("title", contents);

		// Do we need to override the user's settings for names and/or colors?
		if (control != null && control.ops.savedGame) {
		    // Arrays are sized by the number of player tags; the loop below fills them in order
		    // until extraction returns null.
		    int numPlayers = XMLTool.count("player", contents);
            String[] namePass = new String[numPlayers];
            String[] typePass = new String[numPlayers];
            String[] colorPass = new String[numPlayers];
            boolean[] controlPass = new boolean[numPlayers];
            String XMLword;
            for (int p = 0; (XMLword = XMLTool.extract("player", contents, p)) != null; p++) {
                namePass[p] = XMLTool.extract("name", XMLword);
                typePass[p] = XMLTool.extract("type", XMLword);
                colorPass[p] = XMLTool.extract("color", XMLword);
                // A player is marked as user-controlled only when its type is exactly "Human";
                // every other type, including null, gives false.
                controlPass[p] = "Human".equals(typePass[p]);
			}
            control.ops.takeValues(typePass, namePass, colorPass, controlPass, title);
		}

		// BOARD-WIDE - NAME, WIDTH, HEIGHT
		if (control != null) control.setLoadText("loading map data");
		if (control != null) control.setBoardName(title);
		// Width and height are read only for a GUI controller; a missing value makes `parseInt`
		// fail, and any failure is rethrown with the tag name added.
		if (fullLoad && control instanceof GameControllerGUI) {
			try {
                GameControllerGUI guicontrol = (GameControllerGUI)control;
				// Read the <width> and <height> values.
				control.ops.width = Integer.parseInt(XMLTool.extract("width", contents));
				control.ops.height = Integer.parseInt(XMLTool.extract("height", contents));
				// Check for divide by 0 error.
				if ((control.ops.width == 0) || (control.ops.height == 0)) {
					throw new Exception("Cannot have a width or height of 0");
				}
				guicontrol.setBoardSize();
			} catch (Exception e) {
				e.printStackTrace();
				SS.debug("Contents=" + contents);
				throw new Exception("Error in <width> or <height>: " + e.getMessage());
			}
		}

		int numCountries = XMLTool.count("country", contents);
		// Country and continent counts come from counting tags, so they must match the ids used
		// below.
		if (fullLoad) {
			// Apply these theme settings to the display and world objects.
			String theme = XMLTool.extract("theme", contents);
			if (luxView != null) luxView.loadTheme(theme);
			luxWorld.setNumCountries(numCountries);
			if (luxView != null) luxView.setNumCountries(numCountries);
			control.setLoadText("absorbing the data for " + numCountries + " countries");
		}

		// Defaults used when a country omits the optional fields: continent -1 means not yet seen,
		// owner -1 means none, armies 1.
		int[] countryContinents = new int[numCountries];
		int[] countryInitialOwners = new int[numCountries];
		int[] countryInitialArmies = new int[numCountries];
		for (int i = 0; i < numCountries; i++) {
			countryContinents[i] = -1;	// Has not been visited yet.
			countryInitialOwners[i] = -1;
			countryInitialArmies[i] = 1;
		}
        
        // Whether the scenario numbers its owners from 1 instead of 0.
        boolean scenarioStartsAt1 = scenarioStartsAt1();

		int maxCont = XMLTool.count("continent", contents);

		if (fullLoad && luxView != null) luxView.setNumContinents(maxCont);
		// Get the information of all the continents (name, bonus, color, etc)
		String[] contNames = new String[maxCont];
		int[] contBonus = new int[maxCont];
		String continentXML;
        // Continents are numbered by their order in the file, starting at 0; that index is what
        // countries record as their continent.
        for (int cont = 0; (continentXML = XMLTool.extract("continent", contents, cont)) != null; cont++)  {
			contNames[cont] = XMLTool.extract("continentname", continentXML);
			try {
				// A missing or non-numeric bonus stops the whole load with the continent name in
				// the message.
				contBonus[cont] = Integer.parseInt(XMLTool.extract("bonus", continentXML));
			} catch (Exception e) {
				throw new Exception("Error in the <bonus> tag for continent '" + contNames[cont] + "': " + e.getMessage());
			}
			if (fullLoad && luxView != null) {
				try {
					String colorString = XMLTool.extract("color", continentXML);
					// Color is optional; without it the view keeps whatever color it already had
					// for that index.
					if (colorString != null) {
						luxView.setContinentColor(cont, GraphicsTool.colorFromString(colorString));
					}
					luxView.setContinentName(cont, contNames[cont]);
				} catch (Exception e) {
					throw new Exception("Error in the <color> tag for continent '" + contNames[cont] + "': " + e.getMessage());
				}
			}
			try {
				if (luxView != null) luxView.setContinentLabelLocation(cont, XMLTool.extract("labellocation", continentXML));
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception("Error in the <labellocation> tag in continent '" + contNames[cont] + "': " + e.getMessage());
			}

			// For this continent, get all its countries.
			String countryXML;
			// Countries are found inside each continent's own XML, so a country belongs to the
			// continent that encloses it.
			for (int c = 0; (countryXML = XMLTool.extract("country", continentXML, c)) != null; c++) {
				String countryName = XMLTool.extract("name", countryXML);

				int code = -1;
				try {
					code = Integer.parseInt(XMLTool.extract("id", countryXML));
					// Ids index the arrays directly, so they must lie in 0 to count-1; a negative
					// id fails on the array access and is reported by the catch below.
					if (code >= countryContinents.length) {
						throw new Exception("You are using an <id> that is too high (" + code + "). Note that the <id>s must start at 0, not 1.");
					}
					// Because entries start at -1, seeing anything else means an earlier country
					// already used this id.
					if (countryContinents[code] != -1) {
						throw new Exception("Duplicate <id>: " + code);
					}
					countryContinents[code] = cont;
					if (fullLoad) {
						if (luxView != null) luxView.setCountryName(code, countryName);
						luxWorld.setCountryName(code, countryName);
						// Set the adjoins.
						StringTokenizer tok = new StringTokenizer(XMLTool.extract("adjoining", countryXML), ",");
						while (tok.hasMoreTokens()) {
							luxWorld.addCountryAdjoining(code, Integer.parseInt(tok.nextToken()));
						}
						// Do we have any starting owner/army information?
						// This must be checked since it is an optional field.
						try {
							String temp = XMLTool.extract("initialOwner", countryXML);
							if (temp != null) {
								countryInitialOwners[code] = Integer.parseInt(temp);
								// Scenario owners numbered from 1 are shifted to 0-based, e.g.
								// owner 2 becomes 1; saved games skip this because `saveGame`
								// writes owners straight from the world.
								if (scenarioStartsAt1 && !control.ops.savedGame) {
								    countryInitialOwners[code]--;
            					}
							}
							temp = XMLTool.extract("initialArmies", countryXML);
							if (temp != null) {
								countryInitialArmies[code] = Integer.parseInt(temp);
							}
						} catch (Exception e) {
							throw new Exception("Error in initialOwner or initialArmies");
						}
					}
					// OK, now ready for the shape information...
					GeneralPath shape = new GeneralPath();
					String poly;
					// Each polygon is a list of "x,y" pairs separated by spaces, and becomes one
					// closed subpath of the same shape. For "10,20 30,20 30,40" the path is
					// moveTo(10,20), lineTo(30,20), lineTo(30,40), lineTo(10,20), then closePath.
					for (int s = 0; (poly = XMLTool.extract("polygon", countryXML, s)) != null; s++) {
						StringTokenizer tok = new StringTokenizer(poly, " ,");
						int firstX = Integer.parseInt(tok.nextToken());
						int firstY = Integer.parseInt(tok.nextToken());
						shape.moveTo(firstX, firstY);
						while (tok.hasMoreTokens()) {
							shape.lineTo(Integer.parseInt(tok.nextToken()), Integer.parseInt(tok.nextToken()));
						}
						shape.lineTo(firstX, firstY);
						shape.closePath();
					}
					if (luxView != null) {
						// Now we have our working shape!
						luxView.setShape(code, shape);
						luxView.setArmyLocation(code, XMLTool.extract("armylocation", countryXML));
					}
				} catch (Exception e) {
					SS.debug("contents = " + contents);
					e.printStackTrace();
					// Any failure within a country is rethrown with its name and id so the broken
					// entry can be found in the file.
					throw new Exception("Error in country '" + countryName + "' (could be country with id " + code + "): " + e);
				}
			}
		}
		
		if (fullLoad) {
			// Set all the world's information.
			luxWorld.setInitialValues(countryContinents, countryInitialOwners, countryInitialArmies, contBonus, contNames);
			if (luxView != null) luxView.setCountryContinents(countryContinents);
		}
	
		// A preview clears earlier lines first, so previewing several boards in turn does not
		// stack their lines.
		if (!fullLoad && luxView != null) luxView.clearLines();
		try {
			// The shared information is now given... load in the lines
			String lineXML;
			for (int h = 0; (lineXML = XMLTool.extract("line", contents, h)) != null; h++)  {
				String tempPosition = XMLTool.extract("position", lineXML);
				// A line with a blank position is skipped with a debug message; one with no
				// position tag fails on `trim` and is reported as a `<line>` error.
				if (tempPosition.trim().equals("")) {
					SS.debug("There is a <line> with an empty <position>");
				} else {
					if (luxView != null) luxView.addLine(new ExtraLine(lineXML));
				}
			}
		} catch (Exception e) {
			throw new Exception("Error in <line>: " + e.getMessage());
		}

		description = XMLTool.extract("description", contents);
		playerInfoLocation = XMLTool.extract("playerInfoLocation", contents);
		// Only the exact text "true" turns short labels on; anything else or a missing tag gives
		// false.
		shortContinentLabels = "true".equals(XMLTool.extract("shortContinentLabels", contents));	

		if (luxView != null) luxView.doneLoading();
		if (!fullLoad && luxView != null) luxView.setLoadText(null);
	}

	
	/// Reads the contents line by line; returns null and rewinds once the end is reached
	private int mark = 0;
	/**
	 * Returns each "\n"-terminated line of `contents` from `mark`; since `createFromReader` ends
	 * every line with "\n", every stored line is returned before null.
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
	 * Resets the cursor so the next `readLine` starts at the top of `contents` again.
	 */
	private void close() {
		mark=0;
	}
	
	/**
	 * Same folder layout as the Saved constructor, but `filename` already carries the extension.
	 */
	public String pathCustom() {
		return DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + filename;
	}

	/**
	 * Never overwrites: if the target exists, nothing is written and only a debug message is
	 * logged; write errors are printed, not thrown.
	 */
	public void saveCustom(String withFilename) {
		if (withFilename == null) withFilename = filename;
		String path = DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + withFilename;
		File file = new File(path);
		if (file.exists()) {
			SS.debug("BOARDFILE -> decided not to overwrite existing file");
		} else {
			try {
				saveToPath(path);
			} catch (Exception e) { e.printStackTrace(); }
		}
	}

	/**
	 * Writes `contents` line by line through `readLine`, adding an XML declaration only if the
	 * first line lacks one. It expects `mark` at 0 and leaves it back at 0 once the last line is
	 * read.
	 */
	private void saveToPath(String path) throws IOException {
		SS.debug("using filename='" + filename + "' path='" + path);
		PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8")));

		String temp = readLine();
		if (!temp.startsWith("<?xml")) { out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); }
		out.println(temp);
		while ((temp = readLine()) != null) {
			out.println(temp);
		}
		out.close(); 
	}
	
	/**
	 * True when the board's file already exists in the Saved folder under its current `filename`.
	 */
	public boolean existsCustom() { 
		System.out.println("filename = " + filename);
		return (new File(pathCustom())).exists();
	}

	/**
	 * Rebuilds a cleaned copy of the board with every coordinate multiplied by `percent` and cut
	 * to an int, keeping only the listed tags. Required tags are written even when missing, which
	 * gives the text "null" between the tags.
	 */
	public void saveResized(float percent, String withFilename) {
		String[] boardRequired = new String[] { "version" };
		String[] boardOptional = new String[] { "theme", "title", "author", "email", "webpage", "description", "shortContinentLabels", "armySet", "emptyPlayerID"};
		String[] continentRequired = new String[] { "bonus" };
		String[] continentOptional = new String[] { "color", "continentname" };
		String[] countryRequired = new String[] { "id", "adjoining" };
		String[] countryOptional = new String[] { "name", "initialOwner", "initialArmies" };
		String[] lineOptional = new String[] { "color", "width", "above" };

		StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<luxboard>\n");
		for (int i = 0; i < boardRequired.length; i++) {
			result.append("<" + boardRequired[i] + ">" + XMLTool.extract(boardRequired[i], contents) + "</" + boardRequired[i] + ">\n");
		}
		// Scaling truncates toward zero, e.g. height 601 at 0.5 gives 300.
		result.append("<height>" + (int)(percent * Integer.parseInt(XMLTool.extract("height", contents))) + "</height>\n");      // <-- We need to resize this!
		result.append("<width>" + (int)(percent * Integer.parseInt(XMLTool.extract("width", contents))) + "</width>\n");
		for (int i = 0; i < boardOptional.length; i++) {
			String temp = XMLTool.extract(boardOptional[i], contents);
			if (temp != null) {
				result.append("<" + boardOptional[i] + ">" + temp + "</" + boardOptional[i] + ">\n");
			}
		}
		
		String continentXML;
		for (int cont = 0; (continentXML = XMLTool.extract("continent", contents, cont)) != null; cont++)  {
			result.append("<continent>\n");
			for (int i = 0; i < continentRequired.length; i++) {
				result.append("<" + continentRequired[i] + ">" + XMLTool.extract(continentRequired[i], continentXML) + "</" + continentRequired[i] + ">\n");
			}
			for (int i = 0; i < continentOptional.length; i++) {
				String temp = XMLTool.extract(continentOptional[i], continentXML);
				if (temp != null) {
					result.append("<" + continentOptional[i] + ">" + temp + "</" + continentOptional[i] + ">\n");
				}
			}

			// <labellocation> is optional
			String temp = XMLTool.extract("labellocation", continentXML);
			if (temp != null) {     // <-- We need to resize this!
				// The label location is "x,y"; "100,50" at 0.5 becomes "50,25".
				int divideAt = temp.indexOf(",");
				int x = Integer.parseInt(temp.substring(0,divideAt));
				int y = Integer.parseInt(temp.substring(divideAt + 1));
				result.append("<labellocation>" + (int)(x * percent) + "," + (int)(y * percent) + "</labellocation>\n");
			}


			
			String countryXML;
			for (int c = 0; (countryXML = XMLTool.extract("country", continentXML, c)) != null; c++) {
				result.append("<country>\n");
				for (int i = 0; i < countryRequired.length; i++) {
					result.append("<" + countryRequired[i] + ">" + XMLTool.extract(countryRequired[i], countryXML) + "</" + countryRequired[i] + ">\n");
				}
				for (int i = 0; i < countryOptional.length; i++) {
					temp = XMLTool.extract(countryOptional[i], countryXML);
					if (temp != null) {
						result.append("<" + countryOptional[i] + ">" + temp + "</" + countryOptional[i] + ">\n");
					}
				}
				
				// <armylocation> is optional
				temp = XMLTool.extract("armylocation", countryXML);
				if (temp != null) {  // <-- We need to resize this!
					int divideAt = temp.indexOf(",");
					int x = Integer.parseInt(temp.substring(0,divideAt));
					int y = Integer.parseInt(temp.substring(divideAt + 1));
					result.append("<armylocation>" + (int)(x * percent) + "," + (int)(y * percent) + "</armylocation>\n");
				}


		
				String poly;
				for (int s = 0; (poly = XMLTool.extract("polygon", countryXML, s)) != null; s++) {
					result.append("<polygon>");
					StringTokenizer tok = new StringTokenizer(poly, " ,");
					// The do-while reads at least one pair, so each polygon here must hold at
					// least one point.
					do {    // <-- We need to resize this!
						int x = Integer.parseInt(tok.nextToken());
						int y = Integer.parseInt(tok.nextToken());
						result.append((int)(x * percent) + "," + (int)(y * percent) + " ");
					} while (tok.hasMoreTokens());
					result.append("</polygon>\n");
				}

				result.append("</country>\n");
			}
			result.append("</continent>\n");
		}

		String lineXML;
		for (int h = 0; (lineXML = XMLTool.extract("line", contents, h)) != null; h++)  {
			result.append("<line>");
			for (int i = 0; i < lineOptional.length; i++) {
				String temp = XMLTool.extract(lineOptional[i], lineXML);
				if (temp != null) {
					result.append("<" + lineOptional[i] + ">" + temp + "</" + lineOptional[i] + ">\n");
				}
			}
			
		// <position> is required
			String pos = XMLTool.extract("position", lineXML);
			result.append("<position>");
				StringTokenizer tok = new StringTokenizer(pos, " ,");
				do {    // <-- We need to resize this!
					int x = Integer.parseInt(tok.nextToken());
					int y = Integer.parseInt(tok.nextToken());
					result.append((int)(x * percent) + "," + (int)(y * percent) + " ");
				} while (tok.hasMoreTokens());
			result.append("</position>\n");

			result.append("</line>\n");
		}

		
		result.append("</luxboard>\n");


		// lets save this to the file!
		File file = new File(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + withFilename);
		// An existing name gets a counter before the extension: "map.luxb" tries "map.1.luxb",
		// then "map.2.luxb", until a free one is found; `substring` drops the five characters of
		// ".luxb".
		if (file.exists()) {
			String base = DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + withFilename.substring(0,withFilename.length() - 5);
			int count = 1;
			do {
				file = new File(base + "." + count + ".luxb");
				count++;   
			} while (file.exists());
		}

		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8")));
			out.print(result);
			out.close();
		} catch (Throwable e) {
			System.out.println("Lux -> error in BoardFile.saveResized().");
			e.printStackTrace();
		}
	}
	

	/**
	 * Counts owner ids that appear without a gap, starting at 0 or 1. With owners 1, 2 and 3 only,
	 * the check for 4 fails and the result is 3; the count stops at 6.
	 */
	public int getTotalScenarioPlayers()
	{
		if (contents.indexOf("<initialOwner>") == -1) return 0;
		int startAt = 0;
		if (scenarioStartsAt1()) { startAt = 1; }
		for (int i = startAt; i < startAt + 6; i++) {
			if (contents.indexOf("<initialOwner>" + i + "</initialOwner>") == -1) {
				return i - startAt; }
		}
		return 6;
	}
	/**
	 * Returns the empty player's id on the same 0-based scale as loaded owners, so "3" in a
	 * 1-based scenario gives 2; missing or non-numeric text gives -1.
	 */
	public int getEmptyPlayerID()
	{
		String id = XMLTool.extract("emptyPlayerID", contents);
		if (id == null) return -1;
		try {
			int intID = Integer.parseInt(id);
			if (scenarioStartsAt1()) { intID--; }
			return intID;
		} catch (Exception e) {}
		return -1;
	}
	/**
	 * Subtracts one only when an empty player id is defined.
	 */
	public int getScenarioPlayersMinusEmpty() 
	{ 
		int total = getTotalScenarioPlayers();
		if (getEmptyPlayerID() != -1) { return total - 1; }
		return total;
	}
	/**
	 * A scenario counts as 1-based when some owner is 1 and none is 0; with no owner tags it is
	 * 0-based.
	 */
	public boolean scenarioStartsAt1() 
	{
		if (contents.indexOf("<initialOwner>") == -1) return false;
		return (contents.indexOf("<initialOwner>0</initialOwner>") == -1 && contents.indexOf("<initialOwner>1</initialOwner>") != -1);
	}
	/**
	 * Compares against a freshly computed id; with no empty player, only -1 matches.
	 */
	public boolean isPlayerEmptyLocked(int playerID) 
	{
		return playerID == getEmptyPlayerID();
	}	public boolean getScenarioHasEmpty() 
	{
		 // Any id from 0 upward counts, so an empty player with id 0 still returns true.
		 return getEmptyPlayerID() > -1; 
	}
	
	public String playerInfoLocation() { return playerInfoLocation; }
	public boolean shortContinentLabels() { return shortContinentLabels; }
	
	/**
	 * Writes the board's static data plus the live game state into a ".luxsave" file. Current
	 * owners and armies are stored as each country's initial values, so reloading with `savedGame`
	 * set restores the board as it stands now. Player entries, their cards, and turn state follow
	 * the board data.
	 */
	public boolean saveGame(GameControllerAbstract control, String filename) {
		String[] boardRequired = new String[] { "version", "width", "height" };
		String[] boardOptional = new String[] { "theme", "author", "email", "webpage", "title", "description", "shortContinentLabels", "playerInfoLocation", "armySet", "emptyPlayerID" };
		String[] continentRequired = new String[] { "bonus" };
		String[] continentOptional = new String[] { "color", "continentname", "labellocation" };
		String[] countryRequired = new String[] { "id", "adjoining" };
		String[] countryOptional = new String[] { "name", "armylocation" };
		String[] lineOptional = new String[] { "color", "width", "above" };

		StringBuffer result = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<luxboard>\n");
		for (int i = 0; i < boardRequired.length; i++) {
			result.append("<" + boardRequired[i] + ">" + XMLTool.extract(boardRequired[i], contents) + "</" + boardRequired[i] + ">\n");
		}
		for (int i = 0; i < boardOptional.length; i++) {
			String temp = XMLTool.extract(boardOptional[i], contents);
			if (temp != null) {
				result.append("<" + boardOptional[i] + ">" + temp + "</" + boardOptional[i] + ">\n");
			}
		}
		
		String continentXML;
		for (int cont = 0; (continentXML = XMLTool.extract("continent", contents, cont)) != null; cont++)  {
			result.append("<continent>\n");
			for (int i = 0; i < continentRequired.length; i++) {
				result.append("\t<" + continentRequired[i] + ">" + XMLTool.extract(continentRequired[i], continentXML) + "</" + continentRequired[i] + ">\n");
			}
			for (int i = 0; i < continentOptional.length; i++) {
				String temp = XMLTool.extract(continentOptional[i], continentXML);
				if (temp != null) {
					result.append("\t<" + continentOptional[i] + ">" + temp + "</" + continentOptional[i] + ">\n");
				}
			}

			String countryXML;
			for (int c = 0; (countryXML = XMLTool.extract("country", continentXML, c)) != null; c++) {
				result.append("\t<country>\n");
				for (int i = 0; i < countryRequired.length; i++) {
					result.append("\t\t<" + countryRequired[i] + ">" + XMLTool.extract(countryRequired[i], countryXML) + "</" + countryRequired[i] + ">\n");
				}
				for (int i = 0; i < countryOptional.length; i++) {
					String temp = XMLTool.extract(countryOptional[i], countryXML);
					if (temp != null) {
						result.append("\t\t<" + countryOptional[i] + ">" + temp + "</" + countryOptional[i] + ">\n");
					}
				}
				
				// Write the current owner and armies as this country's initial values
				int countryCode = Integer.parseInt(XMLTool.extract("id", countryXML));
				result.append("\t\t<initialOwner>" + control.world.countries[countryCode].getOwner() + "</initialOwner>\n");
				result.append("\t\t<initialArmies>" + control.world.countries[countryCode].getArmies() + "</initialArmies>\n");
		
				String poly;
				for (int s = 0; (poly = XMLTool.extract("polygon", countryXML, s)) != null; s++) {
					result.append("\t\t<polygon>");
					result.append(poly);
					result.append("</polygon>\n");
				}

				result.append("\t</country>\n");
			}
			result.append("</continent>\n");
		}

		String lineXML;
		for (int h = 0; (lineXML = XMLTool.extract("line", contents, h)) != null; h++)  {
			result.append("<line>");
			// Line contents are copied as they are, unlike `saveResized`, which keeps only
			// selected tags.
			result.append(lineXML);
			result.append("</line>\n");
		}
		result.append("\n\n");

				
		// Player names decide the count; the type and color arrays are read with the same index.
		int numPlayers = control.ops.playerNames.length;
		for (int i = 0; i < numPlayers; i ++) {
			result.append("<player><name>"); 
			result.append(control.ops.playerNames[i]);
			result.append("</name><type>");
			result.append(control.ops.playerTypes[i]);
			result.append("</type><color>");
			result.append(control.ops.colorPassString[i]);
			result.append("</color></player>\n");
			
			// Output all the cards for Player i in the world object
			result.append("<playerCards>");
			Card[] cards = control.world.getPlayerCards(i);
			for (int c = 0; c < cards.length; c++) {
				result.append("<cardString>");
				result.append(cards[c].toString());
				result.append("</cardString>");
			}
			result.append("</playerCards>\n\n");
		}


		// game round
		result.append("<gameRound>"); result.append(control.world.gameRound); result.append("</gameRound>\n");

		// card sequence
		result.append("<CardsObject>"); result.append(control.ops.cardSequence.toString()); result.append("</CardsObject>\n");

		// continent sequence
		result.append("<ContinentObject>"); result.append(control.ops.continentSequence.toString()); result.append("</ContinentObject>\n");

		// turn phase
		result.append("<turnPhase>"); result.append(control.world.turnPhase); result.append("</turnPhase>\n");

		// flux armies
		result.append("<fluxArmies>"); result.append(control.getFluxArmies()); result.append("</fluxArmies>\n");

		// took over a country this round?
		result.append("<tookOverACountry>"); result.append(control.world.tookOverACountry()); result.append("</tookOverACountry>\n");

		// user selected country
		result.append("<userSelectedCountry>"); result.append(control.world.userSelectedCountry); result.append("</userSelectedCountry>\n");

		// who's the currentPlayer
		result.append("<currentPlayer>"); result.append(control.world.currentPlayer); result.append("</currentPlayer>\n");

		// attacked to
		if (control.world.turnPhase == 22) {
			result.append("<userAttackedTo>");
			result.append(control.world.userAttackedTo);
			result.append("</userAttackedTo>\n");
		}

		// moveable armies of every country
		if (control.world.turnPhase == 3) {
			result.append("<ma>");
			for (int i = 0; i < control.world.countries.length; i++) {
				if (i > 0) result.append(",");
				result.append(control.world.countries[i].getMoveableArmies());
			}
			result.append("</ma>\n");
		}

		result.append("</luxboard>\n");

		// Adds ".luxsave" when missing. Any existing file of that name is replaced only once the
		// new save has been written whole beside it. Returns false when the save failed.
		if (!filename.endsWith(".luxsave")) { filename += ".luxsave"; }
		(new File(DesktopTool.savedGameDir())).mkdirs();
		File file = new File(DesktopTool.savedGameDir() + filename);
		File temp = new File(file.getPath() + ".tmp");
		SS.debug("Saving game to " + DesktopTool.savedGameDir() + filename);

		try {
			PrintWriter out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(temp), "UTF-8")));
			out.print(result);
			out.close();
			// `PrintWriter` hides write errors, so `checkError` is what turns a failed write into
			// an exception before the move.
			if (out.checkError()) { throw new IOException("could not write " + temp); }
			Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			return true;
		} catch (Throwable e) {
			System.out.println("Lux -> error in BoardFile.saveGame().");
			e.printStackTrace();
			// On failure the partial temp file is removed and any earlier save with that name is
			// left as it was.
			temp.delete();
			return false;
		}
	}

	/**
	 * -1 means not yet read; after the first call the computed index is cached for this object.
	 */
	private int armySetMemory = -1;
	public int armySet() {
		// Maps each known set name to a fixed index from 1 to 8; a missing tag or an unknown name
		// gives 0.
		if (armySetMemory == -1) {
			String armySetString = XMLTool.extract("armySet", contents); // an optional element
			if (armySetString == null) { armySetMemory = 0; } // and the default index is 0
	 		else if ("Ancient".equals(armySetString)) { armySetMemory = 1; }
			else if ("Ancient-Oriental".equals(armySetString)) { armySetMemory = 2; }
			else if ("None".equals(armySetString)) { armySetMemory = 3; }

			else if ("Pre-Modern".equals(armySetString)) { armySetMemory = 4; }
			else if ("Colonial".equals(armySetString)) { armySetMemory = 5; }

			else if ("Medieval".equals(armySetString)) { armySetMemory = 6; }
			else if ("Space Ships".equals(armySetString)) { armySetMemory = 7; }
			else if ("Future Mech".equals(armySetString)) { armySetMemory = 8; }
			
			else { armySetMemory = 0; } // default
		}
		return armySetMemory; 
	}

	/**
	 * Read from `contents` on each call, unlike the cached fields filled by `load`.
	 */
	public String title() { return XMLTool.extract("title", contents); }
    
    /**
     * Rewrites the file in place with every "&" escaped, so calling it on an already escaped file
     * escapes it again.
     */
    public static void sanitizeBadXMLFile(String path) throws Exception {
        SS.debug("sanitizeBadXMLFile: " + path);
        String content = FileTool.fileToString(path);
        content = sanitizeBadXML(content);
        FileTool.stringToFile(content, path);
    }
    
    /**
     * Every "&" is escaped, including ones that already start an entity. For example, "&amp;"
     * becomes "&amp;amp;", so running this twice escapes twice.
     */
    public static String sanitizeBadXML(String content) throws Exception {
        return content.replaceAll("&", "&amp;"); 
    }

	/**
	 * Level 0 leaves the board untouched. Otherwise the current `contents` are fed to a
	 * `Biohazard` generator with a random seed below 1000000, and the result replaces `contents`.
	 * If reading the result fails, the error is printed and the old `contents` and `filename`
	 * stay.
	 */
	public void biohazard(int biohazardLevel) {
		if (biohazardLevel == 0) return;

		SS.debug("Applying biohazard effect " + biohazardLevel + ". this=" + this);

		StringWriter resultBuffer = new StringWriter();
		PrintWriter out = new PrintWriter(resultBuffer);
	
		Biohazard biogen = new Biohazard();
		// Generate the altered board onto the provided output stream

		biogen.generate(out, "Biogen", new Random().nextInt(1000000), 
			new MapLoader(null), contents, 
			biohazardLevel);

		// Closing flushes the generator's output into the buffer before it is read back.
		try { out.close(); } catch (Exception e) {}

		try {
			createFromReader(new BufferedReader(new StringReader(resultBuffer.toString())));
			filename = "biohazardGenerated.luxb"; // name attached to generated map
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
}
