/*
 * Stands in for the XBee library (outside code, not served by any registry): delivery status of a
 * transmit status frame (0x8B).
 */
package com.pelviza.xbee.models;

/**
 * Delivery status of a transmitted frame.
 */
public enum XBeeTransmitStatus {
	/** Delivered. */
	SUCCESS(0x00, "Success"),
	/** No acknowledgement received. */
	NO_ACK(0x01, "No acknowledgement received"),
	/** Clear channel assessment failed. */
	CCA_FAILURE(0x02, "CCA failure"),
	/** Network acknowledgement failed. */
	NETWORK_ACK_FAILURE(0x21, "Network ACK failure"),
	/** Not joined to a network. */
	NOT_JOINED(0x22, "Not joined to network"),
	/** Destination address not found. */
	ADDRESS_NOT_FOUND(0x24, "Address not found"),
	/** No route to the destination. */
	ROUTE_NOT_FOUND(0x25, "Route not found"),
	/** Payload too large. */
	PAYLOAD_TOO_LARGE(0x74, "Data payload too large"),
	/** Unknown status value. */
	UNKNOWN(0xFF, "Unknown");

	private final int id;
	private final String description;

	XBeeTransmitStatus(int id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Returns the status byte.
	 *
	 * @return the id.
	 */
	public int getId() {
		return id;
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
	 * Returns the status with this byte, or UNKNOWN.
	 *
	 * @param id status byte.
	 * @return the status.
	 */
	public static XBeeTransmitStatus get(int id) {
		for (XBeeTransmitStatus s : values())
			if (s.id == id)
				return s;
		return UNKNOWN;
	}
}
