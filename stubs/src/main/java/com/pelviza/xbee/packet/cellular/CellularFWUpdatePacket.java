/*
 * Stands in for the XBee library (outside code, not served by any registry): cellular modem firmware
 * update request frame (frame type 0x2A, chosen for this replacement).
 */
package com.pelviza.xbee.packet.cellular;

import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Cellular modem firmware update block: block number (1 byte), option byte, packet type (1 byte:
 * 1 first block, 0 next block, 2 footer, 4 cancel), block data. The module answers each one with a
 * {@link CellularFWUpdateResponsePacket} that echoes the block number.
 */
public class CellularFWUpdatePacket extends XBeePacket {

	/** Packet type: next block. */
	public static final int TYPE_NEXT_BLOCK = 0;
	/** Packet type: first block. */
	public static final int TYPE_FIRST_BLOCK = 1;
	/** Packet type: footer (no data). */
	public static final int TYPE_FOOTER = 2;
	/** Packet type: cancel (no data). */
	public static final int TYPE_CANCEL = 4;

	private final int blockNumber;
	private final int option;
	private final int packetType;
	private final byte[] data;

	/**
	 * Creates the packet.
	 *
	 * @param blockNumber block number (0..255).
	 * @param option option byte (0).
	 * @param packetType packet type.
	 * @param data block data, may be null or empty.
	 */
	public CellularFWUpdatePacket(int blockNumber, int option, int packetType, byte[] data) {
		this.blockNumber = blockNumber & 0xFF;
		this.option = option & 0xFF;
		this.packetType = packetType & 0xFF;
		this.data = data == null ? new byte[0] : data.clone();
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.CELLULAR_FW_UPDATE;
	}

	/**
	 * Returns the block number.
	 *
	 * @return the block number.
	 */
	public int getBlockNumber() {
		return blockNumber;
	}

	/**
	 * Returns the option byte.
	 *
	 * @return the option.
	 */
	public int getOption() {
		return option;
	}

	/**
	 * Returns the packet type.
	 *
	 * @return the packet type.
	 */
	public int getPacketType() {
		return packetType;
	}

	/**
	 * Returns the block data.
	 *
	 * @return the data.
	 */
	public byte[] getData() {
		return data.clone();
	}

	@Override
	public byte[] getPacketData() {
		byte[] out = new byte[3 + data.length];
		out[0] = (byte) blockNumber;
		out[1] = (byte) option;
		out[2] = (byte) packetType;
		System.arraycopy(data, 0, out, 3, data.length);
		return out;
	}
}
