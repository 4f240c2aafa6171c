/*
 * Host example: does the part of the desktop host program that loads this plug-in, and no more.
 * It starts the add-on, sets a console logger (headless mode) and the default preferences, runs
 * the one job named on its command line, prints the result and stops the add-on.
 */
package example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IDeviceDiscoveryListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xctung.xbee.operations.FileSystemManager;
import com.pelviza.xctung.xbee.operations.FileSystemTransfer;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.ProfileUpdater;
import com.pelviza.xctung.xbee.operations.RemoteFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;

import standin.module.SimulatedModule;

public class HostExample {

	/**
	 * Nothing else starts when no job is given. Otherwise the add-on is initialised before the
	 * logger and preferences are set, so every job sees both. destroy sits in finally, so the
	 * add-on stops even when a job throws.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: <job> [arguments...]  (see README.md)");
			return;
		}
		XBeeAddon addon = new XBeeAddon();
		addon.init();
		XBeeAddon.setHeadlessLogger(new ConsoleLogger());
		XBeeAddon.setPreferencesListener(new DefaultPreferences());
		// "debug <job> ..." runs the job with the add-on's debug output.
		XBeeAddon.setDebugging(args[0].equals("debug") && args.length > 1);
		// The job's index shifts by one only in debug mode. For "debug ports", first is 1, the job
		// is "ports" and its arguments are empty. A lone "debug" leaves debugging off, so it runs
		// as an unknown job.
		int first = XBeeAddon.isDebugging() ? 1 : 0;
		try {
			// The job's arguments are everything after the job name. copyOfRange gives an empty
			// array when nothing follows, so jobs without arguments still run.
			run(args[first], Arrays.copyOfRange(args, first + 1, args.length));
		} finally {
			addon.destroy();
		}
	}

	static void run(String job, String[] args) throws Exception {
		switch (job) {
		case "ports":
			// getLinuxPorts yields plain objects, and each is cast to PortInfo to print its name.
			for (Object port : XBeeAddon.getLinuxPorts())
				System.out.println(((PortInfo) port).getPortName());
			break;
		case "firmware": {
			XBeeFirmware firmware = XBeeFirmware.load(new File(args[0]));
			System.out.println("Cellular firmware: " + XBeeAddon.isCellularFirmware(firmware));
			System.out.println("Bootloader type: " + XBeeAddon.getBootloaderType(firmware));
			System.out.println("Available modem versions: "
					+ Arrays.toString(XBeeAddon.getAvailableModemVersions(firmware, null)));
			break;
		}
		case "modem-versions": {
			// The module is optional. Without a port argument, the modem versions are asked for
			// with a null device.
			XBeeDevice device = args.length > 1 ? find(args[1]) : null;
			System.out.println("Available modem versions: " + Arrays.toString(
					XBeeAddon.getAvailableModemVersions(XBeeFirmware.load(new File(args[0])), device, true)));
			break;
		}
		case "fs":
			fileSystem(args);
			break;
		case "fs-copy": {
			// The supported functions come from supportsFileSystem, as in the profile update.
			FileSystemTransfer transfer = new FileSystemTransfer(find(args[0]), args[1]);
			// The && means transferFileSystem runs only when supportsFileSystem returns true.
			// Either failure prints the transfer's error message.
			boolean copied = transfer.supportsFileSystem() && transfer.transferFileSystem();
			System.out.println(copied ? "Folder copied to the module's file system." : transfer.getErrorMessage());
			break;
		}
		case "fs-format": {
			FileSystemTransfer transfer = new FileSystemTransfer(find(args[0]), ".");
			System.out.println(transfer.formatFileSystem() ? "File system formatted." : transfer.getErrorMessage());
			break;
		}
		case "update": {
			// update <port> <definition> [skip-checks] [<modem version>]: a cellular module's modem is
			// updated too when its version differs; the modem version to flash is the -m option of a host.
			XBeeDevice device = find(args[0]);
			// "skip-checks" may appear anywhere among the arguments. Every other argument from
			// index 2 on is passed to setModemVersionName, so with several, the last one is the
			// version kept.
			boolean skipChecks = Arrays.asList(args).contains("skip-checks");
			FirmwareUpdater updater = new FirmwareUpdater(device, args[0], XBeeFirmware.load(new File(args[1])),
					new ConsoleProgress());
			for (int i = 2; i < args.length; i++)
				if (!args[i].equals("skip-checks"))
					updater.setModemVersionName(args[i]);
			boolean updated = updater.updateLocalFirmware(skipChecks);
			System.out.println(updated ? "Firmware updated." : "Firmware update failed.");
			break;
		}
		case "update-bootloader-mode": {
			// The user has put the module into its bootloader: BREAK held while it is reset.
			SimulatedModule module = SimulatedModule.forPort(args[0]);
			// BREAK is set before the reset and cleared after it, which holds the line through the
			// whole restart.
			module.setBreak(true);
			module.reset();
			module.setBreak(false);
			// The updater gets a null device and only the port name, since the module is in its
			// bootloader rather than found by discovery here.
			boolean updated = new FirmwareUpdater(null, args[0], XBeeFirmware.load(new File(args[1])), new ConsoleProgress())
					.updateLocalFirmware(false);
			System.out.println(updated ? "Firmware updated." : "Firmware update failed.");
			break;
		}
		case "recover": {
			// No second argument selects recovery. "bootloader" selects bootloader mode. Any other
			// word selects bypass mode.
			int mode = args.length < 2 ? DeviceRecoverer.MODE_RECOVER
					: args[1].equals("bootloader") ? DeviceRecoverer.MODE_BOOTLOADER : DeviceRecoverer.MODE_BYPASS;
			DeviceRecoverer recoverer = new DeviceRecoverer(args[0], mode, new ConsoleProgress());
			// The reset thread must start before recoverDevice, because that call only returns
			// with its result. The simulated reset then arrives one second into the recovery.
			pressResetSoon(args[0]);
			int result = recoverer.recoverDevice();
			// The result indexes RECOVERY_RESULTS directly, so each return code must match a
			// position in that array.
			System.out.println(RECOVERY_RESULTS[result]);
			// Only results at or below the recheck-API code report the serial settings the
			// recovery found.
			if (result <= DeviceRecoverer.RETURN_CODE_RECHECK_API)
				System.out.println("Serial settings: " + describe(recoverer.getNewSerialPortParameters()));
			if (result == DeviceRecoverer.RETURN_CODE_ERROR)
				System.out.println(recoverer.getErrorMessage());
			break;
		}
		case "profile": {
			ProfileUpdater updater = new ProfileUpdater(find(args[0]), XBeeProfile.load(new File(args[1])), new ConsoleProgress());
			boolean applied = updater.applyProfile();
			System.out.println(applied ? "Profile applied: " + describe(updater.getXBeeDevice())
					: "Profile not applied: " + updater.getErrorMessage());
			break;
		}
		case "discover":
			// The discovery gets a mutable copy of the port arguments and the same serial
			// parameter arrays that find uses.
			XBeeDeviceDiscovery discovery = new XBeeDeviceDiscovery(new ArrayList<>(Arrays.asList(args)),
					SCAN_BAUD_RATES, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0}, new ConsoleProgress());
			final Object done = new Object();
			// The main thread holds done's monitor until wait releases it. discoveryFinished must
			// take that monitor to notify, so its notify cannot be lost before the wait begins.
			synchronized (done) {
				discovery.discoverDevices(new IDeviceDiscoveryListener() {
					public void deviceDiscovered(XBeeDevice device) {
						System.out.println(describe(device));
					}
					public void discoveryError(String error) {
						System.out.println(error);
					}
					public void discoveryFinished() {
						synchronized (done) {
							done.notify();
						}
					}
				});
				done.wait();
			}
			break;
		case "read": {
			XBeeDevice device = find(args[0]);
			ArrayList<AbstractXBeeSetting> settings = settings(XBeeFirmware.load(new File(args[1])), args, 2);
			// The current values are printed after the read, followed by the error text when the
			// read reported one.
			String error = XBeeConfiguration.readSettings(device, settings, new ConsoleProgress(), true);
			for (AbstractXBeeSetting setting : settings)
				System.out.println(setting.getATCommand() + "=" + setting.getCurrentValue());
			if (error != null)
				System.out.println(error);
			break;
		}
		case "write":
		case "defaults": {
			XBeeDevice device = find(args[0]);
			XBeeFirmware firmware = XBeeFirmware.load(new File(args[1]));
			ArrayList<AbstractXBeeSetting> settings = settings(firmware, args, 2);
			if (job.equals("defaults")) {
				// For "defaults", an RE setting with a single-space value goes in at index 0,
				// ahead of the requested settings.
				XBeeSettingNoControl restoreDefaults = new XBeeSettingNoControl("RE", "", "", "", null, null);
				restoreDefaults.setCurrentValue(" ");
				settings.add(0, restoreDefaults);
			}
			String error = job.equals("defaults")
					? XBeeConfiguration.writeSettingsAfterRestoringDefaults(device, settings, new ConsoleProgress())
					: XBeeConfiguration.writeSettings(device, settings, new ConsoleProgress());
			System.out.println(error == null ? "Settings written." : error);
			break;
		}
		case "at": {
			XBeeDevice device = find(args[0]);
			ATCommand command = args.length > 2 ? new ATCommand(args[1], args[2]) : new ATCommand(args[1]);
			ATCommandResponse response = XBeeConfiguration.sendATCommand(device, command, new ConsoleProgress());
			// A null response prints "No response". Otherwise the status is printed with the
			// response bytes in hex, or nothing after the status when there are no bytes.
			System.out.println(response == null ? "No response" : response.getResponseStatus() + " "
					+ (response.getResponse() == null ? "" : HexUtils.byteArrayToHexString(response.getResponse())));
			break;
		}
		case "network": {
			XBeeDevice device = find(args[0]);
			// The connection is taken under the key "NETWORK", and finally releases it with the
			// same key even when the network change fails.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(device, "NETWORK");
			try {
				XBeeConfiguration.setDualStackModeActiveNetwork(device, XBeeFirmware.load(new File(args[1])),
						Integer.parseInt(args[2]), new ConsoleProgress());
				System.out.println("Active network: " + XBeeConfiguration.getEnabledNetworkIndex(device));
			} finally {
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, "NETWORK");
			}
			break;
		}
		case "supported": {
			XBeeDevice device = find(args[0]);
			if (args.length > 1) {
				// A remote module is reached through the local one. The local device is connected
				// only around reading the remote's information.
				device.connect();
				XBeeDevice remote = new XBeeDevice(device, args[1]);
				remote.readDeviceInfo();
				System.out.println(describe(remote) + " firmware update supported: " + XBeeAddon.isFirmwareUpdateSupported(remote));
				device.disconnect();
			} else {
				System.out.println(describe(device) + " firmware update supported: " + XBeeAddon.isFirmwareUpdateSupported(device));
			}
			break;
		}
		case "remote-update":
		case "remote-fs": {
			// remote-update <port> <remote 64-bit address> <definition> [<updater candidate address> ...]
			// remote-fs <port> <remote 64-bit address> <OTA file system image>
			XBeeDevice local = find(args[0]);
			XBeeAddon.getXBeeConnectionsManager().connectDevice(local, "HOST_EXAMPLE");
			try {
				XBeeDevice remote = new XBeeDevice(local, args[1]);
				remote.readDeviceInfo();
				System.out.println("Remote before: " + describe(remote));
				ArrayList<XBeeDevice> candidates = new ArrayList<>();
				// Arguments from index 3 on are updater candidates, each addressed through the
				// local device.
				for (int i = 3; i < args.length; i++)
					candidates.add(new XBeeDevice(local, args[i]));
				// The timeout comes from the preferences listener set in main, which is 10000 ms
				// unless it was changed.
				int timeout = XBeeAddon.getPreferencesListener().getRemoteFWUpdateTimeoutPreference();
				boolean updated = job.equals("remote-update")
						? new RemoteFirmwareUpdater(local, remote, null, candidates, XBeeFirmware.load(new File(args[2])),
								timeout, null).updateRemoteFirmware()
						: new RemoteFirmwareUpdater(local, remote, new File(args[2]), timeout, null).updateRemoteFileSystem();
				// The remote's information is read again so the final line shows its state after
				// the update.
				remote.readDeviceInfo();
				System.out.println((updated ? "Updated: " : "Update failed: ") + describe(remote));
			} finally {
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(local, "HOST_EXAMPLE");
			}
			break;
		}
		default:
			System.out.println("Unknown job: " + job);
		}
	}

	/** Runs one command of a module's file system: "fs <port> <command> [arguments...]". */
	static void fileSystem(String[] args) {
		XBeeDevice device = find(args[0]);
		// The manager opens the port itself, using the serial parameters that discovery found.
		FileSystemManager fs = new FileSystemManager(args[0],
				((AbstractXBeeSerialPort) device.getXBeeInterface()).getPortParameters());
		try {
			// When open fails, the support check is skipped. Either failure prints the manager's
			// error, and finally still closes it.
			if (!fs.open() || !fs.supportsFS()) {
				System.out.println(fs.getErrorMessage());
				return;
			}
			Object result;
			switch (args[1]) {
			case "info": result = fs.getInfo(); break;
			case "pwd": result = fs.getWorkingDirectory(); break;
			case "cd": result = fs.changeDirectory(args[2]); break;
			case "mkdir": result = fs.makeDirectory(args[2]); break;
			case "ls":
				List<?> elements = fs.listDirectory(args.length > 2 ? args[2] : null);
				// A null listing is looped over as an empty list. result then stays null, so the
				// error message is printed below.
				for (Object element : elements == null ? List.of() : elements) {
					FileSystemElement e = (FileSystemElement) element;
					// Directories are marked with <DIR>. Files show their size right-aligned in 8
					// columns.
					System.out.println(e.isDirectory() ? "   <DIR> " + e.getPath()
							: String.format("%8d %s", e.getSize(), e.getPath()));
				}
				result = elements;
				break;
			case "put": result = fs.putFile(args[2], args[3]); break;
			case "xput": result = fs.putFile(args[2], args[3], true); break;
			case "get": result = fs.getFile(args[2], args[3]); break;
			case "mv": result = fs.moveElement(args[2], args[3]); break;
			case "rm": result = fs.removeElement(args[2]); break;
			case "hash": result = fs.getHash(args[2]); break;
			case "format": result = fs.formatFS(); break;
			default: result = "Unknown file system command: " + args[1];
			}
			// null or FALSE means the command failed. Listings were already printed. Any other
			// result is trimmed, with carriage returns turned into the platform's line separator.
			if (result == null || Boolean.FALSE.equals(result))
				System.out.println(fs.getErrorMessage());
			else if (!(result instanceof List))
				System.out.println(result.toString().trim().replace("\r", System.lineSeparator()));
		} finally {
			fs.close();
		}
	}

	/** What DeviceRecoverer.recoverDevice() returns, by value. */
	static final String[] RECOVERY_RESULTS = {"Module found, AT mode.", "Module found, API mode.",
			"Bootloader active.", "Bypass mode set.", "Canceled.", "Error."};

	/** Plays the user who resets the module when the recovery asks for it (one second from now). */
	public static void pressResetSoon(String port) {
		// Ports without a simulated module get no reset thread.
		SimulatedModule module = SimulatedModule.forPort(port);
		if (module == null)
			return;
		new Thread(() -> {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt during the wait ends the thread without resetting.
				return;
			}
			module.reset();
		}).start();
	}

	/** The baud rates a discovery tries. */
	static final int[] SCAN_BAUD_RATES = {9600, 19200, 38400, 57600, 115200, 230400};

	/** Finds the module on the given port, left disconnected, or fails with the discovery's error. */
	static XBeeDevice find(String port) {
		// Discovery tries each baud rate in SCAN_BAUD_RATES with one value for each other
		// parameter. The device is disconnected before it is returned, so each job opens its own
		// connection.
		XBeeDevice device = XBee.getXBeeDevice(port, SCAN_BAUD_RATES, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		device.disconnect();
		return device;
	}

	/** The settings of the firmware named by the AT commands from the given index on (all when none), with their values after '='. */
	static ArrayList<AbstractXBeeSetting> settings(XBeeFirmware firmware, String[] args, int from) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		// Only an empty AT list selects every setting of the firmware. Any listed command limits
		// the result to those settings.
		if (args.length <= from)
			settings.addAll(firmware.getSettings());
		for (int i = from; i < args.length; i++) {
			// The split is on the first '=' only, so "NI=a=b" gives the value "a=b". An argument
			// without '=' keeps the setting's current value.
			String[] parts = args[i].split("=", 2);
			AbstractXBeeSetting setting = firmware.getSetting(parts[0]);
			if (setting == null)
				throw new IllegalArgumentException("The firmware has no setting " + parts[0]);
			if (parts.length > 1)
				setting.setCurrentValue(parts[1]);
			settings.add(setting);
		}
		return settings;
	}

	/**
	 * A remote module shows "remote". A local one shows its port and serial parameters. The
	 * hardware version is printed in hexadecimal.
	 */
	static String describe(XBeeDevice device) {
		String where = device.isRemote() ? "remote" : ((AbstractXBeeSerialPort) device.getXBeeInterface()).getPort() + " "
				+ describe(((AbstractXBeeSerialPort) device.getXBeeInterface()).getPortParameters());
		return where + " " + device.getXBeeProtocol() + " HV=" + Integer.toHexString(device.getHardwareVersion().getValue())
				+ " VR=" + device.getFirmwareVersion() + " mode=" + device.getMode() + " address=" + device.get64bitAddress();
	}

	static String describe(XBeeSerialPortParameters p) {
		// Parity is an index into "NOEMS": 9600 baud, 8 data bits, parity 0 and 1 stop bit give
		// "9600/8/N/1". A parity above 4 throws StringIndexOutOfBoundsException.
		return p.baudrate + "/" + p.dataBits + "/" + "NOEMS".charAt(p.parity) + "/" + p.stopBits;
	}

	/** Prints the add-on's headless output on the console. */
	static class ConsoleLogger implements HeadlessLoggerInterface {

		@Override
		public void logLine(String line) {
			// logLine ends the line, while logText prints the text as it comes.
			System.out.println(line);
		}

		@Override
		public void logText(String text) {
			System.out.print(text);
		}
	}

	/** Shows an operation's progress on the console; the host has no dialogs here. */
	public static class ConsoleProgress implements IOperationProgressListener {
		/**
		 * Progress events print nothing. Only log text, log lines and errors reach the console.
		 */
		public void startProgress(String title, boolean canCancel) {}
		public void finishProgress() {}
		public void startAction(DeviceRecoverer recoverer, int action) {}
		public void finishAction() {}
		public void startUpdate() {}
		public void finishUpdate() {}
		public void beginTask(String task, int totalWork) {}
		public void subTask(String subTask) {}
		/**
		 * Operations started from here are never canceled by the listener.
		 */
		public boolean isCanceled() { return false; }
		public void worked(int work) {}
		public void done() {}
		public void addLogLine(String line) { System.out.println(line); }
		public void addLogText(String text) { System.out.print(text); }
		/**
		 * Returning false means the USB modem update dialog is always declined.
		 */
		public boolean openModemUpdateUsbDialog(boolean forced) { return false; }
		public void openError(String title, String body) { System.out.println(title + ": " + body); }
		/**
		 * No modem version is ever chosen through the dialog, so the caller gets null.
		 */
		public String openModemVersionDialog(XBeeFirmware latestVersion, XBeeDevice xbee) { return null; }
	}

	/** The host's preferences, holding their default values. */
	static class DefaultPreferences implements IPreferencesListener {

		/**
		 * Each field starts at the default its getDefault method returns, and its setter replaces
		 * only the stored value, never the default.
		 */
		private int remoteTimeout = 10000;
		private int modemUpdateTimeout = XBeeAddon.DEFAULT_PREF_MODEM_FW_UPDATE_TIMEOUT;
		private boolean showModemWarning = XBeeAddon.DEFAULT_PREF_SHOW_WARNING_MODEM_USB_DRIVER;
		private int modemInitTime = XBeeAddon.DEFAULT_PREF_MODEM_INIT_TIMEOUT;
		/**
		 * 60000 ms is the USB driver timeout until setModemUsbDriversTimeout changes it.
		 */
		private int usbDriversTimeout = 60000;

		public int getDefaultRemoteFWUpdateTimeoutPreference() { return 10000; }
		public int getRemoteFWUpdateTimeoutPreference() { return remoteTimeout; }
		public void setRemoteFWUpdateTimeoutPreference(int timeout) { remoteTimeout = timeout; }
		public int getDefaultModemFWUpdateTimeoutPreference() { return XBeeAddon.DEFAULT_PREF_MODEM_FW_UPDATE_TIMEOUT; }
		public int getModemFWUpdateTimeoutPreference() { return modemUpdateTimeout; }
		public void setModemFWUpdateTimeoutPreference(int timeout) { modemUpdateTimeout = timeout; }
		public boolean getDefaultShowWarningModemFWUpdatePreference() { return XBeeAddon.DEFAULT_PREF_SHOW_WARNING_MODEM_USB_DRIVER; }
		public boolean getShowWarningModemFWUpdatePreference() { return showModemWarning; }
		public void setShowWarningModemFWUpdatePreference(boolean show) { showModemWarning = show; }
		public int getDefaultModemInitPreference() { return XBeeAddon.DEFAULT_PREF_MODEM_INIT_TIMEOUT; }
		public int getModemInitTimePreference() { return modemInitTime; }
		public void setModemInitTimePreference(int time) { modemInitTime = time; }
		/**
		 * Automatic reset of the module is always reported as off.
		 */
		public boolean getXBeeAutoResetPreference() { return false; }
		public int getModemUsbDriversTimeout() { return usbDriversTimeout; }
		public void setModemUsbDriversTimeout(int newTimeout) { usbDriversTimeout = newTimeout; }
	}
}
