/*
 * Loads plug-in classes for the game, either map generators or agents, from folders under the
 * desktop support folder, and creates instances of them. Each static factory builds a fresh loader
 * rooted at one folder and asks it for the class by name. The loader first tries the system class
 * path, then the same name inside the built-in agent package, and only then reads a .class file
 * from its directories. Classes defined from files go into a static table shared by every loader,
 * so a second request for the same name returns the class already defined.
 */
package com.sellaza.lux;

import com.sellaza.lux.agent.LuxAgent;
import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.SS;
import com.sellaza.tools.Translator;
import com.sellaza.widgets.SSOptionPane;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;

public class SSClassLoader extends ClassLoader
{
    /**
     * Returns null when the class cannot be found, cannot be instantiated or is not a
     * LuxMapGenerator, since the cast failure is also caught below.
     */
    public static LuxMapGenerator getMapGeneratorNamed( String name )
    {
        SSClassLoader loader = new SSClassLoader( DesktopTool.supportFolderPath() + "MapGenerators" );
        try
        {
            Class c = loader.loadClass( name );
            // newInstance needs an accessible no-argument constructor; anything else throws and
            // lands in the Throwable handler.
            LuxMapGenerator generator = (LuxMapGenerator) c.newInstance();
            return generator;
        }
        catch( UnsupportedClassVersionError versionError )
        {
            System.out.println( "SSClassLoader.getMapGeneratorNamed(" + name + ") failed on versioning." );
            SSOptionPane.showMessageDialog( "'" + name + "' " + Translator.getString( "javaUpdateText" ) + " " +
                                            Translator.getString( SS.isMacintosh ? "javaUpdateInstructionsMac" : "javaUpdateInstructionsOther" ),
                                            Translator.getString( "javaUpdateTitle" ) );

            return null;
        }
        catch( Throwable t )
        {
            System.out.println( "SSClassLoader.getMapGeneratorNamed(" + name + ") failed." );
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Works the same way as getMapGeneratorNamed, but searches the Agents folder and casts to
     * LuxAgent.
     */
    public static LuxAgent getAgentNamed( String name )
    {
        SSClassLoader loader = new SSClassLoader( DesktopTool.supportFolderPath() + "Agents" );
        try
        {
            Class c = loader.loadClass( name );
            LuxAgent agent = (LuxAgent) c.newInstance();
            return agent;
        }
        catch( UnsupportedClassVersionError versionError )
        {
            System.out.println( "SSClassLoader.getAgentNamed(" + name + ") failed on versioning." );
            SSOptionPane.showMessageDialog( "'" + name + "' " + Translator.getString( "javaUpdateText" ) + " " +
                                            Translator.getString( SS.isMacintosh ? "javaUpdateInstructionsMac" : "javaUpdateInstructionsOther" ),
                                            Translator.getString( "javaUpdateTitle" ) );

            return null;
        }
        catch( Throwable t )
        {
            System.out.println( "SSClassLoader.getAgentNamed(" + name + ") failed." );
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Maps a requested class name to the Class defined from file bytes; it is static, so the cache
     * is shared across all loader instances whatever their directories.
     */
    private static Hashtable classes = new Hashtable();

    private String[] resourcesDirs;
    /**
     * Left at the default '\0' unless setClassNameReplacementChar is called, which makes
     * formatClassName map dots to path separators.
     */
    private char classNameReplacementChar;


    /*****************
      Creates the classloader and defines the resource directory.
    *****************/
    public SSClassLoader( String resourcesDir )
    {
        resourcesDirs = new String[1];
        resourcesDirs[0] = resourcesDir;
    }

    /*****************
      Creates the classloader and defines the resource directories.
      The directories are searched in the order given.
    *****************/
    public SSClassLoader( String[] resourcesDirsNew )
    {
        resourcesDirs = resourcesDirsNew;
    }

    /**
     * Always asks for resolution, so classes loaded through this overload are linked before they
     * are returned.
     */
    public Class loadClass( String className ) throws ClassNotFoundException
    {
        return loadClass( className, true );
    }

    public synchronized Class loadClass( String className, boolean resolveIt ) throws ClassNotFoundException
    {
        Class result;
        byte  classBytes[];

        result = (Class)classes.get( className );
        if (result != null) return result;

        try
        {
            // Classes found on the system class path are returned without being stored in the
            // cache table.
            result = super.findSystemClass( className );
            return result;
        }
        catch( java.lang.ClassNotFoundException notFound )
        {
            // Try again with the full agent package address.
            try
            {
                // Lets a short name such as a built-in agent's simple class name resolve to the
                // class in the agent package.
                result = super.findSystemClass( "com.sellaza.lux.agent." + className );
                return result;
            }
            catch( java.lang.ClassNotFoundException notFound2 )
            {
                // Fall through to loading the class file from the resource directories.
            }

            classBytes = loadClassBytes( className );
            if( classBytes == null )
            {
                throw new ClassNotFoundException( );
            }
            // Passing null as the name lets the class take its name from the bytes, so the file's
            // declared name need not match the requested one.
            result = defineClass( null, classBytes, 0, classBytes.length );
            if( result == null )
            {
                throw new ClassFormatError( );
            }
            if( resolveIt )
            {
                resolveClass( result );
            }
            // Cached under the requested name, after resolution, so later lookups by that name
            // return before any file access.
            classes.put( className, result );
            return result;
        }
    }

    public void setClassNameReplacementChar( char replacement )
    {
        classNameReplacementChar = replacement;
    }

    /**
     * Directories are tried in order and the first file that opens and reads wins; any exception
     * moves on to the next directory, and null means no directory had the file.
     */
    protected byte[] loadClassBytes( String className )
    {
        className = formatClassName( className );
        for( int i = 0; i < resourcesDirs.length; i++ )
        {
            String fileName = resourcesDirs[i] + File.separator + className;
            try
            {
                FileInputStream inStream = new FileInputStream( fileName );
                byte[] result = new byte[inStream.available()];
                inStream.read( result );
                inStream.close();
                return result;
            }
            catch (Exception e)
            {
                // Not in this directory, try the next one.
            }
        }
        return null;
    }

    /**
     * For "maps.Tiny": the default gives "maps/Tiny.class", while a replacement char of '_' gives
     * "maps_Tiny.class".
     */
    protected String formatClassName( String className )
    {
        if( classNameReplacementChar == '\0' )
        {
            return className.replace( '.', '/' ) + ".class";
        }
        else
        {
            return className.replace( '.', classNameReplacementChar ) + ".class";
        }
    }
}
