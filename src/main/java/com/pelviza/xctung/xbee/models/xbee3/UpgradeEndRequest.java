package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Represents an 'Upgrade End Request' OTA message.
 */
public final class UpgradeEndRequest extends OtaMessage {

	private int status;

	/**
	 * Class constructor. Instantiates a new {@link UpgradeEndRequest} object
	 * with the provided data.
	 *
	 * @param sequenceNumber The sequence number.
	 * @param status The status.
	 * @param manufacturerCode The manufacturer code.
	 * @param imageType The image type.
	 * @param fileVersion The file version.
	 *
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#OtaMessage(int)
	 */
	private UpgradeEndRequest(int sequenceNumber, int status, short manufacturerCode, short imageType, int fileVersion) {
		super(sequenceNumber);
		this.status = status;
		this.manufacturerCode = manufacturerCode;
		this.imageType = imageType;
		this.fileVersion = fileVersion;
	}

	/**
	 * Parses the given data to generate an {@link UpgradeEndRequest} object.
	 *
	 * @param payload The payload to parse.
	 *
	 * @return The parsed {@link UpgradeEndRequest}.
	 *
	 * @throws ParsingException if the provided payload does not correspond to
	 *                          an 'Upgrade End Request'.
	 */
	public static UpgradeEndRequest parse(byte[] payload) {
		// Exactly 12 bytes: 3 header bytes (frame control 0x01, sequence number, command 0x06),
		// then status, manufacturer code, image type and file version. A 17-byte block request
		// fails here on both the length and the command check.
		if (payload.length != 12
				|| payload[0] != 0x01
				|| payload[2] != 0x06)
			throw new ParsingException("Provided payload does not correspond to an 'Upgrade End Request'.");

		// Status is masked to 0..255. The two- and four-byte fields are reversed from their
		// least-significant-first wire order before conversion.
		return new UpgradeEndRequest(
				payload[1] & 0xFF,	//  Sequence Number
				payload[3] & 0xFF,	//  Status Code
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 4, 6))),	//  Manufacturer Code
				ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 6, 8))),	//  Image Type
				ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(payload, 8, 12))));	//  File Version
	}

	/**
	 * Retrieves the status code contained in the {@link UpgradeEndRequest}.
	 *
	 * @return The status code.
	 */
	public final int getStatus() {
		// Holds the raw status byte as 0..255, as it was read from the payload.
		return status;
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
		return 0x06;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#encodePayload()
	 */
	@Override
	protected final byte[] encodePayload() {
		// Produces the same 9-byte payload that parse reads after the header.
		ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

		try {
			payloadStream.write(status & 0xFF);
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerCode)));	//  Manufacturer Code
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));	//  Image Type
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileVersion)));	//  File Version
		} catch (IOException e) {
			e.printStackTrace();
		}

		return payloadStream.toByteArray();
	}
}
