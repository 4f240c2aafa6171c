package com.pelviza.xctung.xbee.models.xbee3.firmware;

/**
 * Errors of a Default Response to the Query Next Image Response (0x02) during a firmware
 * update.
 */
public enum BlockErrorCode {

	MALFORMED_COMMAND(0x80, "The remote device could not read the 'Query Next Image Response'"),
	INSUFFICIENT_SPACE(0x89, "The image does not fit the remote device"),
	INVALID_IMAGE(0x96, "The image is not for this device"),
	NO_IMAGE_AVAILABLE(0x98, "The remote device does not want the offered image");

	private final int value;
	private final String description;

	private BlockErrorCode(int value, String description) {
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
	public static BlockErrorCode get(int value) {
		for (BlockErrorCode error : values()) {
			if (error.value == value)
				return error;
		}
		return null;
	}
}
