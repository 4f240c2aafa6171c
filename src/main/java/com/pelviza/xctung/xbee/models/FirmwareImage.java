package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.operations.AbstractFirmwareUpdater;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A firmware image file cut into the pages that the bootloader takes.
 *
 * <p>Formats: {@code .gbl} and {@code .ebin} files are read as raw bytes, the image starting at
 * flash address 0. {@code .ehx2} files are hex record text in the Motorola S-record format: one
 * record per line, {@code S<type><count><address><data><checksum>} in hex, where the count is the
 * number of bytes after it, the address takes 2 (S1), 3 (S2) or 4 (S3) bytes and the checksum is
 * the one's complement of the low byte of the sum of the count, address and data bytes. Only S1,
 * S2 and S3 records carry data; other records are skipped. The data is placed at its addresses
 * from the start of the flash page holding the lowest one; gaps are 0xFF.</p>
 *
 * <p>Every page carries the CRC-16/XMODEM of its bytes as verification (see {@link MemPage}).</p>
 */
public class FirmwareImage {

	/** Size of the data block of an XMODEM-CRC frame. */
	public static final int XMODEM_PAGE_SIZE = 128;

	private final int pageSize;
	private final int transferMode;
	private byte[] data = new byte[0];
	private int baseAddress = 0;
	private String error = null;

	/**
	 * Class constructor. Reads the file; a read or format error is reported by {@link #readPages()},
	 * while {@link #getPages()} and {@link #getBinaryPages()} then give no pages.
	 *
	 * @param path The path of the image file.
	 * @param createSRecords {@code true} if the file is hex record text ({@code .ehx2}),
	 *                       {@code false} for a raw binary file.
	 * @param createPages Whether the caller wants the flash pages; pages are cut on demand either way.
	 * @param pageSize The flash page size of the firmware, in bytes.
	 * @param transferMode The transfer mode: 0 for XMODEM frames, 1 or 2 for flash pages.
	 */
	public FirmwareImage(String path, boolean createSRecords, boolean createPages, int pageSize, int transferMode) {
		this.pageSize = pageSize;
		this.transferMode = transferMode;
		try {
			byte[] content = Files.readAllBytes(Paths.get(path));
			if (createSRecords)
				readSRecords(new String(content, StandardCharsets.ISO_8859_1));
			else
				data = content;
		} catch (IOException | IllegalArgumentException e) {
			error = "Could not read the file '" + path + "': " + e.getMessage();
		}
	}

	/**
	 * Returns the image in 128-byte pages for XMODEM-CRC frames, the last one padded with 0xFF.
	 *
	 * @return The pages, empty if the file could not be read.
	 */
	public ArrayList<MemPage> getPages() {
		return cut(XMODEM_PAGE_SIZE, 0, true);
	}

	/**
	 * Returns the image in flash pages of the firmware's page size, indexed by flash page number,
	 * the last one padded with 0xFF.
	 *
	 * @return The pages, empty if the file could not be read.
	 */
	public ArrayList<MemPage> getBinaryPages() {
		return cut(pageSize, baseAddress / pageSize, true);
	}

	/**
	 * Returns the image bytes in order, in pages of the page size given to the constructor (the
	 * last one may be shorter).
	 *
	 * @return The pages.
	 * @throws FirmwareUpdateException if the file could not be read or is not valid.
	 */
	public ArrayList<MemPage> readPages() throws FirmwareUpdateException {
		if (error != null)
			throw new FirmwareUpdateException(error);
		return cut(pageSize, transferMode == AbstractFirmwareUpdater.TRANSFER_MODE_XMODEM ? 0 : baseAddress / pageSize, false);
	}

	private ArrayList<MemPage> cut(int size, int firstIndex, boolean pad) {
		ArrayList<MemPage> pages = new ArrayList<>();
		if (error != null)
			return pages;
		for (int offset = 0, i = firstIndex; offset < data.length; offset += size, i++) {
			byte[] page = Arrays.copyOfRange(data, offset, pad ? offset + size : Math.min(offset + size, data.length));
			if (pad && offset + size > data.length)
				Arrays.fill(page, data.length - offset, size, (byte) 0xFF);
			pages.add(new MemPage(i, page));
		}
		return pages;
	}

	/**
	 * Decodes S-record text into the image data.
	 */
	private void readSRecords(String text) {
		String[] lines = text.split("\r?\n");
		ArrayList<Integer> addresses = new ArrayList<>();
		ArrayList<byte[]> contents = new ArrayList<>();
		long low = Long.MAX_VALUE, high = 0;
		for (int n = 0; n < lines.length; n++) {
			String line = lines[n].trim();
			if (line.isEmpty())
				continue;
			if (line.length() < 4 || line.charAt(0) != 'S' || line.length() % 2 != 0)
				throw new IllegalArgumentException("invalid record at line " + (n + 1));
			byte[] bytes = HexUtils.hexStringToByteArray(line.substring(2));
			int sum = 0;
			for (byte b : bytes)
				sum += b & 0xFF;
			if ((bytes[0] & 0xFF) != bytes.length - 1 || (sum & 0xFF) != 0xFF)
				throw new IllegalArgumentException("invalid record at line " + (n + 1));
			int type = line.charAt(1) - '0';
			if (type < 1 || type > 3)
				continue;
			int address = 0;
			for (int i = 1; i <= type + 1; i++)
				address = (address << 8) | (bytes[i] & 0xFF);
			byte[] content = Arrays.copyOfRange(bytes, type + 2, bytes.length - 1);
			addresses.add(address);
			contents.add(content);
			low = Math.min(low, address & 0xFFFFFFFFL);
			high = Math.max(high, (address & 0xFFFFFFFFL) + content.length);
		}
		if (addresses.isEmpty())
			return;
		baseAddress = (int) (low - low % Math.max(pageSize, 1));
		data = new byte[(int) (high - baseAddress)];
		Arrays.fill(data, (byte) 0xFF);
		for (int i = 0; i < addresses.size(); i++)
			System.arraycopy(contents.get(i), 0, data, addresses.get(i) - baseAddress, contents.get(i).length);
	}
}
