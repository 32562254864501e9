package net.ov.orangebeacon.lib.utils;

/**
* Converts bytes to and from their hexadecimal form.
*/
public final class ByteEncoder {
	private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * @param hex an even count of hexadecimal digits
	 * @return the bytes they stand for
	 */
	public static byte[] hexToBytes(String hex) {
		// For an odd count the last digit is dropped. A non-hex pair throws NumberFormatException.
		byte[] ret = new byte[hex.length() / 2];
		for (int i = 0; i < ret.length; i++) {
			// "FF" parses to 255 and is cast to byte -1.
			ret[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return ret;
	}

	/**
	 * @param b a byte
	 * @return its two upper-case hexadecimal digits
	 */
	public static char[] byteToHexChars(byte b) {
		// The mask undoes sign extension: -1 gives "FF", not an index out of range.
		return new char[]{HEX_DIGITS[(b >> 4) & 0x0F], HEX_DIGITS[b & 0x0F]};
	}

	public static String bytesToHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			builder.append(byteToHexChars(b));
		}
		return builder.toString();
	}

	public static String toHex(byte[] bytes) {
		return bytesToHex(bytes);
	}

	/**
	 * @param bytes big-endian unsigned number
	 * @return its decimal text
	 */
	public static String toText(byte[] bytes) {
		// Only the last 8 bytes count, because earlier ones shift out. 8 bytes with the top bit
		// set print as negative. {0x01, 0x00} gives "256".
		long value = 0;
		for (byte b : bytes) {
			value = (value << 8) | (b & 0xFF);
		}
		return String.valueOf(value);
	}
}
