/*
 * Stands in for the XBee library (outside code, not served by any registry): explicit addressing
 * transmit request frame (0x11).
 */
package com.pelviza.xbee.packet.common;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Explicit addressing transmit request: frame id, 64-bit and 16-bit destination, source and
 * destination endpoints, cluster id (2), profile id (2), broadcast radius, options, RF data.
 */
public class ExplicitAddressingPacket extends XBeePacket {

	private final int frameID;
	private final XBee64BitAddress destAddress64;
	private final XBee16BitAddress destAddress16;
	private final int sourceEndpoint;
	private final int destEndpoint;
	private final byte[] clusterID;
	private final byte[] profileID;
	private final int broadcastRadius;
	private final int transmitOptions;
	private final byte[] rfData;

	/**
	 * Creates the packet.
	 *
	 * @param frameID frame id.
	 * @param destAddress64 64-bit destination.
	 * @param destAddress16 16-bit destination.
	 * @param sourceEndpoint source endpoint.
	 * @param destEndpoint destination endpoint.
	 * @param clusterID cluster id, 2 bytes big-endian.
	 * @param profileID profile id, 2 bytes big-endian.
	 * @param broadcastRadius broadcast radius.
	 * @param transmitOptions transmit options.
	 * @param rfData payload, may be null.
	 */
	public ExplicitAddressingPacket(int frameID, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int sourceEndpoint, int destEndpoint, byte[] clusterID, byte[] profileID, int broadcastRadius,
			int transmitOptions, byte[] rfData) {
		this.frameID = frameID;
		this.destAddress64 = destAddress64;
		this.destAddress16 = destAddress16 == null ? XBee16BitAddress.UNKNOWN_ADDRESS : destAddress16;
		this.sourceEndpoint = sourceEndpoint & 0xFF;
		this.destEndpoint = destEndpoint & 0xFF;
		this.clusterID = clusterID.clone();
		this.profileID = profileID.clone();
		this.broadcastRadius = broadcastRadius;
		this.transmitOptions = transmitOptions;
		this.rfData = rfData == null ? new byte[0] : rfData.clone();
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.EXPLICIT_ADDRESSING;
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
	 * Returns the cluster id (2 bytes).
	 *
	 * @return the cluster id.
	 */
	public byte[] getClusterID() {
		return clusterID.clone();
	}

	/**
	 * Returns the profile id (2 bytes).
	 *
	 * @return the profile id.
	 */
	public byte[] getProfileID() {
		return profileID.clone();
	}

	/**
	 * Returns the broadcast radius.
	 *
	 * @return the radius.
	 */
	public int getBroadcastRadius() {
		return broadcastRadius;
	}

	/**
	 * Returns the transmit options.
	 *
	 * @return the options.
	 */
	public int getTransmitOptions() {
		return transmitOptions;
	}

	/**
	 * Returns the payload.
	 *
	 * @return the payload.
	 */
	public byte[] getRFData() {
		return rfData.clone();
	}

	@Override
	public byte[] getPacketData() {
		byte[] out = new byte[19 + rfData.length];
		out[0] = (byte) frameID;
		System.arraycopy(destAddress64.getValue(), 0, out, 1, 8);
		System.arraycopy(destAddress16.getValue(), 0, out, 9, 2);
		out[11] = (byte) sourceEndpoint;
		out[12] = (byte) destEndpoint;
		out[13] = clusterID[0];
		out[14] = clusterID[1];
		out[15] = profileID[0];
		out[16] = profileID[1];
		out[17] = (byte) broadcastRadius;
		out[18] = (byte) transmitOptions;
		System.arraycopy(rfData, 0, out, 19, rfData.length);
		return out;
	}
}
