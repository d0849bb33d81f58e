package com.pridavex.orbitrack.library.utils;

/**
 * Small conversions shared by the library and the OrbiEdge API.
 */
public final class ApplicationUtils {

	private ApplicationUtils() {
	}

	/**
	 * Converts a hexadecimal string, two digits per byte and either case, into bytes, e.g. "0A05"
	 * gives {0x0A, 0x05}. An empty string gives an empty array.
	 *
	 * @throws IllegalArgumentException if the length is odd or a character is not a hex digit
	 */
	public static byte[] parseHexBinary(String hex) {
		int length = hex.length();
		if (length % 2 != 0) {
			throw new IllegalArgumentException("hexBinary needs to be even-length: " + hex);
		}
		byte[] bytes = new byte[length / 2];
		for (int i = 0; i < length; i += 2) {
			int high = Character.digit(hex.charAt(i), 16);
			int low = Character.digit(hex.charAt(i + 1), 16);
			if (high < 0 || low < 0) {
				throw new IllegalArgumentException("contains illegal character for hexBinary: " + hex);
			}
			bytes[i / 2] = (byte) ((high << 4) | low);
		}
		return bytes;
	}
}
