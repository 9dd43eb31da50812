package com.sellaza.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decompression of downloaded plugin files.
 */
public class ZipTool {

	/**
	 * Writes the uncompressed content of a gzip file beside it, under the same name without its
	 * ".gz" ending (a name without that ending gets ".ungz" added), and returns the new file's path.
	 * The gzip file itself is left in place. A file that is not gzip data throws.
	 */
	public static String ungzip(String gzipPath) throws IOException {
		String destination = gzipPath.endsWith(".gz") ? StringTool.stripGzip(gzipPath) : gzipPath + ".ungz";
		InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(gzipPath)));
		try {
			OutputStream out = new BufferedOutputStream(new FileOutputStream(destination));
			try {
				byte[] buf = new byte[64 * 1024];
				int numRead;
				while ((numRead = in.read(buf)) > 0)
					out.write(buf, 0, numRead);
			}
			finally {
				out.close();
			}
		}
		finally {
			in.close();
		}
		return destination;
	}
}
