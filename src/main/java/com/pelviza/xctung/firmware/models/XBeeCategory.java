package com.pelviza.xctung.firmware.models;

/**
 * A category of AT settings of a firmware, such as "Networking" or
 * "Serial Interfacing".
 */
public class XBeeCategory {

	private final String name;

	/**
	 * Creates a new category.
	 *
	 * @param name The name of the category.
	 */
	public XBeeCategory(String name) {
		this.name = name;
	}

	/**
	 * Returns the name of the category.
	 *
	 * @return The category name.
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
