package com.pelviza.xctung.xbee.models.serial;

/**
 * Serial stop bits.
 */
public enum StopBits {

	SB_1(1, "1"),
	SB_2(2, "2"),
	SB_1_5(3, "1.5");

	private final int value;
	private final String name;

	private StopBits(int value, String name) {
		this.value = value;
		this.name = name;
	}

	/**
	 * Returns the value of the stop bits for the serial port parameters.
	 *
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the display name of the stop bits.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}
}
