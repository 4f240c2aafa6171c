package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.utils.ByteUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents an 'Upgrade End Response' OTA message.
 */
public final class UpgradeEndResponse extends OtaMessage {

	private int currentTime;
	private int upgradeTime;

	/**
	 * Class constructor. Instantiates a new {@link UpgradeEndResponse} object
	 * with the provided data.
	 *
	 * @param sequenceNumber The sequence number.
	 * @param manufacturerCode The manufacturer code.
	 * @param imageType The image type.
	 * @param fileVersion The file version.
	 * @param currentTime The current time.
	 * @param upgradeTime The upgrade time.
	 *
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#OtaMessage(int)
	 */
	public UpgradeEndResponse(int sequenceNumber, short manufacturerCode, short imageType, int fileVersion, int currentTime, int upgradeTime) {
		super(sequenceNumber);
		this.manufacturerCode = manufacturerCode;
		this.imageType = imageType;
		this.fileVersion = fileVersion;
		this.currentTime = currentTime;
		this.upgradeTime = upgradeTime;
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
		return 0x07;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.models.xbee3.OtaMessage#encodePayload()
	 */
	@Override
	public final byte[] encodePayload() {
		ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();

		try {
			// This payload has no status byte and starts directly with the manufacturer code, 16
			// bytes in all.
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(manufacturerCode)));	//  Manufacturer Code
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.shortToByteArray(imageType)));	//  Image Type
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(fileVersion)));	//  File Version
			// Both times are four bytes, least significant first, and are sent exactly as given
			// with no unit conversion.
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(currentTime)));	//  Current Time
			payloadStream.write(ByteUtils.swapByteArray(ByteUtils.intToByteArray(upgradeTime)));	//  Upgrade Time
		} catch (IOException e) {
			e.printStackTrace();
		}

		return payloadStream.toByteArray();
	}
}
