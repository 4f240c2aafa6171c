/*
 * Stands in for the XBee library (outside code, not served by any registry): AT command frame (0x08).
 */
package com.pelviza.xbee.packet.common;

import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.XBeeFrameCodec;

/**
 * Local AT command: frame id, 2 command characters, optional value bytes.
 */
public class ATCommandPacket extends XBeePacket {

	private final int frameID;
	private final String command;
	private final byte[] parameter;

	/**
	 * Creates the packet.
	 *
	 * @param frameID frame id (0 asks for no answer).
	 * @param command two-character command.
	 * @param parameter value bytes, may be null.
	 */
	public ATCommandPacket(int frameID, String command, byte[] parameter) {
		this.frameID = frameID;
		this.command = command;
		this.parameter = parameter == null ? new byte[0] : parameter;
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.AT_COMMAND;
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
	 * Returns the value bytes (empty for a query or an execution).
	 *
	 * @return the value.
	 */
	public byte[] getParameter() {
		return parameter.clone();
	}

	@Override
	public byte[] getPacketData() {
		byte[] out = new byte[3 + parameter.length];
		out[0] = (byte) frameID;
		byte[] c = command.getBytes(StandardCharsets.US_ASCII);
		out[1] = c[0];
		out[2] = c[1];
		System.arraycopy(parameter, 0, out, 3, parameter.length);
		return out;
	}
}
