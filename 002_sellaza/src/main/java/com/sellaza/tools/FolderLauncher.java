/*
 * Opens a folder in the system file browser: explorer on Windows, or open wherever the mrj.version
 * property is set. On any other system it shows a dialog with the path instead. It returns true as
 * soon as the command is launched, without waiting for the result.
 */
package com.sellaza.tools;

import com.sellaza.widgets.SSOptionPane;

public class FolderLauncher {

	public static boolean openPath(String path) {

		try {
			String osname = System.getProperty("os.name").toLowerCase();

			if (osname.indexOf("windows") != -1) {
				// The path is wrapped in double quotes for explorer.
				String[] commands = { "explorer", '"' + path + '"' };
				Runtime.getRuntime().exec(commands);
				return true;
			}
			else if (System.getProperty("mrj.version") != null) {
				// OSX or another system that looks like OSX
				String[] commands = { "open", path };
				Runtime.getRuntime().exec(commands);
				return true;
			}
			else {
				// Drop through to error case...
				SSOptionPane.showMessageDialog("Lux's FolderLauncher does not know how to work on your system (" + osname
						+ "). The folder you want is located at '" + path + "'.");
			}
		}
		catch (Exception e) {
			// Drop through to error case...
			e.printStackTrace();
		}

		// This is reached both for an unknown system and after an exception. An unknown system
		// therefore shows two dialogs.
		SSOptionPane.showMessageDialog("Lux's FolderLauncher caught an error. The folder you want is located at '" + path + "'.");

		return false;
	}


}
