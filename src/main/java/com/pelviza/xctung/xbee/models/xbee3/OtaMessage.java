package com.pelviza.xctung.xbee.models.xbee3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Represents a general OTA message.
 */
public abstract class OtaMessage {

	/**
	 * Only the low byte is sent, so a sequence number of 256 goes out as 0.
	 */
	private int sequenceNumber;

	/**
	 * Set by every subclass constructor; subclasses write these fields least significant byte
	 * first.
	 */
	protected short manufacturerCode;
	protected short imageType;
	protected int fileVersion;

	/**
	 * Class constructor. Instantiates a new {@link OtaMessage} object with the
	 * provided data.
	 *
	 * @param sequenceNumber The message sequence number.
	 */
	public OtaMessage(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	/**
	 * Retrieves the frame control of the {@link OtaMessage}.
	 *
	 * @return The frame control.
	 */
	public abstract int frameControl();

	/**
	 * Retrieves the sequence number of the {@link OtaMessage}.
	 *
	 * @return The sequence number.
	 */
	public final int getSequenceNumber() {
		return sequenceNumber;
	}

	/**
	 * Retrieves the command identifier of the {@link OtaMessage}.
	 *
	 * @return The command identifier.
	 */
	public abstract int commandId();

	/**
	 * Encodes the {@link OtaMessage} in a byte payload.
	 *
	 * @return The {@link OtaMessage} payload.
	 */
	protected abstract byte[] encodePayload();

	/**
	 * Encodes the {@link OtaMessage} and retrieves its byte array
	 * representation.
	 *
	 * @return The {@link OtaMessage} byte array representation.
	 */
	public final byte[] toBytes() {

		ByteArrayOutputStream cmdStream = new ByteArrayOutputStream();

		try {
			// Every message starts with the same 3-byte header (frame control, sequence number,
			// command id), followed by the subclass payload. This is why the parse methods read
			// fields from byte 3 onward.
			cmdStream.write(frameControl() & 0xFF);
			cmdStream.write(sequenceNumber & 0xFF);
			cmdStream.write(commandId() & 0xFF);
			cmdStream.write(encodePayload());
		} catch (IOException e) {
			e.printStackTrace();
		}

		return cmdStream.toByteArray();
	}
}
