package com.pelviza.xctung.xbee.models.serial;

/**
 * Serial data bits.
 */
public enum DataBits {

	DATA_7(7),
	DATA_8(8);

	private final int value;

	private DataBits(int value) {
		this.value = value;
	}

	/**
	 * Returns the number of data bits.
	 *
	 * @return The number of data bits.
	 */
	public int getValue() {
		return value;
	}
}
