package com.sellaza.tools;

import java.util.List;

/**
 * Plain string lookups in the XML the program writes itself (board files, saved games and the
 * network messages). No parser is involved: elements are found by their tag text.
 *
 * An index counts occurrences from 0, so extract(tag, xml) is the same as extract(tag, xml, 0).
 * A missing element or attribute gives null.
 */
public class XMLTool {

	/** The text between the first "<tag>" and the "</tag>" after it. */
	public static String extract(String tag, String xml) {
		return extract(tag, xml, 0);
	}

	/**
	 * The text between the index'th "<tag>" and the "</tag>" that closes it. Elements of the same
	 * tag nested inside it are skipped over, so the closing tag that belongs to it is used.
	 */
	public static String extract(String tag, String xml, int index) {
		if (xml == null)
			return null;
		String open = "<" + tag + ">";
		int start = nthIndexOf(xml, open, index);
		if (start == -1)
			return null;
		int contentStart = start + open.length();
		int end = closingIndex(tag, xml, contentStart);
		if (end == -1)
			return null;
		return xml.substring(contentStart, end);
	}

	/** extract, read as a whole number. A missing element throws. */
	public static int extractInt(String tag, String xml) {
		return Integer.parseInt(extract(tag, xml).trim());
	}

	/** How many "<tag>" elements the text holds. */
	public static int count(String tag, String xml) {
		if (xml == null)
			return 0;
		String open = "<" + tag + ">";
		int result = 0;
		int at = xml.indexOf(open);
		while (at != -1) {
			result++;
			at = xml.indexOf(open, at + open.length());
		}
		return result;
	}

	/**
	 * The value of the first attribute name="value" in the text, or null. The name must stand on
	 * its own, so "id" does not match inside "continentID" or "userid".
	 */
	public static String extractAttribute(String name, String xml) {
		if (xml == null)
			return null;
		String key = name + "=\"";
		int at = xml.indexOf(key);
		while (at != -1) {
			if (at == 0 || Character.isWhitespace(xml.charAt(at - 1)) || xml.charAt(at - 1) == '<') {
				int valueStart = at + key.length();
				int valueEnd = xml.indexOf('"', valueStart);
				if (valueEnd == -1)
					return null;
				return xml.substring(valueStart, valueEnd);
			}
			at = xml.indexOf(key, at + 1);
		}
		return null;
	}

	/**
	 * The start tag of the index'th tag element, from "<tag" up to and including its '>', for
	 * elements that carry their data in attributes, such as <player id="1" name="x" />.
	 */
	public static String extractContained(String tag, String xml, int index) {
		if (xml == null)
			return null;
		int start = nthStartTag(tag, xml, index);
		if (start == -1)
			return null;
		int end = xml.indexOf('>', start);
		if (end == -1)
			return null;
		return xml.substring(start, end + 1);
	}

	/**
	 * The whole index'th tag element, start tag with its attributes included, up to and including
	 * its "</tag>". A self-closing element is returned as its start tag.
	 */
	public static String extractFull(String tag, String xml, int index) {
		if (xml == null)
			return null;
		int start = nthStartTag(tag, xml, index);
		if (start == -1)
			return null;
		int startEnd = xml.indexOf('>', start);
		if (startEnd == -1)
			return null;
		if (xml.charAt(startEnd - 1) == '/')
			return xml.substring(start, startEnd + 1);
		int end = closingIndex(tag, xml, startEnd + 1);
		if (end == -1)
			return null;
		return xml.substring(start, end + ("</" + tag + ">").length());
	}

	/**
	 * Each item's toStringXML inside <tag></tag>, all of it inside <taglist></taglist>. The
	 * items are read back with extract(tag, xml, i).
	 */
	public static String getListXML(List items, String tag) {
		StringBuffer result = new StringBuffer("<" + tag + "list>");
		for (int i = 0; i < items.size(); i++) {
			result.append("<" + tag + ">");
			result.append(((XMLSerializable) items.get(i)).toStringXML());
			result.append("</" + tag + ">");
		}
		result.append("</" + tag + "list>");
		return result.toString();
	}

	private static int nthIndexOf(String text, String part, int n) {
		int at = text.indexOf(part);
		for (int i = 0; i < n && at != -1; i++)
			at = text.indexOf(part, at + part.length());
		return at;
	}

	/** Where the index'th "<tag" followed by '>', '/' or white space begins, or -1. */
	private static int nthStartTag(String tag, String xml, int index) {
		String open = "<" + tag;
		int found = -1;
		int at = xml.indexOf(open);
		while (at != -1) {
			int after = at + open.length();
			if (after < xml.length()) {
				char c = xml.charAt(after);
				if (c == '>' || c == '/' || Character.isWhitespace(c)) {
					found++;
					if (found == index)
						return at;
				}
			}
			at = xml.indexOf(open, after);
		}
		return -1;
	}

	/** The index of the "</tag>" that closes an element whose content starts at from, or -1. */
	private static int closingIndex(String tag, String xml, int from) {
		String open = "<" + tag + ">";
		String close = "</" + tag + ">";
		int depth = 1;
		int at = from;
		while (true) {
			int nextClose = xml.indexOf(close, at);
			if (nextClose == -1)
				return -1;
			int nextOpen = xml.indexOf(open, at);
			if (nextOpen != -1 && nextOpen < nextClose) {
				depth++;
				at = nextOpen + open.length();
			}
			else {
				depth--;
				if (depth == 0)
					return nextClose;
				at = nextClose + close.length();
			}
		}
	}
}
