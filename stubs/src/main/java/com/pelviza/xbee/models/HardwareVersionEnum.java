/*
 * Stands in for the XBee library (outside code, not served by any registry): known hardware versions
 * (first byte of the HV parameter) and the family each belongs to.
 */
package com.pelviza.xbee.models;

/**
 * Known hardware versions. The value is the first byte of the HV parameter.
 */
public enum HardwareVersionEnum {
	/** Placeholder for an abandoned hardware version. */
	ABANDONATED(0x00, Family.UNKNOWN),
	/** 802.15.4 module. */
	XB24_AXX_XX(0x17, Family.S1),
	/** 802.15.4 PRO module. */
	XBP24_AXX_XX(0x18, Family.S1),
	/** ZigBee S2 module. */
	XB24_BXIX_XXX(0x19, Family.S2),
	/** ZigBee S2 PRO module. */
	XBP24_BXIX_XXX(0x1A, Family.S2),
	/** 900 MHz PRO module. */
	XBP09_DXIX_XXX(0x1B, Family.S900),
	/** Long-range 900 MHz module. */
	XT09_XXX(0x1C, Family.XTEND),
	/** ZigBee S2B PRO module. */
	XBP24B(0x1E, Family.S2),
	/** Long-range 900 MHz module, second generation. */
	XT09B_XXX(0x1F, Family.XTEND),
	/** 3G cellular module. */
	CELLULAR_3G(0x2C, Family.CELLULAR),
	/** S2C PRO module. */
	XBP24C(0x21, Family.S2C),
	/** S2C module. */
	XB24C(0x22, Family.S2C),
	/** S2C PRO SMT module. */
	XBP24C_S2C_SMT(0x2E, Family.S2C),
	/** S2C PRO through-hole module. */
	XBP24C_TH_DIP(0x30, Family.S2C),
	/** S2C through-hole module. */
	XB24C_TH_DIP(0x31, Family.S2C),
	/** LTE Cat 1 AT&T cellular module. */
	CELLULAR_LTE_ATT(0x40, Family.CELLULAR),
	/** XBee 3 micro and SMT module. */
	XBEE3_MICRO_SMT(0x41, Family.XBEE3),
	/** XBee 3 through-hole module. */
	XBEE3_TH(0x42, Family.XBEE3),
	/** XBee 3 reserved variant. */
	XBEE3_RESERVED(0x43, Family.XBEE3),
	/** LTE Cat 1 Verizon cellular module. */
	CELLULAR_CAT1_LTE_VERIZON(0x44, Family.CELLULAR),
	/** XBee 3 Cellular LTE Cat 1 AT&T. */
	CELLULAR_3_CAT1_LTE_ATT(0x46, Family.CELLULAR),
	/** XBee 3 Cellular LTE-M AT&T. */
	CELLULAR_3_LTE_M_ATT(0x47, Family.CELLULAR),
	/** XBee 3 Cellular LTE Cat 1 Verizon. */
	CELLULAR_3_CAT1_LTE_VERIZON(0x48, Family.CELLULAR),
	/** XBee 3 Cellular LTE-M Telit. */
	CELLULAR_3_LTE_M_TELIT(0x49, Family.CELLULAR),
	/** XBee 3 Cellular LTE Cat 1 global. */
	CELLULAR_3_CAT1_GLOBAL(0x4A, Family.CELLULAR),
	/** XBee 3 Cellular LTE Cat 1 North America. */
	CELLULAR_3_CAT1_NA(0x4B, Family.CELLULAR),
	/** XBee 3 Cellular LTE-M low power. */
	CELLULAR_3_LTE_M_LOW_POWER(0x4C, Family.CELLULAR),
	/** XBee 3 mesh long range. */
	XBEE3_DM_LR(0x4D, Family.XBEE3_LR),
	/** XBee 3 mesh long range 868 MHz. */
	XBEE3_DM_LR_868(0x4E, Family.XBEE3_LR),
	/** S2C refresh module. */
	S2C_P5_2021_REFRESH(0x4F, Family.S2C),
	/** XBee 3 with 96 KB. */
	XBEE3_96K(0x50, Family.XBEE3),
	/** XBee RR through-hole module. */
	XBEE_RR_TH(0x51, Family.XBEE3),
	/** XBee 3 Cellular LTE Cat 4 global. */
	CELLULAR_3_CAT4_GLOBAL(0x52, Family.CELLULAR),
	/** XBee 3 Cellular LTE Cat 4 North America. */
	CELLULAR_3_CAT4_NA(0x53, Family.CELLULAR),
	/** XBee 3 XR 900 MHz through-hole. */
	XBEE3_XR_900_TH(0x54, Family.XBEE3_LR),
	/** XBee 3 XR 868 MHz through-hole. */
	XBEE3_XR_868_TH(0x55, Family.XBEE3_LR);

	/**
	 * Family of hardware, used to tell the protocol of a firmware.
	 */
	public enum Family {
		/** 802.15.4 series 1. */
		S1,
		/** ZigBee series 2. */
		S2,
		/** S2C. */
		S2C,
		/** 900 MHz. */
		S900,
		/** Long-range 900 MHz. */
		XTEND,
		/** Cellular. */
		CELLULAR,
		/** XBee 3. */
		XBEE3,
		/** XBee 3 long range. */
		XBEE3_LR,
		/** Unknown. */
		UNKNOWN
	}

	private final int value;
	private final Family family;

	HardwareVersionEnum(int value, Family family) {
		this.value = value;
		this.family = family;
	}

	/**
	 * Returns the hardware version value.
	 *
	 * @return the value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the family of this hardware.
	 *
	 * @return the family.
	 */
	public Family getFamily() {
		return family;
	}

	/**
	 * Returns the constant with this value, or null.
	 *
	 * @param value hardware version value.
	 * @return the constant or null.
	 */
	public static HardwareVersionEnum get(int value) {
		for (HardwareVersionEnum h : values())
			if (h.value == value)
				return h;
		return null;
	}
}
