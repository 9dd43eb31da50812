package net.roydesign.mac;

import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for the Mac integration library MRJAdapter, which no registry serves.
 * Only the members this program calls: on a machine that is not a Mac the listeners are never
 * reached; here they are kept and never fired, and no bundle resource is found.
 */
public class MRJAdapter
{
	public static void addAboutListener(ActionListener listener)
	{
	}

	public static void addPreferencesListener(ActionListener listener)
	{
	}

	public static void addQuitApplicationListener(ActionListener listener)
	{
	}

	public static File getBundleResource(String name) throws FileNotFoundException
	{
		throw new FileNotFoundException("No application bundle outside Mac OS: " + name);
	}
}
