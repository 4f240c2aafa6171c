package com.pelviza.xctung.xbee.models.xbee3.firmware;

/**
 * Errors of a Default Response to an Image Block Response (0x05) during a firmware update.
 */
public enum ApplicationErrorCode {

	MALFORMED_COMMAND(0x80, "The remote device could not read the 'Image Block Response'"),
	ABORT(0x95, "The remote device aborted the download"),
	INVALID_IMAGE(0x96, "The downloaded image is not valid for this device");

	private final int value;
	private final String description;

	private ApplicationErrorCode(int value, String description) {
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
	public static ApplicationErrorCode get(int value) {
		for (ApplicationErrorCode error : values()) {
			if (error.value == value)
				return error;
		}
		return null;
	}
}
