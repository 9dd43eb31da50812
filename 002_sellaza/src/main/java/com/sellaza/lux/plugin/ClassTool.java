package com.sellaza.lux.plugin;

import com.sellaza.lux.SSClassLoader;
import com.sellaza.tools.StringTool;

public class ClassTool {
	
	/**
	 * Given the path of a class file in a plugin directory, this will return the version of that plugin.
	 */
	public static float getVersionOfClass(String path) {
		String className = StringTool.getFilenameFromPath(path);
		
		// Drop the 6-character ".class" suffix so the name matches the loaded plugin's name, e.g.
		// "Foo.class" becomes "Foo".
		if (className.endsWith(".class"))
			className = className.substring(0, className.length() - 6);
		
		// The plugin type comes only from the path, and "Agents" is checked before
		// "MapGenerators"; any other path gives 1.0.
		if (path.indexOf("Agents") != -1) {
			return SSClassLoader.getAgentNamed(className).version();
		}
		if (path.indexOf("MapGenerators") != -1) {
			return SSClassLoader.getMapGeneratorNamed(className).version();
		}
		System.out.println("ClassTool.getVersionOfClass(" + path
				+ ") found an unknown plugin type. Will return 1.0");
		return 1.0f;
	}
}
