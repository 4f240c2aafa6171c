package com.pelviza.xctung.firmware.models;

/**
 * The formats of the values of AT settings, which decide how a value is
 * encoded before writing it to a device and decoded after reading it.
 */
public enum Format {

	/** Hexadecimal value, sent as is. */
	HEX,
	/** Value without a format, sent as is. */
	NOFORMAT,
	/** Text, sent as the hexadecimal form of its bytes. */
	ASCII,
	/** IPv4 address in dotted decimal form, sent as 4 bytes. */
	IPV4,
	/** IPv6 address in colon separated groups, sent as hexadecimal. */
	IPV6,
	/** Phone number, which keeps its leading zeros. */
	PHONE;

	/**
	 * Returns the format with the given name, ignoring case.
	 *
	 * @param name The name of the format.
	 *
	 * @return The format, or {@code null} if there is none with that name.
	 */
	public static Format get(String name) {
		for (Format format : values()) {
			if (format.name().equalsIgnoreCase(name))
				return format;
		}
		return null;
	}
}
