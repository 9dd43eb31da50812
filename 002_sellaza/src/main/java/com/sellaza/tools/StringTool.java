package com.sellaza.tools;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Small string helpers: number capture, path and file name trimming, XML escaping, line wrapping
 * and time formatting.
 */
public class StringTool {

	/**
	 * The number made of the digits at the very end of the string, so "-shuffle2" gives 2 and
	 * "-bio12" gives 12. Without trailing digits (or with a null string) the result is -1.
	 */
	public static int captureTrailingNumbers(String s) {
		if (s == null)
			return -1;
		int start = s.length();
		while (start > 0 && Character.isDigit(s.charAt(start - 1)))
			start--;
		if (start == s.length())
			return -1;
		try {
			return Integer.parseInt(s.substring(start));
		}
		catch (NumberFormatException e) {
			// Too many digits for an int
			return -1;
		}
	}

	/**
	 * The string without the digits at its end: "Biohazard12" gives "Biohazard".
	 */
	public static String stripTrailingNumbers(String s) {
		int end = s.length();
		while (end > 0 && Character.isDigit(s.charAt(end - 1)))
			end--;
		return s.substring(0, end);
	}

	/**
	 * The number of lines, counting "\n" separators: "a" is 1 line and "a\nb" is 2.
	 */
	public static int countLines(String s) {
		if (s == null)
			return 0;
		int lines = 1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == '\n')
				lines++;
		return lines;
	}

	/** Spaces become %20, for use inside a URL. */
	public static String encodeSpaces(String s) {
		return s.replaceAll(" ", "%20");
	}

	public static String fileToString(String filename) {
		return FileTool.fileToString(filename);
	}

	/**
	 * The longest start shared by every string of the list, compared without regard to case and
	 * returned in the case of the first string. An empty list gives "".
	 */
	public static String getCommonStart(List strings) {
		if (strings == null || strings.size() == 0)
			return "";
		String common = strings.get(0).toString();
		for (int i = 1; i < strings.size(); i++) {
			String other = strings.get(i).toString();
			int n = 0;
			while (n < common.length() && n < other.length()
					&& Character.toLowerCase(common.charAt(n)) == Character.toLowerCase(other.charAt(n)))
				n++;
			common = common.substring(0, n);
		}
		return common;
	}

	/** The part before the '/' of a ratio such as "2/6", as a number (2). */
	public static int getNumerator(String ratio) {
		return Integer.parseInt(ratio.substring(0, ratio.indexOf('/')).trim());
	}

	/** The part after the '/' of a ratio such as "2/6", as a number (6). */
	public static int getDenominator(String ratio) {
		return Integer.parseInt(ratio.substring(ratio.indexOf('/') + 1).trim());
	}

	/**
	 * Everything after the last '/' or '\' of the path, so "a/b/Foo.class" gives "Foo.class".
	 */
	public static String getFilenameFromPath(String path) {
		int cut = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(cut + 1);
	}

	/** Drops a ".gz" ending, if there is one. */
	public static String stripGzip(String filename) {
		if (filename.endsWith(".gz"))
			return filename.substring(0, filename.length() - 3);
		return filename;
	}

	public static String stripLastChar(String s) {
		return s.substring(0, s.length() - 1);
	}

	/**
	 * Drops the last '.' and what follows it, so "Map.luxb" gives "Map". A name without a dot is
	 * returned as it is.
	 */
	public static String stripLastDotWord(String s) {
		int dot = s.lastIndexOf('.');
		if (dot == -1)
			return s;
		return s.substring(0, dot);
	}

	/** The string with all its spaces taken out. */
	public static String stripSpaces(String s) {
		return s.replaceAll(" ", "");
	}

	/**
	 * A duration in milliseconds as h:mm:ss, or m:ss under an hour. Negative durations count as 0.
	 */
	public static String timeFormat(long millis) {
		long totalSeconds = Math.max(0, millis / 1000);
		long hours = totalSeconds / 3600;
		long minutes = (totalSeconds / 60) % 60;
		long seconds = totalSeconds % 60;
		StringBuffer result = new StringBuffer();
		if (hours > 0) {
			result.append(hours).append(":");
			if (minutes < 10)
				result.append("0");
		}
		result.append(minutes).append(":");
		if (seconds < 10)
			result.append("0");
		result.append(seconds);
		return result.toString();
	}

	/** The tokens of s between any of the delimiter characters. */
	public static String[] tokenize(String s, String delimiters) {
		StringTokenizer tok = new StringTokenizer(s, delimiters);
		String[] result = new String[tok.countTokens()];
		for (int i = 0; i < result.length; i++)
			result[i] = tok.nextToken();
		return result;
	}

	public static String underscoreToSpace(String s) {
		return s.replace('_', ' ');
	}

	public static String wrapLines(String text, int lineLength) {
		return wrapLines(text, lineLength, false);
	}

	/**
	 * For dialog messages, which may be any object: a String is wrapped, anything else (such as a
	 * component) is returned as it is.
	 */
	public static Object wrapLines(Object message, int lineLength) {
		if (message instanceof String)
			return wrapLines((String) message, lineLength, false);
		return message;
	}

	public static Object wrapLines(Object message, int lineLength, boolean html) {
		if (message instanceof String)
			return wrapLines((String) message, lineLength, html);
		return message;
	}

	/**
	 * Breaks lines longer than lineLength at the last space before the limit (a word longer than the
	 * limit stays whole). Existing line breaks are kept. With html set the result is an html
	 * string with <br> breaks, for labels that do not show "\n".
	 */
	public static String wrapLines(String text, int lineLength, boolean html) {
		if (text == null)
			return null;
		List lines = new ArrayList();
		String[] paragraphs = text.split("\n", -1);
		for (int p = 0; p < paragraphs.length; p++) {
			String rest = paragraphs[p];
			while (rest.length() > lineLength) {
				int cut = rest.lastIndexOf(' ', lineLength);
				if (cut <= 0) {
					cut = rest.indexOf(' ', lineLength);
					if (cut == -1)
						break;
				}
				lines.add(rest.substring(0, cut));
				rest = rest.substring(cut + 1);
			}
			lines.add(rest);
		}

		StringBuffer result = new StringBuffer();
		if (html)
			result.append("<html>");
		for (int i = 0; i < lines.size(); i++) {
			if (i > 0)
				result.append(html ? "<br>" : "\n");
			String line = (String) lines.get(i);
			result.append(html ? xmlSafe(line) : line);
		}
		if (html)
			result.append("</html>");
		return result.toString();
	}

	/**
	 * Escapes the characters XML gives a meaning to, so the text can sit in an element or a quoted
	 * attribute. xmlSafeReverse undoes it. Null stays null.
	 */
	public static String xmlSafe(String s) {
		if (s == null)
			return null;
		StringBuffer result = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append("&quot;"); break;
				case '\'': result.append("&apos;"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}

	public static String xmlSafeReverse(String s) {
		if (s == null)
			return null;
		// &amp; goes last, so "&amp;lt;" comes back as "&lt;" and not as "<".
		return s.replaceAll("&lt;", "<").replaceAll("&gt;", ">").replaceAll("&quot;", "\"")
				.replaceAll("&apos;", "'").replaceAll("&amp;", "&");
	}

	/**
	 * Whether two IPv4 addresses share their first three numbers (the same /24 network), as two
	 * machines on one home or office network do.
	 */
	public static boolean sameSubnet(String address1, String address2) {
		if (address1 == null || address2 == null)
			return false;
		String[] a = tokenize(address1, ".");
		String[] b = tokenize(address2, ".");
		if (a.length != 4 || b.length != 4)
			return false;
		for (int i = 0; i < 3; i++)
			if (!a[i].equals(b[i]))
				return false;
		return true;
	}

	/**
	 * Line number lineNumber of the text, counting from 1, without its line break. A number past the
	 * end throws.
	 */
	public static String getLine(String text, int lineNumber) {
		String[] lines = text.split("\r?\n");
		return lines[lineNumber - 1];
	}

	/**
	 * The text without its empty or all-blank lines, joined by "\n" with no break at the end.
	 */
	public static String stripBlankLines(String text) {
		String[] lines = text.split("\r?\n");
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].trim().length() == 0)
				continue;
			if (result.length() > 0)
				result.append("\n");
			result.append(lines[i]);
		}
		return result.toString();
	}
}
