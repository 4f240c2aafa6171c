package com.pelviza.xctung.xbee.models.xbee3.firmware;

/**
 * Errors of a Default Response to the Upgrade End Response (0x07) during a firmware update.
 */
public enum ExtendedErrorCode {

	MALFORMED_COMMAND(0x80, "The remote device could not read the 'Upgrade End Response'"),
	ABORT(0x95, "The remote device aborted the upgrade"),
	INVALID_IMAGE(0x96, "The remote device could not install the image");

	private final int value;
	private final String description;

	private ExtendedErrorCode(int value, String description) {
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
	public static ExtendedErrorCode get(int value) {
		for (ExtendedErrorCode error : values()) {
			if (error.value == value)
				return error;
		}
		return null;
	}
}
