package xone.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Base64 with the standard alphabet, '=' padding and no line breaks (hashes are compared as
 * strings). Decoding skips line breaks.
 */
public class Base64 {

	public static String encodeBytes(byte[] source)
	{
		return java.util.Base64.getEncoder().encodeToString(source);
	}

	public static byte[] decode(String source) throws IOException
	{
		try {
			return java.util.Base64.getMimeDecoder().decode(source);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}

	public static String encodeFromFile(String filename) throws IOException
	{
		return encodeBytes(Files.readAllBytes(new File(filename).toPath()));
	}
}
