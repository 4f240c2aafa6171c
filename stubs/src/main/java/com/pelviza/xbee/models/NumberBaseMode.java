/*
 * Stands in for the XBee library (outside code, not served by any registry): number base modes (CF
 * parameter of long-range modules).
 */
package com.pelviza.xbee.models;

/**
 * Number base of parameter values (CF value, decimal).
 */
public enum NumberBaseMode {
	/** Default base of each parameter. */
	DEFAULT(0),
	/** Unsigned hexadecimal. */
	UNSIGNED_HEX(1),
	/** Signed decimal where defined. */
	SIGNED_DECIMAL(2);

	private final int id;

	NumberBaseMode(int id) {
		this.id = id;
	}

	/**
	 * Returns the CF value.
	 *
	 * @return the id.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the mode with this CF value, or null.
	 *
	 * @param id CF value.
	 * @return the mode or null.
	 */
	public static NumberBaseMode get(int id) {
		for (NumberBaseMode m : values())
			if (m.id == id)
				return m;
		return null;
	}
}
