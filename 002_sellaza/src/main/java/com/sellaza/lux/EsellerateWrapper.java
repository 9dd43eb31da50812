/*
 * Decides whether a registration name and code pair is accepted. Blank or listed pairs are
 * rejected first. Codes with one of several three-character promo prefixes are rewritten into a
 * derived name and a "luxcode-" code, then checked again recursively. On platforms that are
 * neither Mac nor Windows, only a format check applies. Otherwise, codes with the expected prefix
 * and at least 20 characters go to an external validator process, with a second validator on some
 * platforms that is run only after its file size and header bytes match. Codes without the prefix
 * get one added and are checked again.
 */
package com.sellaza.lux;

import com.sellaza.tools.DesktopTool;
import com.sellaza.tools.SS;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * A simple class that can validate a crude Esellerate code string.
 */
public class EsellerateWrapper
{

    public static boolean validRegistration(String name, String code)
    {
        // All registrations with blank name or code fail.
        if( name == null || code == null )  return false;
        // Whitespace-only values count as blank.
        if( "".equals( name.trim() ) || "".equals( code.trim() )) return false;

        // Listed pairs are rejected before any rewriting, using the caller's own name and code.
        if( NaughtyList.contains(name,code) )  return false;

        //////////////////// Some less then perfect promo codes are accepted.
        if( code.toUpperCase().startsWith("DE-") )
        {
            // Layout after the prefix: six characters that become the name suffix, one skipped
            // separator at index 9, then the rest. For example "DE-abc123-XYZ" gives a fixed name
            // prefix plus "ABC123" and the code "luxcode-XYZ"; the caller's name is dropped.
            if( code.length() < 10 )  return false;  // Awww, missing that last number on the code.
            String randomDigits = code.substring(3, 9);
            String codeName = "MERSCOM" + randomDigits.toUpperCase();
            String properCode = "luxcode-" + code.toUpperCase().substring(10);
            return validRegistration( codeName, properCode );
        }
        // Same rewrite as above, each prefix mapping to a different fixed name prefix.
        if( code.toUpperCase().startsWith("MG-") )
        {
            if( code.length() < 10 )  return false;  // Awww, missing that last number on the code.
            String randomDigits = code.substring(3, 9);
            String codeName = "MANIFESTO" + randomDigits.toUpperCase();
            String properCode = "luxcode-" + code.toUpperCase().substring(10);
            return validRegistration( codeName, properCode );
        }
        if( code.toUpperCase().startsWith("IM-") )
        {
            if( code.length() < 10 )  return false;  // Awww, missing that last number on the code.
            String randomDigits = code.substring(3, 9);
            String codeName = "MACGAMESTORE" + randomDigits.toUpperCase();
            String properCode = "luxcode-" + code.toUpperCase().substring(10);
            return validRegistration( codeName, properCode );
        }
        if( code.toUpperCase().startsWith("R4-") )
        {
            if( code.length() < 10 )  return false;  // Awww, missing that last number on the code.
            String randomDigits = code.substring(3, 9);
            String codeName = "FUTURE4" + randomDigits.toUpperCase();
            String properCode = "luxcode-" + code.toUpperCase().substring(10);
            return validRegistration( codeName, properCode );
        }
        if( code.toUpperCase().startsWith("R5-") )
        {
            if( code.length() < 10 )  return false;  // Awww, missing that last number on the code.
            String randomDigits = code.substring(3, 9);
            String codeName = "OPENSPOT" + randomDigits.toUpperCase();
            String properCode = "luxcode-" + code.toUpperCase().substring(10);
            return validRegistration( codeName, properCode );
        }
        if( code.toUpperCase().startsWith("R6-") )
        {
            if( code.length() < 10 )  return false;  // Awww, missing that last number on the code.
            String randomDigits = code.substring(3, 9);
            String codeName = "FORWARD" + randomDigits.toUpperCase();
            String properCode = "luxcode-" + code.toUpperCase().substring(10);
            return validRegistration( codeName, properCode );
        }
        if( code.toUpperCase().startsWith("R7-") )
        {
            if( code.length() < 10 )  return false;  // Awww, missing that last number on the code.
            String randomDigits = code.substring(3, 9);
            String codeName = "WORMHOLE" + randomDigits.toUpperCase();
            String properCode = "luxcode-" + code.toUpperCase().substring(10);
            return validRegistration( codeName, properCode );
        }
        
        // When neither SS.isMacintosh nor SS.isWindows is set, only the format check decides. This
        // returns before the prefix-adding branch, so a code without the prefix is rejected here
        // instead of being retried.
        if( !SS.isMacintosh && !SS.isWindows )
        {
            // linux
            if( acceptLinuxCode(code) == true ) return true;
            else
            {
                printError();
                return false;
            }
        }

        /////////////////
        if( (code.startsWith("luxpack000") || code.startsWith("luxcode-")) && code.length() >= 20 )
        {
            // good.
            int    validateResult          = 0;
            // The validator path depends on SS.isMacintosh: the bundle resources folder in one
            // case, the support folder in the other.
            String location                = SS.isMacintosh ?              DesktopTool.bundleResourcesLocation() + "SSNetLib.mac" :
                                                                    DesktopTool.supportFolderPathExecutableSafe() + "SSNetLib.win";

            // First check with the bundled SSNetLib validator.
            try
            {
                // The name and code are passed as separate array elements, so spaces inside them
                // do not split the arguments.
                String[]      commands = new String[] { location, "SSNetLib initialize 5568", name, code };
                Process proc           = Runtime.getRuntime().exec(commands);
                BufferedReader in      = new BufferedReader(  new InputStreamReader( proc.getInputStream() ));
                String result;
                while((result = in.readLine()) != null)
                {
                    // Any output line containing the fixed marker marks success. Output is read
                    // until the stream ends, and exit codes are ignored.
                    if(result.indexOf("Initialized: 1394") != -1)
                    {
                        validateResult = 1394;
                    }
                }
            }catch( Throwable e)
            {
                printError();
                e.printStackTrace();
                return false;
            }
            // If the first validator accepts, the platform-specific second check is skipped.
            if( validateResult != 0 )
            {
                return true;
            }

            // If that failed, try again.
            if( SS.isMacintosh == false )
            {

                // Sanity check the exe before running it!
                // 1. Size must be 30K (30*1024 = 30720):
                try
                {
                    // The file must be exactly 30720 bytes, or it is not run.
                    File f = new File( DesktopTool.supportFolderPathExecutableSafe() + "init.exe" );
                    if( f.length() != 30720 )
                    {
                        printError();
                        return false;
                    }

                    // 2. Header bytes check.
                    int[]    verifyBuf = new int[] { 77, 90, -112, 0, 3, 0, 0, 0, 4, 0, 0, 0, -1, -1, 0, 0, -72, 0, 0, 0, 0, 0, 0, 0, 64, 0, 0, 0, 0, 0 };
                    // The first 30 bytes must match the table exactly; a short read fails as well.
                    byte[] buf      = new byte[verifyBuf.length];
                    FileInputStream in = new FileInputStream(f);
                    int numRead = in.read(buf);
                    if( numRead != verifyBuf.length )
                    {
                        System.out.println("" + numRead +","+verifyBuf.length );
                        printError();
                        return false;
                    }
                    for( int i = 0 ; i < verifyBuf.length ; i++ )
                    {
                        // Each byte is sign-extended when compared with an int, so the table holds
                        // signed values.
                        if( verifyBuf[i] != buf[i] )
                        {
                            System.out.println(""+i+": "+verifyBuf[i]+","+buf[i]);
                            printError();
                            return false;
                        }
                    }
                }catch(Throwable e)
                {
                    printError();
                    return false;
                }

                try
                {

                    String fullLocalPath = DesktopTool.supportFolderPathExecutableSafe();

                    // Run only after the size and header checks pass, with the name and code as
                    // its last two arguments.
                    String[]      commands = new String[] { fullLocalPath+"init.exe", "eSellSecretArgument",   name, code };
                    Process proc           = Runtime.getRuntime().exec(commands);
                    BufferedReader in      = new BufferedReader(  new InputStreamReader( proc.getInputStream() ));
                    String result;
                    String returnStart = "CPU:";
                    while((result = in.readLine()) != null)
                    {
                        if(result.toLowerCase().startsWith(returnStart.toLowerCase()) )
                        {
                            // The number after the case-insensitive "CPU:" prefix becomes the
                            // result. A non-numeric value throws, is caught below and rejects the
                            // code; a later matching line overwrites an earlier one.
                            validateResult = Integer.parseInt( result.substring(returnStart.length()) );
                        }
                    }
                }catch( Throwable e)
                {
                    printError();
                    return false;
                }
            }
            else
            {
                // Only the two Mac flags checked here get a second validator; any other Mac
                // rejects.
                if( SS.isMacintosh104 || SS.isMacintosh105 )
                {
                    // 1. Size must be 31260 bytes:
                    try
                    {
                        File f = new File( DesktopTool.bundleResourcesLocation() + "eSellValidate" );
                        // Same gate as the other platform: an exact size and a 28-byte header must
                        // match before the file is run.
                        if( f.length() != 31260 )
                        {
                            printError();
                            return false;
                        }

                        // 2. Header bytes check.
                        byte[]   verifyBuf = new byte[] { (byte)0xFE,(byte)0xED,(byte)0xFA,(byte)0xCE,0x0,0x0,0x0,0x12,0x0,0x0,0x0,0x0,0x0,0x0,0x0,0x2,0x0,0x0,0x0,0x34,0x0,0x0,0x1a,0x5c,0x0,0x0,0x0,(byte)0x95 };
                        byte[] buf         = new byte[verifyBuf.length];
                        FileInputStream in = new FileInputStream(f);
                        int numRead = in.read(buf);
                        if( numRead != verifyBuf.length )
                        {
                            printError();
                            return false;
                        }
                        for( int i = 0 ; i < verifyBuf.length ; i++ )
                        {
                            if( verifyBuf[i] != buf[i] )
                            {
                                printError();
                                return false;
                            }
                        }
                    }catch(Throwable e)
                    {
                        printError();
                        return false;
                    }

                    // size and header bytes check out alright. run it!
                    try 
                    {

                        String fullLocalPath = DesktopTool.bundleResourcesLocation();

                        String[]      commands = new String[] { fullLocalPath+"eSellValidate", "eSellSecretArgument",   name, code };
                        Process proc           = Runtime.getRuntime().exec(commands);
                        BufferedReader in      = new BufferedReader(  new InputStreamReader( proc.getInputStream() ));
                        String         result;
                        while((result = in.readLine()) != null)
                        {
                            if(result.startsWith("validateResult:") )
                            {
                                // 15 is the length of "validateResult:", so the parse starts right
                                // after the colon.
                                validateResult = Integer.parseInt( result.substring(15) );
                            }
                        }
                    } catch (Throwable e)
                    {
                        printError();
                        return false;
                    }
                }
                else
                {
                    printError();
                    return false;
                }
            }

            // A parsed value of 0, or no matching line, still rejects.
            if( validateResult != 0 )
            {
                return true;
            }
            printError();
            return false;
        }
        else
        {
            // Add the missing "luxcode-" prefix and try again.
            if( code.startsWith("-") ) return validRegistration( name, "luxcode" + code );
            // Each retry adds 8 characters, so the recursion ends once the code reaches 20. A
            // 12-character code becomes a 20-character "luxcode-" code and goes on to validation;
            // a leading "-" is joined without doubling the dash.
            return validRegistration( name, "luxcode-" + code );
        }
    }

    /**
     * Hook for reporting a failed registration.
     */
    private static void printError() 
    {
    }

    /*
     * A quick format check for Linux codes.
     */
    private static boolean acceptLinuxCode(String code) 
    {
        // Needs more than 30 characters plus one of two prefixes; the content is not checked
        // further.
        if( code.length() <= 30 ) return false;
        if( (code.startsWith("luxpack000-") || code.startsWith("luxcode-"))  == false ) return false;
        return true;
    }



}
