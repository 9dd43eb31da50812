package com.sellaza.lux.gui;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.Translator;

import java.io.File;

import org.junit.Test;

/**
 * Every page the code names is there: the licence windows' pages on the classpath, looked up as
 * the windows do, the Help pages in the folder UpdateController and VoxGUI open, and the Radio
 * menu's script.
 */
public class HelpPagesTest
{
	@Test
	public void everyPageTheCodeNamesResolves()
	{
		String[] windowPages = { "marketing_online.html", "marketing_plugins.html", "nag_init.html", "nag_closing.html", "shareware_over.html" };
		for (int i = 0; i < windowPages.length; i++)
			assertNotNull(windowPages[i], MarketingScreen.class.getResource("/" + Translator.getString(windowPages[i])));

		String[] helpPages = { "rules.html", "shortcuts.html", "preferences.html", "hosting.html", "changelog.html",
				"Castle_Vox_Instructions.html", "Castle_Vox_Shortcuts.html" };
		for (int i = 0; i < helpPages.length; i++)
			assertTrue(helpPages[i], new File(DesktopTool.bundleResourcesLocation() + Translator.getString(helpPages[i])).isFile());

		assertTrue(new File(DesktopTool.supportFolderPath() + "linuxradio.sh").canExecute());
	}
}
