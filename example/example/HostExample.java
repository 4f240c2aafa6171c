/*
 * Host example: does the part of the desktop host program that loads this plug-in, and no more.
 * It starts the add-on, sets a console logger (headless mode) and the default preferences, runs
 * the one job named on its command line, prints the result and stops the add-on.
 */
package example;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;

public class HostExample {

	public static void main(String[] args) throws Exception {
		if (args.length == 0) {
			System.out.println("Usage: <job> [arguments...]  (see README.md)");
			return;
		}
		XBeeAddon addon = new XBeeAddon();
		addon.init();
		XBeeAddon.setHeadlessLogger(new ConsoleLogger());
		XBeeAddon.setPreferencesListener(new DefaultPreferences());
		try {
			run(args[0], Arrays.copyOfRange(args, 1, args.length));
		} finally {
			addon.destroy();
		}
	}

	static void run(String job, String[] args) throws Exception {
		switch (job) {
		case "ports":
			for (Object port : XBeeAddon.getLinuxPorts())
				System.out.println(((PortInfo) port).getPortName());
			break;
		case "firmware":
			XBeeFirmware firmware = XBeeFirmware.load(new File(args[0]));
			System.out.println("Cellular firmware: " + XBeeAddon.isCellularFirmware(firmware));
			System.out.println("Bootloader type: " + XBeeAddon.getBootloaderType(firmware));
			System.out.println("Available modem versions: "
					+ Arrays.toString(XBeeAddon.getAvailableModemVersions(firmware, null)));
			break;
		default:
			System.out.println("Unknown job: " + job);
		}
	}

	/** Prints the add-on's headless output on the console. */
	static class ConsoleLogger implements HeadlessLoggerInterface {

		@Override
		public void logLine(String line) {
			System.out.println(line);
		}

		@Override
		public void logText(String text) {
			System.out.print(text);
		}
	}

	/** The host's preferences, holding their default values. */
	static class DefaultPreferences implements IPreferencesListener {

		private int remoteTimeout = 10000;
		private int modemUpdateTimeout = XBeeAddon.DEFAULT_PREF_MODEM_FW_UPDATE_TIMEOUT;
		private boolean showModemWarning = XBeeAddon.DEFAULT_PREF_SHOW_WARNING_MODEM_USB_DRIVER;
		private int modemInitTime = XBeeAddon.DEFAULT_PREF_MODEM_INIT_TIMEOUT;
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
		public boolean getXBeeAutoResetPreference() { return false; }
		public int getModemUsbDriversTimeout() { return usbDriversTimeout; }
		public void setModemUsbDriversTimeout(int newTimeout) { usbDriversTimeout = newTimeout; }
	}
}
