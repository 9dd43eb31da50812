package com.sellaza.tools;

import java.io.File;
import java.net.URLDecoder;

import net.roydesign.mac.MRJAdapter;

/**
 * Finds the support, resource and jar locations. initDesktopTool supplies the name and bundle
 * resource, and supportFolderPath falls back to its own name if none was set.
 */
public class DesktopTool {
	
	private static String applicationName;
	private static String knownBundleResource;

	private static boolean headless;
	
	public static void initDesktopTool(String applicationName_Set, String knownBundleResource_Set, boolean headless_set) {
		applicationName = applicationName_Set;
		knownBundleResource = knownBundleResource_Set;
		headless = headless_set;
	}

	// On Windows this strips the trailing "Support" folder name and separator from the support folder path.
	public static String supportFolderPathExecutableSafe() {
		if (SS.isWindows) {
			String testPath = supportFolderPath();
			// Removes 8 characters, "Support" plus its separator, e.g. "C:\Games\X\Support\"
			// becomes "C:\Games\X\".
			testPath = testPath.substring(0, testPath.length() - 8);
			return testPath;
		}
		else
			return supportFolderPath();
	}

	// supportFolderMemory caches an answer to avoid this method complaining about failed attempts every time.
	private static String supportFolderMemory;

	/**
	 * On the Mac this is always the home Application Support path. Elsewhere the answer is worked
	 * out once and cached, and a candidate counts only if it holds a "Themes" folder. Candidates
	 * are tried in order: next to the jar, the working directory, C: and F: Program Files, then
	 * home Library; failing all of them, the working directory is used with a warning.
	 */
	public static String supportFolderPath() {
		if (applicationName == null)
			applicationName = "Lux";

		if (SS.isMacintosh) {
			return System.getProperty("user.home") + "/Library/Application Support/" + applicationName + "/";
		}
		else {// Running on a basic system
			String jarPath;

			// Don't re-run this code, if its already been figured out
			if (supportFolderMemory == null) {

				try {
					jarPath = DesktopTool.jarLocation();

					if (SS.isWindows) {
						// Get rid of the jar name
						String jarDir = jarPath.substring(1, jarPath.lastIndexOf('/') + 1);

						// Decode the URL escapes, keeping any literal '+' as it is
						jarDir = URLDecoder.decode(jarDir.replace("+", "%2B"), "UTF-8");

						// URL separators become Windows path separators
						jarDir = jarDir.replaceAll("/", "\\\\");

						supportFolderMemory = jarDir + "Support" + File.separator;
					}
					else {
						// This keeps no trailing slash, e.g. "/opt/x/x.jar" becomes "/opt/x", and
						// then "/opt/x/Support/".
						String jarDir = jarPath.substring(0, jarPath.lastIndexOf('/'));// Get rid of the jar name
						jarDir = URLDecoder.decode(jarDir.replace("+", "%2B"), "UTF-8");
						supportFolderMemory = jarDir + File.separator + "Support" + File.separator;
					}

				}
				catch (Exception e) {
				}

				// Sanity check
				File supportFolder = new File(supportFolderMemory + "Themes");
				// If the jar path could not be parsed, supportFolderMemory is still null, so this
				// looks at a relative "nullThemes" and the fallbacks take over.
				if (!supportFolder.exists()) {
					// Try a Support folder in the working directory
					String testPath = System.getProperty("user.dir") + File.separator + "Support" + File.separator;
					supportFolder = new File(testPath + "Themes");
					if (supportFolder.exists()) {
						// We found it!
						supportFolderMemory = testPath;
					}
					else {
						// Try the Program Files folder on drive C:
						testPath = "C:" + File.separator + "Program Files" + File.separator + applicationName + File.separator + "Support" + File.separator;
						supportFolder = new File(testPath + "Themes");
						if (supportFolder.exists()) {
							// We found it!
							supportFolderMemory = testPath;
						}
						else {
							// Try the Program Files folder on drive F:
							testPath = "F:" + File.separator + "Program Files" + File.separator + applicationName + File.separator + "Support" + File.separator;
							supportFolder = new File(testPath + "Themes");
							if (supportFolder.exists()) {
								// We found it!
								supportFolderMemory = testPath;
							}
							else {
								// Try the Mac-style Application Support folder in the user's home
								testPath = System.getProperty("user.home") + File.separator + "Library" + File.separator
										+ "Application Support" + File.separator + applicationName + File.separator;
								supportFolder = new File(testPath + "Themes");
								if (supportFolder.exists()) {
									// We found it!
									supportFolderMemory = testPath;
								}
								else {
									// Alert that something bad is happening
									supportFolderMemory = System.getProperty("user.dir") + File.separator + "Support" + File.separator;
									System.out.println("ALERT! " + applicationName + " has failed to find its 'Support' folder. "
											+ "Normally this folder should be where you installed " + applicationName + ". "
											+ "Perhaps your installation is screwed up? Or you are running on a system that "
											+ applicationName + " hasn't been tested on? " + applicationName
											+ " is going to go ahead and use '" + supportFolderMemory + "' as its Support folder. "
											+ "This will likely mean that you will not have any maps, themes, or other plugins. "
											+ "You will also probably not be able to register " + applicationName + ". "
											+ "Please contact help@support.example to obtain assistance.");
								}
							}
						}
					}
				}
			}

		}

		return supportFolderMemory;
	}

	/**
	 * Gives the "Java" folder beside the known bundle resource. Catching Throwable also covers
	 * Errors raised by the bundle lookup. When headless or on failure, it guesses by cutting 11
	 * characters off the jar path. On other systems it returns null.
	 */
	public static String modernResourcesLocation() {
		if (SS.isMacintosh) {
			if (!headless) {
				try {
					File knownResource = MRJAdapter.getBundleResource(knownBundleResource);
					return knownResource.getParent() + File.separator + "Java" + File.separator;
				}
				catch (Throwable e) {}
			}
			System.out.println("DesktopTool OSX is guessing about bundleResourcesLocation(): "
							+ jarLocation().substring(0, jarLocation().length() - 11));
			return jarLocation().substring(0, jarLocation().length() - 11);
		}
		else {
			return null;
		}
	}

	/**
	 * Here only Exceptions fall back to the 16-character guess. On other systems the result is the
	 * install folder, the support path before its last "<sep>Support", plus "docs". With no
	 * "Support" in the path this becomes "<sep>docs<sep>".
	 */
	public static String bundleResourcesLocation() {

		if (SS.isMacintosh) {
			if (!headless) {
				try {
					File knownResource = MRJAdapter.getBundleResource(knownBundleResource);

					return knownResource.getParent() + File.separator;
				}
				catch (Exception e) {
					System.out.println("DesktopTool OSX is guessing about bundleResourcesLocation(): "
									+ jarLocation().substring(0, jarLocation().length() - 16));
				}
			}
			// Guess the location relative to the jar
			return jarLocation().substring(0, jarLocation().length() - 16);
		}
		else {
			String support = supportFolderPath();

			int pos = support.lastIndexOf(File.separator + "Support");
			String installFolder = "";
			if (pos != -1)
				installFolder = support.substring(0, pos);
			return installFolder + File.separator + "docs" + File.separator;
		}
	}

	/**
	 * For a class inside a jar, getResource gives e.g.
	 * "jar:file:/a/x.jar!/com/.../DesktopTool.class", and this returns "/a/x.jar", still
	 * URL-encoded (so %20 remains). Outside a jar there is no '!' and substring throws.
	 */
	public static String jarLocation() {
		String fullClassName = DesktopTool.class.getName();
		String smallName = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);

		String classLocation = DesktopTool.class.getResource(smallName + ".class").toString();

		// Chop something from the left, and something from the right
		classLocation = classLocation.substring("jar:file:".length(), classLocation.lastIndexOf('!'));

		return classLocation;
	}

	public static String savedGameDir() {
		return supportFolderPath() + "SavedGames" + File.separator;
	}


}
