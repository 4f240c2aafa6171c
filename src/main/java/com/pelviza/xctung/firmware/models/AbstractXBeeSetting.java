package com.pelviza.xctung.firmware.models;

/**
 * An AT setting of a firmware: its AT command, the value it should have
 * (current value) and the value last read from or written to the device
 * (XBee value).
 *
 * <p>A setting of a dual-stack firmware may keep one value per network
 * (network indexes 1 and 2). Any other setting keeps one value, whatever
 * network index is given. The methods without network index use the active
 * network of the owner firmware, or network 1 without owner.</p>
 */
public abstract class AbstractXBeeSetting {

	private final String atCommand;
	private final String name;
	private final String description;
	private final String defaultValue;
	private final XBeeCategory parentCategory;
	private final XBeeFirmware ownerFirmware;

	private boolean perNetwork;
	private final String[] currentValues = new String[2];
	private final String[] xbeeValues = new String[] {"", ""};

	/**
	 * Creates a new AT setting whose current value is its default value.
	 *
	 * @param atCommand The two-letter AT command of the setting.
	 * @param name The name of the setting.
	 * @param description The description of the setting.
	 * @param defaultValue The default value of the setting.
	 * @param parentCategory The category the setting belongs to, may be {@code null}.
	 * @param ownerFirmware The firmware the setting belongs to, may be {@code null}.
	 */
	protected AbstractXBeeSetting(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware) {
		this.atCommand = atCommand;
		this.name = name;
		this.description = description;
		this.defaultValue = defaultValue == null ? "" : defaultValue;
		this.parentCategory = parentCategory;
		this.ownerFirmware = ownerFirmware;
		currentValues[0] = this.defaultValue;
		currentValues[1] = this.defaultValue;
	}

	/**
	 * Makes the setting keep one value per network (dual stack) and sets the
	 * initial current value of network 2.
	 *
	 * @param defaultValue2 The initial value of network 2.
	 */
	void setPerNetwork(String defaultValue2) {
		perNetwork = true;
		currentValues[1] = defaultValue2;
	}

	/**
	 * Returns the slot of the given network index in the value arrays.
	 */
	private int slot(int networkIndex) {
		return perNetwork && networkIndex == 2 ? 1 : 0;
	}

	/**
	 * Returns the network index used by the methods without network index.
	 */
	private int activeNetwork() {
		return ownerFirmware == null ? 1 : ownerFirmware.getActiveNetworkIndex();
	}

	/**
	 * Returns the AT command of the setting.
	 *
	 * @return The two-letter AT command.
	 */
	public String getATCommand() {
		return atCommand;
	}

	/**
	 * Returns the name of the setting.
	 *
	 * @return The setting name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the description of the setting.
	 *
	 * @return The setting description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the default value of the setting.
	 *
	 * @return The default value, never {@code null}.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Returns the current value for the active network.
	 *
	 * @return The current value.
	 */
	public String getCurrentValue() {
		return getCurrentValue(activeNetwork());
	}

	/**
	 * Returns the current value for the given network.
	 *
	 * @param networkIndex The network index, 1 or 2.
	 *
	 * @return The current value.
	 */
	public String getCurrentValue(int networkIndex) {
		return currentValues[slot(networkIndex)];
	}

	/**
	 * Sets the current value for the active network.
	 *
	 * @param value The new current value.
	 */
	public void setCurrentValue(String value) {
		setCurrentValue(value, activeNetwork());
	}

	/**
	 * Sets the current value for the given network.
	 *
	 * @param value The new current value.
	 * @param networkIndex The network index, 1 or 2.
	 */
	public void setCurrentValue(String value, int networkIndex) {
		currentValues[slot(networkIndex)] = value;
	}

	/**
	 * Returns the value last read from or written to the device for the
	 * active network.
	 *
	 * @return The device value, empty before any read or write.
	 */
	public String getXBeeValue() {
		return getXBeeValue(activeNetwork());
	}

	/**
	 * Returns the value last read from or written to the device for the
	 * given network.
	 *
	 * @param networkIndex The network index, 1 or 2.
	 *
	 * @return The device value, empty before any read or write.
	 */
	public String getXBeeValue(int networkIndex) {
		return xbeeValues[slot(networkIndex)];
	}

	/**
	 * Sets the device value for the active network.
	 *
	 * @param value The value read from or written to the device.
	 */
	public void setXBeeValue(String value) {
		setXBeeValue(value, activeNetwork());
	}

	/**
	 * Sets the device value for the given network.
	 *
	 * @param value The value read from or written to the device.
	 * @param networkIndex The network index, 1 or 2.
	 */
	public void setXBeeValue(String value, int networkIndex) {
		xbeeValues[slot(networkIndex)] = value;
	}

	/**
	 * Returns the category the setting belongs to.
	 *
	 * @return The parent category, may be {@code null}.
	 */
	public XBeeCategory getParentCategory() {
		return parentCategory;
	}

	/**
	 * Returns the firmware the setting belongs to.
	 *
	 * @return The owner firmware, may be {@code null}.
	 */
	public XBeeFirmware getOwnerFirmware() {
		return ownerFirmware;
	}

	@Override
	public String toString() {
		return atCommand + "=" + getCurrentValue();
	}
}
