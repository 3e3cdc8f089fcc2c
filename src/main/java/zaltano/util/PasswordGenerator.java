/*
 * Builds a string of the asked length, each character drawn uniformly by SecureRandom from CHARS,
 * 56 letters and digits without I, O, l, o, 0 or 1; length 0 gives an empty string.
 */
package zaltano.util;

import java.security.SecureRandom;

/**
 * Makes random passwords of letters and digits.
 */
public class PasswordGenerator {
	private static final String CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
	private static final SecureRandom random = new SecureRandom();

	public static String generate(int length) {
		StringBuilder s = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			s.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return s.toString();
	}
}
