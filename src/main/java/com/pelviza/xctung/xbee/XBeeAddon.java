package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xbee.XBeeConnectionsManager;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.ModemFileInfo;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ftp.utils.FileUtils;
import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.listeners.ISerialErrorPreferenceListener;
import com.pelviza.xctung.xbee.models.FtpConnectionManager;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;
import com.pelviza.xctung.xbee.operations.AbstractFirmwareUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

/**
 * Main class of the XBee add-on plug-in.
 * <p>
 * This class is responsible for providing access to all the plug-in settings to all the classes and to manage the
 * connections and devices.
 * </p>
 */
public class XBeeAddon {

	// Constants.
	public static final String ADDON_ID = "com.pelviza.xctung.xbee";

	public static final String LINUX_DEV_DIR = "/dev/";

	public static final String LINUX_PORTS_COMMAND = "dmesg";
	public static final ArrayList<String> LINUX_PORTS_COMMAND_ARGS = new ArrayList<String>();
	/**
	 * Groups 1 and 3 absorb the text around the port name, so matches() succeeds on a whole log
	 * line, and group 2 is the name. For example, "... attached to ttyUSB0" gives "ttyUSB0".
	 * Because group 1 is greedy, a line naming two ports yields only the last one.
	 */
	public static final String LINUX_PORT_PATTERN = "(.*)(ttyUSB[0-9]+|ttyS[0-9]+|ttyACM[0-9]+)(.*)";

	/**Default modem initialization timeout in milliseconds is 60000 ms.*/
	public static final int DEFAULT_PREF_MODEM_INIT_TIMEOUT = 60000;
	/**Default modem firmware update timeout in milliseconds is 120000 ms.*/
	public static final int DEFAULT_PREF_MODEM_FW_UPDATE_TIMEOUT = 120000;
	/**Default preference state to present warning message if modem needs a USB driver is false.*/
	public static final boolean DEFAULT_PREF_SHOW_WARNING_MODEM_USB_DRIVER = false;

	// Variables.
	private static XBeeAddon defaultInstance;

	private static HeadlessLoggerInterface headlessLogger = null;
	private static IDialogListener dialogListener = null;
	private static ISerialErrorPreferenceListener serialErrorPreferenceListener = null;

	private static XBeeConnectionsManager connectionsManager;
	private static FtpConnectionManager ftpConnectionManager;
	private static IPreferencesListener preferencesListener;

	private static boolean debugging = false;

	static {
		LINUX_PORTS_COMMAND_ARGS.add("|");
		LINUX_PORTS_COMMAND_ARGS.add("grep");
		LINUX_PORTS_COMMAND_ARGS.add("tty");
	}

	/**
	 * Called when this add-on plug-in is started.
	 */
	public void init() {
		// Stored for getDefault; each call to init replaces the previous instance.
		defaultInstance = this;
		System.getProperties();
	}

	/**
	 * Called when this add-on plug-in is stopped. Shuts down the connections manager.
	 */
	public void destroy() {
		// Shuts down only a manager that getXBeeConnectionsManager has created; getDefault returns
		// null afterwards.
		if (connectionsManager != null)
			connectionsManager.shutdown(true);
		defaultInstance = null;
	}

	/**
	 * Returns the current instance of the XBeeAddon.
	 *
	 * @return The current instance.
	 */
	public static XBeeAddon getDefault() {
		return defaultInstance;
	}

	/**
	 * Sets the dialog listener.
	 *
	 * @param listener The dialog listener.
	 */
	public static void setDialogListener(IDialogListener listener) {
		dialogListener = listener;
	}

	/**
	 * Returns the add-on XBee connections manager.
	 *
	 * @return The add-on XBee connections manager.
	 */
	public static XBeeConnectionsManager getXBeeConnectionsManager() {
		// Obtained from XBee on first use. destroy shuts it down only if it was ever obtained.
		if (connectionsManager == null)
			connectionsManager = XBee.getXBeeConnectionsManager();
		return connectionsManager;
	}

	/**
	 * Opens a message dialog with convenience method to create buttons.
	 *
	 * @param title The dialog's title, or <code>null</code> if none.
	 * @param message The message.
	 * @param detailMessage the detailed message (to be put in a more detail area), or <code>null</code> if none.
	 * @param dialogImageType The type of the dialog image.
	 * @param dialogButtonLabels An array of labels for the buttons in the button bar.
	 * @param defaultIndex the index in the button label array of the default button.
	 *
	 * @return the index of the selected button, the default index in headless mode, or -1 if there is no dialog listener.
	 */
	public static int openDialog(String title, String message, String detailMessage, int dialogImageType, String dialogButtonLabels[], int defaultIndex) {
		// If running in headless mode the default value will always be returned.
		if (isHeadless())
			return defaultIndex;

		// Headless mode is checked first, so the listener is never asked while a headless logger
		// is set. Without a listener the result is -1.
		if (dialogListener != null)
			return dialogListener.showDialog(title, message, detailMessage, dialogImageType, dialogButtonLabels, defaultIndex);

		return -1;
	}

	/**
	 * Opens a message dialog with a checkbox option.
	 *
	 * @param title The dialog's title, or <code>null</code> if none.
	 * @param message The message.
	 * @param detailMessage the detailed message (to be put in a more detail area), or <code>null</code> if none.
	 * @param checkMessage The checkbox message, or <code>null</code> if none.
	 * @param dialogImageType The type of the dialog image.
	 * @param dialogButtonLabels An array of labels for the buttons in the button bar.
	 * @param defaultIndex the index in the button label array of the default button.
	 *
	 * @return The index of the selected button and the checked property, as returned by the dialog listener.
	 *         In headless mode the default index and -1; without dialog listener -1 and -1.
	 */
	public static int[] openDialogWithCheckbox(String title, String message, String detailMessage, String checkMessage, int dialogImageType, String dialogButtonLabels[], int defaultIndex) {
		// If running in headless mode the default value will always be returned.
		if (isHeadless()) {
			// The second value is the checkbox state; -1 marks that no checkbox was shown.
			int[] results = {defaultIndex, -1};
			return results;
		}

		if (dialogListener != null)
			return dialogListener.showDialogWithCheckbox(title, message, detailMessage, checkMessage, dialogImageType, dialogButtonLabels, defaultIndex);

		int[] results = {-1, -1};
		return results;
	}

	/**
	 * Opens an error message.
	 *
	 * @param title The dialog's title, or <code>null</code> if none.
	 * @param message The message.
	 */
	public static void openError(String title, String message) {
		// If running in headless mode no dialog will display.
		if (isHeadless())
			return;

		if (dialogListener != null)
			dialogListener.showError(title, message);
	}

	/**
	 * Opens an information message.
	 *
	 * @param title The dialog's title, or <code>null</code> if none.
	 * @param message The message.
	 */
	public static void openInformation(String title, String message) {
		// If running in headless mode no dialog will display.
		if (isHeadless())
			return;

		if (dialogListener != null)
			dialogListener.showInformation(title, message);
	}

	/**
	 * Opens a question message.
	 *
	 * @param title The dialog's title, or <code>null</code> if none.
	 * @param message The message.
	 *
	 * @return The answer of the dialog listener, or <code>true</code> in headless mode or if there is no dialog listener.
	 */
	public static boolean openQuestion(String title, String message) {
		return openQuestion(title, message, false);
	}

	/**
	 * Opens a question message.
	 *
	 * @param title The dialog's title, or <code>null</code> if none.
	 * @param message The message.
	 * @param allowQuitAction Whether to allow the quit action.
	 *
	 * @return The answer of the dialog listener, or <code>true</code> in headless mode or if there is no dialog listener.
	 */
	public static boolean openQuestion(String title, String message, boolean allowQuitAction) {
		// If running in headless mode the default value will always be returned.
		if (isHeadless())
			return true;

		if (dialogListener != null)
			return dialogListener.showQuestion(title, message, allowQuitAction);

		// Without a listener the question counts as answered yes, as in headless mode.
		return true;
	}

	/**
	 * Opens a question message with a "Don't show again" checkbox.
	 *
	 * @param title The dialog's title, or <code>null</code> if none.
	 * @param message The message.
	 *
	 * @return The returned values have the following positions:
	 * 	- First position is the answer to the question.
	 * 	- Second position is the returned status of the checkbox (ex: false/true).
	 * In headless mode or without dialog listener, <code>true</code> and <code>false</code>.
	 */
	public static boolean[] openDontShowAgainQuestion(String title, String message) {
		// If running in headless mode the default value will always be returned.
		if (isHeadless()) {
			boolean[] results = {true, false};
			return results;
		}

		if (dialogListener != null)
			return dialogListener.showDontShowAgainQuestion(title, message);

		// These are the same defaults as headless mode: answered yes, checkbox unchecked.
		boolean[] results = {true, false};
		return results;
	}

	/**
	 * Returns whether the OS is GNU/Linux or not.
	 *
	 * @return <code>true</code> if the OS is GNU/Linux, <code>false</code> otherwise.
	 */
	public static boolean isLinux() {
		// os.name is upper-cased and matched as a substring, so any letter case counts.
		String OS = System.getProperty("os.name").toUpperCase();
		return OS.indexOf("LINUX") != -1;
	}

	/**
	 * Returns whether the OS is MACOS or not.
	 *
	 * @return <code>true</code> if the OS is MACOS, <code>false</code> otherwise.
	 */
	public static boolean isMACOS() {
		String OS = System.getProperty("os.name").toUpperCase();
		return OS.indexOf("MAC OS") != -1;
	}

	/**
	 * Returns whether the OS is Windows or not.
	 *
	 * @return <code>true</code> if the OS is Windows, <code>false</code> otherwise.
	 */
	public static boolean isWindows() {
		String OS = System.getProperty("os.name").toUpperCase();
		return OS.indexOf("WINDOWS") != -1;
	}

	/**
	 * Sets the debugging status.
	 *
	 * @param debugging <code>true</code> to print debugging messages, <code>false</code> otherwise.
	 */
	public static void setDebugging(boolean debugging) {
		XBeeAddon.debugging = debugging;
	}

	/**
	 * Returns whether the debugging is enabled or not.
	 *
	 * @return <code>true</code> if debugging is enabled, <code>false</code> otherwise.
	 */
	public static boolean isDebugging() {
		return debugging;
	}

	/**
	 * Prints the given debug message to the console if this plug-in has debugging enabled.
	 *
	 * @param message The message to print.
	 *
	 * @see #setDebugging(boolean)
	 * @see #isDebugging()
	 */
	public static void debugPrint(String message) {
		// Do not execute when application does not allow for debugging.
		if (!debugging)
			return;

		// Printed to standard output, and only after setDebugging(true).
		System.out.println(message);
	}

	/**
	 * Returns whether the application is running in headless mode or not.
	 * The application is running in headless mode if a headless logger has been
	 * already assigned.
	 *
	 * @return <code>true</code> if the application is running in headless mode, <code>false</code> otherwise.
	 * @see #setHeadlessLogger(HeadlessLoggerInterface)
	 */
	public static boolean isHeadless() {
		// Headless mode means only that a logger is set. Passing null to setHeadlessLogger returns
		// to interactive mode.
		if (headlessLogger != null)
			return true;
		return false;
	}

	/**
	 * Assigns a headless logger for displaying information, warnings or errors.
	 * This must be assigned when the application runs in headless mode.
	 *
	 * @param logger {@code HeadlessLoggerInterface} The headless logger to be assigned.
	 */
	public static void setHeadlessLogger(HeadlessLoggerInterface logger) {
		headlessLogger = logger;
	}

	/**
	 * Returns the headless logger.
	 *
	 * @return {@code HeadlessLoggerInterface} The assigned headless logger.
	 * @see #setHeadlessLogger(HeadlessLoggerInterface)
	 */
	public static HeadlessLoggerInterface getHeadlessLogger() {
		return headlessLogger;
	}

	/**
	 * Returns a list of the available GNU/Linux ports in the system.
	 *
	 * <p>This method uses the GNU/Linux <i>dmesg</i> command to find the information
	 * about connected hardware devices and port names.</p>
	 *
	 * @return The available GNU/Linux ports.
	 */
	public static ArrayList getLinuxPorts() {

		// On any OS other than GNU/Linux the list is empty.
		ArrayList portList = new ArrayList();
		if (!isLinux())
			return portList;

		List<Process> processes = new ArrayList<Process>();
		try {
			String[] commandLineParams = LINUX_PORTS_COMMAND_ARGS.toArray(new String[LINUX_PORTS_COMMAND_ARGS.size()]);
			// The arguments after "|" are the filter command that reads the log.
			processes = ProcessBuilder.startPipeline(Arrays.asList(new ProcessBuilder(LINUX_PORTS_COMMAND),
					new ProcessBuilder(Arrays.copyOfRange(commandLineParams, 1, commandLineParams.length))));
			Process process = processes.get(processes.size() - 1);

			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			Pattern pattern = Pattern.compile(LINUX_PORT_PATTERN);
			Matcher matcher;
			String line = null;
			while ((line = br.readLine()) != null) {
				matcher = pattern.matcher(line);
				// Duplicates are detected by full path. A name taken from the log is kept only if
				// its /dev node exists at the time of the call.
				if (matcher.matches() && (!containsPort(LINUX_DEV_DIR + matcher.group(2), portList))) {
					if (new File(LINUX_DEV_DIR + matcher.group(2)).exists())
						portList.add(new PortInfo(LINUX_DEV_DIR + matcher.group(2)));
				}
			}

			// The /dev listing is used only when the log pass found no existing port.
			if (portList.size() > 0)
				return portList;

			// If no available ports found yet we try to check in the directory /dev/.
			File devDirectory = new File(LINUX_DEV_DIR);
			if (devDirectory.exists()) {
				String[] serialPorts = devDirectory.list();
				Pattern portPattern = Pattern.compile(LINUX_PORT_PATTERN);
				for (int i = 0; i < serialPorts.length; i++) {
					// With the surrounding groups, any /dev entry whose name contains a port name
					// matches, not only exact names.
					if (portPattern.matcher(serialPorts[i]).matches() && (!containsPort(LINUX_DEV_DIR + serialPorts[i], portList)))
						portList.add(new PortInfo(LINUX_DEV_DIR + serialPorts[i]));
				}
			}

		} catch (IOException e) {
			// On an I/O error the ports collected so far are returned.
			e.printStackTrace();
		} finally {
			// Destroying a process also closes its streams.
			for (Process process : processes)
				process.destroy();
		}

		return portList;
	}

	/**
	 * Checks if the given port list contains the given port name or not.
	 *
	 * @param portName The name of the port to check (E.g. COM1, ttyUSB0).
	 * @param portList The port list to check.
	 *
	 * @return <code>true</code> if the port list contains the given port name, <code>false</code> otherwise.
	 */
	private static boolean containsPort(String portName, ArrayList portList) {
		// Every element of portList must be a PortInfo, or the cast fails.
		Iterator it = portList.iterator();
		while (it.hasNext()) {
			PortInfo pi = (PortInfo) it.next();
			if (pi.getPortName().equals(portName))
				return true;
		}
		return false;
	}

	/**
	 * Determines if the given firmware is cellular or not.
	 *
	 * @param fw The XBee firmware to check.
	 *
	 * @return true if the given firmware is from a cellular device, false otherwise.
	 * @see XBeeFirmware
	 */
	public static boolean isCellularFirmware(XBeeFirmware fw) {
		if (fw == null)
			return false;

		// Get the hardware version.
		String hardwareVersion = fw.getHardwareVersion();
		// The hardware version is read as hex with or without a "0x" or "0X" prefix, so "0x4A" and
		// "4A" both give 74. It must not be null. A non-hex value counts as not cellular.
		if (hardwareVersion.toLowerCase().startsWith("0x"))
			hardwareVersion = hardwareVersion.substring(2);
		HardwareVersion hv = null;
		try {
			hv = HardwareVersion.get(Integer.parseInt(hardwareVersion, 16));
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return false;
		}
		// Get the protocol.
		XBeeProtocol xbeeProtocol = XBeeProtocol.determineProtocol(hv, fw.getFirmwareVersion());

		return xbeeProtocol == XBeeProtocol.CELLULAR;
	}

	/**
	 * Returns the XBee3 bootloader type for the given firmware.
	 *
	 * @param fw The XBee firmware to return the bootloader type.
	 *
	 * @return The bootloader type. Cellular bootloader for cellular devices,
	 *         RR bootloader for XBee 3 96K and XBee RR TH devices and RF bootloader for the remainder ones.
	 *
	 * @see XBee3BootloaderType
	 */
	public static XBee3BootloaderType getBootloaderType(XBeeFirmware fw) {
		if (fw == null)
			return null;

		// Get the hardware version.
		String hardwareVersion = fw.getHardwareVersion();
		if (hardwareVersion.toLowerCase().startsWith("0x"))
			hardwareVersion = hardwareVersion.substring(2);
		int hv;
		try {
			hv = Integer.parseInt(hardwareVersion, 16);
		} catch (NumberFormatException e) {
			e.printStackTrace();
			return null;
		}

		// Null is returned for non-XBee 3 hardware, a null firmware or a hardware version that is
		// not hexadecimal. The cellular and RR lists below are checked in that order. Any XBee 3
		// hardware listed in neither gets the RF bootloader.
		if (!isXBee3Device(hv))
			return null;

		// Cellular devices.
		if (hv == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT.getValue() ||
			hv == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT.getValue() ||
			hv == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON.getValue() ||
			hv == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT.getValue() ||
			hv == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL.getValue() ||
			hv == HardwareVersionEnum.CELLULAR_3_CAT1_NA.getValue() ||
			hv == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER.getValue() ||
			hv == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL.getValue() ||
			hv == HardwareVersionEnum.CELLULAR_3_CAT4_NA.getValue())
			return XBee3BootloaderType.CELL;

		// XBee 3 96K and XBee RR TH devices.
		if (hv == HardwareVersionEnum.XBEE3_96K.getValue() ||
				hv == HardwareVersionEnum.XBEE_RR_TH.getValue())
			return XBee3BootloaderType.RR;

		// The rest of the devices.
		return XBee3BootloaderType.RF;
	}

	/**
	 * Checks if the given hardware version corresponds to an XBee 3 device or not.
	 *
	 * @param hardwareVersion {@code int} The hardware version.
	 *
	 * @return TRUE if the given hardware version corresponds to an XBee 3 device, FALSE otherwise.
	 */
	public static boolean isXBee3Device(int hardwareVersion) {
		// This list gates getBootloaderType. A hardware version added here but not to its cellular
		// or RR lists gets the RF bootloader.
		if (hardwareVersion == HardwareVersionEnum.XBEE3_MICRO_SMT.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE3_TH.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE3_RESERVED.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_NA.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE3_DM_LR.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE3_DM_LR_868.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE3_96K.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE_RR_TH.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL.getValue() ||
				hardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT4_NA.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE3_XR_900_TH.getValue() ||
				hardwareVersion == HardwareVersionEnum.XBEE3_XR_868_TH.getValue())
			return true;
		return false;
	}

	/**
	 * Returns whether the current plug-in product is the XCTU or XBee Studio product or not.
	 *
	 * @return <code>true</code> if the current plug-in product is XCTU or XBee Studio, <code>false</code> otherwise.
	 */
	public static boolean isXCTUDerived() {
		IProduct p = Platform.getProduct();
		// getProduct returns null when the platform runs without a product, and that case counts
		// as not derived.
		if (p != null && (p.getId().equals("com.pelviza.xctung.product") || p.getId().equals("com.pelviza.xstudio.app.product")))
			return true;
		return false;
	}

	/**
	 * Returns whether the current plug-in product is the XBee Studio product or not.
	 *
	 * @return <code>true</code> if the current plug-in product is XBee Studio, <code>false</code> otherwise.
	 */
	public static boolean isXBeeStudioDerived() {
		IProduct p = Platform.getProduct();
		if (p != null && p.getId().equals("com.pelviza.xstudio.app.product"))
			return true;
		return false;
	}

	/**
	 * Sets a listener for when an error event is produced.
	 *
	 * @param listener The listener to set.
	 */
	public static void setSerialErrorPreferenceListener(ISerialErrorPreferenceListener listener) {
		serialErrorPreferenceListener = listener;
	}

	/**
	 * Sets the Serial error preference value.
	 *
	 * @param value The preference value.
	 */
	public static void setSerialErrorPreference(boolean value) {
		// Without a listener the value is dropped.
		if (serialErrorPreferenceListener != null)
			serialErrorPreferenceListener.setSerialErrorOccurredPreference(value);
	}

	/**
	 * Indicates whether the firmware update mechanism is supported for the given XBee
	 * device (local or remote).
	 *
	 * <p>Each protocol supports different versions and due to that there are firmware
	 * version in between which upload mechanism is not supported.</p>
	 *
	 * @param xbeeDevice {@link XBeeDevice} The XBee device to check firmware update mechanism support.
	 *
	 * @return {@code true} if firmware update mechanism is supported for the given
	 * 		   XBee device, {@code false} otherwise.
	 */
	public static boolean isFirmwareUpdateSupported(XBeeDevice xbeeDevice) {
		// Local devices are always updatable. A remote device must use the local device's protocol
		// and have both hardware versions known. It must also report a hexadecimal firmware
		// version and pass the per-protocol limits below.
		if (!xbeeDevice.isRemote())
			return true;

		// The remote's interface must be an XBeeDevice, or this cast fails.
		XBeeDevice local = (XBeeDevice) xbeeDevice.getXBeeInterface();
		if (local.getMode() == XBeeMode.AT)
			return false;

		XBeeProtocol remoteProtocol = xbeeDevice.getXBeeProtocol();
		XBeeProtocol localProtocol = local.getXBeeProtocol();

		if (localProtocol != remoteProtocol)
			return false;

		if (local.getHardwareVersion() == null || xbeeDevice.getHardwareVersion() == null)
			return false;

		int lhv = local.getHardwareVersion().getValue();
		int rhv = xbeeDevice.getHardwareVersion().getValue();
		int fv = 0;
		try {
			// The firmware version is parsed as hexadecimal, so "2002" becomes 0x2002 (8194) for
			// the thresholds below. A null or non-hex string makes the device unsupported.
			fv = Integer.parseInt(xbeeDevice.getFirmwareVersion(), 16);
		} catch (NumberFormatException e) {
			return false;
		}

		// Get bootloader version.
		int[] bv = xbeeDevice.getBootloaderVersion();

		// Destructive bootloader version to compare with.
		int[] dbv = AbstractFirmwareUpdater.DESTRUCTIVE_BOOTLOADER_VERSION;

		// Check local device protocol.
		switch (localProtocol) {
		// Only XBee 3 remotes are limited here; a firmware version of 0 rejects them.
		case ZIGBEE:
			// XBee 3 remote devices require a positive firmware version.
			if (isXBee3Device(rhv) && fv <= 0)
				return false;
			break;
		// For an XBee 3 remote, versions 0x2001 and lower are rejected, so "2002" passes and
		// "2001" does not. The bootloader check is skipped when the remote reports no bootloader
		// version; otherwise a comparison result below 2 rejects it.
		case RAW_802_15_4:
			// XB24 local modes require an target (remote) firmware version greater than a specific value.
			if (lhv == HardwareVersionEnum.XB24_AXX_XX.getValue() ||
					lhv == HardwareVersionEnum.XBP24_AXX_XX.getValue() ||
					rhv == HardwareVersionEnum.XB24_AXX_XX.getValue() ||
					rhv == HardwareVersionEnum.XBP24_AXX_XX.getValue() ||
					(isXBee3Device(rhv) && bv != null && AbstractFirmwareUpdater.compareBootloaderVersions(dbv, bv) < 2) ||
					(isXBee3Device(rhv) && fv <= 0x2001))
				return false;
			break;
		// These are the same rules as 802.15.4 plus the XBP09_DXIX_XXX hardware. The XBee 3
		// firmware limit is 0x3000 here, so "3001" passes and "3000" does not.
		case DIGI_MESH:
			if (lhv == HardwareVersionEnum.XB24_AXX_XX.getValue() ||
					lhv == HardwareVersionEnum.XBP24_AXX_XX.getValue() ||
					lhv == HardwareVersionEnum.XBP09_DXIX_XXX.getValue() ||
					rhv == HardwareVersionEnum.XB24_AXX_XX.getValue() ||
					rhv == HardwareVersionEnum.XBP24_AXX_XX.getValue() ||
					rhv == HardwareVersionEnum.XBP09_DXIX_XXX.getValue() ||
					(isXBee3Device(rhv) && bv != null && AbstractFirmwareUpdater.compareBootloaderVersions(dbv, bv) < 2) ||
					(isXBee3Device(rhv) && fv <= 0x3000))
				return false;
			break;
		// Only the local hardware decides here; the remote's hardware and firmware version are not
		// checked.
		case XTEND:
		case XTEND_DM:
			// Not supported through XT09 and XT09B local devices.
			if (lhv == HardwareVersionEnum.XT09_XXX.getValue() ||
			lhv == HardwareVersionEnum.XT09B_XXX.getValue())
				return false;
			break;
		// Other protocols have no extra limit once the common checks above pass.
		default:
			break;
		}
		return true;
	}

	/**
	 * Sets the given {@code IPreferencesListener}.
	 *
	 * @param preferencesListener The preferences listener.
	 */
	public static void setPreferencesListener(IPreferencesListener preferencesListener) {
		XBeeAddon.preferencesListener = preferencesListener;

	}

	/**
	 * Returns the default {@code IPreferencesListener} or {@code null} if
	 * there is not default one.
	 *
	 * @return The default preferences listener.
	 */
	public static IPreferencesListener getPreferencesListener() {
		return preferencesListener;
	}

	/**
	 * Returns the FTP connection manager.
	 *
	 * @return The FTP connection manager.
	 */
	public static FtpConnectionManager getFtpConnectionManager() {
		// Created on first use and shared by all callers.
		if (ftpConnectionManager == null)
			ftpConnectionManager = new FtpConnectionManager();
		return ftpConnectionManager;
	}

	/**
	 * Returns the list of available modem versions for the given firmware.
	 *
	 * <p>This method will look for available modem versions in the local storage and
	 * FTP servers looking for information files compatible with the given parameters.</p>
	 *
	 * @param firmware {@code XBeeFirmware} The XBee firmware to get the available modem versions.
	 * @param device {@code XBeeDevice} The XBee device to check if it is compatible with the available modem versions.
	 *
	 * @return An array of available modem version strings.
	 */
	public static String[] getAvailableModemVersions(XBeeFirmware firmware, XBeeDevice device) {
		return getAvailableModemVersions(firmware, device, false);
	}

	/**
	 * Returns the list of available modem versions for the given firmware.
	 *
	 * <p>This method will look for available modem versions in the local storage and
	 * FTP servers looking for information files compatible with the given parameters.</p>
	 *
	 * @param firmware {@code XBeeFirmware} The XBee firmware to get the available modem versions.
	 * @param device {@code XBeeDevice} The XBee device to check if it is compatible with the available modem versions.
	 * @param initializeFtpAccount  {@code boolean} {@code true} if the method can initialize the FTP connection account of the firmware, {@code false} otherwise.
	 *
	 * @return An array of available modem version strings.
	 */
	public static String[] getAvailableModemVersions(XBeeFirmware firmware, XBeeDevice device, boolean initializeFtpAccount) {
		List<String> list = new ArrayList<String>();

		// Check if the firmware supports cellular version or not.
		if (!isCellularFirmware(firmware))
			return toSortedStringArray(list);

		// First check in the local modem files and add the available ones.
		List<File> localModemFiles = listModemFiles(firmware);
		for (File modemFile: localModemFiles) {
			// Strips the extension and then a "fw_" prefix, so "fw_1.2.3.bin" becomes "1.2.3". The
			// FTP names below are used as returned, without this stripping.
			String filename = modemFile.getName().substring(0, modemFile.getName().lastIndexOf("."));
			if (filename.startsWith("fw_"))
				filename = filename.substring(3);
			// The contains check keeps each version once when it is found both locally and on the
			// server.
			if (!list.contains(filename) && isModemVersionCompatible(filename, firmware, device))
				list.add(filename);
		}

		// Get the FTP connection manager.
		FtpConnectionManager ftpConnectionManager = getFtpConnectionManager();
		// If the FTP account is not initialized for the firmware, initialize it.
		if (!ftpConnectionManager.isConnectionInitialized(firmware)) {
			// Without permission to initialize the account, only local versions are returned. A
			// failed initialization also falls back to the local versions.
			if (!initializeFtpAccount)
				return toSortedStringArray(list);
			try {
				ftpConnectionManager.initConnection(firmware, null);
			} catch (Exception e) {
				if (XBeeAddon.isDebugging())
					e.printStackTrace();
				return toSortedStringArray(list);
			}
		}

		// Retrieve the names of the available files in the FTP account.
		String[] ftpFileNames = ftpConnectionManager.getFileNames(firmware);
		for (String fileName : ftpFileNames != null ? ftpFileNames : new String[0]) {
			if (!list.contains(fileName) && isModemVersionCompatible(fileName, firmware, device))
				list.add(fileName);
		}
		return toSortedStringArray(list);
	}

	/**
	 * Returns a list of files containing the modem information files of the given firmware.
	 *
	 * @param firmware {@code XBeeFirmware} The XBee firmware to get the modem files.
	 *
	 * @return The list of modem information files of the given firmware.
	 */
	private static List<File> listModemFiles(XBeeFirmware firmware) {
		ArrayList<File> files = new ArrayList<>();
		File localFirmwareFile = new File(firmware.getDefinitionFileLocation());
		File firmwareParentDirectory = localFirmwareFile.getParentFile();
		ArrayList<File> localFiles = FileUtils.listFiles(firmwareParentDirectory, null);
		for (File file : localFiles) {
			// Only plain files with an extension lying directly inside the definition file's
			// directory are considered.
			if (file.isDirectory() || !file.getParent().equals(firmwareParentDirectory.getPath()) || !file.getName().contains("."))
				continue;
			String fileName = file.getName();
			if (fileName.startsWith("fw_"))
				fileName = fileName.substring(3);
			// Here the prefix is stripped before the extension, which gives the same result as in
			// getAvailableModemVersions: "fw_1.2.3.bin" becomes "1.2.3".
			String modemFileVersion = fileName.substring(0, fileName.lastIndexOf("."));
			// && binds tighter than ||, so an exact match with the modem version is accepted even
			// when it is in regex format. Otherwise the regex must match the whole version string.
			if (firmware.isModemVersionInRegexFormat() && modemFileVersion.matches(firmware.getModemVersion()) ||
					firmware.getModemVersion().equals(modemFileVersion))
				files.add(file);
		}
		return files;
	}

	/**
	 * Returns the sorted Array from the given List.
	 *
	 * @param list {@code List<String>} The string List to be sorted.
	 * @return The String Array from the list in descending order, or an empty String Array
	 * if {@code list} is empty.
	 */
	private static String[] toSortedStringArray(List<String> list) {
		String array[];
		if (list.isEmpty()) {
			array = new String[0];
		} else {
			// Sorts the given list in place by plain string order, then reverses it. ["1.10",
			// "1.9", "2.0"] comes out as "2.0", "1.9", "1.10", so multi-digit parts are not
			// ordered numerically.
			Collections.sort(list, new Comparator<String>() {
				public int compare(String s1, String s2) {
					return s1.compareTo(s2);
				}
			});
			Collections.reverse(list);
			array = list.toArray(new String[list.size()]);
		}
		return array;
	}

	/**
	 * Checks whether the compatibility number of the given modem version is compatible
	 * with the given device compatibility number or not.
	 *
	 * @param version {@code String} The version of the modem firmware.
	 * @param firmware {@code XBeeFirmware} The XBee firmware associated with the given modem version.
	 * @param device {@code XBeeDevice} The XBee device.
	 *
	 * @return {@code true} if the compatibility number of the modem version is compatible
	 * with the given device compatibility number, {@code false} otherwise.
	 */
	public static boolean isModemVersionCompatible(String version, XBeeFirmware firmware, XBeeDevice device) {

		// With no device to compare against, every version counts as compatible.
		if (device == null)
			return true;

		// Try to get the compatibility number of the given modem firmware version.
		int modemCompatibilityNumber = 0;
		for (ModemFileInfo info : firmware.getModemFileInfos()) {
			// The version must equal the info file name exactly; the first match wins.
			if (!info.getFileName().equals(version))
				continue;
			modemCompatibilityNumber = info.getCompatibilityNumber();
			break;
		}
		// A version missing from the modem file infos, or with compatibility number 0, is always
		// accepted. Otherwise the device's number must not exceed the modem's. A device at 3 with
		// a modem at 2 is rejected; a device at 2 with a modem at 3 is accepted.
		if (modemCompatibilityNumber != 0 && device.getCompatibilityNumber() > modemCompatibilityNumber)
			return false;
		return true;
	}
}
