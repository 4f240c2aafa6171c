/*
 * Stands in for the XBee library (outside code, not served by any registry): radio protocols and how a
 * hardware and firmware version pair maps to one.
 */
package com.pelviza.xbee.models;

/**
 * Radio protocol of a module.
 */
public enum XBeeProtocol {
	/** ZigBee. */
	ZIGBEE,
	/** 802.15.4. */
	RAW_802_15_4,
	/** Mesh. */
	DIGI_MESH,
	/** Point to multipoint. */
	DIGI_POINT,
	/** Long-range point to multipoint. */
	XTEND,
	/** Long-range mesh. */
	XTEND_DM,
	/** Long range. */
	XLR,
	/** Long range mesh. */
	XLR_DM,
	/** SX. */
	SX,
	/** Wi-Fi. */
	XBEE_WIFI,
	/** Cellular. */
	CELLULAR,
	/** Thread. */
	THREAD,
	/** Unknown. */
	UNKNOWN;

	/**
	 * Tells the protocol from the hardware version and the firmware version (hex text, any case,
	 * without "0x"). XBee 3: firmware 1xxx ZigBee, 2xxx 802.15.4, 3xxx mesh. Cellular hardware
	 * gives CELLULAR. Older hardware: firmware starting with 8 is mesh (long-range mesh on long-range 900 MHz hardware).
	 *
	 * @param hv hardware version, may be null.
	 * @param firmwareVersion firmware version text, may be null.
	 * @return the protocol, UNKNOWN when it cannot be told.
	 */
	public static XBeeProtocol determineProtocol(HardwareVersion hv, String firmwareVersion) {
		if (hv == null || firmwareVersion == null || firmwareVersion.isEmpty())
			return UNKNOWN;
		HardwareVersionEnum known = HardwareVersionEnum.get(hv.getValue());
		if (known == null)
			return UNKNOWN;
		String fw = firmwareVersion.toUpperCase();
		char first = fw.charAt(0);
		switch (known.getFamily()) {
		case CELLULAR:
			return CELLULAR;
		case XBEE3:
			if (first == '1')
				return ZIGBEE;
			if (first == '2')
				return RAW_802_15_4;
			if (first == '3')
				return DIGI_MESH;
			return UNKNOWN;
		case XBEE3_LR:
			return DIGI_MESH;
		case S1:
			return first == '8' ? DIGI_MESH : RAW_802_15_4;
		case S2:
			return ZIGBEE;
		case S2C:
			if (first == '2')
				return RAW_802_15_4;
			if (first == '9')
				return DIGI_MESH;
			return ZIGBEE;
		case S900:
			return first == '8' ? DIGI_MESH : DIGI_POINT;
		case XTEND:
			return first == '8' ? XTEND_DM : XTEND;
		default:
			return UNKNOWN;
		}
	}
}
