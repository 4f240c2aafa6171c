package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.util.Arrays;

/**
 * Listener that performs the corresponding actions to handle the different
 * packets and responses during an OTA firmware update.
 */
final class OtaPacketListener implements XBeePacketReceiveListener {

	//  Variables.
	private XBee3OTAManager otaManager;

	/**
	 * Class constructor. Instantiates a new {@link OtaPacketListener} object
	 * with the provided {@link XBee3OTAManager}.
	 *
	 * @param otaManager The {@link XBee3OTAManager} to notify during packet
	 *                   reception.
	 */
	OtaPacketListener(XBee3OTAManager otaManager) {
		this.otaManager = otaManager;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.listeners.XBeePacketReceiveListener#packetReceived(com.pelviza.xbee.packet.XBeePacket)
	 */
	@Override
	public void packetReceived(XBeePacket packet) {

		// The waiter is woken either when a failed transmit status arrives, or once both a
		// successful transmit status and a Query Next Image Request have arrived, in either order.
		if (packet instanceof TransmitStatusPacket) {
			//  Retrieve the packet.
			TransmitStatusPacket transmitStatus = (TransmitStatusPacket) packet;

			//  Process the transmit status.
			if (transmitStatus.getDeliveryStatus() != XBeeTransmitStatus.SUCCESS) {
				// On failed delivery the listener detaches and wakes the waiter at once. This path
				// does not set transmitStatusReceived, so the waiter must tell failure apart by
				// the flags.
				otaManager.localDevice.removePacketReceiveListener(this);
				if(otaManager.responseReceived) otaManager.responseReceived = false; //  This is only when we receive the response
				//  before the transmit. If so we must reset the variable.
				synchronized (otaManager.lock) {
					// notify must run while holding the lock's monitor, or it throws
					// IllegalMonitorStateException.
					otaManager.lock.notify();
				}

				return;
			}

			//  Set the transmit status.
			otaManager.setTransmitStatusReceived(true);
			// The response arrived before this status, so this packet completes the exchange.
			if (otaManager.responseReceived) {
				otaManager.localDevice.removePacketReceiveListener(this);
				synchronized (otaManager.lock) {
					otaManager.lock.notify();
				}
				return;
			}
		} else if (packet instanceof ExplicitRxIndicatorPacket) {
			//  Retrieve the packet.
			ExplicitRxIndicatorPacket explicitRxPacket = (ExplicitRxIndicatorPacket) packet;

			//  Check that the packet belongs to the OTA endpoints, cluster and profile.
			if (explicitRxPacket.getSourceEndpoint() != XBee3OTAManager.ENDPOINT_DATA
					|| explicitRxPacket.getDestinationEndpoint() != XBee3OTAManager.ENDPOINT_DATA
					|| !Arrays.equals(explicitRxPacket.getClusterID(), XBee3OTAManager.CLUSTER_ID)
					|| !Arrays.equals(explicitRxPacket.getProfileID(), XBee3OTAManager.PROFILE_DIGI))
				return;

			// The first accepted request wins. Later ones are dropped so that
			// nextImageSequenceNumber is not overwritten.
			if (otaManager.responseReceived) return;

			//  Parse the received packet.
			try {
				byte[] data = explicitRxPacket.getReceivedData();
				// Only a Query Next Image Request (frame control 0x01, command 0x01) of 12 bytes, or
				// 14 with the hardware version (field control 1), is accepted. Any other OTA message
				// is swallowed by the catch below, and the listener keeps waiting.
				if (data.length != (data.length > 3 && data[3] == 0x01 ? 14 : 12)
						|| data[0] != 0x01
						|| data[2]!= 0x01)
					throw new ParsingException("Provided payload does not correspond to a 'Query Next Image Request'.");

				int fieldControl = data[3] & 0xFF;
				// 0xFFFF tells QueryNextImageRequest that no hardware version is present.
				short hardwareVersion = (short)0xFFFF;
				if (fieldControl == 1) hardwareVersion = ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(data, 12, 14)));
				QueryNextImageRequest nextImageRequest = new QueryNextImageRequest(
						data[1] & 0xFF,
						fieldControl,	//  Field Control
						ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(data, 4, 6))),	//  Manufacturer Code
						ByteUtils.byteArrayToShort(ByteUtils.swapByteArray(Arrays.copyOfRange(data, 6, 8))),	//  Image Type
						ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(Arrays.copyOfRange(data, 8, 12))),	//  File Version
						hardwareVersion);	//  Hardware Version

				otaManager.responseReceived = true;
				otaManager.nextImageSequenceNumber = nextImageRequest.getSequenceNumber();
			} catch (ParsingException e) {
				return;
			}

			// The transmit status arrived first, so this request completes the exchange.
			if (otaManager.transmitStatusReceived) {
				// Removing the listener before notifying keeps later packets from changing the
				// flags that the waiter reads.
				otaManager.localDevice.removePacketReceiveListener(this);
				synchronized (otaManager.lock) {
					otaManager.lock.notify();
				}
			}
		}
	}

}
