package com.pelviza.xctung.xbee.models.xbee3.filesystem;

/**
 * Errors of a Default Response to the Image Notify command (0x00) during a file system
 * update.
 */
public enum CommandErrorCode {

	NOT_AUTHORIZED(0x7E, "The remote device does not accept file system updates"),
	MALFORMED_COMMAND(0x80, "The remote device could not read the 'Image Notify' command"),
	UNSUPPORTED_COMMAND(0x81, "The remote device does not support file system updates"),
	NO_IMAGE_AVAILABLE(0x98, "The remote device does not want the offered image");

	private final int value;
	private final String description;

	private CommandErrorCode(int value, String description) {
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
	public static CommandErrorCode get(int value) {
		for (CommandErrorCode error : values()) {
			if (error.value == value)
				return error;
		}
		return null;
	}
}
