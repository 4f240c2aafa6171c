package com.pelviza.xctung.xbee.models.serial;

/**
 * Serial parity.
 */
public enum Parity {

	NONE(0, "None"),
	ODD(1, "Odd"),
	EVEN(2, "Even"),
	MARK(3, "Mark"),
	SPACE(4, "Space");

	private final int value;
	private final String name;

	private Parity(int value, String name) {
		this.value = value;
		this.name = name;
	}

	/**
	 * Returns the value of the parity for the serial port parameters.
	 *
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the display name of the parity.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}
}
