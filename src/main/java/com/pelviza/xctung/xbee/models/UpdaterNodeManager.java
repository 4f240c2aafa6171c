package com.pelviza.xctung.xbee.models;

import java.util.ArrayList;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.BootloaderMessageType;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

/**
 * Updates a remote device through its legacy bootloader with the help of an updater node: a
 * neighbour of the remote (or the local device itself) that relays messages between the host and
 * the remote's bootloader over the air.
 * <p>
 * Relay messages are explicit addressing frames to the updater node on endpoint 0xE8, cluster
 * 0x0071, profile 0xC105: {@code command(1) target 64-bit address(8) data}. Commands: 0x00 forward
 * the data to the target's bootloader, 0x01 reset the target and hold it in its bootloader, 0x02
 * recovery mode on (the updater brings the target into its bootloader and sends its query
 * response), 0x03 recovery mode off, 0x04 loopback (the target echoes the data). The updater
 * answers on the same endpoint and cluster with {@code 0x80 target data} (a bootloader message) or
 * {@code 0x84 target data} (a loopback echo).
 * </p>
 * <p>
 * Bootloader messages: query {@code 'Q'} answered {@code 'Q' VH(2)} (it also restarts the image
 * transfer); page frame {@code 0x01 counter data(64)} answered ACK {@code 0x06 counter} or NACK
 * {@code 0x15 counter}; end of image {@code 0x04} answered {@code 0x06 0x04} when the bootloader
 * accepts the image (the new firmware then starts) or {@code 0x15 0x04}.
 * </p>
 * <p>
 * While updating, the updater node must stay awake (SM 0) and the local device must give explicit
 * RX indicator frames (AO 1); both are saved before and restored after.
 * </p>
 */
public class UpdaterNodeManager {

	public static final int ENDPOINT_DATA = 0xE8;
	public static final byte[] RELAY_CLUSTER = { 0x00, 0x71 };

	static final int FORWARD = 0x00;
	static final int RESET = 0x01;
	static final int RECOVERY_ON = 0x02;
	static final int RECOVERY_OFF = 0x03;
	static final int LOOPBACK = 0x04;
	static final int ANSWER = 0x80;

	static final byte QUERY = 'Q';
	static final byte ACK = 0x06;
	static final byte NACK = 0x15;
	static final byte END_OF_IMAGE = 0x04;

	private static final int PAGE_TRIES = 3;

	private final XBeeDevice localDevice;
	private final XBeeDevice remoteDevice;
	private final ArrayList candidates;
	private final int timeout;
	private final IOperationProgressListener listener;
	private XBeeDevice updaterDevice;
	private RadioExchange relay;
	private String errorMessage;
	private String savedUpdaterSM;
	private String savedLocalAO;

	/**
	 * Receives the bootloader messages relayed by the updater node; {@link #setRecoveryMode()} and
	 * the caller add it to the local device, {@link #waitForBootloaderMessage(int)} removes it.
	 */
	public XBeePacketReceiveListener packetListener;

	/**
	 * Class constructor.
	 *
	 * @param localDevice The local device.
	 * @param remoteDevice The remote device to update.
	 * @param candidates The nodes (<code>XBeeDevice</code>) that may act as updater.
	 * @param timeout The timeout of each message in ms.
	 * @param listener The progress listener, or {@code null}.
	 */
	public UpdaterNodeManager(XBeeDevice localDevice, XBeeDevice remoteDevice, ArrayList candidates, int timeout,
			IOperationProgressListener listener) {
		this.localDevice = localDevice;
		this.remoteDevice = remoteDevice;
		this.candidates = candidates;
		this.timeout = timeout;
		this.listener = listener;
	}

	/**
	 * Sets the updater node.
	 *
	 * @param updaterDevice The updater node (may be the local device).
	 */
	public void setUpdaterDevice(XBeeDevice updaterDevice) {
		this.updaterDevice = updaterDevice;
		this.relay = new RadioExchange(localDevice, updaterDevice, ENDPOINT_DATA, RELAY_CLUSTER);
		this.packetListener = relay;
	}

	/**
	 * Finds an updater node: the first candidate, then the local device, that reaches the remote and
	 * runs its protocol.
	 *
	 * @return The updater node, or {@code null} (see {@link #getErrorMessage()}).
	 */
	public XBeeDevice findUpdaterNode() {
		return findNode(false);
	}

	/**
	 * Finds an updater node for legacy hardware: it must also have the remote's hardware version,
	 * as only that firmware relays to the remote's bootloader.
	 *
	 * @return The updater node, or {@code null} (see {@link #getErrorMessage()}).
	 */
	public XBeeDevice findLegacyUpdaterNode() {
		return findNode(true);
	}

	private XBeeDevice findNode(boolean sameHardware) {
		errorMessage = null;
		ArrayList<XBeeDevice> nodes = new ArrayList<>();
		for (Object candidate : candidates)
			nodes.add((XBeeDevice) candidate);
		nodes.add(localDevice);
		for (XBeeDevice node : nodes) {
			if (node.get64bitAddress().equals(remoteDevice.get64bitAddress()))
				continue;
			if (node.isRemote()) {
				try {
					// Reaching it is the first check; its identity is read once.
					node.readParameter("VR", false);
					if (node.getHardwareVersion() == null)
						node.readDeviceInfo();
				} catch (XBeeException e) {
					continue;
				}
			}
			if (node.getXBeeProtocol() != remoteDevice.getXBeeProtocol())
				continue;
			if (sameHardware && (node.getHardwareVersion() == null
					|| node.getHardwareVersion().getValue() != remoteDevice.getHardwareVersion().getValue()))
				continue;
			return node;
		}
		errorMessage = sameHardware ? "No reachable node has the hardware and protocol of the remote module."
				: "No reachable node runs the protocol of the remote module.";
		return null;
	}

	/**
	 * Returns the reason of the last failure.
	 *
	 * @return The error message.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Saves the sleep mode (SM) of the updater node.
	 *
	 * @return {@code true} on success.
	 */
	public boolean saveUpdaterNodeSettings() {
		errorMessage = null;
		try {
			savedUpdaterSM = XBeeConfiguration.readParameter(updaterDevice, "SM", listener);
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Keeps the updater node awake (SM 0); skipped when it has no sleep mode.
	 *
	 * @return {@code true} on success.
	 */
	public boolean configureUpdaterNode() {
		return savedUpdaterSM == null || set(updaterDevice, "SM", "0");
	}

	/**
	 * Puts back the saved sleep mode of the updater node.
	 *
	 * @return {@code true} on success.
	 */
	public boolean restoreUpdaterNodeSettings() {
		return savedUpdaterSM == null || set(updaterDevice, "SM", savedUpdaterSM);
	}

	/**
	 * Saves the API options (AO) of the local device.
	 *
	 * @return {@code true} on success.
	 */
	public boolean saveLocalNodeSettings() {
		errorMessage = null;
		try {
			savedLocalAO = XBeeConfiguration.readParameter(localDevice, "AO", listener);
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Makes the local device give explicit RX indicator frames (AO 1); skipped when it has no AO.
	 *
	 * @return {@code true} on success.
	 */
	public boolean configureLocalNode() {
		return savedLocalAO == null || set(localDevice, "AO", "1");
	}

	/**
	 * Puts back the saved API options of the local device.
	 *
	 * @return {@code true} on success.
	 */
	public boolean restoreLocalNodeSettings() {
		return savedLocalAO == null || set(localDevice, "AO", savedLocalAO);
	}

	private boolean set(XBeeDevice device, String parameter, String value) {
		errorMessage = null;
		try {
			ATCommandStatus status = XBeeConfiguration.setParameter(device, parameter, value, listener);
			if (status != ATCommandStatus.OK) {
				errorMessage = status == null ? "Could not set " + parameter + "." : status.getDescription();
				return false;
			}
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}

	/**
	 * Resets the remote device; the updater node holds it in its bootloader.
	 *
	 * @return {@code true} if the updater node got the command.
	 */
	public boolean resetRemoteNode() {
		return command(RESET);
	}

	/**
	 * Puts the updater node in recovery mode: it brings the remote into its bootloader, whose query
	 * response then arrives through {@link #packetListener}, which this adds to the local device.
	 *
	 * @return {@code true} if the updater node got the command.
	 */
	public boolean setRecoveryMode() {
		relay.clear();
		localDevice.addPacketReceiveListener(packetListener);
		if (command(RECOVERY_ON))
			return true;
		localDevice.removePacketReceiveListener(packetListener);
		return false;
	}

	/**
	 * Takes the updater node out of recovery mode.
	 *
	 * @return {@code true} if the updater node got the command.
	 */
	public boolean clearRecoveryMode() {
		return command(RECOVERY_OFF);
	}

	/**
	 * Waits for the next bootloader message relayed to {@link #packetListener}, then removes that
	 * listener from the local device.
	 *
	 * @param timeout The timeout in ms, -1 for the manager's timeout.
	 * @return The kind of message, or {@code null} on timeout.
	 */
	public BootloaderMessageType waitForBootloaderMessage(int timeout) {
		try {
			byte[] answer = relay.receive(this::isBootloaderAnswer, timeout == -1 ? this.timeout : timeout);
			if (answer == null) {
				errorMessage = relay.getErrorMessage();
				return null;
			}
			return messageType(answer[9]);
		} finally {
			localDevice.removePacketReceiveListener(packetListener);
		}
	}

	/**
	 * Asks the remote's bootloader whether it is ready, which starts a new image transfer.
	 *
	 * @return {@code true} if the bootloader answered the query.
	 */
	public boolean queryBootloader() {
		byte[] answer = forward(new byte[] { QUERY });
		if (answer != null && messageType(answer[9]) == BootloaderMessageType.MESSAGE_QUERY_RESPONSE)
			return true;
		if (answer != null)
			errorMessage = FirmwareUpdaterTexts.ERROR_BOOTLOADER_NOT_RESPONDING;
		return false;
	}

	/**
	 * Sends one page frame ({@code 0x01 counter data(64)}) to the remote's bootloader and waits for
	 * its ACK, sending it again after a NACK or a timeout.
	 *
	 * @param frame The 66-byte frame.
	 * @return {@code true} when the bootloader acknowledged the page.
	 */
	public boolean sendPage(byte[] frame) {
		for (int i = 0; i < PAGE_TRIES; i++) {
			byte[] answer = forward(frame);
			if (answer != null && answer.length > 10 && answer[10] == frame[1]
					&& messageType(answer[9]) == BootloaderMessageType.MESSAGE_ACK)
				return true;
			if (answer != null)
				errorMessage = FirmwareUpdaterTexts.ERROR_ACK_NOT_RECEIVED;
		}
		errorMessage += " > " + FirmwareUpdaterTexts.ERROR_PAGE_EXCEEDED_RETRIES;
		return false;
	}

	/**
	 * Ends the transfer: the bootloader checks the image and starts it, and the updater node lets
	 * the remote go.
	 *
	 * @return {@code true} when the bootloader accepted the image.
	 */
	public boolean sendFinishCommands() {
		byte[] answer = forward(new byte[] { END_OF_IMAGE });
		if (answer == null)
			return false;
		if (messageType(answer[9]) != BootloaderMessageType.MESSAGE_ACK) {
			errorMessage = FirmwareUpdaterTexts.ERROR_IMAGE_VERIFICATION;
			return false;
		}
		return clearRecoveryMode();
	}

	/** Sends a relay command without data; only its transmit status is awaited. */
	private boolean command(int command) {
		boolean sent = relay.send(relayFrame(command, new byte[0]), timeout);
		errorMessage = relay.getErrorMessage();
		return sent;
	}

	/** Forwards data to the remote's bootloader and gives the updater's answer, or null. */
	private byte[] forward(byte[] data) {
		byte[] answer = relay.request(relayFrame(FORWARD, data), this::isBootloaderAnswer, timeout);
		errorMessage = relay.getErrorMessage();
		return answer;
	}

	private byte[] relayFrame(int command, byte[] data) {
		byte[] frame = new byte[9 + data.length];
		frame[0] = (byte) command;
		System.arraycopy(remoteDevice.get64bitAddress().getValue(), 0, frame, 1, 8);
		System.arraycopy(data, 0, frame, 9, data.length);
		return frame;
	}

	private boolean isBootloaderAnswer(byte[] answer) {
		return answer.length > 9 && (answer[0] & 0xFF) == ANSWER;
	}

	private static BootloaderMessageType messageType(byte b) {
		switch (b) {
		case QUERY:
			return BootloaderMessageType.MESSAGE_QUERY_RESPONSE;
		case ACK:
			return BootloaderMessageType.MESSAGE_ACK;
		case NACK:
			return BootloaderMessageType.MESSAGE_NACK;
		default:
			return BootloaderMessageType.UNKNOWN;
		}
	}
}
