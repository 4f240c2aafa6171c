package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.xbee.models.xbee3.OtaStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents an 'Image Block Response' OTA message.
 */
public final class ImageBlockResponse extends OtaMessage {

	private int status;
	private int fileOffset;
	private byte[] imageData;

	/**
	 * Class constructor. Instantiates a new {@link ImageBlockResponse} object
	 * with the provided data.
	 *
	 * @param sequenceNumber The sequence number.
	 * @param status The status code.
	 * @param manufacturerCode The manufacturer code.
	 * @param imageType The image type.
	 * @param fileVersion The file version.
	 * @param fileOffset The file offset.
	 * @param imageData The image data to send.
	 *
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#OtaMessage(int)
	 */
	public ImageBlockResponse(int sequenceNumber,
							  int status,
							  short manufacturerCode,
							  short imageType,
							  int fileVersion,
							  int fileOffset,
							  byte[] imageData) {
		super(sequenceNumber);
		this.status = status;
		this.manufacturerCode = manufacturerCode;
		this.imageType = imageType;
		this.fileVersion = fileVersion;
		this.fileOffset = fileOffset;
		this.imageData = imageData;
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
		return 0x05;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#encodePayload()
	 */
	@Override
	public final byte[] encodePayload() {

		ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

		try {
			// With ABORT the payload is this single status byte. Every other status, including
			// failures, carries all the following fields.
			payloadStream.write(status & 0xFF);	//  Status Code
			//  If the status is ABORT, do not write the other fields
			if ((status & 0xFF) != OtaStatus.ABORT.getValue()) {
				payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerCode)));	//  Manufacturer Code
				payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));	//  Image Type
				payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileVersion)));	//  File Version
				payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileOffset)));	//  File Offset
				// The data size field is one byte, so imageData must hold at most 255 bytes for
				// the size to match the bytes written after it. A null array writes size 0 and no
				// data.
				payloadStream.write(imageData != null ? imageData.length & 0xFF : 0);	//  Data Size
				if (imageData != null)
					payloadStream.write(imageData);	//  Image Data
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return payloadStream.toByteArray();
	}
}
