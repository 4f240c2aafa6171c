/*
 * Stands in for the XBee library (outside code, not served by any registry): a received API packet of
 * a frame type this replacement does not model.
 */
package com.pelviza.xbee.packet;

/**
 * Packet of an unmodelled frame type, kept as raw data.
 */
public class UnknownPacket extends XBeePacket {

	private final int frameType;
	private final byte[] data;

	/**
	 * Creates the packet.
	 *
	 * @param frameType frame type.
	 * @param data bytes after the frame type.
	 */
	public UnknownPacket(int frameType, byte[] data) {
		this.frameType = frameType;
		this.data = data;
	}

	@Override
	public int getFrameType() {
		return frameType;
	}

	@Override
	public byte[] getPacketData() {
		return data.clone();
	}
}
