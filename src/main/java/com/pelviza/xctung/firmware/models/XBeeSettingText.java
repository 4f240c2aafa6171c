package com.pelviza.xctung.firmware.models;

/**
 * An AT setting whose value is typed as text and encoded according to its
 * format (ASCII text, IP address, ...).
 */
public class XBeeSettingText extends AbstractXBeeSetting {

	private final Format format;

	/**
	 * Creates a new text setting.
	 *
	 * @param atCommand The two-letter AT command of the setting.
	 * @param name The name of the setting.
	 * @param description The description of the setting.
	 * @param defaultValue The default value of the setting.
	 * @param parentCategory The category the setting belongs to, may be {@code null}.
	 * @param ownerFirmware The firmware the setting belongs to, may be {@code null}.
	 * @param format The format of the value; {@code null} means {@link Format#ASCII}.
	 */
	public XBeeSettingText(String atCommand, String name, String description, String defaultValue,
			XBeeCategory parentCategory, XBeeFirmware ownerFirmware, Format format) {
		super(atCommand, name, description, defaultValue, parentCategory, ownerFirmware);
		this.format = format == null ? Format.ASCII : format;
	}

	/**
	 * Returns the format of the value.
	 *
	 * @return The format, never {@code null}.
	 */
	public Format getFormat() {
		return format;
	}
}
