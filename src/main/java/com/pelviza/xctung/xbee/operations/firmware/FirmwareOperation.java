package com.pelviza.xctung.xbee.operations.firmware;

import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the operations that program a cellular modem's firmware from a file. The entry point is
 * {@link #transfer(File)}, which runs {@link #programFirmware(File)}, which runs
 * {@link #updateFirmware(File)}; a subclass overrides one of them.
 */
public abstract class FirmwareOperation {

	/** The firmware updater that reports the progress of the operation. */
	protected final FirmwareUpdater firmwareUpdater;
	/** The same firmware updater, under the name some operations use. */
	protected final FirmwareUpdater monitor;
	/** The modem updater, which controls the modem through the XBee module. */
	protected final CellularModemFirmwareUpdater modemControl;
	/** The description of the last error, {@code null} if none. */
	protected String errorMessage;

	/**
	 * Class constructor.
	 *
	 * @param firmwareUpdater The firmware updater that reports the progress.
	 * @param modemControl The modem updater that controls the modem.
	 */
	public FirmwareOperation(FirmwareUpdater firmwareUpdater, CellularModemFirmwareUpdater modemControl) {
		this.firmwareUpdater = firmwareUpdater;
		this.monitor = firmwareUpdater;
		this.modemControl = modemControl;
	}

	/**
	 * Programs the given firmware file into the modem.
	 *
	 * @param file The firmware file.
	 * @return {@code true} if the modem was programmed, {@code false} otherwise (see {@link #getErrorMessage()}).
	 */
	public boolean transfer(File file) {
		return programFirmware(file);
	}

	/**
	 * Programs the given firmware file into the modem; by default runs {@link #updateFirmware(File)}.
	 *
	 * @param file The firmware file.
	 * @return {@code true} if the modem was programmed, {@code false} otherwise.
	 */
	public boolean programFirmware(File file) {
		return updateFirmware(file);
	}

	/**
	 * Programs the given firmware file into the modem; by default this modem cannot be programmed
	 * over USB.
	 *
	 * @param file The firmware file.
	 * @return {@code true} if the modem was programmed, {@code false} otherwise.
	 */
	public boolean updateFirmware(File file) {
		errorMessage = String.format("The cellular modem cannot be updated over USB with the file '%s'.", file.getName());
		return false;
	}

	/**
	 * Returns the description of the last error.
	 *
	 * @return The error message, {@code null} if there was no error.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Sleeps the given time, ignoring interruptions.
	 *
	 * @param millis The time to sleep in milliseconds.
	 */
	protected static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Go on.
		}
	}

	/**
	 * Returns the process working directory, where external tools leave their logs.
	 *
	 * @return The working directory.
	 */
	protected File getWorkingDirectory() {
		return new File(System.getProperty("user.dir"));
	}

	/**
	 * Reads a value of a key of the Windows registry under HKEY_LOCAL_MACHINE.
	 *
	 * @param key The key path, for example {@code SYSTEM\CurrentControlSet\Enum\USB\...\}.
	 * @param valueName The name of the value.
	 * @return The value data, {@code null} if it does not exist or this is not Windows.
	 */
	protected String readRegistryValue(String key, String valueName) {
		for (String line : queryRegistry(key, "/v", valueName)) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length == 3 && parts[0].equalsIgnoreCase(valueName) && parts[1].startsWith("REG_"))
				return parts[2];
		}
		return null;
	}

	/**
	 * Returns the USB device instance id of the device with the given hardware id that owns the
	 * given serial port, as registered under {@code SYSTEM\CurrentControlSet\Enum\USB\<hwId>}.
	 *
	 * @param port The serial port name, for example {@code COM5}.
	 * @param hwId The hardware id, for example {@code VID_1BC7&PID_2300&MI_02}.
	 * @return The instance id (the last 4 characters name the interface), {@code null} if not found.
	 */
	protected String findDeviceOnPort(String port, String hwId) {
		String prefix = "SYSTEM\\CurrentControlSet\\Enum\\USB\\" + hwId + "\\";
		String key = null;
		for (String line : queryRegistry(prefix, "/s", "/v", "PortName")) {
			if (line.startsWith("HKEY_"))
				key = line.substring(line.indexOf('\\') + 1);
			String[] parts = line.trim().split("\\s+", 3);
			if (key != null && key.startsWith(prefix) && parts.length == 3 && parts[0].equals("PortName")
					&& parts[2].equalsIgnoreCase(port))
				return key.substring(prefix.length()).split("\\\\")[0];
		}
		return null;
	}

	/**
	 * Same as {@link #findDeviceOnPort(String, String)}.
	 */
	protected String findUsbInstanceId(String port, String hwId) {
		return findDeviceOnPort(port, hwId);
	}

	/**
	 * Runs {@code reg query HKLM\<key>} with the given options.
	 *
	 * @return The output lines, empty if this is not Windows or the query failed.
	 */
	private static List<String> queryRegistry(String key, String... options) {
		List<String> lines = new ArrayList<>();
		if (!XBeeAddon.isWindows())
			return lines;
		List<String> command = new ArrayList<>(List.of("reg", "query", "HKLM\\" + key.replaceAll("\\\\$", "")));
		command.addAll(List.of(options));
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				while ((line = reader.readLine()) != null)
					lines.add(line);
			}
			if (process.waitFor() != 0)
				lines.clear();
		} catch (IOException | InterruptedException e) {
			lines.clear();
		}
		return lines;
	}
}
