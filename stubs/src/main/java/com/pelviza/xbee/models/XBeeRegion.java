/*
 * Stands in for the XBee library (outside code, not served by any registry): region locks of
 * modules and firmware.
 */
package com.pelviza.xbee.models;

/**
 * Region lock. ALL (id 0) accepts any firmware; SKIP (255) means "no region check"; UNKNOWN is -1.
 */
public enum XBeeRegion {
	/** Any region. */
	ALL(0),
	/** United States. */
	USA(1),
	/** Australia. */
	AUSTRALIA(2),
	/** Brazil. */
	BRAZIL(3),
	/** Europe. */
	EUROPE(4),
	/** Japan. */
	JAPAN(5),
	/** Mexico. */
	MEXICO(6),
	/** New Zealand. */
	NEW_ZEALAND(7),
	/** India. */
	INDIA(8),
	/** Korea. */
	KOREA(9),
	/** China. */
	CHINA(10),
	/** Do not check the region. */
	SKIP(255),
	/** Unknown region. */
	UNKNOWN(-1);

	private final int id;

	XBeeRegion(int id) {
		this.id = id;
	}

	/**
	 * Returns the region id.
	 *
	 * @return the id.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Tells whether this region accepts firmware of any region.
	 *
	 * @return true for ALL.
	 */
	public boolean allowsAny() {
		return this == ALL;
	}

	/**
	 * Returns the region with this id, or null.
	 *
	 * @param id region id.
	 * @return the region or null.
	 */
	public static XBeeRegion get(int id) {
		for (XBeeRegion r : values())
			if (r.id == id)
				return r;
		return null;
	}
}
