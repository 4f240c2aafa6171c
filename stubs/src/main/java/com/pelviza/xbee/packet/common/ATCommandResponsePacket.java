/*
 * Stands in for the XBee library (outside code, not served by any registry): AT command response frame
 * (0x88).
 */
package com.pelviza.xbee.packet.common;

import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Local AT command response: frame id, 2 command characters, status byte, value bytes.
 */
public class ATCommandResponsePacket extends XBeePacket {

	private final int frameID;
	private final String command;
	private final ATCommandStatus status;
	private final byte[] value;

	/**
	 * Creates the packet.
	 *
	 * @param frameID frame id of the command answered.
	 * @param command two-character command.
	 * @param status status.
	 * @param value value bytes, may be null.
	 */
	public ATCommandResponsePacket(int frameID, String command, ATCommandStatus status, byte[] value) {
		this.frameID = frameID;
		this.command = command;
		this.status = status;
		this.value = value == null ? new byte[0] : value;
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.AT_COMMAND_RESPONSE;
	}

	@Override
	public int getFrameID() {
		return frameID;
	}

	/**
	 * Returns the command.
	 *
	 * @return the command.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Returns the status.
	 *
	 * @return the status.
	 */
	public ATCommandStatus getStatus() {
		return status;
	}

	/**
	 * Returns the value bytes (may be empty).
	 *
	 * @return the value.
	 */
	public byte[] getCommandValue() {
		return value.clone();
	}

	@Override
	public byte[] getPacketData() {
		byte[] out = new byte[4 + value.length];
		out[0] = (byte) frameID;
		byte[] c = command.getBytes(StandardCharsets.US_ASCII);
		out[1] = c[0];
		out[2] = c[1];
		out[3] = (byte) status.getId();
		System.arraycopy(value, 0, out, 4, value.length);
		return out;
	}
}
