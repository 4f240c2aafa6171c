package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.xbee.models.xbee3.XBee3OTAManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * A Zigbee OTA upgrade file: the OTA header (magic 0x0BEEF11E, header length, field control,
 * manufacturer code, image type, file version and total image size, all little-endian) followed by
 * its sub-elements. The new OTA process sends the whole file; the old one sends only the data of
 * the first sub-element (the upgrade image without the OTA header).
 */
public class OTAFile {

	private static final int MAGIC = 0x0BEEF11E;
	private static final int MIN_HEADER_LENGTH = 56;
	private static final int SUB_ELEMENT_HEADER = 6;

	private File file;
	private byte[] content;
	private short manufacturerCode;
	private short imageType;
	private int fileVersion;
	private int totalImageSize;
	private int subElementOffset;
	private int subElementLength;

	/**
	 * Creates a new OTA file for the given path. The file is read by {@link #parse(boolean)}.
	 *
	 * @param path The path of the OTA file, or {@code null}.
	 */
	public OTAFile(String path) {
		this.file = path == null ? null : new File(path);
	}

	/**
	 * Reads and checks the OTA file: magic number, header length and total image size. When the
	 * target firmware is below its protocol's OTA limit the file must also hold the upgrade image
	 * as its first sub-element.
	 *
	 * @param targetBelowLimit Whether the target firmware version is below the protocol limit.
	 * @throws ParsingException If the file cannot be read or is not a valid OTA file.
	 */
	public void parse(boolean targetBelowLimit) {
		try {
			content = Files.readAllBytes(file.toPath());
		} catch (IOException | RuntimeException e) {
			throw new ParsingException("Cannot read the OTA file '" + file + "'.", e);
		}
		if (content.length < MIN_HEADER_LENGTH || readInt(0) != MAGIC)
			throw new ParsingException("The file is not an OTA file.");
		int headerLength = readShort(6) & 0xFFFF;
		totalImageSize = readInt(52);
		if (headerLength < MIN_HEADER_LENGTH || headerLength > content.length || totalImageSize != content.length)
			throw new ParsingException("Invalid OTA header: image size " + totalImageSize + ", file size " + content.length + ".");
		manufacturerCode = readShort(10);
		imageType = readShort(12);
		fileVersion = readInt(14);
		subElementOffset = headerLength + SUB_ELEMENT_HEADER;
		subElementLength = subElementOffset <= content.length ? readInt(headerLength + 2) : -1;
		if (subElementLength < 0 || subElementOffset + subElementLength > content.length) {
			if (targetBelowLimit)
				throw new ParsingException("The OTA file does not hold an upgrade image.");
			subElementLength = content.length - Math.min(subElementOffset, content.length);
		}
	}

	/**
	 * Returns the OTA file.
	 *
	 * @return The file, or {@code null} if it is not set.
	 */
	public File getFile() {
		return file;
	}

	/**
	 * Returns the manufacturer code of the OTA header.
	 *
	 * @return The manufacturer code.
	 */
	public short getManufacturerCode() {
		return manufacturerCode;
	}

	/**
	 * Returns the image type of the OTA header.
	 *
	 * @return The image type.
	 */
	public short getImageType() {
		return imageType;
	}

	/**
	 * Returns the file version of the OTA header.
	 *
	 * @return The file version.
	 */
	public int getFileVersion() {
		return fileVersion;
	}

	/**
	 * Returns the number of bytes the given remote device downloads: the total image size, or only
	 * the upgrade image when the remote uses the old OTA process.
	 *
	 * @param remote The remote device to update.
	 * @return The image size in bytes.
	 */
	public int getImageSize(XBeeDevice remote) {
		return isOldProcess(remote) ? subElementLength : totalImageSize;
	}

	/**
	 * Returns up to {@code size} bytes of the image at the given offset.
	 *
	 * @param offset     The offset within the image.
	 * @param size       The maximum number of bytes.
	 * @param oldProcess Whether offsets count from the upgrade image (old process) or from the start
	 *                   of the file.
	 * @return The block, shorter than {@code size} at the end of the image.
	 */
	public byte[] getBlock(int offset, int size, boolean oldProcess) {
		int base = oldProcess ? subElementOffset : 0;
		int end = oldProcess ? subElementOffset + subElementLength : totalImageSize;
		int from = Math.min(base + offset, end);
		return Arrays.copyOfRange(content, from, Math.min(from + size, end));
	}

	private static boolean isOldProcess(XBeeDevice remote) {
		return XBee3OTAManager.isOldOTAProcess(Integer.parseInt(remote.getFirmwareVersion(), 16),
				remote.getHardwareVersion().getValue());
	}

	private short readShort(int offset) {
		return (short) ((content[offset] & 0xFF) | (content[offset + 1] & 0xFF) << 8);
	}

	private int readInt(int offset) {
		return (readShort(offset) & 0xFFFF) | (readShort(offset + 2) & 0xFFFF) << 16;
	}
}
