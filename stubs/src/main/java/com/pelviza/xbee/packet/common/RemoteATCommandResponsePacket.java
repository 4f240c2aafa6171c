/*
 * Stands in for the XBee library (outside code, not served by any registry): remote AT command response
 * frame (0x97).
 */
package com.pelviza.xbee.packet.common;

import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Remote AT command response: frame id, 64-bit source, 16-bit source, 2 command characters, status
 * byte, value bytes.
 */
public class RemoteATCommandResponsePacket extends XBeePacket {

	private final int frameID;
	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final String command;
	private final ATCommandStatus status;
	private final byte[] value;

	/**
	 * Creates the packet.
	 *
	 * @param frameID frame id of the command answered.
	 * @param sourceAddress64 64-bit address of the remote.
	 * @param sourceAddress16 16-bit address of the remote.
	 * @param command two-character command.
	 * @param status status.
	 * @param value value bytes, may be null.
	 */
	public RemoteATCommandResponsePacket(int frameID, XBee64BitAddress sourceAddress64,
			XBee16BitAddress sourceAddress16, String command, ATCommandStatus status, byte[] value) {
		this.frameID = frameID;
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.command = command;
		this.status = status;
		this.value = value == null ? new byte[0] : value;
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.REMOTE_AT_COMMAND_RESPONSE;
	}

	@Override
	public int getFrameID() {
		return frameID;
	}

	/**
	 * Returns the 64-bit address of the remote.
	 *
	 * @return the address.
	 */
	public XBee64BitAddress getSourceAddress64() {
		return sourceAddress64;
	}

	/**
	 * Returns the 16-bit address of the remote.
	 *
	 * @return the address.
	 */
	public XBee16BitAddress getSourceAddress16() {
		return sourceAddress16;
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
		byte[] out = new byte[14 + value.length];
		out[0] = (byte) frameID;
		System.arraycopy(sourceAddress64.getValue(), 0, out, 1, 8);
		System.arraycopy(sourceAddress16.getValue(), 0, out, 9, 2);
		byte[] c = command.getBytes(StandardCharsets.US_ASCII);
		out[11] = c[0];
		out[12] = c[1];
		out[13] = (byte) status.getId();
		System.arraycopy(value, 0, out, 14, value.length);
		return out;
	}
}
