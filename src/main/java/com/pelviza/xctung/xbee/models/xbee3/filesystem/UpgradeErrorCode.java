package com.pelviza.xctung.xbee.models.xbee3.filesystem;

/**
 * Errors a remote reports in the status of its Upgrade End Request after receiving a
 * file system image. Code 0 is success and has no constant.
 */
public enum UpgradeErrorCode {

	NO_FILE_SYSTEM(0x01, "The remote device has no file system"),
	IMAGE_TOO_LARGE(0x02, "The file system image is larger than the file system"),
	INVALID_FILE_SYSTEM(0x03, "The file system image is not valid"),
	WRITE_FAILED(0x04, "The file system image could not be written");

	private final int value;
	private final String description;

	private UpgradeErrorCode(int value, String description) {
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
	public static UpgradeErrorCode get(int value) {
		for (UpgradeErrorCode error : values()) {
			if (error.value == value)
				return error;
		}
		return null;
	}
}
