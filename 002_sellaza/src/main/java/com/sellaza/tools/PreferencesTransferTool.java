package com.sellaza.tools;

import com.sellaza.lux.LuxWorld;

import java.io.FileNotFoundException;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads a Mac plist and stores each <key> text, paired with the text of the element after it, into
 * Prefs as a string.
 */
public class PreferencesTransferTool extends DefaultHandler {
	
	boolean nextValueIsKey;
	String savedKey;
	StringBuffer buffer;
	
	public static void transferPreferencesForIdentifier(String id) {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();

			// Don't resolve external entities or load external DTDs
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			// Create a JAXP SAXParser
			SAXParser saxParser = spf.newSAXParser();

			// Get the encapsulated SAX XMLReader
			XMLReader parser = saxParser.getXMLReader();

			// Set the ContentHandler of the XMLReader
			PreferencesTransferTool handler = new PreferencesTransferTool();

			parser.setContentHandler(handler);

			
			// Tell the XMLReader to parse the XML document
			parser.parse(System.getProperty("user.home") + "/Library/Preferences/" + id);
		}
		catch (FileNotFoundException e) {
			System.out.println(" -> There was no OSX prefs file found to import");
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) throws Exception {
		// Until a node is set Prefs drops every put, so point it at the node the game reads.
		Prefs.setPackageClassAndNode(LuxWorld.class, "Preferences");
		transferPreferencesForIdentifier("com.sellaza.lux.plist");
	}


	

	// ===========================================================
	// SAX DocumentHandler methods
	// ===========================================================

	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes att)
			throws SAXException {
		if ("key".equals(qualifiedName))
			nextValueIsKey = true;
		else
			nextValueIsKey = false;

		// Reset on every start tag, so only the innermost element's text survives.
		buffer = new StringBuffer(); // clear the buffer because this is
		// the start of a new element
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		// Each chunk is trimmed, so spaces where a parser splits text are lost.
		String value = new String(ch, start, length).trim();

		buffer.append(value);
	}

	/**
	 * Every non-key end tag stores under the last key. Empty elements like <true/> store "", and
	 * container ends such as </dict> store the last key again.
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
if (nextValueIsKey)
	savedKey = buffer.toString();
else {
	Prefs.put(savedKey,buffer.toString());
	SS.debug("PreferencesTransferTool: " + savedKey + " = " + buffer);
}
	}

	private int indent = 0;

	private void printIndent() {
		for (int i = 0; i < indent; i++)
			System.out.print("    ");
	}
}
