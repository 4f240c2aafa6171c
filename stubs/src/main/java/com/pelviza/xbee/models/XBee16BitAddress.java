/*
 * Stands in for the XBee library (outside code, not served by any registry): a 16-bit module
 * address.
 */
package com.pelviza.xbee.models;

import com.pelviza.xbee.utils.HexUtils;

/**
 * 16-bit address; compared by value, printed as 4 upper-case hex digits.
 */
public class XBee16BitAddress extends XBeeAddress {

	/** Address used when the 16-bit address is unknown. */
	public static final XBee16BitAddress UNKNOWN_ADDRESS = new XBee16BitAddress(new byte[] { (byte) 0xFF, (byte) 0xFE });

	/**
	 * Creates the address from its bytes (big-endian; shorter arrays are left-padded with zeros).
	 *
	 * @param address bytes.
	 */
	public XBee16BitAddress(byte[] address) {
		super(address, 2);
	}

	/**
	 * Creates the address from hex text (with or without "0x").
	 *
	 * @param address hex text.
	 */
	public XBee16BitAddress(String address) {
		this(HexUtils.hexStringToByteArray(address));
	}
}
