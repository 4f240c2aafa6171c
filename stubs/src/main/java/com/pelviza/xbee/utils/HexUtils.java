/*
 * Stands in for the XBee library (outside code, not served by any registry): hex text helpers.
 */
package com.pelviza.xbee.utils;

/**
 * Hex text conversions (upper case, two digits per byte).
 */
public class HexUtils {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexUtils() {
	}

	/**
	 * Converts hex text to bytes. A "0x" prefix is skipped and odd-length text is left-padded with 0.
	 *
	 * @param value hex text.
	 * @return the bytes.
	 * @throws NumberFormatException if the text holds a non-hex character.
	 */
	public static byte[] hexStringToByteArray(String value) {
		String s = value.trim();
		if (s.startsWith("0x") || s.startsWith("0X"))
			s = s.substring(2);
		if (s.length() % 2 != 0)
			s = "0" + s;
		byte[] out = new byte[s.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(s.charAt(2 * i), 16);
			int lo = Character.digit(s.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new NumberFormatException("Not a hex string: " + value);
			out[i] = (byte) ((hi << 4) | lo);
		}
		return out;
	}

	/**
	 * Returns the two upper-case hex digits of a byte.
	 *
	 * @param b byte.
	 * @return 2 hex digits.
	 */
	public static String byteToHexString(byte b) {
		return new String(new char[] { DIGITS[(b >> 4) & 0x0F], DIGITS[b & 0x0F] });
	}

	/**
	 * Returns the bytes as hex text without separators.
	 *
	 * @param data bytes.
	 * @return hex text.
	 */
	public static String byteArrayToHexString(byte[] data) {
		StringBuilder sb = new StringBuilder(data.length * 2);
		for (byte b : data)
			sb.append(byteToHexString(b));
		return sb.toString();
	}

	/**
	 * Returns a value as upper-case hex text of the given number of digits, zero-padded
	 * (7050 with 4 digits gives "1B8A"); only the low digits are kept when the value is longer.
	 *
	 * @param value value.
	 * @param digits number of hex digits.
	 * @return hex text.
	 */
	public static String integerToHexString(int value, int digits) {
		String s = Integer.toHexString(value).toUpperCase();
		while (s.length() < digits)
			s = "0" + s;
		return s.length() > digits ? s.substring(s.length() - digits) : s;
	}
}
