/*
 * Stands in for the XBee library (outside code, not served by any registry): a 16-bit module
 * address.
 */
package com.pelviza.xbee.models;

import java.util.Arrays;

import com.pelviza.xbee.utils.HexUtils;

/**
 * 16-bit address; compared by value, printed as 4 upper-case hex digits.
 */
public class XBee16BitAddress {

	/** Address used when the 16-bit address is unknown. */
	public static final XBee16BitAddress UNKNOWN_ADDRESS = new XBee16BitAddress(new byte[] { (byte) 0xFF, (byte) 0xFE });

	private final byte[] value;

	/**
	 * Creates the address from its bytes (big-endian; shorter arrays are left-padded with zeros).
	 *
	 * @param address bytes.
	 */
	public XBee16BitAddress(byte[] address) {
		value = new byte[2];
		int n = Math.min(address.length, 2);
		System.arraycopy(address, address.length - n, value, 2 - n, n);
	}

	/**
	 * Creates the address from hex text (with or without "0x").
	 *
	 * @param address hex text.
	 */
	public XBee16BitAddress(String address) {
		this(HexUtils.hexStringToByteArray(address));
	}

	/**
	 * Returns a copy of the 2 address bytes.
	 *
	 * @return the bytes.
	 */
	public byte[] getValue() {
		return value.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof XBee16BitAddress && Arrays.equals(((XBee16BitAddress) o).value, value);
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
