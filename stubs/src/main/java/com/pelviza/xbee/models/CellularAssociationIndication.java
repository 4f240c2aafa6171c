/*
 * Stands in for the XBee library (outside code, not served by any registry): values of the cellular
 * association indication (AI) parameter.
 */
package com.pelviza.xbee.models;

/**
 * Cellular association indication (AI value, hex).
 */
public enum CellularAssociationIndication {
	/** Connected to the network. */
	CONNECTED(0x00, "Connected"),
	/** Registering to the network. */
	REGISTERING(0x22, "Registering to cellular network"),
	/** Connecting to the Internet. */
	CONNECTING(0x23, "Connecting to the Internet"),
	/** Cellular modem firmware missing or corrupt. */
	MISSING_CORRUPT(0x24, "Cellular component is missing, corrupt or otherwise in error"),
	/** Airplane mode. */
	AIRPLANE_MODE(0x2F, "Airplane mode"),
	/** USB direct mode. */
	DIRECT_USB_MODE(0x2B, "USB direct mode"),
	/** Bypass mode. */
	BYPASS_MODE(0x2E, "Bypass mode"),
	/** Initializing. */
	INITIALIZING(0xFF, "Initializing");

	private final int value;
	private final String description;

	CellularAssociationIndication(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the AI value.
	 *
	 * @return the value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the description.
	 *
	 * @return the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the indication with this AI value, or null.
	 *
	 * @param value AI value.
	 * @return the indication or null.
	 */
	public static CellularAssociationIndication get(int value) {
		for (CellularAssociationIndication a : values())
			if (a.value == value)
				return a;
		return null;
	}
}
