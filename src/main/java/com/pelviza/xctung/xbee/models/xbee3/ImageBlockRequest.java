package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Represents an 'Image Block Request' OTA message.
 */
public final class ImageBlockRequest extends OtaMessage {

	/**
	 * Only the low byte of fieldControl is written by encodePayload, so values above 255 lose
	 * their upper bits.
	 */
	private int fieldControl;
	private int fileOffset;
	private int maxDataSize;

	/**
	 * Class constructor. Instantiates a new {@link ImageBlockRequest} object
	 * with the provided data.
	 *
	 * @param sequenceNumber The sequence number.
	 * @param fieldControl The field control.
	 * @param manufacturerCode The manufacturer code.
	 * @param imageType The image type.
	 * @param fileVersion The file version.
	 * @param fileOffset The file offset.
	 * @param maxDataSize The maximum data size.
	 *
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#OtaMessage(int)
	 */
	private ImageBlockRequest(int sequenceNumber,
							  int fieldControl,
							  short manufacturerCode,
							  short imageType,
							  int fileVersion,
							  int fileOffset,
							  int maxDataSize) {
		super(sequenceNumber);
		this.fieldControl = fieldControl;
		this.manufacturerCode = manufacturerCode;
		this.imageType = imageType;
		this.fileVersion = fileVersion;
		this.fileOffset = fileOffset;
		this.maxDataSize = maxDataSize;
	}

	/**
	 * Parses the given data to generate an {@link ImageBlockRequest} object.
	 *
	 * @param payload The payload to parse.
	 *
	 * @return The parsed {@link ImageBlockRequest}.
	 *
	 * @throws ParsingException if the provided payload does not correspond to
	 *                          an 'Image Block Request'.
	 */
	public static ImageBlockRequest parse(byte[] payload) {
		// A valid request is exactly 17 bytes: 3 header bytes (frame control 0x01, sequence
		// number, command 0x03) plus a 14-byte payload of 1+2+2+4+4+1 bytes. Any other length or
		// command throws ParsingException.
		if (payload.length != 17
				|| payload[0] != 0x01
				|| payload[2] != 0x03)
			throw new ParsingException("Provided payload does not correspond to an 'Image Block Request'.");

		// Multi-byte fields arrive least significant byte first, so each slice is reversed before
		// conversion; e.g. offset bytes 00 02 00 00 give 512. Single bytes are masked with 0xFF to
		// read as 0..255 rather than negative values.
		return new ImageBlockRequest(
				payload[1] & 0xFF,	//  Sequence Number
				payload[3] & 0xFF,	//  Field Control
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 4, 6))),	//  Manufacturer Code
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 6, 8))),	//  Image Type
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 8, 12))),	//  File Version
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 12, 16))),	//  File Offset
				payload[0x10] & 0xFF);	//  Max Data Size
	}

	/**
	 * Retrieves the file offset contained in the {@link ImageBlockRequest}.
	 *
	 * @return The file offset.
	 *
	 * @see #getMaxDataSize()
	 */
	public final int getFileOffset() {
		return fileOffset;
	}

	/**
	 * Retrieves the maximum data size contained in the
	 * {@link ImageBlockRequest}.
	 *
	 * @return The maximum data size.
	 *
	 * @see #getFileOffset()
	 */
	public final int getMaxDataSize() {
		return maxDataSize;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#frameControl()
	 */
	@Override
	public final int frameControl() {
		return 0x01;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#commandId()
	 */
	@Override
	public final int commandId() {
		return 0x03;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#encodePayload()
	 */
	@Override
	protected final byte[] encodePayload() {
		// Writes the same 14-byte layout that parse reads, so the output of toBytes for a parsed
		// request parses back to the same fields.
		ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

		// The catch is needed only because OutputStream.write(byte[]) declares IOException; an
		// in-memory stream does not throw it.
		try {
			payloadStream.write(fieldControl & 0xFF);	//  Field Control
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerCode)));	//  Manufacturer Code
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));	//  Image Type
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileVersion)));	//  File Version
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileOffset)));	//  File Offset
			payloadStream.write(maxDataSize & 0xFF);	//  Max Data Size
		} catch (IOException e) {
			e.printStackTrace();
		}

		return payloadStream.toByteArray();
	}
}
