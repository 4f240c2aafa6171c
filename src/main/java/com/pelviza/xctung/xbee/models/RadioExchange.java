package com.pelviza.xctung.xbee.models;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;

/**
 * Messages over the air between the local device and one node, on one endpoint and cluster of the
 * Digi profile (0xC105): explicit addressing frames out, each needing a successful transmit
 * status, and the node's answers back as explicit RX indicator frames from its 64-bit address on
 * the same endpoint and cluster. While registered as packet listener of the local device, it keeps
 * the answers in order until they are taken.
 */
final class RadioExchange implements XBeePacketReceiveListener {

	static final byte[] PROFILE_DIGI = { (byte) 0xC1, (byte) 0x05 };

	private final XBeeDevice localDevice;
	private final XBeeDevice node;
	private final int endpoint;
	private final byte[] cluster;
	private final LinkedBlockingQueue<byte[]> answers = new LinkedBlockingQueue<>();
	private String errorMessage;

	/**
	 * Class constructor.
	 *
	 * @param localDevice The local device that sends the frames.
	 * @param node The node the frames are for (may be the local device itself).
	 * @param endpoint The source and destination endpoint.
	 * @param cluster The cluster ID, high byte first.
	 */
	RadioExchange(XBeeDevice localDevice, XBeeDevice node, int endpoint, byte[] cluster) {
		this.localDevice = localDevice;
		this.node = node;
		this.endpoint = endpoint;
		this.cluster = cluster;
	}

	@Override
	public void packetReceived(XBeePacket packet) {
		if (!(packet instanceof ExplicitRxIndicatorPacket))
			return;
		ExplicitRxIndicatorPacket rx = (ExplicitRxIndicatorPacket) packet;
		if (rx.getSourceAddress64().equals(node.get64bitAddress()) && rx.getSourceEndpoint() == endpoint
				&& Arrays.equals(rx.getClusterID(), cluster))
			answers.add(rx.getReceivedData());
	}

	/** Forgets the answers not taken yet. */
	void clear() {
		answers.clear();
	}

	/**
	 * Sends one message and waits for its transmit status.
	 *
	 * @param payload The message.
	 * @param timeout The timeout in ms.
	 * @return {@code true} if the transmit status tells success.
	 */
	boolean send(byte[] payload, int timeout) {
		errorMessage = null;
		try {
			XBeePacket status = localDevice.sendXBeePacket(new ExplicitAddressingPacket(localDevice.getNextFrameID(),
					node.get64bitAddress(), node.get16bitAddress(), endpoint, endpoint, cluster, PROFILE_DIGI, 0, 0,
					payload), timeout);
			if (status instanceof TransmitStatusPacket
					&& ((TransmitStatusPacket) status).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS)
				return true;
			errorMessage = status instanceof TransmitStatusPacket
					? "Transmit status: " + ((TransmitStatusPacket) status).getDeliveryStatus().getDescription()
					: "Transmit status was not received.";
		} catch (InvalidModeException | XBeeException e) {
			errorMessage = e.getMessage();
		}
		return false;
	}

	/**
	 * Takes the next answer that matches, skipping the others.
	 *
	 * @param match The test of the answer.
	 * @param timeout The timeout in ms.
	 * @return The answer, or {@code null} on timeout.
	 */
	byte[] receive(Predicate<byte[]> match, int timeout) {
		long end = System.currentTimeMillis() + timeout;
		try {
			for (long left = timeout; left > 0; left = end - System.currentTimeMillis()) {
				byte[] answer = answers.poll(left, TimeUnit.MILLISECONDS);
				if (answer != null && match.test(answer))
					return answer;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		errorMessage = "Timeout waiting for the answer of node " + node.getAddressString() + ".";
		return null;
	}

	/**
	 * Sends one message and waits for the matching answer, listening only meanwhile.
	 *
	 * @param payload The message.
	 * @param match The test of the answer.
	 * @param timeout The timeout in ms, for the transmit status and again for the answer.
	 * @return The answer, or {@code null} (see {@link #getErrorMessage()}).
	 */
	byte[] request(byte[] payload, Predicate<byte[]> match, int timeout) {
		clear();
		localDevice.addPacketReceiveListener(this);
		try {
			return send(payload, timeout) ? receive(match, timeout) : null;
		} finally {
			localDevice.removePacketReceiveListener(this);
		}
	}

	/**
	 * Returns the reason of the last failure.
	 *
	 * @return The error message.
	 */
	String getErrorMessage() {
		return errorMessage;
	}
}
