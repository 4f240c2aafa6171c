/*
 * Stands in for the XBee library (outside code, not served by any registry): a 64-bit module
 * address.
 */
package com.pelviza.xbee.models;

import java.util.Arrays;

import com.pelviza.xbee.utils.HexUtils;

/**
 * 64-bit address; compared by value, printed as 16 upper-case hex digits.
 */
public class XBee64BitAddress {

	/** Address used when the 64-bit address is unknown. */
	public static final XBee64BitAddress UNKNOWN_ADDRESS = new XBee64BitAddress(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });

	private final byte[] value;

	/**
	 * Creates the address from its bytes (big-endian; shorter arrays are left-padded with zeros).
	 *
	 * @param address bytes.
	 */
	public XBee64BitAddress(byte[] address) {
		value = new byte[8];
		int n = Math.min(address.length, 8);
		System.arraycopy(address, address.length - n, value, 8 - n, n);
	}

	/**
	 * Creates the address from hex text (with or without "0x").
	 *
	 * @param address hex text.
	 */
	public XBee64BitAddress(String address) {
		this(HexUtils.hexStringToByteArray(address));
	}

	/**
	 * Returns a copy of the 8 address bytes.
	 *
	 * @return the bytes.
	 */
	public byte[] getValue() {
		return value.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XBee64BitAddress && Arrays.equals(((XBee64BitAddress) o).value, value);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(value);
	}

	@Override
	public String toString() {
		return HexUtils.byteArrayToHexString(value);
	}
}
