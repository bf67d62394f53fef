package ru.zenrenix.www.utils;

import java.io.IOException;

/**
 * Base64 decoding over java.util.Base64; line breaks and other characters outside the alphabet
 * are skipped.
 */
public class Base64 {

	public static byte[] decode(String s) throws IOException {
		try {
			return java.util.Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			// Bad input reaches callers as the checked IOException instead of an unchecked
			// exception.
			throw new IOException(e);
		}
	}
}
