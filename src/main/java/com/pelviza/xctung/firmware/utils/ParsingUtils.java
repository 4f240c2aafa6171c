package com.pelviza.xctung.firmware.utils;

/**
 * Helpers to parse the values found in firmware definitions and read from devices.
 */
public class ParsingUtils {

	private ParsingUtils() {
	}

	/**
	 * Parses the given hexadecimal string, with or without a "0x" or "0X" prefix.
	 * "3004" gives 12292 and "0x800" gives 2048.
	 *
	 * @param hexString The hexadecimal string to parse.
	 *
	 * @return The integer value of the string.
	 *
	 * @throws NumberFormatException if the string is {@code null} or not hexadecimal.
	 */
	public static int hexStringToInt(String hexString) {
		if (hexString == null)
			throw new NumberFormatException("Null hexadecimal string");
		String value = hexString.trim();
		if (value.startsWith("0x") || value.startsWith("0X"))
			value = value.substring(2);
		return Integer.parseInt(value, 16);
	}
}
