package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;

/**
 * Updates the firmware of a remote device through its General Purpose Memory (GPM): the platform
 * flash that the remote firmware lets other nodes read and write over the air.
 * <p>
 * Every request is an explicit addressing frame to the remote on endpoint 0xE6, cluster 0x0023,
 * profile 0xC105, and is answered on the same endpoint and cluster. Both have an 8-byte header,
 * multi-byte fields high byte first:
 * {@code command(1) status(1) page(2) offset(2) count(2) data(count)}. A request has status 0; the
 * answer carries the command with bit 0x80 set, status 0 for success (any other value is an error)
 * and the page and offset of the request. Commands: 0x00 platform information (answer data: page
 * size (2), page count (2)), 0x01 erase the whole image flash, 0x02 write {@code count} bytes at
 * {@code offset} of flash page {@code page}, 0x05 verify the written image, 0x06 verify and
 * install it (the remote then restarts with the new firmware).
 * </p>
 */
public class PlatformUpdater {

	public static final int ENDPOINT_GPM = 0xE6;
	public static final byte[] CLUSTER_ID = { 0x00, 0x23 };

	static final int PLATFORM_INFO = 0x00;
	static final int ERASE = 0x01;
	static final int WRITE = 0x02;
	static final int VERIFY = 0x05;
	static final int VERIFY_AND_INSTALL = 0x06;
	static final int RESPONSE = 0x80;

	private final RadioExchange exchange;
	private final int timeout;
	private String firmwareFilePath;
	private String errorMessage;
	private int pageSize = -1;
	private int pageCount = -1;

	/**
	 * Class constructor.
	 *
	 * @param localDevice The local device.
	 * @param remoteDevice The remote device to update.
	 * @param timeout The timeout of each request in ms.
	 */
	public PlatformUpdater(XBeeDevice localDevice, XBeeDevice remoteDevice, int timeout) {
		this.exchange = new RadioExchange(localDevice, remoteDevice, ENDPOINT_GPM, CLUSTER_ID);
		this.timeout = timeout;
	}

	/**
	 * Returns the image file chosen for the update.
	 *
	 * @return The path, or {@code null} if none was chosen.
	 */
	public String getFirmwareFilePath() {
		return firmwareFilePath;
	}

	/**
	 * Sets the image file to transfer.
	 *
	 * @param firmwareFilePath The path.
	 */
	public void setFirmwareFilePath(String firmwareFilePath) {
		this.firmwareFilePath = firmwareFilePath;
	}

	/**
	 * Reads the flash page size and page count of the remote platform.
	 *
	 * @return {@code true} on success.
	 */
	public boolean readPlatformInfo() {
		byte[] answer = request(PLATFORM_INFO, 0, 0, new byte[0], 1);
		if (answer == null)
			return false;
		if (answer.length < 12) {
			errorMessage = "Invalid platform information.";
			return false;
		}
		pageSize = word(answer, 8);
		pageCount = word(answer, 10);
		return true;
	}

	/**
	 * Returns the flash page size, valid after {@link #readPlatformInfo()}.
	 *
	 * @return The page size in bytes.
	 */
	public int getPageSize() {
		return pageSize;
	}

	/**
	 * Returns the number of flash pages for the image, valid after {@link #readPlatformInfo()}.
	 *
	 * @return The page count.
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * Erases the image flash of the remote.
	 *
	 * @return {@code true} on success.
	 */
	public boolean eraseFlash() {
		return request(ERASE, 0, 0, new byte[0], 1) != null;
	}

	/**
	 * Writes data into a flash page.
	 *
	 * @param flashPage The page.
	 * @param offset The offset in the page.
	 * @param data The bytes, not past the end of the page.
	 * @param retries The number of tries.
	 * @return {@code true} on success.
	 */
	public boolean writeData(int flashPage, int offset, byte[] data, int retries) {
		return request(WRITE, flashPage, offset, data, retries) != null;
	}

	/**
	 * Asks the remote to verify the written image.
	 *
	 * @return {@code true} if the image is valid.
	 */
	public boolean verifyImage() {
		return request(VERIFY, 0, 0, new byte[0], 1) != null;
	}

	/**
	 * Asks the remote to verify and install the written image; it then restarts.
	 *
	 * @return {@code true} if the remote accepted the image.
	 */
	public boolean installImage() {
		return request(VERIFY_AND_INSTALL, 0, 0, new byte[0], 1) != null;
	}

	/**
	 * Returns the reason of the last failure.
	 *
	 * @return The error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/** Sends a request up to {@code tries} times; gives the successful answer or null. */
	private byte[] request(int command, int page, int offset, byte[] data, int tries) {
		byte[] frame = new byte[8 + data.length];
		frame[0] = (byte) command;
		putWord(frame, 2, page);
		putWord(frame, 4, offset);
		putWord(frame, 6, data.length);
		System.arraycopy(data, 0, frame, 8, data.length);
		for (int i = 0; i < tries; i++) {
			byte[] answer = exchange.request(frame, a -> a.length >= 8 && (a[0] & 0xFF) == (command | RESPONSE), timeout);
			if (answer == null) {
				errorMessage = exchange.getErrorMessage();
			} else if (answer[1] == 0) {
				errorMessage = null;
				return answer;
			} else if (command == VERIFY || command == VERIFY_AND_INSTALL) {
				errorMessage = FirmwareUpdaterTexts.ERROR_IMAGE_VERIFICATION;
			} else {
				errorMessage = String.format("The remote device refused command 0x%02X (status 0x%02X).", command,
						answer[1] & 0xFF);
			}
		}
		return null;
	}

	private static int word(byte[] data, int index) {
		return (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);
	}

	private static void putWord(byte[] data, int index, int value) {
		data[index] = (byte) (value >> 8);
		data[index + 1] = (byte) value;
	}
}
