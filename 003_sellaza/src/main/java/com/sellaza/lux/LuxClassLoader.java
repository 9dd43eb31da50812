/*
 * Loads plug-in classes by name and hands back map generator and agent instances. A lookup tries
 * four places in order: a static cache shared by every loader, the system classpath, the system
 * classpath under the com.sellaza.lux.agent package, and finally .class files in the loader's
 * search directories. Only classes defined from those files go into the cache, keyed by the
 * requested name, so later requests from any instance get the same Class. Each static factory
 * builds a loader over one directory under the base path, creates an instance with the no-argument
 * constructor and returns null on any failure, showing a dialog when the class file version is
 * unsupported.
 */
package com.sellaza.lux;

import com.sellaza.lux.agent.LuxAgent;
import com.sellaza.tools.AppPaths;
import com.sellaza.tools.Platform;
import com.sellaza.tools.Strings;
import com.sellaza.ui.Dialogs;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

/**
 * The SSClassLoader can look in multiple paths for classes. Good for plug-in extensions.
 */
public class LuxClassLoader extends ClassLoader {
    /**
     * Static, so it is shared by all instances whatever their search paths. Only file-defined
     * classes are stored here; system classes are looked up again on every call.
     */
    private static Hashtable classCache = new Hashtable();
    /**
     * Left at '\0', this means '/' is used when building class file paths.
     */
    private char pathSeparator;
    private String[] searchPaths;

    /**
     * A class that loads but does not implement LuxMapGenerator makes the cast fail; the Throwable
     * handler catches that and returns null.
     */
    public static LuxMapGenerator loadMapGenerator(String name) {
        LuxClassLoader loader = new LuxClassLoader(AppPaths.getBaseDirectory() + "MapGenerators");
        Class klass;
        try {
            klass = loader.loadClass(name);
            return (LuxMapGenerator)klass.newInstance();
        } catch (UnsupportedClassVersionError uncv) {
            System.out.println("SSClassLoader.getMapGeneratorNamed(" + name + ") failed on versioning.");
            Dialogs.showMessage("'" + name + "' " + Strings.lookup("javaUpdateText") + " " +
                    Strings.lookup(Platform.isMac ? "javaUpdateInstructionsMac" : "javaUpdateInstructionsOther"),
                    Strings.lookup("javaUpdateTitle"));
            return null;
        } catch (Throwable t) {
            System.out.println("SSClassLoader.getMapGeneratorNamed(" + name + ") failed.");
            t.printStackTrace();
            return null;
        }
    }
    
    /**
     * Works like loadMapGenerator, but searches the Agents directory and casts to LuxAgent.
     */
    public static LuxAgent loadAgent(String name) {
        LuxClassLoader loader = new LuxClassLoader(AppPaths.getBaseDirectory() + "Agents");
        Class klass;
        try {
            klass = loader.loadClass(name);
            return (LuxAgent)klass.newInstance();
        } catch (UnsupportedClassVersionError uncv) {
            System.out.println("SSClassLoader.getAgentNamed(" + name + ") failed on versioning.");
            Dialogs.showMessage("'" + name + "' " + Strings.lookup("javaUpdateText") + " " +
                    Strings.lookup(Platform.isMac ? "javaUpdateInstructionsMac" : "javaUpdateInstructionsOther"),
                    Strings.lookup("javaUpdateTitle"));
            return null;
        } catch (Throwable t) {
            System.out.println("SSClassLoader.getAgentNamed(" + name + ") failed.");
            t.printStackTrace();
            return null;
        }
    }

    
    public LuxClassLoader(String dir) {
        searchPaths = new String[1];
        searchPaths[0] = dir;
    }

    /**
     * The directories are searched in array order.
     */
    public LuxClassLoader( String[] dirs ) {
        searchPaths = dirs;
    }

    @Override
    public Class loadClass(String name) throws ClassNotFoundException {
        // The one-argument form always resolves the class.
        return loadClass(name, true);
    }

    @Override
    public synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Is it in the cache already?
        Class result = (Class)classCache.get(name);    
        if (result != null) {
            return result;        
        }
        else {
            // Is it in the system classpath?
            try {
                result = super.findSystemClass(name);
                return result;
            } catch (ClassNotFoundException e) {
                // Not there either. Is it in a class in the Agents package?
                try {
                    // This lets bare names resolve: "Foo" is tried as "Foo" and then as
                    // "com.sellaza.lux.agent.Foo".
                    result = super.findSystemClass("com.sellaza.lux.agent." + name);
                    return result;                    
                } catch (ClassNotFoundException e2) {
                    // Finally look in our ClassLoader search paths.
                    byte[] classData = readClassBytes(name);
                    if (classData == null) {
                        throw new ClassNotFoundException();
                    }        
                    // With a null name, the class name is taken from the bytes themselves, but the
                    // cache key below is still the requested name.
                    result = defineClass(null, classData, 0, classData.length);
                    if (result == null) {
                        throw new ClassFormatError();
                    }
                    if (resolve) {
                        resolveClass(result);
                    }
                    classCache.put(name, result);
                    return result;
                }
            }
        }
        
    }

    public void setPathSeparator(char c) {
        pathSeparator = c;
    }
   // ============== All Protected Methods ================

    protected byte[] readClassBytes(String name) {
        String fileName = classFileName(name);
        for (int i = 0; i<searchPaths.length; i++) {
            String path = searchPaths[i] + File.separator + fileName;
            try {
                FileInputStream file = new FileInputStream(path);
                byte[] bytes = new byte[file.available()];
                file.read(bytes);
                file.close();
                return bytes;
            }
            catch (Exception e) {
                // try next path
            }
        }
        return null;
    }

    /**
     * For example, "pkg.Foo" becomes "pkg/Foo.class" by default, or "pkg\Foo.class" after
     * setPathSeparator('\\').
     */
    protected String classFileName(String name) {
        if (pathSeparator == '\0') {
            return name.replace('.','/') + ".class";
        }
        else {
            return name.replace('.',pathSeparator) + ".class";
        }
    }
}
