/*
 * Stands in for the XBee library (outside code, not served by any registry): remote AT command frame
 * (0x17).
 */
package com.pelviza.xbee.packet.common;

import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Remote AT command: frame id, 64-bit destination, 16-bit destination, options (bit 1 = apply
 * changes), 2 command characters, value bytes.
 */
public class RemoteATCommandPacket extends XBeePacket {

	/** Option bit: apply the change at once. */
	public static final int OPTION_APPLY_CHANGES = 0x02;

	private final int frameID;
	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int options;
	private final String command;
	private final byte[] parameter;

	/**
	 * Creates the packet.
	 *
	 * @param frameID frame id.
	 * @param destAddress64 64-bit destination.
	 * @param destAddress16 16-bit destination.
	 * @param options options.
	 * @param command two-character command.
	 * @param parameter value bytes, may be null.
	 */
	public RemoteATCommandPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int options, String command, byte[] parameter) {
		this.frameID = frameID;
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16;
		this.options = options;
		this.command = command;
		this.parameter = parameter == null ? new byte[0] : parameter;
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.REMOTE_AT_COMMAND;
	}

	@Override
	public int getFrameID() {
		return frameID;
	}

	/**
	 * Returns the 64-bit destination.
	 *
	 * @return the address.
	 */
	public XBee64BitAddress getDestAddress64() {
		return destAddress64;
	}

	/**
	 * Returns the 16-bit destination.
	 *
	 * @return the address.
	 */
	public XBee16BitAddress getDestAddress16() {
		return destAddress16;
	}

	/**
	 * Returns the options byte.
	 *
	 * @return the options.
	 */
	public int getOptions() {
		return options;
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
	 * Returns the value bytes (may be empty).
	 *
	 * @return the value.
	 */
	public byte[] getParameter() {
		return parameter.clone();
	}

	@Override
	public byte[] getPacketData() {
		byte[] out = new byte[14 + parameter.length];
		out[0] = (byte) frameID;
		System.arraycopy(destAddress64.getValue(), 0, out, 1, 8);
		System.arraycopy(destAddress16.getValue(), 0, out, 9, 2);
		out[11] = (byte) options;
		byte[] c = command.getBytes(StandardCharsets.US_ASCII);
		out[12] = c[0];
		out[13] = c[1];
		System.arraycopy(parameter, 0, out, 14, parameter.length);
		return out;
	}
}
