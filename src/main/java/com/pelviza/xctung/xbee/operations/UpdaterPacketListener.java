package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.xbee.models.xbee3.XBee3OTAManager;
import com.pelviza.xctung.xbee.models.xbee3.filesystem.UpgradeErrorCode;
import com.pelviza.xctung.xbee.models.xbee3.filesystem.CommandErrorCode;
import com.pelviza.xctung.xbee.models.xbee3.filesystem.ImageErrorCode;
import com.pelviza.xctung.xbee.models.xbee3.DefaultResponsePacket;
import com.pelviza.xctung.xbee.models.xbee3.firmware.ApplicationErrorCode;
import com.pelviza.xctung.xbee.models.xbee3.firmware.BlockErrorCode;
import com.pelviza.xctung.xbee.models.xbee3.firmware.ExtendedErrorCode;
import com.pelviza.xctung.xbee.models.xbee3.OtaStatus;
import com.pelviza.xctung.xbee.models.xbee3.firmware.ZigbeeErrorCode;
import com.pelviza.xctung.xbee.models.xbee3.ImageBlockRequest;
import com.pelviza.xctung.xbee.models.xbee3.UpgradeEndRequest;

import java.util.Arrays;

/**
 * Listener class used when receiving data that will be processed when updating
 * the remote device.
 * 
 *
 */
class UpdaterPacketListener implements XBeePacketReceiveListener {

	private RemoteFirmwareUpdater updater;

	/**
	 * Constructor.
	 * 
	 * @param updater The RemoteFirmwareUpdater object.
	 */

	UpdaterPacketListener(RemoteFirmwareUpdater updater) {
		this.updater = updater;
	}

	@Override
	public void packetReceived(XBeePacket xbeePacket) {

		/* Only receive XBee explicit packets. */
		if (!(xbeePacket instanceof ExplicitRxIndicatorPacket)) {
			return;
		}

		ExplicitRxIndicatorPacket rx = (ExplicitRxIndicatorPacket)xbeePacket;

		/* Verify that the source endpoint, destination endpoint, cluster ID */
		/* and profile ID are the ones used for XBee3 OTA. */
		if (rx.getSourceEndpoint() != XBee3OTAManager.ENDPOINT_DATA
				|| rx.getDestinationEndpoint() != XBee3OTAManager.ENDPOINT_DATA
				|| !Arrays.equals(rx.getClusterID(), XBee3OTAManager.CLUSTER_ID)
				|| !Arrays.equals(rx.getProfileID(), XBee3OTAManager.PROFILE_DIGI)) {
			return;
		}

		if (updater.otaManager.isBlockRequestPacket(rx)) {

			/* Block Request received, process it. */
			try {
				// A packet that fails to parse is dropped without notify, so the loop times out or
				// resends.
				ImageBlockRequest imageBlockRequest = ImageBlockRequest.parse(rx.getReceivedData());
				// The fields are written under the lock before notify, so the waiting loop sees the
				// new offset with its sequence number. blockSize becomes the remote's maximum data
				// size for the next sendBlock.
				synchronized (updater.resultLock) {
					updater.sequenceNumber = imageBlockRequest.getSequenceNumber();
					updater.requestedOffset = imageBlockRequest.getFileOffset();
					updater.blockSize = imageBlockRequest.getMaxDataSize();
					/* Notify others that the Block Request was processed. */
					updater.resultLock.notify();
				}
			} catch (ParsingException e) {
				// Do nothing, the packet is not parsed out.
			}
		} else if (updater.otaManager.isUpgradeEndRequestPacket(rx)) {

			/* Upgrade End Request received, process it. */
			try {
				UpgradeEndRequest upgEndReq = UpgradeEndRequest.parse(rx.getReceivedData());
				// A null firmware means a file system update, so the status is read first as a
				// file system code and only then as an OTA status.
				if (updater.firmware != null) {
					updater.upgradeStatus = OtaStatus
							.get(upgEndReq.getStatus());
				} else {
					updater.upgradeError = UpgradeErrorCode
							.get(upgEndReq.getStatus());
					if (updater.upgradeError == null) {
						/*
						 * If we didn't find any filesystem errors, so we try
						 * to parse OtaStatus codes.
						 */
						updater.upgradeStatus = OtaStatus
								.get(upgEndReq.getStatus());
					}
				}
				// Kept for finishOtaProcess, which answers with this sequence number.
				updater.sequenceNumber = upgEndReq.getSequenceNumber();
				synchronized (updater.resultLock) {
					/* Notify others that the Upgrade End Request was processed. */
					updater.resultLock.notify();
				}
			} catch (ParsingException e) {
				// Do nothing, the packet is not parsed out.
			}
		} else if (updater.otaManager.isDefaultResponsePacket(rx)) {
			/* Default Response packet received, process it. */
			try {
				DefaultResponsePacket def = DefaultResponsePacket.parse(rx.getReceivedData());
				int id = def.getCommandId();
				String error = "Unknown Error";

				// For firmware on a Zigbee local device, every Default Response maps through the
				// Zigbee codes; otherwise the command id picks the table. Unknown ids or codes
				// give "Unknown Error".
				if (updater.firmware != null) {
					if (updater.localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
						ZigbeeErrorCode enumError = ZigbeeErrorCode.get(def.getStatus());
						error = enumError != null ? enumError.getDescription() : error;
					} else if (id == 2) {
						BlockErrorCode enumError = BlockErrorCode.get(def.getStatus());
						error = enumError != null ? enumError.getDescription() : error;
					} else if (id == 5) {
						ApplicationErrorCode enumError = ApplicationErrorCode.get(def.getStatus());
						error = enumError != null ? enumError.getDescription() : error;
					} else if (id == 7) {
						ExtendedErrorCode enumError = ExtendedErrorCode.get(def.getStatus());
						error = enumError != null ? enumError.getDescription() : error;
					} else {
						error = "Unknown Error";
					}
				} else {
					if (id == 0) {
						CommandErrorCode enumError = CommandErrorCode.get(def.getStatus());
						error = enumError != null ? enumError.getDescription() : error;
					} else if (id == 2) {
						ImageErrorCode enumError = ImageErrorCode.get(def.getStatus());
						error = enumError != null ? enumError.getDescription() : error;
					} else {
						error = "Unknown Error";
					}
				}
				// Any Default Response, whatever its code, ends the block loop as a failure.
				updater.defaultError = error;
				synchronized (updater.resultLock) {
					/*
					 * Notify others that the Default Response packet was
					 * processed.
					 */
					updater.resultLock.notify();
				}
			} catch (ParsingException e) {
				// Do nothing, the packet is not parsed out.
			}
		}
	}
}
