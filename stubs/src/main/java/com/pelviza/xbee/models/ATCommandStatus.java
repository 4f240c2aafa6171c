/*
 * Stands in for the XBee library (outside code, not served by any registry): status of an AT command
 * response (the status byte of AT response frames 0x88/0x97; "OK"/"ERROR" lines in command mode).
 */
package com.pelviza.xbee.models;

/**
 * Status of an AT command response.
 */
public enum ATCommandStatus {
	/** Success. */
	OK(0, "Status OK"),
	/** Generic error. */
	ERROR(1, "Status Error"),
	/** Unknown command. */
	INVALID_COMMAND(2, "Invalid command"),
	/** Invalid parameter value. */
	INVALID_PARAMETER(3, "Invalid parameter"),
	/** The remote command could not be transmitted. */
	TX_FAILURE(4, "TX failure"),
	/** The remote only accepts the command inside a secure session. */
	NO_SECURE_SESSION(0x0B, "No secure session: remote command access not allowed"),
	/** Unknown status value. */
	UNKNOWN(0xFF, "Unknown status");

	private final int id;
	private final String description;

	ATCommandStatus(int id, String description) {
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
	 * Returns the description of the status.
	 *
	 * @return the description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the status with this status byte, or UNKNOWN.
	 *
	 * @param id status byte.
	 * @return the status.
	 */
	public static ATCommandStatus get(int id) {
		for (ATCommandStatus s : values())
			if (s.id == id)
				return s;
		return UNKNOWN;
	}
}
