package com.sellaza.vox;

import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.vox.agent.VoxAgent;
import com.sellaza.widgets.SSOptionPane;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

public class SSClassLoaderVox extends ClassLoader
{
    public static VoxAgent getVoxAgentNamed(String name) {
        SSClassLoaderVox loader = new SSClassLoaderVox( DesktopTool.supportFolderPath() + "Agents");
        try {
            Class agentClass = loader.loadClass( name );
            VoxAgent instance = (VoxAgent)agentClass.newInstance();
            return instance;
        } catch (UnsupportedClassVersionError versionx) {
            System.out.println("SSClassLoaderVox.getVoxAgentNamed("+name+") failed on versioning.");
            SSOptionPane.showMessageDialog(
            "'" + name + "' " +  Translator.getString("javaUpdateText") + " " + Translator.getString(SS.isMacintosh ? "javaUpdateInstructionsMac" : "javaUpdateInstructionsOther"),
            Translator.getString("javaUpdateTitle"));
            return null;
        } catch (Throwable t) {
            System.out.println("SSClassLoaderVox.getVoxAgentNamed("+name+") failed.");
            t.printStackTrace();
            return null;
        }
    }
    
    private static Hashtable classes = new Hashtable();
    private char classNameReplacementChar;
    private String[] resourcesDirs;

    public SSClassLoaderVox(String resourcesDir) {
        resourcesDirs = new String[] { resourcesDir };
    }

    public SSClassLoaderVox(String[] resourcesDirsNew) {
        resourcesDirs = resourcesDirsNew;
    }

    public Class loadClass(String className) throws ClassNotFoundException {
        return(loadClass(className, true));
    }

    public synchronized Class loadClass(String className, boolean resolveIt)
        throws ClassNotFoundException {
        Class result;
        byte[] classBytes;
        classBytes = loadClassBytes(className);
        if (classBytes == null) {
            result = (Class)classes.get(className);
            if (result != null) {
                return result;
            } else {
                try {
                    result = super.findSystemClass(className);
                    return result;
                } catch (ClassNotFoundException e) {
                    try {
                        result = super.findSystemClass("com.sellaza.vox.agent." + className);
                        return result;
                    } catch (ClassNotFoundException e1) {
                    }
                }
            }
        }
        if (classBytes == null) {
            throw new ClassNotFoundException("ClassNotFoundException: " +
                                             className);
        }
        result = defineClass(null, classBytes, 0, classBytes.length);
        if (result == null) {
            throw new ClassFormatError("ClassFormatError: " + className);
        }
        if (resolveIt) {
            resolveClass(result);
        }
        classes.put(className, result);
        return result;
    }

    public void setClassNameReplacementChar(char replacement) {
        classNameReplacementChar = replacement;
    }

    protected byte[] loadClassBytes(String className) {
        byte classBytes[] = null;
        className = formatClassName(className);
        for (int i=0; i < resourcesDirs.length; i++) {
            String fileName = resourcesDirs[i] + File.separator + className;
            try {
                FileInputStream inStream = new FileInputStream(fileName);
                classBytes = new byte[inStream.available()];
                inStream.read(classBytes);
                inStream.close();
                return classBytes;
            } catch (Exception e) {
            }
        }
        return null;
    }

    protected String formatClassName(String className) {
        if (classNameReplacementChar == '\u0000') {
            className = className.replace('.', '/') + ".class";
        }
        else {
            className = className.replace('.', classNameReplacementChar) + ".class";
        }
        return className;
    }
}
