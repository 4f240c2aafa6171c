/*
 * Stands in for the XBee library (outside code, not served by any registry): a hardware version value.
 */
package com.pelviza.xbee.models;

/**
 * Hardware version of a module (first byte of HV).
 */
public class HardwareVersion {

	private final int value;

	private HardwareVersion(int value) {
		this.value = value;
	}

	/**
	 * Returns the hardware version with this value.
	 *
	 * @param value the value.
	 * @return the hardware version.
	 */
	public static HardwareVersion get(int value) {
		return new HardwareVersion(value);
	}

	/**
	 * Returns the value.
	 *
	 * @return the value.
	 */
	public int getValue() {
		return value;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof HardwareVersion && ((HardwareVersion) o).value == value;
	}

	@Override
	public int hashCode() {
		return value;
	}

	@Override
	public String toString() {
		return String.format("0x%02X", value);
	}
}
