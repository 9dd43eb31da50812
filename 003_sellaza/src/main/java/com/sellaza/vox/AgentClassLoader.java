/*
 * Loads game AI agent classes from class files under the application library's Agents directory
 * and returns new instances of them. loadAgent makes a new loader for each call. loadClass tries
 * the class file in each search path first, defines it from those bytes and stores the result in a
 * cache shared by all instances. Only when no file is found does it fall back to that cache, the
 * system class path, and then the same name in the com.sellaza.vox.agent package.
 */
package com.sellaza.vox;

import com.sellaza.game.ai.AI;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

import com.sellaza.tools.AppPaths;
import com.sellaza.tools.AppUtils;
import com.sellaza.tools.Strings;
import com.sellaza.ui.Dialogs;

public class AgentClassLoader extends ClassLoader {
	
	/**
	 * Static, so a class defined through one loader instance can be found by later instances under
	 * the name that was requested.
	 */
	private static Hashtable classCache = new Hashtable();
	
    /**
     * Returns a new instance of the named class cast to AI, or null on any failure, so callers
     * must check for null. The class needs a public no-argument constructor for newInstance to
     * succeed.
     */
    public static AI loadAgent( String voxAgentName) {
            String agentPath = AppPaths.getAppLibPath() + "Agents";

            ClassLoader systemClassLoader = new AgentClassLoader(agentPath);
            Class ai;
            try {
                    ai = systemClassLoader.loadClass(voxAgentName);
                    return (AI) ai.newInstance();
            } catch( UnsupportedClassVersionError classVersionError ) {
                    System.out.println("SSClassLoaderVox.getVoxAgentNamed("+voxAgentName+") failed on versioning.");
                    String paragraph = "'"+voxAgentName+"' " + Strings.localize("javaUpdateText") + " ";
                    if ( AppUtils.isMac ) {
                        paragraph = paragraph + Strings.localize("javaUpdateInstructionsMac");
                    } else {
                        paragraph = paragraph + Strings.localize("javaUpdateInstructionsOther");
                    }
                    Dialogs.showMessage( paragraph, Strings.localize("javaUpdateTitle") );
                    return null;
            } catch( Throwable ex ) {
                    System.out.println("SSClassLoaderVox.getVoxAgentNamed("+voxAgentName+") failed.");
                    ex.printStackTrace();
                    return null;
            }
    }

    private String searchPaths[];
    private char separator = '\0';

    public AgentClassLoader(String newPath) {
            super();
            searchPaths = new String[] { newPath };
    }

    public AgentClassLoader(String newPaths[]) {
            super();
            searchPaths = newPaths;
    }

    @Override
	public Class loadClass(String className) throws ClassNotFoundException {
            return (loadClass(className, true));
    }

    @Override
	public synchronized Class loadClass(String className, boolean flag) throws ClassNotFoundException {
            // Bytes on disk take priority; the cache and system lookups are reached only when no
            // search path holds a file for this name.
            byte data[] = readClassBytes(className);
            if ( data == null ) {
                    Class loadedClass = (Class)classCache.get(className);
                    if ( loadedClass != null ) return loadedClass;
                    try {
                            return super.findSystemClass(className);
                    } catch ( ClassNotFoundException ex ) {
                            try {
                                    // Lets callers pass a bare class name for agents in the
                                    // application's own agent package.
                                    return super.findSystemClass("com.sellaza.vox.agent."+className);
                            } catch ( ClassNotFoundException ex2 ) {
                                    //just throw a new error at the end of the method.
                            }
                    }
            }

            if (data == null) {
                    throw new ClassNotFoundException("ClassNotFoundException: "
                                                     + className);
            }

            // A null name makes defineClass take the name from the class bytes themselves.
            Class retval = defineClass(null, data, 0, data.length);
            if (retval == null) {
                    throw new ClassFormatError("ClassFormatError: " + className);
            }

            if (flag) {
                    resolveClass(retval);
            }
            classCache.put(className, retval);
            return retval;
    }

    public void setSeparator(char separator) {
            this.separator = separator;
    }

    // loads a binary class file into a byte array.
    protected byte[] readClassBytes(String className) {
            String fileName = classFileName(className);

            int i = 0;
            // Paths are tried in array order, and the first file that opens and reads wins. Any
            // exception on one path moves on to the next, and null means none matched.
            while ( i < searchPaths.length ) {
                    String path = searchPaths[i] + File.separator + fileName;
                    try {
                            FileInputStream fileIn = new FileInputStream(path);
                            byte[] data = new byte[fileIn.available()];
                            fileIn.read(data);
                            fileIn.close();
                            return data;
                    } catch (Exception ex) {
                            i++;
                    }
            }
            return null;
    }


    // derives a classfile pathname for the JVM from the class name
    protected String classFileName(String className) {
            // With no separator set (the NUL default), "agents.Foo" gives "agents/Foo.class";
            // after setSeparator('\\') it gives "agents\\Foo.class". The result is then joined to
            // each search path with File.separator.
            if (separator == '\0') {
                    return (className.replace('.','/') + ".class");
            } else {
                    return (className.replace('.',separator) + ".class");
            }
    }
}
