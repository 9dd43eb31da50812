package com.sellaza.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists, counts and deletes the files of one folder by their name. Folders inside are not
 * entered, and a missing folder counts as empty.
 */
public class DirectoryTool {

	/**
	 * The names of the files ending in suffix, with the suffix cut off, so a folder holding
	 * "Angry.class" gives "Angry" for the suffix ".class".
	 */
	public static String[] listFilesWithSuffix(String folderPath, String suffix) {
		File[] files = new File(folderPath).listFiles();
		if (files == null)
			return new String[0];
		List names = new ArrayList();
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isFile() && name.endsWith(suffix))
				names.add(name.substring(0, name.length() - suffix.length()));
		}
		return (String[]) names.toArray(new String[names.size()]);
	}

	public static int countFilesWithPrefixAndSuffix(String folderPath, String prefix, String suffix) {
		File[] files = new File(folderPath).listFiles();
		if (files == null)
			return 0;
		int count = 0;
		for (int i = 0; i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isFile() && name.startsWith(prefix) && name.endsWith(suffix))
				count++;
		}
		return count;
	}

	public static void deleteFilesWithSuffix(File folder, String suffix) {
		File[] files = folder.listFiles();
		if (files == null)
			return;
		for (int i = 0; i < files.length; i++) {
			if (files[i].isFile() && files[i].getName().endsWith(suffix)) {
				if (!files[i].delete())
					SS.debug("DirectoryTool could not delete " + files[i]);
			}
		}
	}
}
