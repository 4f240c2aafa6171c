/*
 * Stands in for the XBee library (outside code, not served by any registry): transmit status frame
 * (0x8B).
 */
package com.pelviza.xbee.packet.common;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Transmit status: frame id, 16-bit destination, retry count, delivery status, discovery status.
 */
public class TransmitStatusPacket extends XBeePacket {

	private final int frameID;
	private final XBee16BitAddress destAddress16;
	private final int retryCount;
	private final XBeeTransmitStatus deliveryStatus;
	private final int discoveryStatus;

	/**
	 * Creates the packet.
	 *
	 * @param frameID frame id of the transmit request answered.
	 * @param destAddress16 16-bit destination.
	 * @param retryCount number of retries.
	 * @param deliveryStatus delivery status.
	 * @param discoveryStatus discovery status.
	 */
	public TransmitStatusPacket(int frameID, XBee16BitAddress destAddress16, int retryCount,
			XBeeTransmitStatus deliveryStatus, int discoveryStatus) {
		this.frameID = frameID;
		this.destAddress16 = destAddress16;
		this.retryCount = retryCount;
		this.deliveryStatus = deliveryStatus;
		this.discoveryStatus = discoveryStatus;
	}

	@Override
	public int getFrameType() {
		return XBeeFrameCodec.TRANSMIT_STATUS;
	}

	@Override
	public int getFrameID() {
		return frameID;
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
	 * Returns the retry count.
	 *
	 * @return the count.
	 */
	public int getTransmitRetryCount() {
		return retryCount;
	}

	/**
	 * Returns the delivery status.
	 *
	 * @return the status.
	 */
	public XBeeTransmitStatus getDeliveryStatus() {
		return deliveryStatus;
	}

	/**
	 * Returns the discovery status.
	 *
	 * @return the status.
	 */
	public int getDiscoveryStatus() {
		return discoveryStatus;
	}

	@Override
	public byte[] getPacketData() {
		byte[] a = destAddress16.getValue();
		return new byte[] { (byte) frameID, a[0], a[1], (byte) retryCount, (byte) deliveryStatus.getId(),
				(byte) discoveryStatus };
	}
}
