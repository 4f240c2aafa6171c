package com.pelviza.xctung.xbee.models.xbee3;

/**
 * Status codes of the over-the-air upgrade cluster messages.
 */
public enum OtaStatus {

	SUCCESS(0x00, "Success"),
	NOT_AUTHORIZED(0x7E, "Not authorized"),
	MALFORMED_COMMAND(0x80, "Malformed command"),
	ABORT(0x95, "Upgrade aborted"),
	INVALID_IMAGE(0x96, "Invalid image"),
	WAIT_FOR_DATA(0x97, "Wait for data"),
	NO_IMAGE_AVAILABLE(0x98, "No image available"),
	REQUIRE_MORE_IMAGE(0x99, "Require more image");

	private final int value;
	private final String description;

	private OtaStatus(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the status code.
	 *
	 * @return The status code.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the description of the status.
	 *
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the status of the given code.
	 *
	 * @param value The status code.
	 *
	 * @return The status, or <code>null</code> if the code is unknown.
	 */
	public static OtaStatus get(int value) {
		for (OtaStatus status : values()) {
			if (status.value == value)
				return status;
		}
		return null;
	}
}
