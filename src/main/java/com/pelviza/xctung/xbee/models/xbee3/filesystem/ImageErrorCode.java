package com.pelviza.xctung.xbee.models.xbee3.filesystem;

/**
 * Errors of a Default Response to the Query Next Image Response (0x02) during a file
 * system update.
 */
public enum ImageErrorCode {

	MALFORMED_COMMAND(0x80, "The remote device could not read the 'Query Next Image Response'"),
	INSUFFICIENT_SPACE(0x89, "The file system image does not fit the remote file system"),
	INVALID_IMAGE(0x96, "The remote device rejected the file system image");

	private final int value;
	private final String description;

	private ImageErrorCode(int value, String description) {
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
	public static ImageErrorCode get(int value) {
		for (ImageErrorCode error : values()) {
			if (error.value == value)
				return error;
		}
		return null;
	}
}
