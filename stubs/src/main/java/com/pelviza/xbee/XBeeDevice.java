/*
 * Stands in for the XBee library (outside code, not served by any registry): a local module on a
 * serial port, or a remote module reached through a local one. Talks API frames (XBeeFrameCodec)
 * or AT command mode text on the port.
 */
package com.pelviza.xbee;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.SecureSession;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeeFrameCodec;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.cellular.CellularFWUpdatePacket;
import com.pelviza.xbee.packet.cellular.CellularFWUpdateResponsePacket;
import com.pelviza.xbee.packet.common.ATCommandPacket;
import com.pelviza.xbee.packet.common.ATCommandQueuePacket;
import com.pelviza.xbee.packet.common.ATCommandResponsePacket;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.packet.common.RemoteATCommandResponsePacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xbee.utils.HexUtils;

/**
 * XBee module. A local device owns a serial port; a remote device is reached through a local one
 * with remote AT command frames, and its {@link #getXBeeInterface()} is that local device.
 * <p>
 * API modes: AT command frames 0x08 apply at once, queued frames 0x09 are applied by a later AC.
 * AT mode: the device enters command mode ("+++" after the guard time) when a command needs it and
 * sends "ATxx[value]\r" lines.
 */
public class XBeeDevice {

	/** Timeout of the API probe during discovery, in ms. */
	private static final int PROBE_TIMEOUT = 600;

	private final AbstractXBeeSerialPort port;
	private final XBeeDevice localDevice;

	private volatile XBeeMode mode = XBeeMode.UNKNOWN;
	private XBeeProtocol protocol = XBeeProtocol.UNKNOWN;
	private HardwareVersion hardwareVersion;
	private String firmwareVersion = "";
	private int[] bootloaderVersion;
	private int compatibilityNumber;
	private boolean programmable;
	private XBee64BitAddress address64 = XBee64BitAddress.UNKNOWN_ADDRESS;
	private XBee16BitAddress address16 = XBee16BitAddress.UNKNOWN_ADDRESS;
	private String nodeIdentifier = "";
	private String modemVersion = "";
	private boolean identified;

	private boolean allSettingsRead;
	private boolean allSettingsWritten;
	private boolean leaveNetwork;
	private boolean resetDevice;
	private boolean portConfigChanged;
	private boolean modeChanged;
	private boolean nameChanged;
	private boolean encryptionChanged;
	private boolean typeChanged;
	private boolean bleEnabledChanged;
	private boolean fwChanged;
	private boolean drmIndicatorChanged;
	private boolean modemVersionChanged;
	private boolean encryptionEnabled;
	private boolean bleEnabled;
	private int drmIndicator = -1;

	private int defaultTimeout = 4000;
	private int frameID;
	private final List<XBeePacketReceiveListener> listeners = new CopyOnWriteArrayList<>();
	private final List<Waiter> waiters = new CopyOnWriteArrayList<>();
	private final XBeeFrameCodec.Decoder decoder = new XBeeFrameCodec.Decoder(false);
	private final StringBuilder text = new StringBuilder();
	private volatile boolean commandMode;
	private volatile Thread reader;
	private volatile ExecutorService dispatcher;
	private final Object ioLock = new Object();

	/**
	 * Creates a local device on a serial port.
	 *
	 * @param port the port.
	 */
	public XBeeDevice(AbstractXBeeSerialPort port) {
		this.port = port;
		this.localDevice = null;
	}

	/**
	 * Creates a local device on a port name with these settings.
	 *
	 * @param port port name.
	 * @param parameters settings.
	 */
	public XBeeDevice(String port, XBeeSerialPortParameters parameters) {
		this(XBee.getPortInterface(port, parameters));
	}

	/**
	 * Creates a remote device reached through a local one. Call {@link #readDeviceInfo()} to read its
	 * identity.
	 *
	 * @param localDevice the local device (API mode).
	 * @param address64Hex 64-bit address of the remote as hex text.
	 */
	public XBeeDevice(XBeeDevice localDevice, String address64Hex) {
		this.port = null;
		this.localDevice = localDevice;
		this.address64 = new XBee64BitAddress(address64Hex);
		this.mode = XBeeMode.API;
	}

	// ----------------------------------------------------------------------------------------------
	// Connection

	/**
	 * Tells whether the device is remote.
	 *
	 * @return true for a remote device.
	 */
	public boolean isRemote() {
		return localDevice != null;
	}

	/**
	 * Returns the serial port of a local device, or the local device of a remote one.
	 *
	 * @return the interface.
	 */
	public Object getXBeeInterface() {
		return isRemote() ? localDevice : port;
	}

	/**
	 * Opens the connection. A local device opens its port, and the first time it also finds its
	 * operating mode (when unknown) and reads its identity. A remote device opens its local device.
	 *
	 * @throws XBeeException if the port cannot be opened (code 10) or the module does not answer.
	 */
	public void connect() {
		if (isRemote()) {
			localDevice.connect();
			return;
		}
		if (reader != null)
			return;
		if (!port.isConnected())
			port.connect();
		startReader();
		if (identified)
			return;
		try {
			if (mode == XBeeMode.UNKNOWN && !detectMode(null))
				throw new XBeeException(XBeeException.READ_FAILURE, "Could not find any device on " + port.getPort() + ".");
			readDeviceInfo();
			if (mode == XBeeMode.AT && commandMode)
				exitATCommandMode();
		} catch (RuntimeException e) {
			disconnect();
			throw e;
		}
	}

	/**
	 * Closes the connection (for a remote device: nothing, its local device stays open).
	 */
	public void disconnect() {
		if (isRemote())
			return;
		Thread r = reader;
		reader = null;
		commandMode = false;
		port.disconnect();
		if (r != null && r != Thread.currentThread()) {
			try {
				r.join(500);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		ExecutorService d = dispatcher;
		dispatcher = null;
		if (d != null)
			d.shutdown();
	}

	/**
	 * Tells whether the connection is open.
	 *
	 * @return true if open.
	 */
	public boolean isConnected() {
		if (isRemote())
			return localDevice.isConnected();
		return reader != null && port.isConnected();
	}

	/**
	 * Tries the port with its current settings: opens it, finds the mode (API first, then AT command
	 * mode) and reads the identity. Leaves the device connected on success, closed otherwise.
	 *
	 * @param cancelled tells whether the search was cancelled.
	 * @return true if a module was found and identified.
	 * @throws XBeeException if the port cannot be opened.
	 */
	boolean discover(BooleanSupplier cancelled) {
		port.connect();
		startReader();
		try {
			if (!detectMode(cancelled) || cancelled.getAsBoolean()) {
				disconnect();
				return false;
			}
			readDeviceInfo();
			if (mode == XBeeMode.AT && commandMode)
				exitATCommandMode();
			return true;
		} catch (RuntimeException e) {
			AppLogger.logDebug("No device on " + port + ": " + e.getMessage(), XBeeDevice.class);
			disconnect();
			return false;
		}
	}

	private boolean detectMode(BooleanSupplier cancelled) {
		// API probe: an AP query frame. Escaped decoding reads both API modes' answers to it.
		setMode(XBeeMode.API_ESCAPE);
		try {
			ATCommandResponsePacket r = (ATCommandResponsePacket) sendAndWait(
					new ATCommandPacket(1, "AP", null), p -> p instanceof ATCommandResponsePacket
							&& p.getFrameID() == 1 && "AP".equals(((ATCommandResponsePacket) p).getCommand()),
					PROBE_TIMEOUT);
			if (r != null) {
				byte[] v = r.getCommandValue();
				int ap = v.length == 0 ? 1 : v[v.length - 1];
				setMode(ap == 2 ? XBeeMode.API_ESCAPE : XBeeMode.API);
				return true;
			}
		} catch (XBeeException e) {
			// No answer in API mode.
		}
		if (cancelled != null && cancelled.getAsBoolean())
			return false;
		setMode(XBeeMode.AT);
		try {
			enterATCommandMode();
			return true;
		} catch (XBeeException e) {
			setMode(XBeeMode.UNKNOWN);
			return false;
		}
	}

	/**
	 * Reads the identity of the module: HV, VR (protocol), SH/SL, MY, NI, VH (bootloader version),
	 * %C (compatibility number) and, for cellular modules, MV. Works for local and remote devices.
	 *
	 * @throws XBeeException if the module does not answer HV or VR.
	 */
	public void readDeviceInfo() {
		byte[] hv = readValue("HV", true);
		byte[] vr = readValue("VR", true);
		hardwareVersion = HardwareVersion.get(hv.length == 0 ? 0 : hv[0] & 0xFF);
		String fw = HexUtils.byteArrayToHexString(vr);
		while (fw.length() > 1 && fw.startsWith("0") && fw.length() > 4)
			fw = fw.substring(1);
		firmwareVersion = fw;
		protocol = XBeeProtocol.determineProtocol(hardwareVersion, firmwareVersion);
		byte[] sh = readValue("SH", false);
		byte[] sl = readValue("SL", false);
		if (sh != null && sl != null) {
			byte[] a = new byte[8];
			copyRight(sh, a, 0, 4);
			copyRight(sl, a, 4, 4);
			address64 = new XBee64BitAddress(a);
		}
		byte[] my = readValue("MY", false);
		if (my != null)
			address16 = new XBee16BitAddress(my);
		byte[] ni = readText("NI");
		nodeIdentifier = ni == null ? "" : new String(ni, StandardCharsets.ISO_8859_1).trim();
		byte[] vh = readValue("VH", false);
		bootloaderVersion = vh == null ? null : bootloaderVersionOf(vh);
		byte[] c = readValue("%C", false);
		compatibilityNumber = c == null ? 0 : (int) Long.parseLong("0" + HexUtils.byteArrayToHexString(c), 16);
		if (protocol == XBeeProtocol.CELLULAR) {
			byte[] mv = readText("MV");
			modemVersion = mv == null ? "" : new String(mv, StandardCharsets.ISO_8859_1).trim();
		}
		programmable = protocol == XBeeProtocol.CELLULAR;
		identified = true;
	}

	private static void copyRight(byte[] src, byte[] dst, int off, int len) {
		int n = Math.min(src.length, len);
		System.arraycopy(src, src.length - n, dst, off + len - n, n);
	}

	private static int[] bootloaderVersionOf(byte[] v) {
		if (v.length == 2)
			return new int[] { v[0] & 0x0F, (v[1] >> 4) & 0x0F, v[1] & 0x0F };
		if (v.length == 3)
			return new int[] { v[0] & 0xFF, v[1] & 0xFF, v[2] & 0xFF };
		if (v.length == 4)
			return new int[] { v[1] & 0xFF, v[2] & 0xFF, v[3] & 0xFF };
		return null;
	}

	/** Reads a numeric value as bytes (AT mode text is read as hex); null on an error status. */
	private byte[] readValue(String cmd, boolean required) {
		ATCommandResponse r = sendATCommand(new ATCommand(cmd), false);
		if (r.getResponseStatus() != ATCommandStatus.OK || r.getResponse() == null) {
			if (required)
				throw new XBeeException(XBeeException.READ_FAILURE, "Could not read the " + cmd + " parameter.");
			return null;
		}
		if (!isRemote() && mode == XBeeMode.AT) {
			try {
				return HexUtils.hexStringToByteArray(new String(r.getResponse(), StandardCharsets.ISO_8859_1));
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return r.getResponse();
	}

	/** Reads a text value as bytes; null on an error status. */
	private byte[] readText(String cmd) {
		ATCommandResponse r = sendATCommand(new ATCommand(cmd), false);
		return r.getResponseStatus() == ATCommandStatus.OK ? r.getResponse() : null;
	}

	// ----------------------------------------------------------------------------------------------
	// Reader

	private void startReader() {
		if (reader != null)
			return;
		synchronized (text) {
			text.setLength(0);
		}
		decoder.reset();
		dispatcher = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "XBee packet listeners " + port.getPort());
			t.setDaemon(true);
			return t;
		});
		Thread t = new Thread(this::readLoop, "XBee reader " + port.getPort());
		t.setDaemon(true);
		reader = t;
		t.start();
	}

	private void readLoop() {
		byte[] buf = new byte[1024];
		Thread self = Thread.currentThread();
		while (reader == self) {
			int n;
			try {
				n = port.read(buf, 0, buf.length, 100);
			} catch (IOException e) {
				// The port was closed under the device (a caller may reopen it): wait for it.
				sleep(10);
				continue;
			}
			if (n <= 0)
				continue;
			if (commandMode || mode == XBeeMode.AT || mode == XBeeMode.UNKNOWN) {
				synchronized (text) {
					text.append(new String(buf, 0, n, StandardCharsets.ISO_8859_1));
					text.notifyAll();
				}
			} else {
				for (byte[] frame : decoder.feed(buf, 0, n))
					dispatch(XBeeFrameCodec.parse(frame));
			}
		}
	}

	private void dispatch(XBeePacket packet) {
		for (Waiter w : waiters) {
			synchronized (w) {
				if (w.result == null && w.match.test(packet)) {
					w.result = packet;
					w.notifyAll();
				}
			}
		}
		ExecutorService d = dispatcher;
		if (d != null && !listeners.isEmpty()) {
			d.execute(() -> {
				for (XBeePacketReceiveListener l : listeners) {
					try {
						l.packetReceived(packet);
					} catch (RuntimeException e) {
						AppLogger.logError("Packet listener failed", e, XBeeDevice.class);
					}
				}
			});
		}
	}

	private static class Waiter {
		final Predicate<XBeePacket> match;
		XBeePacket result;

		Waiter(Predicate<XBeePacket> match) {
			this.match = match;
		}
	}

	/** Sends a frame and waits for the first received packet that matches; null on timeout. */
	private XBeePacket sendAndWait(XBeePacket packet, Predicate<XBeePacket> match, int timeout) {
		checkConnected();
		Waiter w = new Waiter(match);
		waiters.add(w);
		try {
			writeFrame(packet);
			long end = System.currentTimeMillis() + timeout;
			synchronized (w) {
				while (w.result == null) {
					long wait = end - System.currentTimeMillis();
					if (wait <= 0)
						break;
					w.wait(wait);
				}
				return w.result;
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		} finally {
			waiters.remove(w);
		}
	}

	private void writeFrame(XBeePacket packet) {
		checkConnected();
		try {
			port.writeData(packet.generateByteArray(mode == XBeeMode.API_ESCAPE));
		} catch (IOException e) {
			throw new XBeeException(XBeeException.WRITE_FAILURE, "Error writing to " + port.getPort() + ": " + e.getMessage());
		}
	}

	private void writeText(String s) {
		checkConnected();
		try {
			port.writeData(s.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			throw new XBeeException(XBeeException.WRITE_FAILURE, "Error writing to " + port.getPort() + ": " + e.getMessage());
		}
	}

	private void checkConnected() {
		if (!isConnected())
			throw new XBeeException(XBeeException.GENERIC, "The connection with " + getAddressString() + " is not open.");
	}

	private void clearText() {
		synchronized (text) {
			text.setLength(0);
		}
	}

	/** Waits for a full text line ("...\r") and returns it trimmed, or null on timeout. */
	private String readLine(int timeout) {
		long end = System.currentTimeMillis() + timeout;
		synchronized (text) {
			while (true) {
				int cr = text.indexOf("\r");
				if (cr >= 0) {
					String line = text.substring(0, cr).trim();
					text.delete(0, cr + 1);
					if (!line.isEmpty())
						return line;
					continue;
				}
				long wait = end - System.currentTimeMillis();
				if (wait <= 0)
					return null;
				try {
					text.wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
		}
	}

	// ----------------------------------------------------------------------------------------------
	// AT command mode

	/**
	 * Enters AT command mode: guard time of silence, three command characters, then waits for "OK".
	 * Does nothing when the device is already in command mode.
	 *
	 * @throws XBeeException if the module does not answer "OK".
	 */
	public void enterATCommandMode() {
		if (isRemote())
			throw new InvalidModeException("Remote devices have no AT command mode.");
		synchronized (ioLock) {
			checkConnected();
			if (commandMode)
				return;
			int gt = XBee.getGuardTime();
			commandMode = true;
			sleep(gt);
			clearText();
			byte c = HexUtils.hexStringToByteArray(XBee.getCommandModeChar())[0];
			try {
				port.writeData(new byte[] { c, c, c });
			} catch (IOException e) {
				commandMode = false;
				throw new XBeeException(XBeeException.WRITE_FAILURE, "Error writing to " + port.getPort() + ": " + e.getMessage());
			}
			String line = readLine(gt + 1500);
			if (!"OK".equals(line)) {
				commandMode = false;
				throw new XBeeException(XBeeException.GENERIC, "Could not enter AT command mode on " + port.getPort() + ".");
			}
		}
	}

	/**
	 * Leaves AT command mode with ATCN.
	 *
	 * @throws XBeeException if the module does not answer.
	 */
	public void exitATCommandMode() {
		if (isRemote())
			throw new InvalidModeException("Remote devices have no AT command mode.");
		synchronized (ioLock) {
			if (!commandMode)
				return;
			clearText();
			writeText("ATCN\r");
			String line = readLine(defaultTimeout);
			commandMode = false;
			if (line == null)
				throw new XBeeException(XBeeException.READ_FAILURE, "No answer leaving AT command mode on " + port.getPort() + ".");
		}
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Sends an AT command line in command mode; null on timeout. */
	private ATCommandResponse sendTextCommand(ATCommand command, boolean applyChanges) {
		synchronized (ioLock) {
			for (int attempt = 0; attempt < 2; attempt++) {
				enterATCommandMode();
				clearText();
				writeText("AT" + command.getCommand() + textParameter(command) + "\r");
				String line = readLine(defaultTimeout);
				if (line == null) {
					// The module may have left command mode on its own: enter it again once.
					commandMode = false;
					continue;
				}
				ATCommandStatus status = "ERROR".equals(line) ? ATCommandStatus.ERROR : ATCommandStatus.OK;
				if (applyChanges && status == ATCommandStatus.OK && command.getParameterString() != null) {
					clearText();
					writeText("ATAC\r");
					readLine(defaultTimeout);
				}
				return new ATCommandResponse(command, status == ATCommandStatus.OK
						? line.getBytes(StandardCharsets.ISO_8859_1) : null, status);
			}
			return null;
		}
	}

	private static String textParameter(ATCommand command) {
		if (command.getParameter() != null)
			return HexUtils.byteArrayToHexString(command.getParameter());
		String p = command.getParameterString();
		if (p == null)
			return "";
		if (p.startsWith("0x") || p.startsWith("0X"))
			return p.substring(2);
		return p;
	}

	// ----------------------------------------------------------------------------------------------
	// AT commands and parameters

	/**
	 * Sends an AT command and waits for the answer. In API mode the answer holds the raw value bytes,
	 * in AT command mode the answer text.
	 *
	 * @param command the command.
	 * @param applyChanges true to apply at once (frame 0x08), false to queue (frame 0x09).
	 * @return the answer.
	 * @throws XBeeException (code 3) if there is no answer.
	 */
	public ATCommandResponse sendATCommand(ATCommand command, boolean applyChanges) {
		ATCommandResponse r = sendCommand(command, applyChanges, false);
		if (r == null)
			throw new XBeeException(XBeeException.READ_FAILURE, "There was a timeout executing the AT command "
					+ command.getCommand() + " on " + getAddressString() + ".");
		return r;
	}

	/**
	 * Sends an AT command without waiting for an answer.
	 *
	 * @param command the command.
	 * @param applyChanges true to apply at once.
	 * @throws XBeeException if it cannot be written.
	 */
	public void sendATCommandAsync(ATCommand command, boolean applyChanges) {
		if (isRemote()) {
			localDevice.writeFrame(new RemoteATCommandPacket(0, address64, address16,
					applyChanges ? RemoteATCommandPacket.OPTION_APPLY_CHANGES : 0, command.getCommand(),
					command.getParameterBytes()));
		} else if (mode == XBeeMode.AT || commandMode) {
			synchronized (ioLock) {
				enterATCommandMode();
				writeText("AT" + command.getCommand() + textParameter(command) + "\r");
			}
		} else {
			writeFrame(applyChanges ? new ATCommandPacket(0, command.getCommand(), command.getParameterBytes())
					: new ATCommandQueuePacket(0, command.getCommand(), command.getParameterBytes()));
		}
	}

	/**
	 * Sends a remote AT command through this local device and waits for the answer.
	 *
	 * @param address 64-bit address of the remote.
	 * @param command the command.
	 * @param applyChanges true to apply at once.
	 * @return the answer (TX_FAILURE status when the remote cannot be reached).
	 * @throws XBeeException (code 3) if there is no answer.
	 */
	public ATCommandResponse sendRemoteATCommand(XBee64BitAddress address, ATCommand command, boolean applyChanges) {
		if (mode != XBeeMode.API && mode != XBeeMode.API_ESCAPE)
			throw new XBeeException(XBeeException.GENERIC, "The local device must be in API mode to reach remote devices.");
		int id = getNextFrameID();
		XBeePacket r = sendAndWait(new RemoteATCommandPacket(id, address, XBee16BitAddress.UNKNOWN_ADDRESS,
				applyChanges ? RemoteATCommandPacket.OPTION_APPLY_CHANGES : 0, command.getCommand(),
				command.getParameterBytes()), p -> p instanceof RemoteATCommandResponsePacket && p.getFrameID() == id,
				defaultTimeout);
		if (r == null)
			throw new XBeeException(XBeeException.READ_FAILURE, "There was a timeout executing the remote AT command "
					+ command.getCommand() + " on " + address + ".");
		RemoteATCommandResponsePacket rr = (RemoteATCommandResponsePacket) r;
		return new ATCommandResponse(command, rr.getCommandValue(), rr.getStatus());
	}

	/** Sends a command the way the device is reached; null on timeout. */
	private ATCommandResponse sendCommand(ATCommand command, boolean applyChanges, boolean queued) {
		if (isRemote())
			return localDevice.sendRemoteATCommand(address64, command, applyChanges);
		if (mode == XBeeMode.AT || commandMode)
			return sendTextCommand(command, applyChanges);
		int id = getNextFrameID();
		byte[] value = command.getParameterBytes();
		XBeePacket packet = applyChanges && !queued ? new ATCommandPacket(id, command.getCommand(), value)
				: new ATCommandQueuePacket(id, command.getCommand(), value);
		XBeePacket r = sendAndWait(packet, p -> p instanceof ATCommandResponsePacket && p.getFrameID() == id,
				defaultTimeout);
		if (r == null)
			return null;
		ATCommandResponsePacket rp = (ATCommandResponsePacket) r;
		return new ATCommandResponse(command, rp.getCommandValue(), rp.getStatus());
	}

	/**
	 * Reads a parameter. API modes give the value as hex text without leading zeros ("0" for zero,
	 * "" for an empty value); AT command mode gives the answer text.
	 *
	 * @param atCmd the parameter.
	 * @param applyChanges true to send it as an applying (0x08) frame.
	 * @return the value, or null when the module answers an error status.
	 * @throws XBeeException code 3 without answer, 14 when a remote needs a secure session.
	 */
	public String readParameter(String atCmd, boolean applyChanges) {
		ATCommandResponse r = sendCommand(new ATCommand(atCmd), applyChanges, false);
		if (r == null)
			throw new XBeeException(XBeeException.READ_FAILURE, "There was a timeout reading the " + atCmd
					+ " parameter of " + getAddressString() + ".");
		checkRemoteStatus(r.getResponseStatus(), atCmd, XBeeException.READ_NO_SECURE_SESSION, XBeeException.READ_FAILURE);
		if (r.getResponseStatus() != ATCommandStatus.OK)
			return null;
		byte[] v = r.getResponse() == null ? new byte[0] : r.getResponse();
		if (!isRemote() && (mode == XBeeMode.AT || commandMode))
			return new String(v, StandardCharsets.ISO_8859_1);
		String hex = HexUtils.byteArrayToHexString(v);
		int i = 0;
		while (i < hex.length() - 1 && hex.charAt(i) == '0')
			i++;
		return hex.substring(i);
	}

	private void checkRemoteStatus(ATCommandStatus status, String atCmd, int secureCode, int txCode) {
		if (!isRemote())
			return;
		if (status == ATCommandStatus.NO_SECURE_SESSION)
			throw new XBeeException(secureCode, "The remote device " + address64 + " needs a secure session for " + atCmd + ".");
		if (status == ATCommandStatus.TX_FAILURE)
			throw new XBeeException(txCode, "The remote device " + address64 + " could not be reached.");
	}

	/**
	 * Sets a parameter or executes a command (value null).
	 *
	 * @param atCmd the parameter.
	 * @param value hex text (with or without "0x"), or null.
	 * @param applyChanges true to apply at once, false to queue.
	 * @return the status the module answered.
	 * @throws XBeeException code 13 without answer, 15 when a remote needs a secure session.
	 */
	public ATCommandStatus setParameter(String atCmd, String value, boolean applyChanges) {
		return set(atCmd, value, applyChanges, false);
	}

	/**
	 * Queues a parameter value or a command (value null): values take effect on a later AC (API, or
	 * remote) or CN (command mode).
	 *
	 * @param atCmd the parameter.
	 * @param value hex text, or null.
	 * @param applyChanges for a remote: true to apply at once.
	 * @return the status the module answered.
	 * @throws XBeeException code 13 without answer, 15 when a remote needs a secure session.
	 */
	public ATCommandStatus setQueueParameter(String atCmd, String value, boolean applyChanges) {
		return set(atCmd, value, applyChanges, true);
	}

	private ATCommandStatus set(String atCmd, String value, boolean applyChanges, boolean queued) {
		ATCommandResponse r = sendCommand(new ATCommand(atCmd, value), applyChanges, queued);
		if (r == null)
			throw new XBeeException(XBeeException.WRITE_FAILURE, "There was a timeout setting the " + atCmd
					+ " parameter of " + getAddressString() + ".");
		checkRemoteStatus(r.getResponseStatus(), atCmd, XBeeException.WRITE_NO_SECURE_SESSION, XBeeException.WRITE_FAILURE);
		return r.getResponseStatus();
	}

	// ----------------------------------------------------------------------------------------------
	// Packets

	/**
	 * Sends an API packet and waits for its answer: the AT response of an AT frame, the transmit status
	 * of a transmit request (same frame id), the response of a cellular update block (same block).
	 *
	 * @param packet the packet.
	 * @param timeout timeout in ms.
	 * @return the answer.
	 * @throws InvalidModeException if the device is not in API mode.
	 * @throws XBeeException (code 3) on timeout.
	 */
	public XBeePacket sendXBeePacket(XBeePacket packet, int timeout) {
		if (isRemote())
			return localDevice.sendXBeePacket(packet, timeout);
		checkApiMode();
		Predicate<XBeePacket> match;
		if (packet instanceof CellularFWUpdatePacket) {
			int block = ((CellularFWUpdatePacket) packet).getBlockNumber();
			match = p -> p instanceof CellularFWUpdateResponsePacket
					&& ((CellularFWUpdateResponsePacket) p).getPacketID() == block;
		} else {
			int id = packet.getFrameID();
			match = p -> p.getFrameID() == id && (p instanceof TransmitStatusPacket
					|| p instanceof ATCommandResponsePacket || p instanceof RemoteATCommandResponsePacket);
		}
		XBeePacket r = sendAndWait(packet, match, timeout);
		if (r == null)
			throw new XBeeException(XBeeException.READ_FAILURE, "There was a timeout waiting for the answer to "
					+ packet + ".");
		return r;
	}

	/**
	 * Sends an API packet without waiting; answers reach the packet listeners.
	 *
	 * @param packet the packet.
	 * @throws InvalidModeException if the device is not in API mode.
	 * @throws XBeeException if it cannot be written.
	 */
	public void sendXBeePacketAsync(XBeePacket packet) {
		if (isRemote()) {
			localDevice.sendXBeePacketAsync(packet);
			return;
		}
		checkApiMode();
		writeFrame(packet);
	}

	private void checkApiMode() {
		if (mode != XBeeMode.API && mode != XBeeMode.API_ESCAPE)
			throw new InvalidModeException("The device is not in API mode (" + mode + ").");
	}

	/**
	 * Adds a packet listener (on a remote device: on its local device).
	 *
	 * @param listener the listener.
	 */
	public void addPacketReceiveListener(XBeePacketReceiveListener listener) {
		if (isRemote())
			localDevice.addPacketReceiveListener(listener);
		else if (!listeners.contains(listener))
			listeners.add(listener);
	}

	/**
	 * Removes a packet listener; may be called from inside packetReceived.
	 *
	 * @param listener the listener.
	 */
	public void removePacketReceiveListener(XBeePacketReceiveListener listener) {
		if (isRemote())
			localDevice.removePacketReceiveListener(listener);
		else
			listeners.remove(listener);
	}

	/**
	 * Returns the next API frame id (1..255).
	 *
	 * @return the frame id.
	 */
	public synchronized int getNextFrameID() {
		if (isRemote())
			return localDevice.getNextFrameID();
		frameID = frameID % 255 + 1;
		return frameID;
	}

	/**
	 * Returns a secure session with a remote module reached through this device.
	 *
	 * @param address 64-bit address of the remote.
	 * @return the session (not open yet).
	 */
	public SecureSession getSecureSession(XBee64BitAddress address) {
		return new SecureSession(isRemote() ? localDevice : this, address);
	}

	/**
	 * Returns the raw output stream of the port.
	 *
	 * @return the stream.
	 */
	public OutputStream getOutputStream() {
		return isRemote() ? localDevice.getOutputStream() : port.getOutputStream();
	}

	// ----------------------------------------------------------------------------------------------
	// Properties

	/**
	 * Returns the operating mode the library uses to talk to the module.
	 *
	 * @return the mode.
	 */
	public XBeeMode getMode() {
		return mode;
	}

	/**
	 * Changes how the library talks to the module (not the module itself).
	 *
	 * @param mode the mode.
	 */
	public void setMode(XBeeMode mode) {
		this.mode = mode;
		decoder.setEscaped(mode == XBeeMode.API_ESCAPE);
		decoder.reset();
	}

	/**
	 * Returns the protocol.
	 *
	 * @return the protocol.
	 */
	public XBeeProtocol getXBeeProtocol() {
		return protocol;
	}

	/**
	 * Returns the hardware version, or null before identification.
	 *
	 * @return the hardware version.
	 */
	public HardwareVersion getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Returns the firmware version as hex text.
	 *
	 * @return the firmware version.
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Sets the cached firmware version.
	 *
	 * @param firmwareVersion hex text.
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Returns the bootloader version {major, minor, patch}, or null when unknown.
	 *
	 * @return the version.
	 */
	public int[] getBootloaderVersion() {
		return bootloaderVersion;
	}

	/**
	 * Returns the compatibility number (%C), 0 when unknown.
	 *
	 * @return the number.
	 */
	public int getCompatibilityNumber() {
		return compatibilityNumber;
	}

	/**
	 * Tells whether the module has a programmable part with a bypass menu (cellular modules here).
	 *
	 * @return true if programmable.
	 */
	public boolean isProgrammable() {
		return programmable;
	}

	/**
	 * Returns the 64-bit address.
	 *
	 * @return the address.
	 */
	public XBee64BitAddress get64bitAddress() {
		return address64;
	}

	/**
	 * Returns the 16-bit address.
	 *
	 * @return the address.
	 */
	public XBee16BitAddress get16bitAddress() {
		return address16;
	}

	/**
	 * Returns a readable address: the 64-bit address of a remote, the port of a local device.
	 *
	 * @return the address text.
	 */
	public String getAddressString() {
		return isRemote() ? address64.toString() : port.getPort();
	}

	/**
	 * Returns the answer timeout in ms.
	 *
	 * @return the timeout.
	 */
	public int getDefaultTimeout() {
		return defaultTimeout;
	}

	/**
	 * Sets the answer timeout in ms.
	 *
	 * @param timeout the timeout.
	 */
	public void setDefaultTimeout(int timeout) {
		this.defaultTimeout = timeout;
	}

	/**
	 * Returns the node identifier (never null).
	 *
	 * @return the node identifier.
	 */
	public String getNodeIdentifier() {
		return nodeIdentifier;
	}

	/**
	 * Returns the cellular modem version (never null).
	 *
	 * @return the version.
	 */
	public String getModemVersion() {
		return modemVersion;
	}

	/**
	 * Sets the cached cellular modem version.
	 *
	 * @param modemVersion the version.
	 */
	public void setModemVersion(String modemVersion) {
		this.modemVersion = modemVersion == null ? "" : modemVersion;
	}

	/**
	 * Tells whether all settings were read.
	 *
	 * @return the flag.
	 */
	public boolean isAllSettingsRead() {
		return allSettingsRead;
	}

	/**
	 * Sets whether all settings were read.
	 *
	 * @param value the flag.
	 */
	public void setAllSettingsRead(boolean value) {
		allSettingsRead = value;
	}

	/**
	 * Tells whether all settings were written.
	 *
	 * @return the flag.
	 */
	public boolean isAllSettingsWritten() {
		return allSettingsWritten;
	}

	/**
	 * Sets whether all settings were written.
	 *
	 * @param value the flag.
	 */
	public void setAllSettingsWritten(boolean value) {
		allSettingsWritten = value;
	}

	/**
	 * Tells whether the module leaves its network on the next write.
	 *
	 * @return the flag.
	 */
	public boolean isLeaveNetwork() {
		return leaveNetwork;
	}

	/**
	 * Sets whether the module leaves its network on the next write.
	 *
	 * @param value the flag.
	 */
	public void setLeaveNetwork(boolean value) {
		leaveNetwork = value;
	}

	/**
	 * Tells whether the module must be reset.
	 *
	 * @return the flag.
	 */
	public boolean isResetDevice() {
		return resetDevice;
	}

	/**
	 * Sets whether the module must be reset.
	 *
	 * @param value the flag.
	 */
	public void setResetDevice(boolean value) {
		resetDevice = value;
	}

	/**
	 * Sets the "port configuration changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setPortConfigChanged(boolean value) {
		portConfigChanged = value;
	}

	/**
	 * Returns the "port configuration changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isPortConfigChanged() {
		return portConfigChanged;
	}

	/**
	 * Sets the "mode changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setModeChanged(boolean value) {
		modeChanged = value;
	}

	/**
	 * Returns the "mode changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isModeChanged() {
		return modeChanged;
	}

	/**
	 * Sets the "name changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setNameChanged(boolean value) {
		nameChanged = value;
	}

	/**
	 * Returns the "name changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isNameChanged() {
		return nameChanged;
	}

	/**
	 * Sets the "encryption changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setEncryptionChanged(boolean value) {
		encryptionChanged = value;
	}

	/**
	 * Returns the "encryption changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isEncryptionChanged() {
		return encryptionChanged;
	}

	/**
	 * Sets the "type changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setTypeChanged(boolean value) {
		typeChanged = value;
	}

	/**
	 * Returns the "type changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isTypeChanged() {
		return typeChanged;
	}

	/**
	 * Sets the "BLE enabled changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setBleEnabledChanged(boolean value) {
		bleEnabledChanged = value;
	}

	/**
	 * Returns the "BLE enabled changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isBleEnabledChanged() {
		return bleEnabledChanged;
	}

	/**
	 * Sets the "firmware changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setFwChanged(boolean value) {
		fwChanged = value;
	}

	/**
	 * Returns the "firmware changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isFwChanged() {
		return fwChanged;
	}

	/**
	 * Sets the "DRM indicator changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setDrmIndicatorChanged(boolean value) {
		drmIndicatorChanged = value;
	}

	/**
	 * Returns the "DRM indicator changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isDrmIndicatorChanged() {
		return drmIndicatorChanged;
	}

	/**
	 * Sets the "modem version changed" flag.
	 *
	 * @param value the flag.
	 */
	public void setModemVersionChanged(boolean value) {
		modemVersionChanged = value;
	}

	/**
	 * Returns the "modem version changed" flag.
	 *
	 * @return the flag.
	 */
	public boolean isModemVersionChanged() {
		return modemVersionChanged;
	}

	/**
	 * Tells whether encryption is enabled (cached).
	 *
	 * @return the flag.
	 */
	public boolean isEncryptionEnabled() {
		return encryptionEnabled;
	}

	/**
	 * Sets the cached encryption state.
	 *
	 * @param value the flag.
	 */
	public void setEncryptionEnabled(boolean value) {
		encryptionEnabled = value;
	}

	/**
	 * Tells whether BLE is enabled (cached).
	 *
	 * @return the flag.
	 */
	public boolean isBleEnabled() {
		return bleEnabled;
	}

	/**
	 * Sets the cached BLE state.
	 *
	 * @param value the flag.
	 */
	public void setBleEnabled(boolean value) {
		bleEnabled = value;
	}

	/**
	 * Returns the cached DRM indicator, -1 when unknown.
	 *
	 * @return the value.
	 */
	public int getDrmIndicator() {
		return drmIndicator;
	}

	/**
	 * Sets the cached DRM indicator.
	 *
	 * @param value the value.
	 */
	public void setDrmIndicator(int value) {
		drmIndicator = value;
	}

	@Override
	public String toString() {
		return (isRemote() ? "Remote " + address64 + " via " + localDevice.getAddressString() : port.getPort())
				+ (identified ? " [" + protocol + ", HV " + hardwareVersion + ", VR " + firmwareVersion + "]" : "");
	}
}
