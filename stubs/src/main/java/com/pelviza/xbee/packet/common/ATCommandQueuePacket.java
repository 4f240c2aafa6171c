/*
 * Stands in for the XBee library (outside code, not served by any registry): queued AT command frame
 * (0x09): the value is stored but applied only by a later AC (or an AT command frame).
 */
package com.pelviza.xbee.packet.common;

import com.pelviza.xbee.packet.XBeeFrameCodec;

/**
 * Queued local AT command; same layout as {@link ATCommandPacket}.
 */
public class ATCommandQueuePacket extends ATCommandPacket {

	/**
	 * Creates the packet.
	 *
	 * @param frameID frame id.
	 * @param command two-character command.
	 * @param parameter value bytes, may be null.
	 */
	public ATCommandQueuePacket(int frameID, String command, byte[] parameter) {
		super(frameID, command, parameter);
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.AT_COMMAND_QUEUE;
	}
}
