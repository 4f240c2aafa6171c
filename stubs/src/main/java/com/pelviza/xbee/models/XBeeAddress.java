/*
 * Stands in for the XBee library (outside code, not served by any registry): the value part shared
 * by the 16-bit and 64-bit module addresses.
 */
package com.pelviza.xbee.models;

import java.util.Arrays;

import com.pelviza.xbee.utils.HexUtils;

/**
 * A module address of a fixed number of bytes; compared by value (and class), printed as upper-case
 * hex digits.
 */
abstract class XBeeAddress {

	private final byte[] value;

	/**
	 * Creates the address from its bytes (big-endian; shorter arrays are left-padded with zeros).
	 *
	 * @param address bytes.
	 * @param length number of address bytes.
	 */
	XBeeAddress(byte[] address, int length) {
		value = new byte[length];
		int n = Math.min(address.length, length);
		System.arraycopy(address, address.length - n, value, length - n, n);
	}

	/**
	 * Returns a copy of the address bytes.
	 *
	 * @return the bytes.
	 */
	public byte[] getValue() {
		return value.clone();
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && Arrays.equals(((XBeeAddress) o).value, value);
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
