/*
 * Loads translated UI strings from resource bundles and looks them up through a chain of
 * fallbacks. A locale's bundle comes from a .properties file in the Locales resource folder,
 * trying the full locale and then the language alone, and otherwise from the classpath. Lookups
 * use the bundle that loadBundle or setLocale stored. A key missing there is retried without a
 * trailing colon or period, or returned as-is if numeric or an ignore key. Otherwise it is looked
 * up in English and finally returned unchanged. translateTokens and getEditorString reuse this
 * lookup.
 */
package com.sellaza.tools;

import com.sellaza.widgets.SSOptionPane;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class Translator
{
  private static ResourceBundle messages;
  private static ResourceBundle englishMessages;
  private static Locale loadedLocale;

  private static String bundleName = "LuxBundle";


  public static void loadBundle(String bundleNameToLoad)
  {
    bundleName = bundleNameToLoad;
    // Initialises the bundle from the Preferences
    setLocale(Prefs.get("locale", null));
  }


  public static void setLocale(String localeString)
  {
    // A null string, as when no locale is stored, selects the JVM default locale.
    if (localeString == null)
    {
      setLocale(Locale.getDefault());
    }
    else
    {
      // Splits at the first underscore: "pt_BR" becomes language "pt" with country "BR", while
      // "fr" becomes a language-only locale.
      int underscorePosition = localeString.indexOf('_');
      if (underscorePosition == -1)
      {
        setLocale(new Locale(localeString));
      }
      else
      {
        setLocale(new Locale(localeString.substring(0, underscorePosition), localeString.substring(underscorePosition + 1)));
      }
    }
  }

  public static void setLocale(Locale locale)
  {
    System.out.println("Translator: Loading locale: " + locale);

    try
    {
			// getting bundle from file if file exists
			messages = getBundle(bundleName, locale);


      loadedLocale = locale;
      // Caches the English bundle whenever English itself is loaded, so the English fallback in
      // getString does not load it again.
      if (locale.equals(Locale.ENGLISH)) englishMessages = messages;
      try
      {
        // Also makes this locale the JVM default for other locale-sensitive code.
        Locale.setDefault(locale);
      }
      catch (Exception e)
      {
        System.out.println("  -> failed to set the default system locale");
      }
    }
    catch (Exception e)
    {
      // English is the last resort: if it fails as well, the user is told and the process exits.
      // Any other failing locale falls back to English by recursion.
      if (locale.equals(Locale.ENGLISH))
      {
        SSOptionPane.showMessageDialog("ERROR: Could not load the ResourceBundle.\n\nIf the application is being run from inside a folder with an exclamation mark (!) in its name then please move it and try again.");
        System.out.println("  -> locale failed: " + e);
        Thread.dumpStack();
        System.exit(0);
      }
      else
      {
        System.out.println("  -> locale failed: " + e);
        setLocale(Locale.ENGLISH);
      }
    }
  }

  public static String getString(String key, String inLocale)
  {
    try
    {
      // Parsed like setLocale's string. A null or unloadable locale, or a missing key, ends in the
      // handler, which repeats the lookup in the current bundle with its fallbacks.
      int underscorePosition = inLocale.indexOf('_');
      Locale desiredLocale;
      if (underscorePosition == -1)
      {
        desiredLocale = new Locale(inLocale);
      }
      else
      {
        desiredLocale = new Locale(inLocale.substring(0, underscorePosition), inLocale.substring(underscorePosition + 1));
      }

			ResourceBundle desiredBundle = getBundle(bundleName, desiredLocale);

      return desiredBundle.getString(key);
    }
    catch (Exception e)
    {
      return getString(key);
    }
  }

  public static String getString(String key)
  {
    return getString(key, messages);
  }



  // Strings that we don't need translations for.
  private static String[] ignoreKeys = new String[]{"5,5,5", "5,5,5...", "Item"};

  public static String getString(String key, ResourceBundle bundle)
  {
    try
    {
      return bundle.getString(key);
    }
    catch (Exception e)
    {
      if ("".equals(key))
      {
        return "";
      }

      // Trailing punctuation is peeled off and restored: a missing "Name:" is looked up as "Name"
      // and returned with ":" appended, recursing once for each trailing colon or period.
      if (key.endsWith(":")) { return getString(StringTool.stripLastChar(key), bundle) + ":"; }
      if (key.endsWith(".")) { return getString(StringTool.stripLastChar(key), bundle) + "."; }
      try
      {
        // Keys that parse as numbers, such as "3.5", need no translation and come back unchanged.
        Float.parseFloat(key);
        return key;
      }
      catch (Exception f)
      {
      }

      // Make sure it wasn't one of the ignore keys
      for (int i = 0; i < ignoreKeys.length; i++)
      {
        if (key.equals(ignoreKeys[i]))
        {
          System.out.println("IgnoreKey: " + key);
          return key;
        }
      }

      // It isn't one of the special keys so warn we can't find it
      System.out.println("Translator: no match for key: " + key);
      // The English bundle is loaded the first time a key is missing; if English lacks the key
      // too, the key itself is returned.
      if (englishMessages == null) englishMessages = getBundle(bundleName, Locale.ENGLISH);
      try
      {
        return englishMessages.getString(key);
      }
      catch(Exception g)
      {
        return key;
      }
    }
  }


  // Map Editor Messages

  private static ResourceBundle messagesEditor;
  private static ResourceBundle englishMessagesEditor;

  public static Locale getLocale()
  {
    return loadedLocale;
  }

  public static String getEditorString(String key)
  {
    // Loaded once, for the locale current at first use, and kept afterwards. A missing translation
    // falls back to the English editor bundle, and lookups then pass through the same fallback
    // chain as getString.
    if (messagesEditor == null)
    {
      try
      {
				messagesEditor = getBundle("MapEditorBundle", getLocale());
      }
      catch (MissingResourceException e)
      {
        System.out.println("No translated MapEditor strings found for locale " + getLocale() + ". Will use English instead.");
        messagesEditor = getBundle("MapEditorBundle", Locale.ENGLISH);
      }
    }

    return getString(key, messagesEditor);
  }

  /**
   * Replaces each :key: span with its translation and keeps the text around it: "Hello :name:
   * there" becomes "Hello " + getString("name") + " there". A space between the colons means no
   * token, so "a: b:c" is copied as it is. An unpaired colon is copied along with the rest of the
   * text.
   */
  public static String translateTokens(String input)
  {
    StringBuffer result = new StringBuffer(input.length());
    int positionCount = 0;
    int nextPosition = 0;

    while (positionCount < input.length())
    {
      nextPosition = input.indexOf(':', positionCount);
      int endPosition = input.indexOf(':', nextPosition + 1);

      if (nextPosition == -1 || endPosition == -1)
      {
        result.append(input.substring(positionCount));
        positionCount = input.length();
      }
      else
      {
        int spacePosition = input.indexOf(' ', nextPosition);
        if (spacePosition != -1 && spacePosition < endPosition)
        {
          result.append(input.substring(positionCount, nextPosition + 1));
          positionCount = nextPosition + 1;
        }
        else
        {
          result.append(input.substring(positionCount, nextPosition));
          result.append(getString(input.substring(nextPosition + 1, endPosition)));
          positionCount = endPosition + 1;
        }
      }
    }

    return result.toString();
  }


	public static ResourceBundle getBundle(String bundleName, Locale locale)
	{
		// For locale pt_BR this tries bundleName_pt_BR.properties, then bundleName_pt.properties,
		// and only then ResourceBundle.getBundle, which throws MissingResourceException when
		// nothing matches.
		File file = new File(DesktopTool.modernResourcesLocation() + "Locales" + File.separator + bundleName +
			"_" + locale + ".properties");
		if (file.exists())
		{
			return getBundleFromFile(file);
		}
		file = new File(DesktopTool.modernResourcesLocation() + "Locales" + File.separator + bundleName +
			"_" + locale.getLanguage() + ".properties");
		if (file.exists())
		{
			return getBundleFromFile(file);
		}

		return ResourceBundle.getBundle(bundleName, locale);
	}


	public static ResourceBundle getBundleFromFile(File file)
	{
		try
		{
			// main filestream
			try (BufferedInputStream fis = new BufferedInputStream(new FileInputStream(file)))
			{
				// returning
				return new PropertyResourceBundle(fis);
			}
		}
		catch (Exception e)
		{
			SS.debug("Translator.getBundleFromFile(" + file + ") FAILED");
		}
		// A file that exists but cannot be read gives null after a debug line, and getBundle
		// passes that null to its callers.
		return null;
	}
}
