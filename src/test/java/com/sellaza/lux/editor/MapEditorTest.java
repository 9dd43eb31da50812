/*
 * Drives MapEditor through its own methods, synthetic mouse and key events, and its menu items,
 * all on the Swing event thread via invokeAndWait. openEditor skips the tests when there is no
 * display. It then starts a daemon thread that disposes any showing JDialog, so the message box
 * each save shows can't block, and builds the editor on a proxy SSApplicationGUI. closeEditor
 * stops that thread and kills the editor. The tests cover a saved board loading into a headless
 * game, undo and redo of a drawn shape, undo of a delete, and a resize there and back.
 */
package com.sellaza.lux.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sellaza.lux.GameControllerHeadless;
import com.sellaza.lux.LuxOptions;
import com.sellaza.lux.LuxWorld;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.ExtraLine;
import com.sellaza.tools.PrefsCache;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSApplicationGUI;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.GeneralPath;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

/**
 * The map editor in its own window: a map saved by the editor is played by the game, and undo/redo
 * walks the editor's command history. The editor is a window, so these need a display (xvfb-run).
 */
public class MapEditorTest
{
	private MapEditor ed;
	/**
	 * Lives from openEditor to closeEditor and is interrupted there.
	 */
	private Thread dialogCloser;

	@Before
	public void openEditor() throws Exception
	{
		// An assumption, not an assertion: with no display the test is reported as skipped, and ed
		// and dialogCloser stay null.
		Assume.assumeFalse("the map editor needs a display", GraphicsEnvironment.isHeadless());
		Translator.loadBundle("LuxBundle");
		// The editor reports each save in a message box; close any that appear.
		dialogCloser = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					// Disposal is posted to the event thread, because Swing windows are changed
					// there and not from this polling thread.
					for (final Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing()) SwingUtilities.invokeLater(new Runnable() { public void run() { w.dispose(); } });
					// An interrupt during the sleep ends the thread, and one between sleeps is
					// caught by the while test.
					try { Thread.sleep(100); } catch (InterruptedException e) { return; }
				}
			}
		};
		// A daemon thread can't keep the JVM running if closeEditor is never reached.
		dialogCloser.setDaemon(true);
		dialogCloser.start();
		// invokeAndWait returns only after ed is set, so every test sees a built editor.
		SwingUtilities.invokeAndWait(new Runnable() { public void run() { ed = new MapEditor(appGUI()); } });
	}

	@After
	public void closeEditor() throws Exception
	{
		// Both are null-checked because a skipped openEditor leaves them unset.
		if (dialogCloser != null) dialogCloser.interrupt();
		if (ed != null) SwingUtilities.invokeAndWait(new Runnable() { public void run() { ed.kill(); } });
	}

	@Test(timeout = 30000)
	public void savedMapLoadsIntoTheGame() throws Exception
	{
		// nanoTime gives each run a map name of its own, so a board saved by an earlier run isn't
		// reused.
		final String mapName = "EditorTestMap" + System.nanoTime();
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			// createContinent returns the continent's index, which addSquare hands on. The second
			// argument is the bonus the game reports below, 4 and 2.
			int north = ed.createContinent("North", 4, null, null);
			int south = ed.createContinent("South", 2, null, null);
			// Codes 0, 1 and 2 become the country indices the game is checked with. Alpha and Beta
			// share North, and Gamma is in South.
			addSquare(0, "Alpha", 20, 20, north);
			addSquare(1, "Beta", 120, 20, north);
			addSquare(2, "Gamma", 20, 120, south);
			// Each link is added in both directions. Beta and Gamma get no link, which the false
			// canGoto check relies on.
			ed.addAdjoining(0, 1); ed.addAdjoining(1, 0);
			ed.addAdjoining(0, 2); ed.addAdjoining(2, 0);
			ed.saveBoardWithFilename(mapName);
		}});
		// The editor writes a saved board into the support folder's Boards/Saved, as name plus
		// .luxb.
		File saved = new File(DesktopTool.supportFolderPath() + "Boards" + File.separator + "Saved" + File.separator + mapName + ".luxb");
		assertTrue(saved.exists());

		PrefsCache.superfast = true;
		LuxOptions ops = new LuxOptions();
		ops.takeValues(new String[] { "BoringAgent", "BoringAgent", "BoringAgent" },
		               new String[] { "a", "b", "c" },
		               new String[] { "1/0/0", "0/1/0", "0/0/1" },
		               new boolean[] { false, false, false },
		               mapName);
		GameControllerHeadless control = new GameControllerHeadless(ops, true, null);
		try
		{
			// doneCreation is enough here: the board's countries and continents are read, and play
			// itself isn't awaited.
			while (!control.doneCreation)
				Thread.sleep(20);
			LuxWorld world = control.world;
			assertEquals(3, world.countries.length);
			assertEquals("Alpha", world.countries[0].getName());
			assertEquals("Gamma", world.countries[2].getName());
			assertTrue(world.countries[0].canGoto(1) && world.countries[1].canGoto(0) && world.countries[2].canGoto(0));
			assertFalse(world.countries[1].canGoto(2));
			assertEquals(world.countries[0].getContinent(), world.countries[1].getContinent());
			assertNotEquals(world.countries[0].getContinent(), world.countries[2].getContinent());
			assertEquals(4, world.getContinentBonus(world.countries[0].getContinent()));
			assertEquals(2, world.getContinentBonus(world.countries[2].getContinent()));
		}
		finally
		{
			// Runs even when an assertion fails, so no game thread or saved board outlives the
			// test.
			control.kill();
			saved.delete();
		}
	}

	@Test(timeout = 20000)
	public void undoThenRedoGivesBackTheSameShapes() throws Exception
	{
		final List<String> seen = new ArrayList<String>();
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			// Three left clicks place the three points of a new shape, and space closes it as a
			// triangle.
			click(50, 50); click(150, 50); click(100, 140);
			key(KeyEvent.VK_SPACE);
			// The XML of all shapes is taken after closing and again after undo then redo, so redo
			// must rebuild exactly what undo took away.
			seen.add(shapesXML());
			menu("UndoLastAction");
			menu("RedoLastAction");
			seen.add(shapesXML());
			// The next click starts a new country; it does not add to the closed one.
			click(300, 300);
		}});
		// There are two shapes: the restored triangle with its three points, and the one begun by
		// the last click.
		assertEquals(seen.get(0), seen.get(1));
		assertEquals(2, ed.shapes.size());
		assertEquals(3, ((CountryShape) ed.shapes.get(0)).pointCount());
	}

	@Test(timeout = 20000)
	public void undoingADeleteGivesTheCountryBackItsNeighbours() throws Exception
	{
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			int cont = ed.createContinent("All", 3, null, null);
			addSquare(0, "Alpha", 20, 20, cont);
			addSquare(1, "Beta", 120, 20, cont);
			addSquare(2, "Gamma", 20, 120, cont);
			// Alpha adjoins Beta and Gamma, each link added one way. The right click at (60,60)
			// falls inside Alpha's square, which spans (20,20) to (100,100).
			ed.addAdjoining(0, 1); ed.addAdjoining(0, 2);
			// A right click in draw mode deletes the country under it.
			ed.mousePressed(new MouseEvent(ed, MouseEvent.MOUSE_PRESSED, 0, 0, 60, 60, 1, false, MouseEvent.BUTTON3));
			// Undoing the delete must bring back Alpha's adjoinings as well as its shape.
			menu("UndoLastAction");
		}});
		CountryShape alpha = null, beta = null, gamma = null;
		// Shapes are matched by name, so the test doesn't depend on their order after the undo.
		for (int i = 0; i < ed.shapes.size(); i++) {
			CountryShape c = (CountryShape) ed.shapes.get(i);
			if (c.getName().equals("Alpha")) alpha = c; else if (c.getName().equals("Beta")) beta = c; else gamma = c;
		}
		assertTrue(alpha.adjoins(beta) && alpha.adjoins(gamma));
	}

	@Test(timeout = 20000)
	public void resizeLargerThenSmallerKeepsTheLinesWhereTheyWere() throws Exception
	{
		// A vertical line at x = 395, running from y = 480 to y = 30.
		final ExtraLine line = new ExtraLine(new Point(395, 480), new Point(395, 30), 3, null, false);
		SwingUtilities.invokeAndWait(new Runnable() { public void run() {
			ed.addLine(line, false);
			// What Map > Resize Larger and Resize Smaller do.
			ed.resizeMap(1.1);
			ed.resizeMap(1 / 1.1);
		}});
		// Point coordinates are ints, so a delta of 1 allows for the rounding in each scaling.
		assertEquals(395, line.from().x, 1);
		assertEquals(480, line.from().y, 1);
		assertEquals(30, line.to().y, 1);
	}

	private String shapesXML()
	{
		StringBuffer xml = new StringBuffer();
		// getXML(500) is called the same way for every shape, so the joined string can be compared
		// between two states.
		for (int i = 0; i < ed.shapes.size(); i++) xml.append(((CountryShape) ed.shapes.get(i)).getXML(500));
		return xml.toString();
	}

	private void click(int x, int y)
	{
		// Press and release at the same point with button 1, which is what the editor receives
		// from a real click.
		MouseEvent e = new MouseEvent(ed, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1);
		ed.mousePressed(e);
		ed.mouseReleased(new MouseEvent(ed, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	private void key(int code)
	{
		// Only KEY_PRESSED is sent, with no key character, so the editor must act on the key code.
		ed.keyPressed(new KeyEvent(ed, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	/** Clicks the editor's own menu item with the given editor string key. */
	private void menu(String key)
	{
		// The menu bar is reached through the frame that holds the editor. Items are matched by
		// their translated text, so that text must equal the item's label.
		JMenuBar bar = ((JFrame) SwingUtilities.getWindowAncestor(ed)).getJMenuBar();
		String text = Translator.getEditorString(key);
		for (int m = 0; m < bar.getMenuCount(); m++)
			for (Component c : bar.getMenu(m).getMenuComponents())
				if (c instanceof JMenuItem && text.equals(((JMenuItem) c).getText())) { ((JMenuItem) c).doClick(); return; }
		// Reached when no item has that text, which fails the test and names the text.
		throw new AssertionError("no menu item " + text);
	}

	private void addSquare(int code, String name, int x, int y, int continent)
	{
		// The outline is drawn twice: as corner points in a raw List and as a closed GeneralPath,
		// both tracing the same 80 by 80 square.
		List points = new Vector();
		GeneralPath path = new GeneralPath();
		path.moveTo(x, y);
		points.add(new Point(x, y));
		int[][] corners = { { x + 80, y }, { x + 80, y + 80 }, { x, y + 80 } };
		for (int[] c : corners) { path.lineTo(c[0], c[1]); points.add(new Point(c[0], c[1])); }
		path.closePath();
		// The centre (x+40, y+40) is passed as an "x,y" string.
		ed.addCountryToContinent(code, name, path, points, (x + 40) + "," + (y + 40), "" + code, "1", continent, null, null, null);
	}

	/** The program's menus are not under test: the editor gets empty ones. */
	private static SSApplicationGUI appGUI()
	{
		// Each proxied method returns a fresh JMenu or JMenuBar when that is its return type, and
		// null for everything else.
		return (SSApplicationGUI) Proxy.newProxyInstance(SSApplicationGUI.class.getClassLoader(), new Class[] { SSApplicationGUI.class },
			(proxy, method, args) -> method.getReturnType() == JMenu.class ? new JMenu() : method.getReturnType() == JMenuBar.class ? new JMenuBar() : null);
	}
}
