package com.pelviza.xctung.xbee.models.serial;

/**
 * Serial flow control.
 */
public enum FlowControl {

	NONE(0, "None"),
	HARDWARE(1, "Hardware"),
	SOFTWARE(2, "Software");

	private final int value;
	private final String name;

	private FlowControl(int value, String name) {
		this.value = value;
		this.name = name;
	}

	/**
	 * Returns the value of the flow control for the serial port parameters.
	 *
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the display name of the flow control.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}
}
