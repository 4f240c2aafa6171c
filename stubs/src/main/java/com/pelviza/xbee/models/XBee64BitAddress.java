/*
 * Stands in for the XBee library (outside code, not served by any registry): a 64-bit module
 * address.
 */
package com.pelviza.xbee.models;

import com.pelviza.xbee.utils.HexUtils;

/**
 * 64-bit address; compared by value, printed as 16 upper-case hex digits.
 */
public class XBee64BitAddress extends XBeeAddress {

	/** Address used when the 64-bit address is unknown. */
	public static final XBee64BitAddress UNKNOWN_ADDRESS = new XBee64BitAddress(new byte[] { (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF });

	/**
	 * Creates the address from its bytes (big-endian; shorter arrays are left-padded with zeros).
	 *
	 * @param address bytes.
	 */
	public XBee64BitAddress(byte[] address) {
		super(address, 8);
	}

	/**
	 * Creates the address from hex text (with or without "0x").
	 *
	 * @param address hex text.
	 */
	public XBee64BitAddress(String address) {
		this(HexUtils.hexStringToByteArray(address));
	}
}
