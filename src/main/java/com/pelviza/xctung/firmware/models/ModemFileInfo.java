package com.pelviza.xctung.firmware.models;

/**
 * A cellular modem firmware file known to a firmware definition, with the
 * compatibility number it requires from the device.
 */
public class ModemFileInfo {

	private final String fileName;
	private final int compatibilityNumber;

	/**
	 * Creates a new modem file information.
	 *
	 * @param fileName The modem version as used in file names, without the
	 *        "fw_" prefix and without extension (e.g. "31.01.200").
	 * @param compatibilityNumber The compatibility number of the modem file,
	 *        0 when any device is compatible.
	 */
	public ModemFileInfo(String fileName, int compatibilityNumber) {
		this.fileName = fileName;
		this.compatibilityNumber = compatibilityNumber;
	}

	/**
	 * Returns the modem version this information refers to.
	 *
	 * @return The modem version, without prefix and extension.
	 */
	public String getFileName() {
		return fileName;
	}

	/**
	 * Returns the compatibility number of the modem file. A device whose
	 * compatibility number is greater cannot use it; 0 means always compatible.
	 *
	 * @return The compatibility number.
	 */
	public int getCompatibilityNumber() {
		return compatibilityNumber;
	}
}
