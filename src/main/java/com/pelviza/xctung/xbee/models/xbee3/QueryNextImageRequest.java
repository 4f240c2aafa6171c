package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents a 'Query Next Image Request' OTA message.
 */
public final class QueryNextImageRequest extends OtaMessage {

	private int fieldControl;
	private short hardwareVersion;

	/**
	 * Class constructor. Instantiates a new {@link QueryNextImageRequest}
	 * object with the provided data.
	 *
	 * @param sequenceNumber The sequence number.
	 * @param fieldControl The field control.
	 * @param manufacturerCode The manufacturer code.
	 * @param imageType The image type.
	 * @param fileVersion The file version.
	 * @param hardwareVersion The hardware version.
	 *
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#OtaMessage(int)
	 */
	public QueryNextImageRequest(int sequenceNumber, int fieldControl, short manufacturerCode, short imageType, int fileVersion, short hardwareVersion) {
		super(sequenceNumber);
		this.fieldControl = fieldControl;
		this.manufacturerCode = manufacturerCode;
		this.imageType = imageType;
		this.fileVersion = fileVersion;
		// 0xFFFF marks an absent hardware version, as OtaPacketListener passes when field control
		// is not 1. In that case the field keeps its default of 0.
		if (hardwareVersion != (short)0xFFFF) this.hardwareVersion = hardwareVersion;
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
		return 0x01;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#encodePayload()
	 */
	@Override
	protected final byte[] encodePayload() {
		ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

		try {
			int fcByte = fieldControl & 0xFF;
			payloadStream.write(fcByte);	//  Field Control
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerCode)));	//  Manufacturer Code
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));	//  Image Type
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileVersion)));	//  File Version
			// The hardware version is written only when the field control byte is exactly 1,
			// giving an 11-byte payload. Any other value, even one with bit 0 set alongside other
			// bits, gives 9 bytes.
			if (fcByte == 1) payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(hardwareVersion)));	//  Hardware Version
		} catch (IOException e) {
			e.printStackTrace();
		}

		return payloadStream.toByteArray();
	}
}
