package com.pelviza.xctung.xbee.models.xbee3.firmware;

/**
 * Zigbee cluster library status codes of a Default Response during a firmware update
 * through a Zigbee local device.
 */
public enum ZigbeeErrorCode {

	FAILURE(0x01, "Failure"),
	NOT_AUTHORIZED(0x7E, "Not authorized"),
	MALFORMED_COMMAND(0x80, "Malformed command"),
	UNSUPPORTED_CLUSTER_COMMAND(0x81, "Unsupported cluster command"),
	INVALID_FIELD(0x85, "Invalid field"),
	INSUFFICIENT_SPACE(0x89, "Insufficient space"),
	ABORT(0x95, "Upgrade aborted"),
	INVALID_IMAGE(0x96, "Invalid image"),
	NO_IMAGE_AVAILABLE(0x98, "No image available");

	private final int value;
	private final String description;

	private ZigbeeErrorCode(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the error code.
	 *
	 * @return The error code.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the description of the error.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the error of the given code.
	 *
	 * @param value The error code.
	 *
	 * @return The error, or <code>null</code> if the code is unknown.
	 */
	public static ZigbeeErrorCode get(int value) {
		for (ZigbeeErrorCode error : values()) {
			if (error.value == value)
				return error;
		}
		return null;
	}
}
