/*
 * Stands in for the XBee library (outside code, not served by any registry): byte conversion helpers.
 */
package com.pelviza.xbee.utils;

/**
 * Big-endian byte conversions.
 */
public class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * Returns a new array with the bytes in reverse order.
	 *
	 * @param data bytes.
	 * @return reversed copy.
	 */
	public static byte[] swapByteArray(byte[] data) {
		byte[] out = new byte[data.length];
		for (int i = 0; i < data.length; i++)
			out[i] = data[data.length - 1 - i];
		return out;
	}

	/**
	 * Returns the 2 bytes of a short, big-endian.
	 *
	 * @param value value.
	 * @return 2 bytes.
	 */
	public static byte[] shortToByteArray(short value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	/**
	 * Returns the 4 bytes of an int, big-endian.
	 *
	 * @param value value.
	 * @return 4 bytes.
	 */
	public static byte[] intToByteArray(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Reads a big-endian short from the first 2 bytes (1 byte is zero-extended).
	 *
	 * @param data bytes.
	 * @return the short.
	 */
	public static short byteArrayToShort(byte[] data) {
		return (short) byteArrayToInt(data);
	}

	/**
	 * Reads a big-endian int from up to 4 bytes; shorter arrays are zero-extended.
	 *
	 * @param data bytes.
	 * @return the int.
	 */
	public static int byteArrayToInt(byte[] data) {
		int value = 0;
		int start = Math.max(0, data.length - 4);
		for (int i = start; i < data.length; i++)
			value = (value << 8) | (data[i] & 0xFF);
		return value;
	}

	/**
	 * Returns the unsigned value of a byte.
	 *
	 * @param b byte.
	 * @return 0..255.
	 */
	public static int byteToInt(byte b) {
		return b & 0xFF;
	}

	/**
	 * Tells whether a bit is set.
	 *
	 * @param value value.
	 * @param bitIndex zero-based index from the least significant bit.
	 * @return true if set.
	 */
	public static boolean isBitEnabled(int value, int bitIndex) {
		return ((value >> bitIndex) & 1) == 1;
	}
}
