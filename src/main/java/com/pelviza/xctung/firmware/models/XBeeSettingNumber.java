package com.pelviza.xctung.firmware.models;

/**
 * An AT setting whose value is a hexadecimal number.
 */
public class XBeeSettingNumber extends AbstractXBeeSetting {

	/**
	 * Creates a new number setting.
	 *
	 * @param atCommand The two-letter AT command of the setting.
	 * @param name The name of the setting.
	 * @param description The description of the setting.
	 * @param defaultValue The default value of the setting, in hexadecimal.
	 * @param parentCategory The category the setting belongs to, may be {@code null}.
	 * @param ownerFirmware The firmware the setting belongs to, may be {@code null}.
	 */
	public XBeeSettingNumber(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware) {
		super(atCommand, name, description, defaultValue, parentCategory, ownerFirmware);
	}
}
