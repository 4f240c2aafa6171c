package com.pelviza.xctung.xbee.models;

/**
 * Ways of updating the firmware of a cellular modem.
 */
public enum ModemUpdateMethod {

	/** Through the modem's USB port. */
	USB("USB"),
	/** Firmware over the air, through the XBee API. */
	FOAT("FOAT");

	private final String name;

	private ModemUpdateMethod(String name) {
		this.name = name;
	}

	/**
	 * Returns the display name of the update method.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the button label of the update method.
	 *
	 * @return The label.
	 */
	public String getLabel() {
		return name;
	}
}
