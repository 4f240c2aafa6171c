/*
 * Stands in for the XBee library (outside code, not served by any registry): explicit RX indicator
 * frame (0x91).
 */
package com.pelviza.xbee.packet.common;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Explicit RX indicator: 64-bit and 16-bit source, source and destination endpoints, cluster id (2),
 * profile id (2), receive options, RF data. It has no frame id.
 */
public class ExplicitRxIndicatorPacket extends XBeePacket {

	private final XBee64BitAddress sourceAddress64;
	private final XBee16BitAddress sourceAddress16;
	private final int sourceEndpoint;
	private final int destEndpoint;
	private final byte[] clusterID;
	private final byte[] profileID;
	private final int receiveOptions;
	private final byte[] receivedData;

	/**
	 * Creates the packet.
	 *
	 * @param sourceAddress64 64-bit source.
	 * @param sourceAddress16 16-bit source.
	 * @param sourceEndpoint source endpoint.
	 * @param destEndpoint destination endpoint.
	 * @param clusterID cluster id, 2 bytes big-endian.
	 * @param profileID profile id, 2 bytes big-endian.
	 * @param receiveOptions receive options.
	 * @param receivedData payload, may be null.
	 */
	public ExplicitRxIndicatorPacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16,
			int sourceEndpoint, int destEndpoint, byte[] clusterID, byte[] profileID, int receiveOptions,
			byte[] receivedData) {
		this.sourceAddress64 = sourceAddress64;
		this.sourceAddress16 = sourceAddress16;
		this.sourceEndpoint = sourceEndpoint & 0xFF;
		this.destEndpoint = destEndpoint & 0xFF;
		this.clusterID = clusterID.clone();
		this.profileID = profileID.clone();
		this.receiveOptions = receiveOptions;
		this.receivedData = receivedData == null ? new byte[0] : receivedData.clone();
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.EXPLICIT_RX_INDICATOR;
	}

	/**
	 * Returns the 64-bit source address.
	 *
	 * @return the address.
	 */
	public XBee64BitAddress getSourceAddress64() {
		return sourceAddress64;
	}

	/**
	 * Returns the 16-bit source address.
	 *
	 * @return the address.
	 */
	public XBee16BitAddress getSourceAddress16() {
		return sourceAddress16;
	}

	/**
	 * Returns the source endpoint (0..255).
	 *
	 * @return the endpoint.
	 */
	public int getSourceEndpoint() {
		return sourceEndpoint;
	}

	/**
	 * Returns the destination endpoint (0..255).
	 *
	 * @return the endpoint.
	 */
	public int getDestinationEndpoint() {
		return destEndpoint;
	}

	/**
	 * Returns the cluster id (2 bytes, wire order).
	 *
	 * @return the cluster id.
	 */
	public byte[] getClusterID() {
		return clusterID.clone();
	}

	/**
	 * Returns the profile id (2 bytes, wire order).
	 *
	 * @return the profile id.
	 */
	public byte[] getProfileID() {
		return profileID.clone();
	}

	/**
	 * Returns the receive options.
	 *
	 * @return the options.
	 */
	public int getReceiveOptions() {
		return receiveOptions;
	}

	/**
	 * Returns the payload.
	 *
	 * @return the payload.
	 */
	public byte[] getReceivedData() {
		return receivedData.clone();
	}

	@Override
	public byte[] getPacketData() {
		byte[] out = new byte[17 + receivedData.length];
		System.arraycopy(sourceAddress64.getValue(), 0, out, 0, 8);
		System.arraycopy(sourceAddress16.getValue(), 0, out, 8, 2);
		out[10] = (byte) sourceEndpoint;
		out[11] = (byte) destEndpoint;
		out[12] = clusterID[0];
		out[13] = clusterID[1];
		out[14] = profileID[0];
		out[15] = profileID[1];
		out[16] = (byte) receiveOptions;
		System.arraycopy(receivedData, 0, out, 17, receivedData.length);
		return out;
	}
}
