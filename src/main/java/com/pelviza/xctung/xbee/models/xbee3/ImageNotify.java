package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents an 'Image Notify' OTA message.
 */
public final class ImageNotify extends OtaMessage {

	/**
	 * These fixed values are always sent; the constructor never overwrites them. Query jitter goes
	 * out as a single byte.
	 */
	private int payloadType = 0x03;
	private int queryJitter = 100;

	/**
	 * Class constructor. Instantiates a new {@link ImageNotify} object with
	 * the provided data.
	 *
	 * <p>The sequence number is always 1, and the payload type and query
	 * jitter keep their default values; those arguments are not used.</p>
	 *
	 * @param sequenceNumber The sequence number.
	 * @param payloadType The payload type.
	 * @param queryJitter The query jitter.
	 * @param manufacturerCode The manufacturer code.
	 * @param imageType The image type.
	 * @param fileVersion The file version.
	 *
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#OtaMessage(int)
	 */
	public ImageNotify(int sequenceNumber,
					   int payloadType,
					   int queryJitter,
					   short manufacturerCode,
					   short imageType,
					   int fileVersion) {
		super(1);
		this.manufacturerCode = manufacturerCode;
		this.imageType = imageType;
		this.fileVersion = fileVersion;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#frameControl()
	 */
	@Override
	public final int frameControl() {
		// Uses the same frame control 0x19 as the other messages sent to the device, while the
		// requests parsed from the device use 0x01.
		return 0x19;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#commandId()
	 */
	@Override
	public final int commandId() {
		return 0x00;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#encodePayload()
	 */
	@Override
	public final byte[] encodePayload() {
		// The payload is 10 bytes: payload type, query jitter, then manufacturer code, image type
		// and file version, each least significant byte first.
		ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

		try {
			payloadStream.write(payloadType & 0xFF);	//  Payload Type
			payloadStream.write(queryJitter & 0xFF);	//  Query Jitter
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerCode)));	//  Manufacturer Code
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));	//  Image Type
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileVersion)));	//  File Version
		} catch (IOException e) {
			e.printStackTrace();
		}

		return payloadStream.toByteArray();
	}
}
