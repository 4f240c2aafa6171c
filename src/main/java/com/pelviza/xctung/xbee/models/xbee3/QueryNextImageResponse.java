package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.xbee.models.xbee3.OtaStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents a 'Query Next Image Response' OTA message.
 */
public final class QueryNextImageResponse extends OtaMessage {

	private int status;
	private int imageSize;

	/**
	 * Class constructor. Instantiates a new {@link QueryNextImageResponse}
	 * object with the provided data.
	 *
	 * @param sequenceNumber The sequence number.
	 * @param status The status.
	 * @param manufacturerCode The manufacturer code.
	 * @param imageType The image type.
	 * @param fileVersion The file version.
	 * @param imageSize The image size.
	 *
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#OtaMessage(int)
	 */
	public QueryNextImageResponse(int sequenceNumber, int status, short manufacturerCode, short imageType, int fileVersion, int imageSize) {
		super(sequenceNumber);
		this.status = status;
		this.manufacturerCode = manufacturerCode;
		this.imageType = imageType;
		this.fileVersion = fileVersion;
		this.imageSize = imageSize;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#frameControl()
	 */
	@Override
	public final int frameControl() {
		return 0x19;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#commandId()
	 */
	@Override
	public final int commandId() {
		return 0x02;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#encodePayload()
	 */
	@Override
	public final byte[] encodePayload() {
		// On SUCCESS the payload is 13 bytes: status, manufacturer code, image type, file version
		// and image size.
		ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

		try {
			payloadStream.write(status & 0xFF);	//  Status Code
			// Only SUCCESS carries the image fields; any other status sends a one-byte payload.
			// ImageBlockResponse does the reverse and shortens only on ABORT.
			if ((status & 0xFF) == OtaStatus.SUCCESS.getValue()) {
				payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerCode)));	//  Manufacturer Code
				payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));	//  Image Type
				payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileVersion)));	//  File Version
				// Image size is four bytes, least significant first; e.g. 0x00012345 is sent as 45
				// 23 01 00.
				payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(imageSize)));	//  Image Size
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return payloadStream.toByteArray();
	}
}
