/*
 * Stream helpers: copy moves bytes through an 8192-byte buffer until read stops returning bytes,
 * encodeBase64 gives standard Base64 without line breaks, and decode reads MIME Base64, skipping
 * line breaks and other characters outside the alphabet.
 */
package com.hg.docviewer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

public class StreamUtil {

	/**
	 * Copies to the end of in, closing neither stream.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
	}

	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(String text) {
		return Base64.getMimeDecoder().decode(text);
	}
}
