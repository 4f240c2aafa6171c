/*
 * Stands in for the XBee library (outside code, not served by any registry): operating modes; the id is
 * the AP parameter value.
 */
package com.pelviza.xbee.models;

/**
 * Operating mode of a module (AP value).
 */
public enum XBeeMode {
	/** Transparent mode with AT command mode (AP=0). */
	AT(0, "AT mode"),
	/** API mode (AP=1). */
	API(1, "API mode"),
	/** API mode with escaped characters (AP=2). */
	API_ESCAPE(2, "API mode with escaping"),
	/** Bypass mode of cellular modules (AP=5). */
	BYPASS(5, "Bypass mode"),
	/** Unknown mode. */
	UNKNOWN(-1, "Unknown");

	private final int id;
	private final String name;

	XBeeMode(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Returns the AP value of the mode.
	 *
	 * @return the id.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the name of the mode.
	 *
	 * @return the name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the mode with this AP value, or UNKNOWN.
	 *
	 * @param id AP value.
	 * @return the mode.
	 */
	public static XBeeMode getById(int id) {
		for (XBeeMode m : values())
			if (m.id == id)
				return m;
		return UNKNOWN;
	}
}
