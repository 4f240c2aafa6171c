/*
 * Stands in for the XBee library (outside code, not served by any registry): status of a cellular
 * firmware update response frame.
 */
package com.pelviza.xbee.models;

/**
 * Status the module reports for each cellular firmware update block.
 */
public enum CellularFWUpdateStatus {
	/** Block accepted. */
	SUCCESS(0x00, "Success"),
	/** Block number out of sequence. */
	INVALID_BLOCK(0x01, "Invalid block number"),
	/** The block could not be stored. */
	WRITE_ERROR(0x02, "Error storing the block"),
	/** The image is not valid. */
	INVALID_IMAGE(0x03, "Invalid firmware image"),
	/** The update was cancelled. */
	CANCELLED(0x04, "Update cancelled"),
	/** Unknown status value. */
	UNKNOWN(0xFF, "Unknown status");

	private final int id;
	private final String description;

	CellularFWUpdateStatus(int id, String description) {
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
	public static CellularFWUpdateStatus get(int id) {
		for (CellularFWUpdateStatus s : values())
			if (s.id == id)
				return s;
		return UNKNOWN;
	}
}
