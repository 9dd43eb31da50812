/*
 * Keeps one shared java.util.prefs node behind static typed getters and setters, so callers read
 * and write settings without holding a Preferences reference. setPackageClassAndNode binds the
 * node. Until it runs, every getter returns its default, every put and remove does nothing, and
 * keys returns an empty array. Writes reach the backing store only through sync or flush.
 */
package com.sellaza.tools;

import com.sellaza.widgets.SSApp;

import java.io.ByteArrayOutputStream;
import java.util.prefs.Preferences;

public class Prefs
{
  /**
   * Stays null until setPackageClassAndNode runs; the null checks in most methods depend on that.
   */
  public static Preferences prefs;

  ////////////////////////////////////////////////////////////////////////////////
  // Initialisation

  public static void setPackageClassAndNode(Class aClass, String node)
  {
    // The node path is the class's package node plus the given relative name, so the same class
    // and name reach the same stored settings for the current user.
    prefs = Preferences.userNodeForPackage(aClass).node(node);
    if (prefs == null)
    {
      System.out.println("Prefs: could not load the desired preferences node");
    }
  }


  ////////////////////////////////////////////////////////////////////////////////
  // String

  public static String get(String key)
  {
    // A missing key gives null here; the other one-argument getters default to false or 0 in the
    // same way.
    return get(key, null);
  }

  public static String get(String key, String def)
  {
    if (prefs == null)
    {
      return def;
    }
    return prefs.get(key, def);
  }

  ////////////////////////////////////////////////////////////////////////////////
  // Boolean

  public static boolean getBoolean(String key)
  {
    return getBoolean(key, false);
  }

  public static boolean getBoolean(String key, boolean def)
  {
    if (prefs == null)
    {
      return def;
    }
    return prefs.getBoolean(key, def);
  }


  ////////////////////////////////////////////////////////////////////////////////
  // Int

  public static int getInt(String key)
  {
    return getInt(key, 0);
  }

  public static int getInt(String key, int def)
  {
    if (prefs == null)
    {
      return def;
    }
    return prefs.getInt(key, def);
  }


  ////////////////////////////////////////////////////////////////////////////////
  // Float

  public static float getFloat(String key)
  {
    return getFloat(key, 0);
  }

  public static float getFloat(String key, float def)
  {
    if (prefs == null)
    {
      return def;
    }
    return prefs.getFloat(key, def);
  }


  ////////////////////////////////////////////////////////////////////////////////
  // Long

  public static long getLong(String key, long def)
  {
    if (prefs == null)
    {
      return def;
    }
    return prefs.getLong(key, def);
  }

  public static long getLong(String key)
  {
    return getLong(key, 0);
  }


  ////////////////////////////////////////////////////////////////////////////////
  // Set operations

  ///////////////////////
  // String

  public static void put(String key, String value)
  {
    if (prefs == null)
    {
      return;
    }
    prefs.put(key, value);
  }

  ///////////////////////
  // Boolean

  public static void putBoolean(String key, boolean value)
  {
    if (prefs == null)
    {
      return;
    }
    prefs.putBoolean(key, value);
  }


  ///////////////////////
  // Int

  public static void putInt(String key, int value)
  {
    if (prefs == null)
    {
      return;
    }
    prefs.putInt(key, value);
  }


  ///////////////////////
  // Float

  public static void putFloat(String key, float value)
  {
    if (prefs == null)
    {
      return;
    }
    prefs.putFloat(key, value);
  }

  ///////////////////////
  // Long


  public static void putLong(String key, long value)
  {
    if (prefs == null)
    {
      return;
    }
    prefs.putLong(key, value);
  }


  ////////////////////////////////////////////////////////////////////////////////
  // Other operations

  public static void remove(String key)
  {
    if (prefs == null)
    {
      return;
    }
    prefs.remove(key);
  }

  public static String[] keys()
  {
    if (prefs == null)
    {
      return new String[]{};
    }
    try
    {
      // keys() can throw BackingStoreException, or IllegalStateException for a removed node;
      // either one becomes an empty array after the stack trace.
      return prefs.keys();
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return new String[]{};
    }
  }


  public static void sync()
  {
    if (prefs == null)
    {
      return;
    }
    try
    {
      // flush pushes pending writes to the backing store, then sync reloads values changed there
      // by other processes, so the in-memory node matches the store.
      prefs.flush();
      prefs.sync();
    }
    catch (Throwable t)
    {
      System.out.println("Prefs -> Error synching the prefs");
      t.printStackTrace();
    }
  }


  public static String getUserKey()
  {
    // Only for this short name does the prefix matter. A stored code such as "de-12" is uppercased
    // to "DE-12" and returned because it starts with a listed prefix. Any other code, including an
    // empty one, returns the stored regName instead.
    if ("lux".equals(SSApp.shortNameLower()))
    {
      String code = Prefs.get("regCode", "").toUpperCase();
      if (!code.startsWith("DE-") &&
          !code.startsWith("MG-") &&
          !code.startsWith("IM-") &&
          !code.startsWith("R4-") &&
          !code.startsWith("R5-") &&
          !code.startsWith("R6-") &&
          !code.startsWith("R7-") &&
          !code.startsWith("R8-"))
      {
        return Prefs.get("regName", "");
      }
      return code;
    }
    else
    {
      // Every other application gets the raw stored code, not uppercased, or an empty string.
      return Prefs.get("regCode", "");
    }
  }

  /**
   * Works on whatever node is passed, not the shared one, and logs instead of throwing, so a null
   * node or a store failure only produces a debug line.
   */
  public static void flush(Preferences p)
  {
    try
    {
      p.flush();
    }
    catch (Exception e)
    {
      SS.debug(e + " while flushing a preferences node: " + p);
    }
  }


  public static String exportSubtree()
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // Preferences writes the subtree as an XML document in UTF-8, which is why the bytes are
      // decoded with that charset.
      prefs.exportSubtree(out);
      byte[] charData = out.toByteArray();
      return new String(charData, "UTF-8");
    }
    catch (Exception e)
    {
      // Any failure, including no node bound yet, returns the exception's text in place of the
      // XML.
      return e.toString();
    }
  }

}
