/*
 * Decides whether a name and code form an accepted licence. It rejects blank input and keys
 * matched by RegistrationKeys. Codes with a two-letter prefix are rewritten into a vendor-specific
 * name and a "luxcode-" code, then checked again. On Mac and Windows a code is normalised to a
 * "luxcode-" form and judged by running native helper programs and reading a status from their
 * output. On other platforms only the code's shape is checked.
 */
package com.sellaza.lux;

import com.sellaza.tools.AppPaths;
import com.sellaza.tools.Platform;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public class LicenseValidator
{
	
	public static boolean isValidCode(String name, String code)
	{
		if (name == null || code == null || "".equals(name.trim()) || "".equals(code.trim())) {
			return false;
		}
		
		if (RegistrationKeys.isRegisteredKey(name, code)) {
			return false;
		}

		if (code.toUpperCase().startsWith("DE-")) {
			if (code.length()<10) return false;
			// The six characters at indexes 3 to 8 go into the name, and index 9 is skipped as a
			// separator. For example, "XX-ABCDEF-1234" yields the suffix "ABCDEF" and the code
			// "luxcode-1234".
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("MERSCOM"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		if (code.toUpperCase().startsWith("MG-")) {
			if (code.length()<10) return false;
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("MANIFESTO"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		if (code.toUpperCase().startsWith("IM-")) {
			if (code.length()<10) return false;
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("MACGAMESTORE"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		if (code.toUpperCase().startsWith("R4-")) {
			if (code.length()<10) return false;
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("FUTURE4"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		if (code.toUpperCase().startsWith("R5-")) {
			if (code.length()<10) return false;
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("OPENSPOT"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		if (code.toUpperCase().startsWith("R6-")) {
			if (code.length()<10) return false;
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("FORWARD"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		if (code.toUpperCase().startsWith("R7-")) {
			if (code.length()<10) return false;
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("WORMHOLE"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		if (code.toUpperCase().startsWith("GG-")) {
			if (code.length()<10) return false;
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("SCANPORT"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		if (code.toUpperCase().startsWith("LD-")) {
			if (code.length()<10) return false;
			String superhash = code.substring(3,9);
			
			return LicenseValidator.isValidCode("EXTRAWIN"+superhash.toUpperCase(), "luxcode-"+code.toUpperCase().substring(10));
		}
		
		if (Platform.isMac || Platform.isWindows) {
			// Codes that are too short or lack the prefix fall through to the branches below.
			// Those branches prepend "luxcode-" and recurse, so the code grows until it reaches 20
			// characters.
			if ((code.startsWith("luxpack000") || code.startsWith("luxcode-")) && code.length()>=20) {
				int status=0;
				
				// The first helper's status is 1394 if any output line contains the marker, and it
				// stays 0 otherwise.
				String lib = Platform.isMac ? AppPaths.getMacSupportPath()+"SSNetLib.mac" : AppPaths.getWindowsSupportPath()+"SSNetLib.win";
				try {
					String[] commands = { lib, "SSNetLib initialize 5568", name, code };
					Process process = Runtime.getRuntime().exec( commands );
					BufferedReader input = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
					String line = null;
					while ( ( line = input.readLine() ) != null ) {
						if (line.indexOf("Initialized: 1394") != -1) {
							status=1394;
						}
					}
				} catch (Throwable error) {
					clearState();
					error.printStackTrace();
					return false;
				}
				if (status==0) { // Fall back to the bundled validator after checking its header
					if (!Platform.isMac) {
						try {
							File f = new File(AppPaths.getWindowsSupportPath()+"init.exe");
							long length = f.length();
							// On Windows, the fallback executable is run only if its size matches
							// exactly and its first 30 bytes equal the table below.
							if (length != 30720) {
								clearState();
								return false;
							}
							
							int[] goodBytes = {77,90,-112,0,3,0,0,0,4,0,0,0,-1,-1,0,0,-72,0,0,0,0,0,0,0,64,0,0,0,0,0};
							
							byte[] bytes = new byte[goodBytes.length];
							FileInputStream stream = new FileInputStream(f);
							// A single read shorter than the table counts as a mismatch.
							int numRead = stream.read(bytes);
							if (numRead != goodBytes.length) {
								System.out.println(numRead +"," + goodBytes.length);
								clearState();
								return false;
							}
							for (int i=0; i<goodBytes.length; i++) {
								if (goodBytes[i] != bytes[i]) {
									System.out.println(i+": " + goodBytes[i] + "," + bytes[i]);
									clearState();
									return false;
								}
							}
						} catch (Throwable error) {
							clearState();
							return false;
						}

						try {
							String[] commands = { AppPaths.getWindowsSupportPath()+"init.exe", "eSellSecretArgument", name, code };
							Process process = Runtime.getRuntime().exec( commands );
							BufferedReader input = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
							String line = null;
							String test = "CPU:";
							while ( ( line = input.readLine() ) != null ) {
								// Only a line starting with "CPU:" (in any case) sets the status.
								// A non-numeric remainder makes parseInt throw, which rejects the
								// code.
								if (line.toLowerCase().startsWith(test.toLowerCase())) {
									String numberString = line.substring(test.length());
									status = Integer.parseInt(numberString);
								}
							}				
						} catch (Throwable error) {
							clearState();
							return false;
						}
					} else {
						
						// With neither flag set, the Mac fallback is skipped, status stays 0 and
						// the code is rejected.
						if (Platform.macValidatorSupported || Platform.macValidatorAllowed) {
							try {
								File f = new File(AppPaths.getMacSupportPath()+"eSellValidate");
								long length = f.length();
								if(length != 31260) {
									clearState();
									return  false;
								}
								// The Mac validator must be exactly 31260 bytes long and start
								// with these 28 bytes.
								byte[] goodBytes = { -2,-19,-6,-50,0,0,0,18,0,0,0,0,0,0,0,2,0,0,0,52,0,0,26,92,0,0,0,-107 };
								byte[] bytes = new byte[goodBytes.length];
								FileInputStream stream = new FileInputStream(f);
								int numRead = stream.read(bytes);
								if (numRead != goodBytes.length) {
									clearState();
									return  false;
								}
								for (int i=0; i<goodBytes.length; i++) {
									if (goodBytes[i] != bytes[i]) {
										clearState();
										return  false;
									}
								}
							} catch (Throwable error) {
								clearState();
								return false;
							}
						
							try {
								String[] commands = { AppPaths.getMacSupportPath()+"eSellValidate", "eSellSecretArgument", name, code };
								Process process = Runtime.getRuntime().exec( commands );
								BufferedReader input = new BufferedReader( new InputStreamReader( process.getInputStream() ) );
								String line = null;
								while ( ( line = input.readLine() ) != null ) {
									if (line.startsWith("validateResult:")) {
										// 15 is the length of "validateResult:", so only the
										// number after the colon is parsed.
										String replace = line.substring(15);
										int num = Integer.parseInt(replace);
										status = num;
									}
								}				
							} catch (Throwable error) {
								clearState();
								return false;
							}
						}
					}
				} 
				// Any non-zero status from either helper counts as valid.
				if (status == 0) {
					clearState();
					return false;
				} else {
					return true;
				}
			} else if (code.startsWith("-")) {
				return LicenseValidator.isValidCode(name, "luxcode"+code);
			} else {
				return LicenseValidator.isValidCode(name, "luxcode-"+code);
			}
		} else {
			// Without the native helpers, a code passes on its shape alone.
			if (isWellFormedCode(code)) {
				return true;
			} 			
		}

		clearState();
		return false;
	}

	private static void clearState() {
	}
	
	/**
	 * A code is well formed only if it has more than 30 characters and starts with "luxpack000-"
	 * or "luxcode-". Unlike the Mac/Windows check, the "luxpack000" prefix here must include the
	 * dash.
	 */
	private static boolean isWellFormedCode(String code)
	{
		if (code.length() <= 30) return false;
		if (!(code.startsWith("luxpack000-") || code.startsWith("luxcode-"))) return false;
		return true;
	}
		
}
