/*
 * Stands in for the XBee library (outside code, not served by any registry): cellular modem firmware
 * update response frame (frame type 0xAA, chosen for this replacement).
 */
package com.pelviza.xbee.packet.cellular;

import com.pelviza.xbee.models.CellularFWUpdateStatus;
import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Answer to a {@link CellularFWUpdatePacket}: the block number echoed (1 byte) and a status byte.
 */
public class CellularFWUpdateResponsePacket extends XBeePacket {

	private final int packetID;
	private final CellularFWUpdateStatus status;

	/**
	 * Creates the packet.
	 *
	 * @param packetID block number answered.
	 * @param status status.
	 */
	public CellularFWUpdateResponsePacket(int packetID, CellularFWUpdateStatus status) {
		this.packetID = packetID & 0xFF;
		this.status = status;
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.CELLULAR_FW_UPDATE_RESPONSE;
	}

	/**
	 * Returns the block number answered.
	 *
	 * @return the block number.
	 */
	public int getPacketID() {
		return packetID;
	}

	/**
	 * Returns the status.
	 *
	 * @return the status.
	 */
	public CellularFWUpdateStatus getStatus() {
		return status;
	}

	@Override
	public byte[] getPacketData() {
		return new byte[] { (byte) packetID, (byte) status.getId() };
	}
}
