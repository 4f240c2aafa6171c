/*
 * Stands in for the XBee library (outside code, not served by any registry): base of the API packets.
 */
package com.pelviza.xbee.packet;

/**
 * API packet: a frame type and the frame data that follows it. See {@link XBeeFrameCodec} for the
 * frame layout and the frame type numbers.
 */
public abstract class XBeePacket {

	/** Value of {@link #getFrameID()} for packets without a frame id. */
	public static final int NO_FRAME_ID = -1;

	/**
	 * Returns the frame type byte.
	 *
	 * @return the frame type.
	 */
	public abstract int getFrameType();

	/**
	 * Returns the bytes that follow the frame type in the frame.
	 *
	 * @return the packet data.
	 */
	public abstract byte[] getPacketData();

	/**
	 * Returns the frame id, or NO_FRAME_ID for packets without one.
	 *
	 * @return the frame id.
	 */
	public int getFrameID() {
		return NO_FRAME_ID;
	}

	/**
	 * Returns the whole API frame of this packet.
	 *
	 * @param escaped true to escape the special bytes (API mode 2).
	 * @return the frame bytes.
	 */
	public byte[] generateByteArray(boolean escaped) {
		return XBeeFrameCodec.encode(this, escaped);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + String.format("[type=%02X, id=%d, %d data bytes]", getFrameType(),
				getFrameID(), getPacketData().length);
	}
}
