package com.pelviza.xctung.xbee.models;

/**
 * One page of a firmware image as the bootloader takes it: the page bytes, the page index and two
 * verification bytes, the CRC-16/XMODEM of the page bytes (polynomial 0x1021, initial value 0),
 * high byte first.
 */
public class MemPage {

	private final int index;
	private final byte[] pageBytes;
	private final byte[] verification;

	/**
	 * Class constructor. Computes the verification bytes of the page.
	 *
	 * @param index The index of the page in the flash memory (or in the image).
	 * @param pageBytes The bytes of the page.
	 */
	public MemPage(int index, byte[] pageBytes) {
		this.index = index;
		this.pageBytes = pageBytes;
		int crc = crc16(pageBytes);
		this.verification = new byte[] { (byte) (crc >> 8), (byte) crc };
	}

	/**
	 * Returns the bytes of the page.
	 *
	 * @return The page bytes.
	 */
	public byte[] getPageBytes() {
		return pageBytes;
	}

	/**
	 * Returns the two verification bytes of the page: its CRC-16/XMODEM, high byte first.
	 *
	 * @return The verification bytes.
	 */
	public byte[] getPageVerification() {
		return verification;
	}

	/**
	 * Returns the page index as two bytes, high byte first.
	 *
	 * @return The index bytes.
	 */
	public byte[] getIndexByteArray() {
		return new byte[] { (byte) (index >> 8), (byte) index };
	}

	/**
	 * Computes the CRC-16/XMODEM (polynomial 0x1021, initial value 0) of the given bytes.
	 *
	 * @param data The bytes.
	 * @return The CRC, from 0 to 0xFFFF.
	 */
	public static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}
}
