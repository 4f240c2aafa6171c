package com.pelviza.xctung.firmware.models;

/**
 * An AT setting that is not edited by the user: read-only values (such as
 * the firmware version) and commands to execute (such as restoring the
 * defaults). Its value may have a format.
 */
public class XBeeSettingNoControl extends AbstractXBeeSetting {

	private final Format format;

	/**
	 * Creates a new setting without control and without format.
	 *
	 * @param atCommand The two-letter AT command of the setting.
	 * @param name The name of the setting.
	 * @param description The description of the setting.
	 * @param defaultValue The default value of the setting.
	 * @param parentCategory The category the setting belongs to, may be {@code null}.
	 * @param ownerFirmware The firmware the setting belongs to, may be {@code null}.
	 */
	public XBeeSettingNoControl(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware) {
		this(atCommand, name, description, defaultValue, parentCategory, ownerFirmware, null);
	}

	/**
	 * Creates a new setting without control.
	 *
	 * @param atCommand The two-letter AT command of the setting.
	 * @param name The name of the setting.
	 * @param description The description of the setting.
	 * @param defaultValue The default value of the setting.
	 * @param parentCategory The category the setting belongs to, may be {@code null}.
	 * @param ownerFirmware The firmware the setting belongs to, may be {@code null}.
	 * @param format The format of the value, may be {@code null} (no format).
	 */
	public XBeeSettingNoControl(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware, Format format) {
		super(atCommand, name, description, defaultValue, parentCategory, ownerFirmware);
		this.format = format;
	}

	/**
	 * Returns the format of the value.
	 *
	 * @return The format, or {@code null} when the value has no format.
	 */
	public Format getFormat() {
		return format;
	}
}
