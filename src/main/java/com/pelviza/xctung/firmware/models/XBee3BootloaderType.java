package com.pelviza.xctung.firmware.models;

/**
 * The kinds of XBee 3 bootloader. The identifier is the type text the
 * bootloader prints after its version in its banner.
 */
public enum XBee3BootloaderType {

	/** Bootloader of the cellular modules. */
	CELL("CELL"),
	/** Bootloader of the RF modules. */
	RF("RF"),
	/** Bootloader of the 96K and RR modules. */
	RR("RR"),
	/** Bootloader of the long range modules. */
	LR("LR"),
	/** Bootloader of the XR modules. */
	XR("XR");

	private final String id;

	private XBee3BootloaderType(String id) {
		this.id = id;
	}

	/**
	 * Returns the identifier of the bootloader type, as printed in the banner.
	 *
	 * @return The bootloader type identifier.
	 */
	public String getId() {
		return id;
	}

	/**
	 * Returns a regular expression made of exactly one capturing group whose
	 * alternatives are the identifiers of all the types, e.g.
	 * {@code (CELL|RF|RR|LR|XR)}.
	 *
	 * @return The regular expression group.
	 */
	public static String getOrExpression() {
		StringBuilder sb = new StringBuilder("(");
		for (XBee3BootloaderType type : values()) {
			if (sb.length() > 1)
				sb.append("|");
			sb.append(type.getId());
		}
		return sb.append(")").toString();
	}

	/**
	 * Returns the bootloader type with the given identifier, ignoring case.
	 *
	 * @param id The identifier to look for.
	 *
	 * @return The bootloader type, or {@code null} if there is none with that
	 *         identifier.
	 */
	public static XBee3BootloaderType get(String id) {
		for (XBee3BootloaderType type : values()) {
			if (type.getId().equalsIgnoreCase(id))
				return type;
		}
		return null;
	}
}
