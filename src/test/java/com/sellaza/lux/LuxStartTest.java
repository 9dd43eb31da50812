package com.sellaza.lux;

import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The headless start, the way it is run from the command line: Lux.main in a process of its own,
 * agents only, until the game has a winner.
 */
public class LuxStartTest
{
	@Test
	public void headlessStartPlaysToAWinner() throws Exception
	{
		String output = playHeadless("Tiny");
		assertTrue(output, output.indexOf("Set the map to be Tiny") != -1);
	}

	/** A choice of the installed map generator (the build puts the program's own there). */
	@Test
	public void headlessStartPlaysAGeneratedMapToAWinner() throws Exception
	{
		String output = playHeadless("Small");
		assertTrue(output, output.indexOf("Set the map generator to be Small") != -1);
		assertTrue(output, output.indexOf("Boards" + File.separator + "Generated" + File.separator + "Small") != -1);
	}

	/** Returns what the game printed once it has a winner (or after 20 seconds). */
	private String playHeadless(String map) throws Exception
	{
		File prefs = Files.createTempDirectory("luxprefs").toFile();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		ProcessBuilder builder = new ProcessBuilder(java,
				"-Djava.awt.headless=true",
				"-Djava.util.prefs.userRoot=" + prefs.getAbsolutePath(),
				"-cp", System.getProperty("java.class.path"),
				"com.sellaza.lux.Lux", "-headless", "-superfast", "-map=" + map, "-agent=Pixie");
		builder.redirectErrorStream(true);
		final Process lux = builder.start();
		final StringBuffer output = new StringBuffer();
		Thread reader = new Thread() {
			public void run() {
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(lux.getInputStream(), "UTF-8"));
					String line;
					while ((line = in.readLine()) != null)
						output.append(line).append('\n');
				} catch (Exception e) {
				}
			}
		};
		reader.start();
		Pattern winner = Pattern.compile("^GameIsOver -> .+ is the winner$", Pattern.MULTILINE);
		try
		{
			long deadline = System.currentTimeMillis() + 20000;
			while (!winner.matcher(output).find() && lux.isAlive() && System.currentTimeMillis() < deadline)
				Thread.sleep(200);
		}
		finally
		{
			lux.destroyForcibly();
		}
		assertTrue(output.toString(), winner.matcher(output).find());
		return output.toString();
	}
}
