package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeJavaFTD2XXSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.NumberBaseMode;
import com.pelviza.xbee.models.SecureSession;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.Format;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeSettingNumber;
import com.pelviza.xctung.firmware.models.XBeeSettingText;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Static helpers that read and write XBee AT settings through the connections manager. Each
 * operation connects under a process id and may enter command mode. XTend devices are switched to
 * hex number base, and failures are retried with device recovery. At the end the device is
 * disconnected and its mode and serial parameters are put back.
 */
public class XBeeConfiguration {

	// Constants.
	public static final String WRITE_COMMAND = "WR";
	public static final String APPLY_CHANGES_COMMAND = "AC";
	public static final String NODE_ID_COMMAND = "NI";
	public static final String MODE_COMMAND = "AP";
	public static final String FW_VERSION_COMMAND = "VR";
	public static final String ENCRYPTION_COMMAND = "EE";
	public static final String COORDINATOR_ENABLED_COMMAND = "CE";
	public static final String SLEEP_STATUS_COMMAND = "SS";
	public static final String SLEEP_MODE_COMMAND = "SM";
	public static final String NUMBER_BASE_MODE_COMMAND = "CF";
	public static final String DEVICE_CONFIGURATION_COMMAND = "DC";
	public static final String APPLY_NETWORK_COMMAND = "AN";
	public static final String LEAVE_NETWORK_COMMAND = "NR";
	public static final String PUBLIC_KEY_COMMAND = "FK";
	public static final String BLE_ENABLED_COMMAND = "BT";
	public static final String RM_INDICATOR_COMMAND = "DI";
	public static final String MODEM_VERSION_COMMAND = "MV";

	/**
	 * Commands whose successful write or read sets the port-configuration-changed flag. They are
	 * compared against the upper-cased command.
	 */
	public static final ArrayList<String> PORT_CONFIG_COMMANDS = new ArrayList<>();
	static {
		PORT_CONFIG_COMMANDS.add("BD");
		PORT_CONFIG_COMMANDS.add("NB");
		PORT_CONFIG_COMMANDS.add("SB");
		PORT_CONFIG_COMMANDS.add("D7");
	}

	public static final String TASK_WRITING_XBEE_SETTINGS = "Writing radio settings";
	public static final String TASK_READING_XBEE_SETTINGS = "Reading radio settings";

	/**
	 * Header for the error text; each failed setting adds a line such as "    - NI: ...".
	 */
	public static final String ERROR_READING_PARAMETERS = "Error reading the following AT parameters:\n\n";
	public static final String ERROR_WRITING_PARAMETERS = "Error writing the following AT parameters:\n\n";

	// ------------------------------------------------------------------------
	// Device operations.
	// ------------------------------------------------------------------------

	public static String getSendAtCommandProcessId(String command) {
		// %S upper-cases the command, so "ni" and "NI" both give SEND_AT_COMMAND_NI. The matching
		// connect and disconnect calls must use the same id.
		return String.format("SEND_AT_COMMAND_%S", command);
	}

	public static String getReadParameterProcessId(String command) {
		return String.format("READ_PARAMETER_%S", command);
	}

	public static String getSetParameterProcessId(String command) {
		return String.format("SET_PARAMETER_%S", command);
	}

	/**
	 * Reads the value of the given AT Setting from the XBee device.
	 * <p>This method handles the device reconnection if needed, and reads any
	 * needed parameters from the device to recover it if necessary.</p>
	 * 
	 * @param xbeeDevice The XBee device to read the AT Setting.
	 * @param ats The AT Setting to be read.
	 * @param monitor The progress monitor to report operation progress.
	 */
	public static String readSetting(XBeeDevice xbeeDevice, AbstractXBeeSetting ats,
			IOperationProgressListener monitor) {
		// Returns the error text from readSettings, or null on success. The new list keeps the
		// remote-device filtering from touching any list the caller holds.
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		settings.add(ats);
		return readSettings(xbeeDevice, settings, monitor, true);
	}
	
	/**
	 * Reads the value of all the given AT Settings from the XBee device.
	 * <p>This method handles the device reconnection if needed, and reads any
	 * needed parameters from the device to recover it if necessary.</p>
	 * 
	 * @param xbDevice The XBee device to read the given settings.
	 * @param atSettings The AT Settings to be read.
	 * @param monitor The progress monitor for reporting progress of the operation.
	 * @return {@code true} if the settings are read, {@code false} if
	 *         an error occurs during the operation.
	 */
	public static boolean readSettings(XBeeDevice xbDevice, ArrayList<AbstractXBeeSetting> atSettings,
			IOperationProgressListener monitor) {
		// The flag starts true and is cleared only when the inner read reports an error, so the
		// return value mirrors that error.
		xbDevice.setAllSettingsRead(true);
		monitor.startProgress(TASK_READING_XBEE_SETTINGS, true);
		// Each setting takes one tick, and entering plus exiting command mode take two more.
		// Example: 5 settings on a local XTend device in AT mode give 5 + 2 + 1 = 8.
		int totalOperations = atSettings.size();
		if (needsCommandMode(xbDevice))
			totalOperations += 2;
		// && binds tighter than ||, so this reads as XTEND, or XTEND_DM with XT09 hardware.
		// needsCommandMode uses the same rule. The extra tick covers the base mode change made by
		// setNumberBaseMode.
		if (xbDevice.getXBeeProtocol() == XBeeProtocol.XTEND || xbDevice.getXBeeProtocol() == XBeeProtocol.XTEND_DM && 
				xbDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue())
			totalOperations += 1;
		monitor.beginTask(TASK_READING_XBEE_SETTINGS, totalOperations);
		String error = readSettings(xbDevice, atSettings, monitor, true);
		if (error != null) {
			// Errors are shown in a dialog here; the lower-level overloads only return them.
			XBeeAddon.openError("Error reading AT parameters", error);
			xbDevice.setAllSettingsRead(false);
		}
		monitor.finishProgress();
		return xbDevice.isAllSettingsRead();
	}

	/**
	 * Reads the value of all the given AT Settings from the XBee device.
	 * <p>This method handles the device reconnection if needed, and reads any
	 * needed parameters from the device to recover it if necessary.</p>
	 * 
	 * @param xbeeDevice The XBee device to read the given settings.
	 * @param settings The AT Settings to be read.
	 * @param monitor The progress monitor to report operation progress.
	 * @param sync Whether to notify the progress monitor when the operation is done.
	 */
	public static String readSettings(XBeeDevice xbeeDevice, ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor, boolean sync) {
		// openConnection defaults to true, so command mode is exited and the device disconnected
		// at the end.
		return readSettings(xbeeDevice, settings, monitor, sync, true);
	}
	
	/**
	 * Reads the value of all the given AT Settings from the XBee device.
	 * <p>This method handles the device reconnection if needed, and reads any
	 * needed parameters from the device to recover it if necessary.</p>
	 * 
	 * @param xbeeDevice The XBee device to read the given settings.
	 * @param settings The AT Settings to be read.
	 * @param monitor The progress monitor to report operation progress.
	 * @param sync Whether to notify the progress monitor when the operation is done.
	 * @param openConnection Whether to exit command mode and disconnect the given XBee device when finished.
	 */
	public static String readSettings(XBeeDevice xbeeDevice,  ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor, boolean sync, boolean openConnection) {
		ArrayList<AbstractXBeeSetting> validSettings = new ArrayList<>();
		boolean restoreCommandMode = false;
		String readErrors = null;
		// AtomicReference serves as a mutable holder so syncPortSettings can replace the mode to
		// restore. syncPortSettings also updates previousPortParams field by field.
		// previousPortParams is only filled for local devices and stays null for remote ones.
		AtomicReference<XBeeMode> previousMode = new AtomicReference<>(xbeeDevice.getMode());
		XBeeSerialPortParameters previousPortParams = null;
		if (!xbeeDevice.isRemote())
			previousPortParams = ((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).getPortParameters();
		if (xbeeDevice.isRemote()) {
			// For remote devices, settings with no AT command or with FK are removed from the list
			// passed in. The caller's list is changed in place.
			Iterator<AbstractXBeeSetting> iter = settings.listIterator();
			while(iter.hasNext()) {
				AbstractXBeeSetting ats = iter.next();
				if (ats.getATCommand() == null || ats.getATCommand().equals(PUBLIC_KEY_COMMAND)) {
					iter.remove();
				}
			}
		}
		// Try to connect the device.
		try {
			// A connect failure returns at once. With a single setting, the message names that
			// setting.
			XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, "READ_SETTINGS");
		} catch (XBeeException e) {
			// Notify the operation is done.
			if (sync) {
				notifyDone(monitor);
			}
			// Construct the error and return it.
			if (settings.size() > 1)
				return "Error reading AT parameters > " + e.getMessage();
			else
				return "Error reading '%%PARAM%%' parameter > ".replace("%%PARAM%%", settings.get(0).getATCommand())
						+ e.getMessage();
		}
		// Check whether the functional API mode has been changed to Transparent
		// and change commands are sent via Command Mode or not.
		if (restoreCommandMode = needsCommandMode(xbeeDevice)) {
			// The condition above both tests needsCommandMode and stores the result in
			// restoreCommandMode. That flag later decides whether command mode is exited, so it is
			// set even when entering fails. A failed entry is only logged, and reading goes on.
			reportSubTask(monitor, "Entering command mode");
			try {
				xbeeDevice.enterATCommandMode();
				logHeadlessText("[OK]\r\n");
			} catch (Exception e) {
				logHeadlessText("[ERROR]\r\n");
			}
			advanceProgress(monitor, 1);
		}
		try {
			// This makes XTend-family devices answer in hex, which storeReadValue and
			// decodeSettingValue expect. It does nothing for other protocols, and failures are
			// ignored.
			setNumberBaseMode(xbeeDevice, NumberBaseMode.UNSIGNED_HEX, monitor, false);
		} catch (XBeeException e) {}
		// Read the settings.
		for (AbstractXBeeSetting ats : settings) {
			// Cancelling stops the loop. Command-mode exit, disconnect and state restore below
			// still run.
			if (isOperationCanceled(monitor)) break;
			// Settings without an AT command are skipped but still take their tick.
			if (ats.getATCommand() == null) {
				advanceProgress(monitor, 1);
				continue;
			}
			ATCommand atCommand = new ATCommand(ats.getATCommand());
			String value = "";
			try {
				reportSubTask(monitor, "Reading AT parameter: " + atCommand.getCommand());
				value = xbeeDevice.readParameter(atCommand.getCommand(), false);
				// A null value is recorded as an error but still passed to storeReadValue, which
				// turns it into an empty string.
				if (value == null) {
					logHeadlessText("[ERROR]\r\n");
					if (readErrors == null)
						readErrors = ERROR_READING_PARAMETERS;
					readErrors += "    - " + atCommand.getCommand() + ": Error reading " + atCommand.getCommand() + " parameter\n";
				} else {
					logHeadlessText("[OK]\r\n");
				}
				storeReadValue(xbeeDevice, ats, value);
			} catch (XBeeException e) {
				logHeadlessText("[ERROR]\r\n");
				// Codes 14 and 15 on a remote device open a secure session through the local
				// device, followed by a single retry. A failed login disconnects and ends the
				// whole operation.
				if ((e.getErrorCode() == 14 
						|| e.getErrorCode() == 15) && xbeeDevice.isRemote()) {
					XBeeDevice localHost = ((XBeeDevice)xbeeDevice.getXBeeInterface());
					SecureSession session = localHost.getSecureSession(xbeeDevice.get64bitAddress());
					// Try to authenticate the remote device.
					boolean loggedIn = session.openSecureSession();
					if (!loggedIn) {
						// Disconnect the device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "READ_SETTINGS");
						// Construct the error and return it.
						return "Error reading AT parameters > Could not log in with remote device.";
					}
					try {
						reportSubTask(monitor, "Reading AT parameter: " + atCommand.getCommand());
						value = xbeeDevice.readParameter(atCommand.getCommand(), false);
						if (value == null) {
							logHeadlessText("[ERROR]\r\n");
							if (readErrors == null)
								readErrors = ERROR_READING_PARAMETERS;
							readErrors += "    - " + atCommand.getCommand() + ": Error reading " + atCommand.getCommand() + " parameter\n";
						} else {
							logHeadlessText("[OK]\r\n");
						}
						storeReadValue(xbeeDevice, ats, value);
						continue;
					} catch (Exception e2) {
						logHeadlessText("[ERROR]\r\n");
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "READ_SETTINGS");
						// Construct the error and return it.
						return "Error reading AT parameters > " + e2.getMessage();
					}
				} else if (e.getErrorCode() == 3 || e.getErrorCode() == 13) {
					// There was an error reading the parameter.
					// Check if the operation has been canceled.
					if (isOperationCanceled(monitor))
						break;
					// The device may have a wrong baud rate. Let's try to solve it.
					DeviceRecoverer recoverer;
					// For programmable devices, any recoverer result other than RETURN_CODE_BYPASS_SET
					// ends the whole read and returns only the header text. Non-programmable devices
					// go straight to the retry below.
					if (xbeeDevice.isProgrammable() && (recoverer = new DeviceRecoverer(xbeeDevice, 
							DeviceRecoverer.MODE_BYPASS, monitor)).recoverDevice() != DeviceRecoverer.RETURN_CODE_BYPASS_SET) {
						// Disconnect the device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "READ_SETTINGS");
						// Restore the device state.
						restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
						// Construct the error and return it.
						return ERROR_READING_PARAMETERS;
					}
					try {
						// Command mode is entered again before the retry whenever this operation
						// entered it at the start.
						if (restoreCommandMode)
							xbeeDevice.enterATCommandMode();
						reportSubTask(monitor, "Reading AT parameter: " + atCommand.getCommand());
						value = xbeeDevice.readParameter(atCommand.getCommand(), false);
						logHeadlessText("[OK]\r\n");
						storeReadValue(xbeeDevice, ats, value);
					} catch (Exception eTimeout) {
						logHeadlessText("[ERROR]\r\n");
						// Check if the operation has been canceled.
						if (isOperationCanceled(monitor))
							break;
						recoverer = new DeviceRecoverer(xbeeDevice, monitor);
						int recoverResult = recoverer.recoverDevice();
						// Only the two recheck results allow a further retry. Any other result
						// disconnects, restores the saved state and returns the timeout message.
						if (recoverResult == DeviceRecoverer.RETURN_CODE_RECHECK_AT || recoverResult == DeviceRecoverer.RETURN_CODE_RECHECK_API) {
							// For FTD2XX serial ports, wait and restore the previous device state.
							if (xbeeDevice.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
								try {
									// This blocks the calling thread for 10 s (10000 ms) before
									// the saved mode and port parameters are restored. An
									// interrupt is swallowed and only cuts the wait short.
									Thread.sleep(10000);
								} catch (InterruptedException e1) {}
								restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
							}
							// Try to read the parameter again.
							try {
								reportSubTask(monitor, "Reading AT parameter: " + atCommand.getCommand());
								// After a successful read, syncPortSettings adopts the port
								// parameters and mode the device really uses.
								value = xbeeDevice.readParameter(atCommand.getCommand(), false);
								// Synchronize the serial port parameters and mode with the device.
								syncPortSettings(xbeeDevice, recoverer, previousMode, previousPortParams);
								logHeadlessText("[OK]\r\n");
								storeReadValue(xbeeDevice, ats, value);
							} catch (XBeeException e2) {
								logHeadlessText("[ERROR]\r\n");
								if (xbeeDevice.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
									// Disconnect the XBee device.
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "READ_SETTINGS");
									// Construct the error and return it.
									return "Error reading AT parameters > " + e2.getMessage();
								}
								// Try to switch the mode to AT.
								xbeeDevice.setMode(XBeeMode.AT);
								// As a last fallback, the device is addressed in AT mode with the
								// parameters the recoverer found, and the read is tried once more.
								// A failure to apply those parameters is ignored and shows up as a
								// failed read.
								try {
								((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).
									setPortParameters(recoverer.getNewSerialPortParameters());
								} catch (XBeeException e3) {}
								// Try to read the parameter again.
								try {
									reportSubTask(monitor, "Reading AT parameter: " + atCommand.getCommand());
									value = xbeeDevice.readParameter(atCommand.getCommand(), false);
									syncPortSettings(xbeeDevice, recoverer, previousMode, previousPortParams);
									logHeadlessText("[OK]\r\n");
									storeReadValue(xbeeDevice, ats, value);
									// This path switched the device to AT mode, so command mode
									// must be exited at the end.
									restoreCommandMode = true;
								} catch (XBeeException e3) {
									logHeadlessText("[ERROR]\r\n");
									// Disconnect the device.
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "READ_SETTINGS");
									// Restore the device state.
									restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
									// Construct the error and return it.
									return "Error reading AT parameters > " + e3.getMessage();
								}
							}
						} else {
							// Disconnect the device.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "READ_SETTINGS");
							// Restore the device state.
							restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
							// Construct the error and return it.
							return "Error reading AT parameters > " + eTimeout.getMessage();
						}
					}
				} else {
					if (readErrors == null)
						readErrors = ERROR_READING_PARAMETERS;
					readErrors += "    - " + atCommand.getCommand() + ": " + e.getMessage() + "\n";
				}
			}
			// A null read keeps the setting out of validSettings, so applySettingValues does not
			// update device properties from it.
			if (value != null)
				validSettings.add(ats);
			advanceProgress(monitor, 1);
		}
		// Exit the AT Command mode when required (connection to a serial port).
		if (restoreCommandMode && openConnection) {
			// This runs only when the call owns the connection. With openConnection false, the
			// device stays in command mode and connected for the caller.
			try {
				reportSubTask(monitor, "Exiting command mode");
				xbeeDevice.exitATCommandMode();
				logHeadlessText("[OK]\r\n");
				advanceProgress(monitor, 1);
			} catch (Exception e) {
				logHeadlessText("[ERROR]\r\n");
			}
		}
		// Disconnect the device.
		if (openConnection)
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "READ_SETTINGS");
		// The monitor is told the task is done before device properties are updated and the device
		// state is restored.
		if (sync)
			// Notify the operation is done.
			notifyDone(monitor);
		applySettingValues(xbeeDevice, validSettings);
		// Restore the device state.
		restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
		// Returns null when every setting was read. Otherwise it returns ERROR_READING_PARAMETERS
		// followed by one line per failed setting.
		return readErrors;
	}

	/**
	 * A null device counts only the settings. Example: writing 4 settings to an XTend device in AT
	 * mode gives 4 + 2 + 1 + 3 = 10. Reading the same 4 from an API device gives 4.
	 */
	public static int calculateSettingsTicks(XBeeDevice device, List<AbstractXBeeSetting> settings, boolean read) {
		int ticks = settings.size();
		if (device != null) {
			// Enter and exit command mode.
			boolean commandMode = false;
			if (device.getMode() != XBeeMode.API && device.getMode() != XBeeMode.API_ESCAPE) {
				commandMode = true;
				ticks += 2;
			}
			if (!read) {
				// In command mode only WR is counted. Otherwise WR and AC/AN take one tick each.
				ticks += commandMode ? 1 : 2; // Write in flash and apply changes.
			}
			// PRO devices only.
			if (device.getXBeeProtocol() == XBeeProtocol.XTEND) {
				ticks += read ? 1 : 3;
			}
		}
		return ticks;
	}

	/**
	 * Writes the current value of the given AT Setting into the XBee device.
	 *
	 * @param xb The XBee device to write the setting.
	 * @param ats The AT Setting to be written.
	 * @param monitor The progress monitor to visually report the operation progress.
	 * @return The error when writing the setting, {@code null} if it could be written without errors.
	 */
	public static String writeSetting(XBeeDevice xb, AbstractXBeeSetting ats, IOperationProgressListener monitor) {
		ArrayList<AbstractXBeeSetting> list = new ArrayList<>();
		list.add(ats);
		return writeSettings(xb, list, monitor);
	}

	/**
	 * Writes the current values of the given AT Settings into the XBee device.
	 * <p>This method handles the writing of the settings with a given protocol
	 * (api + escaped or direct). It also handles the device reconnection if
	 * needed, and reads any needed parameters from the device to recover it
	 * if necessary.</p>
	 *
	 * @param xb The XBee device to write the settings.
	 * @param ats The AT Settings to be written.
	 * @param writeBackToFlash {@code true} to write the written settings into the
	 *        non-volatile memory, {@code false} to just apply them.
	 * @param suppressErrors Whether the error dialog must be shown or not.
	 * @param monitor The progress monitor to visually report the operation progress.
	 * @return {@code true} if the settings are written, {@code false} if
	 *         an error occurs during the operation.
	 */
	public static boolean writeSettings(XBeeDevice xb, ArrayList<AbstractXBeeSetting> ats, 
			boolean writeBackToFlash, boolean suppressErrors, IOperationProgressListener monitor) {
		xb.setAllSettingsWritten(true);
		monitor.startProgress(TASK_WRITING_XBEE_SETTINGS, true);
		// Each setting takes one tick. AC/AN takes one when not in AT mode, and WR takes one.
		// Command mode takes two, and XTend takes three (read base, set hex, restore base).
		// Example: 4 settings in API mode with flash on and no XTend give 4 + 1 + 1 = 6.
		int totalOperations = ats.size() + (xb.getMode() == XBeeMode.AT ? 0 : 1);
		if (writeBackToFlash)
			totalOperations += 1;
		if (needsCommandMode(xb))
			totalOperations += 2;
		if (xb.getXBeeProtocol() == XBeeProtocol.XTEND || xb.getXBeeProtocol() == XBeeProtocol.XTEND_DM && 
				xb.getHardwareVersion().getValue() == HardwareVersionEnum.XT09_XXX.getValue())
			totalOperations += 3;
		monitor.beginTask(TASK_WRITING_XBEE_SETTINGS, totalOperations);
		String error = writeSettings(xb, ats, monitor, writeBackToFlash);
		if (error != null) {
			// The flag is cleared on error even when the dialog is suppressed.
			if (!suppressErrors)
				XBeeAddon.openError("Error writing AT parameters", error);
			xb.setAllSettingsWritten(false);
		}
		monitor.finishProgress();
		return xb.isAllSettingsWritten();
	}

	/**
	 * Writes the current value of the given AT Setting into the XBee device.
	 * <p>This method handles the writing of the setting with a given protocol
	 * (api + escaped or direct). It also handles the device reconnection if
	 * needed, and reads any needed parameters from the device to recover it
	 * if necessary. This method connects and disconnects the device before
	 * and after the operation is performed, automatically entering and
	 * exiting the AT Command Mode via serial port.</p>
	 * 
	 * @param xb The XBee device to write the setting.
	 * @param ats The AT Setting to be written.
	 * @param monitor The progress monitor to visually report the operation progress.
	 * @return The error when writing the setting, {@code null} if it could be written without errors.
	 */
	public static String writeSettings(XBeeDevice xb, ArrayList<AbstractXBeeSetting> ats, 
			IOperationProgressListener monitor) {
		return writeSettings(xb, ats, monitor, true);
	}

	public static String writeSettingsAfterRestoringDefaults(XBeeDevice xb, ArrayList<AbstractXBeeSetting> ats, 
			IOperationProgressListener monitor) {
		// Makes the write send NR after the settings and then AC. writeSettings clears the flag
		// once NR has been tried.
		xb.setLeaveNetwork(true);
		return writeSettings(xb, ats, monitor, true);
	}

	/**
	 * Writes the current values of the given AT Settings into the XBee device.
	 * <p>This method handles the writing of the settings with a given protocol
	 * (api + escaped or direct). It also handles the device reconnection if
	 * needed, and reads any needed parameters from the device to recover it
	 * if necessary. This method connects and disconnects the device before
	 * and after the operation is performed, automatically entering and
	 * exiting the AT Command Mode via serial port.</p>
	 * 
	 * @param xb The XBee device to write the given settings.
	 * @param ats The list of AT Settings to be written.
	 * @param monitor The progress monitor to visually report the operation progress.
	 * @param writeBackToFlash {@code true} to write the settings into the non-volatile memory.
	 * @return The error when writing the setting, {@code null} if it could be written without errors.
	 */
	public static String writeSettings(XBeeDevice xb, ArrayList<AbstractXBeeSetting> ats, 
			IOperationProgressListener monitor, boolean writeBackToFlash) {
		return writeSettings(xb, ats, monitor, writeBackToFlash, true);
	}

	/**
	 * Writes the current values of the given AT Settings into the XBee device.
	 * <p>This method handles the writing of the settings with a given protocol
	 * (api + escaped or direct). It also handles the device reconnection if
	 * needed, and reads any needed parameters from the device to recover it
	 * if necessary. This method connects and disconnects the device before
	 * and after the operation is performed, automatically entering and
	 * exiting the AT Command Mode via serial port.</p>
	 * 
	 * @param xb The XBee device to write the given settings.
	 * @param ats The list of AT Settings to be written.
	 * @param monitor The progress monitor to visually report the operation progress.
	 * @param writeBackToFlash {@code true} to write the settings into the non-volatile memory.
	 * @param sync Whether to notify the progress monitor when the operation is done.
	 * @return The error when writing the setting, {@code null} if it could be written without errors.
	 */
	public static String writeSettings(XBeeDevice xb, ArrayList<AbstractXBeeSetting> ats, 
			IOperationProgressListener monitor, boolean writeBackToFlash, boolean sync) {
		return writeSettings(xb, ats, monitor, writeBackToFlash, sync, true);
	}

	/**
	 * Writes the current values of the given AT Settings into the XBee device.
	 * <p>This method handles the writing of the settings with a given protocol
	 * (api + escaped or direct). It also handles the device reconnection if
	 * needed, and reads any needed parameters from the device to recover it
	 * if necessary. This method connects and disconnects the device before
	 * and after the operation is performed, automatically entering and
	 * exiting the AT Command Mode via serial port.</p>
	 * 
	 * @param xbeeDevice The XBee device to write the given settings.
	 * @param settings The list of AT Settings to be written.
	 * @param monitor The progress monitor to visually report the operation progress.
	 * @param writeBackToFlash {@code true} to write the settings into the non-volatile memory.
	 * @param sync Whether to notify the progress monitor when the operation is done.
	 * @param openConnection Whether to exit command mode and disconnect the given XBee device when finished.
	 * @return The error when writing the setting, {@code null} if it could be written without errors.
	 */
	public static String writeSettings(XBeeDevice xbeeDevice, ArrayList<AbstractXBeeSetting> settings, 
			IOperationProgressListener monitor, boolean writeBackToFlash, boolean sync, boolean openConnection) {
		ArrayList<AbstractXBeeSetting> validSettings = new ArrayList<>();
		boolean restoreCommandMode = false;
		String writeErrors = null;
		AtomicReference<XBeeMode> previousMode = new AtomicReference<>(xbeeDevice.getMode());
		XBeeSerialPortParameters previousPortParams = null;
		// AC is the default apply command. Only the Thread Networking rule below switches it to
		// AN.
		boolean applyChanges = true;
		if (!xbeeDevice.isRemote())
			previousPortParams = ((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).getPortParameters();
		// Try to connect the device.
		try {
			XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, "WRITE_SETTINGS");
		} catch (XBeeException e) {
			// Notify the operation is done.
			if (sync) {
				notifyDone(monitor);
			}
			// Construct the error and return it.
			if (settings.size() > 1)
				return "Error writing AT parameters > " + e.getMessage();
			else
				return "Error writing %%PARAM%% parameter > ".replace("%%PARAM%%", settings.get(0).getATCommand())
						+ e.getMessage();
		}
		// Check whether the functional API mode has been changed to Transparent
		// and change commands are sent via Command Mode or not.
		if (restoreCommandMode = needsCommandMode(xbeeDevice)) {
			reportSubTask(monitor, "Entering command mode");
			try {
				xbeeDevice.enterATCommandMode();
				logHeadlessText("[OK]\r\n");
			} catch (Exception e) {
				logHeadlessText("[ERROR]\r\n");
			}
			advanceProgress(monitor, 1);
		}
		NumberBaseMode previousNumberBaseMode = null;
		try {
			previousNumberBaseMode = readNumberBaseMode(xbeeDevice, monitor);
		} catch (XBeeException e) {}
		try {
			setNumberBaseMode(xbeeDevice, NumberBaseMode.UNSIGNED_HEX, monitor, false);
		} catch (XBeeException e) {}
		// Write the settings.
		for (AbstractXBeeSetting ats : settings) {
			if (isOperationCanceled(monitor)) break;
			// Settings with no AT command or an empty current value are not sent, but they still
			// take their progress tick.
			if (ats.getATCommand() == null || ats.getCurrentValue().length() == 0) {
				advanceProgress(monitor, 1);
				continue;
			}
			boolean isASCIIText = false;
			// Without an owner firmware, network index 1 is used both for the value sent and for
			// the stored XBee value.
			int ownerNetwork = 1;
			if (ats.getOwnerFirmware() != null) {
				ownerNetwork = ats.getOwnerFirmware().getActiveNetworkIndex();
			}
			String valueToWrite = ats.getCurrentValue(ownerNetwork);
			// Text settings are encoded by format. Number settings drop leading zeros but keep one
			// digit: "000A" becomes "A" and "000" becomes "0".
			if (ats instanceof XBeeSettingText) {
				Format format = ((XBeeSettingText)ats).getFormat();
				// In command mode, text is sent as typed. Otherwise it is converted to hex
				// according to its format.
				valueToWrite = encodeSettingValue(valueToWrite, format, restoreCommandMode);
				isASCIIText = format == Format.ASCII;
			} else if (ats instanceof XBeeSettingNumber) {
				// Remove the extra zeros at the left of the current value
				// to have a compact byte array.
				while(valueToWrite.length() > 1 && valueToWrite.startsWith("0"))
					valueToWrite = valueToWrite.substring(1);
			}
			// If either the new value or the device value of AP equals the BYPASS id, the device
			// is flagged for reset.
			if (ats.getATCommand().equals(MODE_COMMAND) && 
					(ats.getCurrentValue().equals(String.valueOf(XBeeMode.BYPASS.getID())) ||
							ats.getXBeeValue().equals(String.valueOf(XBeeMode.BYPASS.getID()))))
				xbeeDevice.setResetDevice(true);
			ATCommand atCommand = new ATCommand(ats.getATCommand(), valueToWrite);
			ATCommandStatus status = null;
			try {
				reportSubTask(monitor, "Writing AT parameter: " + atCommand.getCommand());
				// Sent with apply set to false. On remote and API devices, the AC or AN step after
				// the loop applies these values.
				status = xbeeDevice.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
				if (status != ATCommandStatus.OK) {
					logHeadlessText("[ERROR]\r\n");
					if (writeErrors == null)
						writeErrors = ERROR_WRITING_PARAMETERS;
					writeErrors += "    - " + atCommand.getCommand() + ": " + status.getDescription() + "\n";
				} else {
					logHeadlessText("[OK]\r\n");
				}
			} catch (XBeeException e) {
				logHeadlessText("[ERROR]\r\n");
				if ((e.getErrorCode() == 14 
						|| e.getErrorCode() == 15) && xbeeDevice.isRemote()) {
					XBeeDevice localHost = ((XBeeDevice)xbeeDevice.getXBeeInterface());
					SecureSession session = localHost.getSecureSession(xbeeDevice.get64bitAddress());
					// Try to authenticate the remote device.
					boolean loggedIn = session.openSecureSession();
					if (!loggedIn) {
						// Disconnect the device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "WRITE_SETTINGS");
						// Construct the error and return it.
						return "Error writing AT parameters > Could not log in with remote device.";
					}
					try {
						reportSubTask(monitor, "Writing AT parameter: " + atCommand.getCommand());
						status = xbeeDevice.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
						if (status != ATCommandStatus.OK) {
							logHeadlessText("[ERROR]\r\n");
							if (writeErrors == null)
								writeErrors = ERROR_WRITING_PARAMETERS;
							writeErrors += "    - " + atCommand.getCommand() + ": " + status.getDescription() + "\n";
						} else {
							logHeadlessText("[OK]\r\n");
						}
						continue;
					} catch (Exception e2) {
						logHeadlessText("[ERROR]\r\n");
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "WRITE_SETTINGS");
						// Construct the error and return it.
						return "Error reading AT parameters > " + e2.getMessage();
					}
				} else if (e.getErrorCode() == 3 || e.getErrorCode() == 13) {
					// There was an error writing the parameter.
					// Check if the operation has been canceled.
					if (isOperationCanceled(monitor))
						break;
					// The device may have a wrong baud rate. Let's try to solve it.
					DeviceRecoverer recoverer;
					// As in readSettings, any recoverer result other than RETURN_CODE_BYPASS_SET on a
					// programmable device aborts and returns only the header text.
					if (xbeeDevice.isProgrammable() && (recoverer = new DeviceRecoverer(xbeeDevice, 
							DeviceRecoverer.MODE_BYPASS, monitor)).recoverDevice() != DeviceRecoverer.RETURN_CODE_BYPASS_SET) {
						// Disconnect the device.
						XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "WRITE_SETTINGS");
						// Restore the device state.
						restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
						// Construct the error and return it.
						return ERROR_WRITING_PARAMETERS;
					}
					try {
						if (restoreCommandMode)
							xbeeDevice.enterATCommandMode();
						reportSubTask(monitor, "Writing AT parameter: " + atCommand.getCommand());
						status = xbeeDevice.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
						logHeadlessText("[OK]\r\n");
					} catch (Exception eTimeout) {
						logHeadlessText("[ERROR]\r\n");
						// Check if the operation has been canceled.
						if (isOperationCanceled(monitor))
							break;
						recoverer = new DeviceRecoverer(xbeeDevice, monitor);
						int recoverResult = recoverer.recoverDevice();
						if (recoverResult == DeviceRecoverer.RETURN_CODE_RECHECK_AT || recoverResult == DeviceRecoverer.RETURN_CODE_RECHECK_API) {
							// For FTD2XX serial ports, wait and restore the previous device state.
							if (xbeeDevice.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
								try {
									Thread.sleep(10000);
								} catch (InterruptedException e1) {}
								restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
							}
							// Try to write the parameter again.
							try {
								reportSubTask(monitor, "Writing AT parameter: " + atCommand.getCommand());
								status = xbeeDevice.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
								// Synchronize the serial port parameters and mode with the device.
								syncPortSettings(xbeeDevice, recoverer, previousMode, previousPortParams);
								logHeadlessText("[OK]\r\n");
							} catch (XBeeException e2) {
								logHeadlessText("[ERROR]\r\n");
								if (xbeeDevice.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort) {
									// Disconnect the XBee device.
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "WRITE_SETTINGS");
									// Construct the error and return it.
									return "Error writing AT parameters > " + e2.getMessage();
								}
								// Try to switch the mode to AT.
								xbeeDevice.setMode(XBeeMode.AT);
								try {
									((AbstractXBeeSerialPort)xbeeDevice.getXBeeInterface()).
									setPortParameters(recoverer.getNewSerialPortParameters());
								} catch (XBeeException e3) {}
								// Try to write the parameter again.
								valueToWrite = ats.getCurrentValue(ownerNetwork);
								// The retry rebuilds the value from the setting. Text values go
								// out without encoding, as encodeSettingValue does in command
								// mode, and number values lose their leading zeros again.
								if (!isASCIIText && ats instanceof XBeeSettingNumber) {
									// Remove the extra zeros at the left of the current value
									// to have a compact byte array.
									while(valueToWrite.length() > 1 && valueToWrite.startsWith("0"))
										valueToWrite = valueToWrite.substring(1);
								}
								atCommand.setParameter(valueToWrite);
								try {
									reportSubTask(monitor, "Writing AT parameter: " + atCommand.getCommand());
									status = xbeeDevice.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), false);
									syncPortSettings(xbeeDevice, recoverer, previousMode, previousPortParams);
									logHeadlessText("[OK]\r\n");
									// This path switched the device to AT mode, so command mode
									// must be exited at the end.
									restoreCommandMode = true;
								} catch (XBeeException e3) {
									logHeadlessText("[ERROR]\r\n");
									// Disconnect the device.
									XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "WRITE_SETTINGS");
									// Restore the device state.
									restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
									// Construct the error and return it.
									return "Error writing AT parameters > " + e3.getMessage();
								}
							}
						} else {
							// Disconnect the XBee device.
							XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "WRITE_SETTINGS");
							// Restore the device state.
							restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
							// Construct the error and return it.
							return "Error writing AT parameters > " + eTimeout.getMessage();
						}
					}
				} else {
					if (writeErrors == null)
						writeErrors = ERROR_WRITING_PARAMETERS;
					writeErrors += "    - " + atCommand.getCommand() + ": " + e.getMessage() + "\n";
				}
			}
			// Only an OK status stores the value as the device value and counts the setting for
			// markChangedSettings.
			if (status != null && status == ATCommandStatus.OK) {
				ats.setXBeeValue(ats.getCurrentValue(ownerNetwork), ownerNetwork);
				validSettings.add(ats);
				if (xbeeDevice.getXBeeProtocol() == XBeeProtocol.THREAD) {
					// On Thread devices, a written Networking setting switches the final apply
					// command from AC to AN.
					if (ats.getParentCategory().getName().equals("Networking"))
						applyChanges = false;
				}
			}
			advanceProgress(monitor, 1);
		}
		try {
			// Restores the base mode read before the writes. A null previous mode (non-XTend
			// device or failed read) makes this a no-op. CF is set back before the WR and apply
			// steps below go out.
			setNumberBaseMode(xbeeDevice, previousNumberBaseMode, monitor, false);
		} catch (XBeeException e) {}
		// Leave the current network, when required.
		if (xbeeDevice.isLeaveNetwork()) {
			// writeSettingsAfterRestoringDefaults sets this flag. NR is sent once, the flag is
			// cleared, and AC is then used instead of AN. NR failures are only logged.
			try {
				reportSubTask(monitor, "Leaving current network");
				if (xbeeDevice.setQueueParameter(LEAVE_NETWORK_COMMAND, null, false) == ATCommandStatus.OK) {
					logHeadlessText("[OK]\r\n");	
				}
			} catch (XBeeException e2) {
				logHeadlessText("[ERROR]\r\n");
			}
			advanceProgress(monitor, 1);
			xbeeDevice.setLeaveNetwork(false);
			applyChanges = true;
		}
		// Write the module in flash, when required.
		if (writeBackToFlash) {
			try {
				reportSubTask(monitor, "Writing parameters in flash");
				ATCommandStatus status;
				// A WR failure is added to the returned errors, while NR and AC failures are only
				// logged.
				if ((status = xbeeDevice.setQueueParameter(WRITE_COMMAND, null, false)) != ATCommandStatus.OK) {
					logHeadlessText("[ERROR]\r\n");
					if (writeErrors == null)
						writeErrors = ERROR_WRITING_PARAMETERS;
					writeErrors += "    - " + WRITE_COMMAND + ": " + status.getDescription() + "\n";
				} else {
					logHeadlessText("[OK]\r\n");
				}
			} catch (XBeeException e2) {
				logHeadlessText("[ERROR]\r\n");
				if (writeErrors == null)
					writeErrors = ERROR_WRITING_PARAMETERS;
				writeErrors += "    - " + WRITE_COMMAND + ": " + e2.getMessage() + "\n";
			}
			advanceProgress(monitor, 1);
		}
		// Apply the changes for remote devices or devices in API mode.
		if (xbeeDevice.isRemote() || xbeeDevice.getMode() == XBeeMode.API || xbeeDevice.getMode() == XBeeMode.API_ESCAPE) {
			// Only remote devices and API-mode devices get AC/AN; a local device in AT mode gets
			// none here. AN is used only when a Thread Networking setting was written and no NR
			// was sent.
			try {
				reportSubTask(monitor, "Applying changes in the module");
				if (xbeeDevice.setQueueParameter(applyChanges ? APPLY_CHANGES_COMMAND : APPLY_NETWORK_COMMAND, null, false) == ATCommandStatus.OK) {
					logHeadlessText("[OK]\r\n");
				}
			} catch (XBeeException e2) {
				logHeadlessText("[ERROR]\r\n");
			}
			advanceProgress(monitor, 1);
		}
		// Exit the AT Command mode when required (connection to a serial port).
		if (restoreCommandMode && openConnection) {
			try {
				reportSubTask(monitor, "Exiting command mode");
				xbeeDevice.exitATCommandMode();
				logHeadlessText("[OK]\r\n");
				advanceProgress(monitor, 1);
			} catch (Exception e) {
				logHeadlessText("[ERROR]\r\n");
			}
		}
		if (openConnection)
			// Disconnect the device.
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, "WRITE_SETTINGS");
		// The monitor is notified before change flags are set and the device state is restored.
		if (sync)
			// Notify the operation is done.
			notifyDone(monitor);
		// Mark the port configuration or mode props as changed.
		markChangedSettings(xbeeDevice, validSettings);
		// Restore the device state.
		restoreDeviceState(xbeeDevice, previousMode.get(), previousPortParams);
		return writeErrors;
	}

	/**
	 * Encodes the given value to the format established in the AT setting.
	 * 
	 * @param valueToEncode The value to be encoded.
	 * @param format The format associated with the value.
	 * @param parametersWithoutEncoding {@code true} to disable the value encoding, {@code false}
	 *        to enable it.
	 * @return The encoded value.
	 */
	private static String encodeSettingValue(String valueToEncode, Format format, boolean parametersWithoutEncoding) {
		// In command mode values pass through unchanged; the switch below applies only otherwise.
		if (parametersWithoutEncoding)
			return valueToEncode;
		String encodedValue = valueToEncode;
		switch(format) {
		case HEX:
		case NOFORMAT:
			// Do not format.
			break;
		case IPV4: {
			String[] splittedIPv4 = valueToEncode.split("\\.");
			byte[] ipv4Bytes = new byte[splittedIPv4.length];
			for (int i = 0; i < ipv4Bytes.length; i++) {
				try {
					ipv4Bytes[i] = (byte)Integer.parseInt(splittedIPv4[i]);
				} catch (NumberFormatException e) {}
			}
			// Encode the IPv4 in byte array format.
			encodedValue = HexUtils.byteArrayToHexString(ipv4Bytes);
			break;
		}
		case IPV6:
			// An IPv6 value without ':' is taken as already hex and left as is. A value with ':'
			// falls through to default, and its text is encoded byte by byte.
			if (!valueToEncode.contains(":")) // Already encoded value.
				break;
		// Text is encoded with the platform default charset, so "AB" becomes 4142.
		default:
			// Encode the text parameter into a byte array.
			encodedValue = HexUtils.byteArrayToHexString(valueToEncode.getBytes());
			break;
		}
		return encodedValue;
	}

	/**
	 * After writing, a flag is set for every written setting of these kinds, without comparing
	 * values.
	 */
	private static void markChangedSettings(XBeeDevice xb, ArrayList<AbstractXBeeSetting> validSettings) {
		for (AbstractXBeeSetting ats : validSettings) {
			String command = ats.getATCommand().toUpperCase();
			if (PORT_CONFIG_COMMANDS.contains(command)) {
				xb.setPortConfigChanged(true);
			} else if (command.equals(MODE_COMMAND)) {
				xb.setModeChanged(true);
			} else if (command.equals(NODE_ID_COMMAND)) {
				xb.setNameChanged(true);
			} else if (command.equals(ENCRYPTION_COMMAND)) {
				xb.setEncryptionChanged(true);
			} else if (command.equals(COORDINATOR_ENABLED_COMMAND) || command.equals(SLEEP_STATUS_COMMAND) || command.equals(SLEEP_MODE_COMMAND)) {
				xb.setTypeChanged(true);
			} else if (command.equals(BLE_ENABLED_COMMAND)) {
				xb.setBleEnabledChanged(true);
			}
		}
	}

	/**
	 * After reading, the name, firmware, encryption, BLE, DI and modem version flags are set only
	 * when the read value differs from the device property. Port, mode and type flags are always
	 * set.
	 */
	private static void applySettingValues(XBeeDevice xb, ArrayList<AbstractXBeeSetting> validSettings) {
		for (AbstractXBeeSetting ats : validSettings) {
			String command = ats.getATCommand().toUpperCase();
			if (PORT_CONFIG_COMMANDS.contains(command)) {
				xb.setPortConfigChanged(true);
			} else if (command.equals(MODE_COMMAND)) {
				xb.setModeChanged(true);
			} else if (command.equals(NODE_ID_COMMAND) && !xb.getNodeIdentifier().equals(ats.getCurrentValue())) {
				xb.setNameChanged(true);
			} else if (command.equals(FW_VERSION_COMMAND) && !xb.getFirmwareVersion().equals(ats.getCurrentValue())) {
				xb.setFirmwareVersion(ats.getCurrentValue());
				xb.setFwChanged(true);
			} else if (command.equals(ENCRYPTION_COMMAND)) {
				String value = ats.getCurrentValue();
				boolean encryption = false;
				try {
					// EE is parsed as decimal, so only "1" enables encryption. Text that cannot be
					// parsed counts as disabled.
					encryption = Integer.parseInt(value) == 1;
				} catch (NumberFormatException e) {}
				if (xb.isEncryptionEnabled() != encryption) {
					xb.setEncryptionEnabled(encryption);
					xb.setEncryptionChanged(true);
				}
			} else if (command.equals(COORDINATOR_ENABLED_COMMAND) || command.equals(SLEEP_STATUS_COMMAND) || command.equals(SLEEP_MODE_COMMAND)) {
				xb.setTypeChanged(true);
			} else if (command.equals(BLE_ENABLED_COMMAND)) {
				String value = ats.getCurrentValue();
				boolean bleStatus = false;
				try {
					// BT is parsed as hex. "1" means enabled; anything else, or text that cannot
					// be parsed, means disabled.
					bleStatus = Integer.parseInt(value, 16) == 1;
				} catch (NumberFormatException e) {}
				if (xb.isBleEnabled() != bleStatus) {
					xb.setBleEnabled(bleStatus);
					xb.setBleEnabledChanged(true);
				}
			} else if (command.equals(RM_INDICATOR_COMMAND)) {
				String value = ats.getCurrentValue();
				// If DI cannot be parsed as hex, -1 is stored.
				int prop = -1;
				try {
					prop = Integer.parseInt(value, 16);
				} catch (NumberFormatException e) {}
				if (xb.getDrmIndicator() != prop) {
					xb.setDrmIndicator(prop);
					xb.setDrmIndicatorChanged(true);
				}
			} else if (command.equals(MODEM_VERSION_COMMAND)) {
				String value = ats.getCurrentValue();
				if (!xb.getModemVersion().equals(value)) {
					xb.setModemVersion(value);
					xb.setModemVersionChanged(true);
				}
			}
		}
	}

	/**
	 * Stores the given value in the given {@link AbstractXBeeSetting}, parsing
	 * that value when it is needed.
	 * 
	 * @param xb The XBee device to get some information if necessary.
	 * @param ats The {@code AbstractXBeeSetting} where the value will be stored.
	 * @param value The {@code String} value to be stored.
	 */
	private static void storeReadValue(XBeeDevice xb, AbstractXBeeSetting ats, String value) {
		// Check if the value is null, and initialize it as empty to do not
		// cause problems during the formatting.
		if (value == null)
			value = "";
		// Text settings and formatted NoControl settings keep their leading zeros, since the zeros
		// are part of the text or address.
		boolean keepLeadingZeros = false;
		if (ats instanceof XBeeSettingNoControl) {
			XBeeSettingNoControl noControlSetting = (XBeeSettingNoControl)ats;
			if (noControlSetting.getFormat() == Format.ASCII || noControlSetting.getFormat() == Format.IPV4 || noControlSetting
					.getFormat() == Format.IPV6 || noControlSetting.getFormat() == Format.PHONE) {
				keepLeadingZeros = true;
			}
		}
		// Remove extra zeros at the left of the setting value since
		// they are not wanted to be present.
		boolean isASCIIText = ats instanceof XBeeSettingText;
		// Other values drop leading zeros but keep one digit: "0005" becomes "5" and "000" becomes
		// "0".
		if (!isASCIIText && !keepLeadingZeros) {
			while(value.startsWith("0") && value.length() > 1) {
				value = value.substring(1);
			}
		}
		String setValue = value;
		// When the device talks in command mode, values are stored undecoded, matching how
		// encodeSettingValue sends them.
		boolean parametersWithoutFormat = needsCommandMode(xb);
		if (ats instanceof XBeeSettingText) {
			setValue = decodeSettingValue(value, ((XBeeSettingText)ats).getFormat(), parametersWithoutFormat);
		} else if (ats instanceof XBeeSettingNoControl) {
			XBeeSettingNoControl noControlSetting = (XBeeSettingNoControl)ats;
			Format format = noControlSetting.getFormat();
			if (format == null)
				format = Format.NOFORMAT;
			setValue = decodeSettingValue(value, format, parametersWithoutFormat);
		}
		// An empty decoded text is not stored, so a null or empty read leaves the previous text
		// value in place.
		if (setValue != null && setValue.isEmpty() && isASCIIText)
			return;
		// With an owner firmware, both values go to its active network slot.
		if (ats.getOwnerFirmware() != null) {
			int networkIndex = ats.getOwnerFirmware().getActiveNetworkIndex();
			ats.setXBeeValue(setValue, networkIndex);
			ats.setCurrentValue(setValue, networkIndex);
		} else {
			ats.setXBeeValue(setValue);
			ats.setCurrentValue(setValue);
		}
	}

	/**
	 * Decodes the given value to the format established in the AT setting.
	 * 
	 * @param valueToDecode The value to be decoded.
	 * @param format The format associated with the value.
	 * @param parametersWithoutFormat {@code true} to disable the value formatting, {@code false}
	 *        to enable it.
	 * @return The decoded value.
	 */
	private static String decodeSettingValue(String valueToDecode, Format format, boolean parametersWithoutFormat) {
		if (parametersWithoutFormat)
			return valueToDecode;
		String decodedValue = valueToDecode;
		switch(format) {
		case HEX:
		case NOFORMAT:
			// Return the value already hex string.
			break;
		case IPV4:
			// Format the IPv4 address to X.X.X.X format.
			byte[] b = HexUtils.hexStringToByteArray(valueToDecode);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < b.length; i++) {
				sb.append(Integer.parseInt(HexUtils.byteToHexString(b[i]), 16));
				if (i + 1 < b.length)
					sb.append(".");
			}
			decodedValue = sb.toString();
			break;
		case IPV6: 
			// Format the IPv6 address as colon-separated groups of two bytes.
			b = HexUtils.hexStringToByteArray(valueToDecode);
			sb = new StringBuffer();
			// Each pass consumes two bytes and joins them into one group, so the input is expected
			// to hold an even number of bytes. Bytes 20 01 0D B8 give 2001:0DB8.
			for (int i = 0; i < b.length; i++) {
				sb.append(HexUtils.byteToHexString(b[i]));
				i++;
				sb.append(HexUtils.byteToHexString(b[i]));
				if (i + 1 < b.length)
					sb.append(":");
			}
			decodedValue = sb.toString();
			break;
		// Hex is turned back into text, and each carriage return becomes a space: 48690D gives "Hi
		// ".
		default:
			// Format by default to ascii chain, replacing carriage returns with spaces.
			decodedValue = new String(HexUtils.hexStringToByteArray(valueToDecode)).replace("\r", " ");
			break;
		}
		return decodedValue;
	}

	/**
	 * Restore the give XBee device mode and serial interface port parameters to the
	 * given ones.
	 * 
	 * @param xb The XBee device to restore the state.
	 * @param mode The operating mode to restore in the XBee device.
	 * @param pp The serial port parameters to restore for the serial interface of
	 *        the XBee device.
	 */
	private static void restoreDeviceState(XBeeDevice xb, XBeeMode mode, XBeeSerialPortParameters pp) {
		// The mode is restored for every device; port parameters only for local ones. A failure to
		// set them is ignored.
		if (xb.getMode() != mode)
			xb.setMode(mode);
		if (xb.isRemote())
			return;
		try {
			((AbstractXBeeSerialPort)xb.getXBeeInterface()).setPortParameters(pp);
		} catch (XBeeException e) {}
	}

	/**
	 * applyChanges defaults to true.
	 */
	public static ATCommandResponse sendATCommand(XBeeDevice xb, ATCommand command, IOperationProgressListener monitor) {
		return sendATCommand(xb, command, true, monitor);
	}

	public static ATCommandResponse sendATCommand(XBeeDevice xb, ATCommand command, boolean applyChanges, IOperationProgressListener monitor) {
		// connectDevice sits outside the try, so a connection failure propagates to the caller.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xb, getSendAtCommandProcessId(command.getCommand()));
		ATCommandResponse response = null;
		AtomicReference<XBeeMode> previousMode = new AtomicReference<>(xb.getMode());
		XBeeSerialPortParameters previousPortParams = null;
		if (!xb.isRemote())
			previousPortParams = ((AbstractXBeeSerialPort)xb.getXBeeInterface()).getPortParameters();
		// Execute the given command.
		try {
			response = xb.sendATCommand(command, applyChanges);
		} catch (XBeeException e) {
			// Maybe the baud rate has been changed. Let's try to recover the device.
			DeviceRecoverer recoverer;
			// Programmable and non-programmable devices get differently built recoverers. The two
			// recheck results and RETURN_CODE_BYPASS_SET all lead to a retry here.
			if (xb.isProgrammable()) {
				recoverer = new DeviceRecoverer(xb, DeviceRecoverer.MODE_BYPASS, monitor);
			} else {
				recoverer = new DeviceRecoverer(xb, monitor);
			}
			// Try to recover the device.
			int recoverResult;
			if ((recoverResult = recoverer.recoverDevice()) == DeviceRecoverer.RETURN_CODE_RECHECK_AT || recoverResult == DeviceRecoverer.RETURN_CODE_RECHECK_API || 
					recoverResult == DeviceRecoverer.RETURN_CODE_BYPASS_SET) {
				try {
					// Try to send the AT command again.
					response = xb.sendATCommand(command, applyChanges);
					// Synchronize the serial port parameters and mode with the device.
					syncPortSettings(xb, recoverer, previousMode, previousPortParams);
				} catch (XBeeException e2) {
					// For FTD2XX serial ports, just wait some seconds.
					if (!(xb.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort)) {
						// Try to switch to AT mode and recover the devce again.
						xb.setMode(XBeeMode.AT);
						try {
							((AbstractXBeeSerialPort)xb.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
						} catch (XBeeException e4) {}
						try {
							// The fallback sends without applying and then leaves command mode.
							// All its errors are ignored, which leaves response null.
							response = xb.sendATCommand(command, false);
							// Synchronize the serial port parameters and mode with the device.
							syncPortSettings(xb, recoverer, previousMode, previousPortParams);
							xb.exitATCommandMode();
						} catch (Exception e3) {}
					} else {
						// Wait some seconds
						try {
							// On FTD2XX ports both sends have failed by this point, so after the
							// 10 s wait a null response is returned.
							Thread.sleep(10000);
						} catch (InterruptedException e3) {}
					}
				}
			}
		}
		// Disconnect the device.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xb, getSendAtCommandProcessId(command.getCommand()));
		// Restore the device state.
		restoreDeviceState(xb, previousMode.get(), previousPortParams);
		return response;
	}

	public static void sendATCommandAsync(XBeeDevice xb, ATCommand command, boolean applyChanges) {
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xb, getSendAtCommandProcessId(command.getCommand()));
		xb.sendATCommandAsync(command, applyChanges);
		// Disconnects as soon as sendATCommandAsync returns; no response is awaited here.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xb, getSendAtCommandProcessId(command.getCommand()));
	}

	public static String readParameter(XBeeDevice xb, String parameter, IOperationProgressListener monitor) {
		return readParameter(xb, parameter, true, monitor);
	}

	public static String readParameter(XBeeDevice xb, String parameter, boolean applyChanges, IOperationProgressListener monitor) {
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xb, getReadParameterProcessId(parameter));
		String value = null;
		// Stays null unless recovery starts, so the device state is restored only after a recovery
		// attempt.
		AtomicReference<XBeeMode> previousMode = new AtomicReference<>(null);
		XBeeSerialPortParameters previousPortParams = null;
		try {
			// The base mode is set to hex using the caller's applyChanges and is not set back
			// afterwards.
			setNumberBaseMode(xb, NumberBaseMode.UNSIGNED_HEX, null, applyChanges);
		} catch (XBeeException e) {}
		if (!xb.isRemote())
			previousPortParams = ((AbstractXBeeSerialPort)xb.getXBeeInterface()).getPortParameters();
		try {
			value = xb.readParameter(parameter, applyChanges);
		} catch (XBeeException e) {
			// Check if the device is not logged in.
			if ((e.getErrorCode() == 14 || 
					e.getErrorCode() == 15) && xb.isRemote()) {
				XBeeDevice localHost = ((XBeeDevice)xb.getXBeeInterface());
				SecureSession session = localHost.getSecureSession(xb.get64bitAddress());
				// Try to log in the remote device.
				boolean loggedIn = session.openSecureSession();
				if (!loggedIn) {
					// A failed login disconnects and throws to the caller. Any other error falls
					// through to a single plain retry.
					XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xb, getReadParameterProcessId(parameter));
					throw new XBeeException(14, "Could not log in with remote device.");
				}
			}
			try {
				value = xb.readParameter(parameter, applyChanges);
			} catch (XBeeException e1) {
				// Maybe the baud rate has been changed. Let's try to recover the device.
				previousMode.set(xb.getMode());
				DeviceRecoverer recoverer = new DeviceRecoverer(xb, monitor);
				int recoverResult;
				// Here only the two recheck results lead to a further retry.
				if ((recoverResult = recoverer.recoverDevice()) == DeviceRecoverer.RETURN_CODE_RECHECK_AT || 
						recoverResult == DeviceRecoverer.RETURN_CODE_RECHECK_API) {
					// Try to read the parameter again.
					try {
						value = xb.readParameter(parameter, applyChanges);
						// Synchronize the serial port parameters and mode with the device.
						syncPortSettings(xb, recoverer, previousMode, previousPortParams);
					} catch (XBeeException e3) {
						// For FTD2XX serial ports, just wait some seconds.
						if (!(xb.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort)) {
							// Try to switch to AT mode and recover the devce again.
							xb.setMode(XBeeMode.AT);
							try {
								((AbstractXBeeSerialPort)xb.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
							} catch (XBeeException e4) {}
							try {
								value = xb.readParameter(parameter, false);
								// Synchronize the serial port parameters and mode with the device.
								syncPortSettings(xb, recoverer, previousMode, previousPortParams);
								xb.exitATCommandMode();
							} catch (Exception e2) {}
						} else {
							// Wait some seconds
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e2) {}
						}
					}
				}
			}
		}
		// Disconnect the device.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xb, getReadParameterProcessId(parameter));
		// Restore the device state.
		if (previousMode.get() != null)
			restoreDeviceState(xb, previousMode.get(), previousPortParams);
		return value;
	}

	public static ATCommandStatus setParameter(XBeeDevice xb, String parameter, String value, IOperationProgressListener monitor) {
		return setParameter(xb, parameter, value, true, monitor);
	}

	public static ATCommandStatus setParameter(XBeeDevice xb, String parameter, String value, boolean applyChanges, IOperationProgressListener monitor) {
		XBeeAddon.getXBeeConnectionsManager().connectDevice(xb, getSetParameterProcessId(parameter));
		ATCommandStatus status = null;
		AtomicReference<XBeeMode> previousMode = new AtomicReference<>(xb.getMode());
		XBeeSerialPortParameters previousPortParams = null;
		NumberBaseMode previousNumberBaseMode = null;
		try {
			// The current base mode is read first so it can be restored after the write on every
			// path.
			previousNumberBaseMode = readNumberBaseMode(xb, null);
		} catch (XBeeException e) {}
		try {
			setNumberBaseMode(xb, NumberBaseMode.UNSIGNED_HEX, null, applyChanges);
		} catch (XBeeException e) {}
		if (!xb.isRemote())
			previousPortParams = ((AbstractXBeeSerialPort)xb.getXBeeInterface()).getPortParameters();
		try {
			// The value is sent as given; no format encoding is applied here.
			status = xb.setParameter(parameter, value, applyChanges);
		} catch (XBeeException e) {
			// Check if the device is not logged in.
			if ((e.getErrorCode() == 14
					|| e.getErrorCode() == 15) && xb.isRemote()) {
				XBeeDevice localHost = ((XBeeDevice)xb.getXBeeInterface());
				SecureSession session = localHost.getSecureSession(xb.get64bitAddress());
				// Try to log in the remote device.
				boolean loggedIn = session.openSecureSession();
				if (!loggedIn) {
					try {
						setNumberBaseMode(xb, previousNumberBaseMode, null, applyChanges);
					} catch (XBeeException e1) {}
					XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xb, getSetParameterProcessId(parameter));
					restoreDeviceState(xb, previousMode.get(), previousPortParams);
					throw new XBeeException(14, "Could not log in with remote device.");
				}
			}
			try {
				// Try to write the parameter again.
				status = xb.setParameter(parameter, value, applyChanges);
			} catch (XBeeException e1) {
				// Maybe the baud rate has been changed. Let's try to recover the device.
				DeviceRecoverer recoverer;
				if (xb.isProgrammable()) {
					recoverer = new DeviceRecoverer(xb, DeviceRecoverer.MODE_BYPASS, monitor);
				} else {
					recoverer = new DeviceRecoverer(xb, monitor);
				}
				// Try to recover the device.
				int recoverResult;
				if ((recoverResult = recoverer.recoverDevice()) == DeviceRecoverer.RETURN_CODE_RECHECK_AT 
						|| recoverResult == DeviceRecoverer.RETURN_CODE_RECHECK_API || recoverResult == DeviceRecoverer.RETURN_CODE_BYPASS_SET) {
					try {
						// Try to write the parameter again.
						status = xb.setParameter(parameter, value, applyChanges);
						// Synchronize the serial port parameters and mode with the device.
						syncPortSettings(xb, recoverer, previousMode, previousPortParams);
					} catch (Exception e2) {
						// For FTD2XX serial ports, just wait some seconds.
						if (!(xb.getXBeeInterface() instanceof XBeeJavaFTD2XXSerialPort)) {
							// Try to switch to AT mode and recover the devce again.
							xb.setMode(XBeeMode.AT);
							try {
								((AbstractXBeeSerialPort)xb.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
							} catch (XBeeException e4) {}
							try {
								status = xb.setParameter(parameter, value, false);
								// Synchronize the serial port parameters and mode with the device.
								syncPortSettings(xb, recoverer, previousMode, previousPortParams);
								xb.exitATCommandMode();
							} catch (Exception e3) {}
						} else {
							// Wait some seconds
							try {
								Thread.sleep(10000);
							} catch (InterruptedException e3) {}
						}
					}
				}
			}
		}
		try {
			setNumberBaseMode(xb, previousNumberBaseMode, null, applyChanges);
		} catch (XBeeException e) {}
		// Disconnect the device.
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xb, getSetParameterProcessId(parameter));
		// Restore the device state.
		restoreDeviceState(xb, previousMode.get(), previousPortParams);
		return status;
	}

	/**
	 * Indicates whether the given device must communicate using command mode or not.
	 * 
	 * @param xb The XBee device to check the current mode.
	 * @return {@code true} if the given device needs to send the AT parameters using
	 * 			command mode, {@code false} in other case.
	 */
	private static boolean needsCommandMode(XBeeDevice xb) {
		// When the functional API mode has been changed to Transparent,
		// change commands are sent via AT Command Mode.
		// The commands must also be sent via AT Command Mode for XTend devices
		// and for XTend DigiMesh devices with XT09 hardware.
		return !xb.isRemote() && (xb.getMode() == XBeeMode.AT || xb.getXBeeProtocol() == XBeeProtocol.XTEND || 
						xb.getXBeeProtocol() == XBeeProtocol.XTEND_DM && xb.getHardwareVersion().getValue() == 
						HardwareVersionEnum.XT09_XXX.getValue());
	}

	/**
	 * Sets the given Number base mode in the given XBee Device.
	 * 
	 * @param xb The XBee Device to set the number base mode.
	 * @param mode The Number base mode to set in the XBee device.
	 * @param monitor The progress monitor for the operation.
	 * @param applyChanges {@code true} to apply configuration changes, {@code false} otherwise.
	 * 
	 * @throws XBeeException If the parameter could not be set.
	 * 
	 * @see NumberBaseMode
	 */
	private static void setNumberBaseMode(XBeeDevice xb, NumberBaseMode mode, IOperationProgressListener monitor,
			boolean applyChanges) {
		// Only XTend and XTend DigiMesh devices have their base mode set, and a null mode is
		// skipped. A status other than OK throws XBeeException 99 with the status description.
		if ((xb.getXBeeProtocol() == XBeeProtocol.XTEND || xb.getXBeeProtocol() == XBeeProtocol.XTEND_DM) 
				&& mode != null) {
			reportSubTask(monitor, "Changing Number Base mode");
			// The mode id is sent as a decimal string.
			ATCommand atCommand = new ATCommand(NUMBER_BASE_MODE_COMMAND, String.valueOf(mode.getID()));
			ATCommandStatus status;
			if ((status = xb.setQueueParameter(atCommand.getCommand(), atCommand.getParameterString(), applyChanges)) != ATCommandStatus.OK) {
				logHeadlessText("[ERROR]\r\n");
				throw new XBeeException(99, status.getDescription());
			}
			logHeadlessText("[OK]\r\n");
			advanceProgress(monitor, 1);
		}
	}

	/**
	 * Reads the Number base mode of the given XBee device, if it is an XTend device.
	 * 
	 * @param xb The XBee device to read the number base mode.
	 * @param monitor The progress monitor for the operation.
	 * @return The Number base mode of the given XBee device.
	 * @see NumberBaseMode
	 */
	private static NumberBaseMode readNumberBaseMode(XBeeDevice xb, IOperationProgressListener monitor) {
		if (xb.getXBeeProtocol() == XBeeProtocol.XTEND || xb.getXBeeProtocol() == XBeeProtocol.XTEND_DM) {
			reportSubTask(monitor, "Reading Number Base mode");
			ATCommand atCommand = new ATCommand(NUMBER_BASE_MODE_COMMAND);
			String result;
			// Returns null for other protocols. The reply is parsed as decimal, and a null,
			// non-numeric or unknown value throws.
			if ((result = xb.readParameter(atCommand.getCommand(), false)) == null) {
				logHeadlessText("[ERROR]\r\n");
				throw new XBeeException(99, "Invalid number base read value.");
			}
			logHeadlessText("[OK]\r\n");
			try {
				int mode = Integer.parseInt(result);
				NumberBaseMode nbm = NumberBaseMode.get(mode);
				if (nbm == null)
					throw new XBeeException(99, "Invalid number base read value.");
				advanceProgress(monitor, 1);
				return nbm;
			} catch (NumberFormatException e) {
				throw new XBeeException(99, "Invalid number base read value.");
			}
		}
		return null;
	}

	public static boolean isDualStackModeEnabled(XBeeDevice xb) {
		String value;
		if ((value = xb.readParameter(DEVICE_CONFIGURATION_COMMAND, false)) == null)
			throw new XBeeException(99, "Could not read device configuration command.");
		// The hex reply is converted to an int before the bit test.
		int deviceConfig = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value));
		return ByteUtils.isBitEnabled(deviceConfig, 6);
	}

	public static void enableDualStackMode(XBeeDevice xb, boolean enable, IOperationProgressListener monitor) {
		String value;
		if ((value = xb.readParameter(DEVICE_CONFIGURATION_COMMAND, false)) == null)
			throw new XBeeException(99, "Could not read device configuration command.");
		int deviceConfig = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value));
		// Other bits are kept: a DC of 0x21 becomes 0x61 when enabling, and 0x61 becomes 0x21 when
		// disabling.
		if (enable)
			deviceConfig |= 0x40;
		else
			deviceConfig &= ~0x40;
		ATCommandStatus status;
		if ((status = setParameter(xb, DEVICE_CONFIGURATION_COMMAND, 
				HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(deviceConfig)), monitor)) != ATCommandStatus.OK)
			throw new XBeeException(99, "Could not set device configuration sommand > " 
					+ status.getDescription());
	}

	public static int getEnabledNetworkIndex(XBeeDevice xb) {
		int enabledNetwork = 1;
		String value;
		if ((value = xb.readParameter(DEVICE_CONFIGURATION_COMMAND, false)) == null)
			throw new XBeeException(99, "Could not read device configuration command.");
		int deviceConfig = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value));
		// With bit 5 set the result is network 2; otherwise it is network 1.
		boolean enableNetwork = ByteUtils.isBitEnabled(deviceConfig, 5);
		if (enableNetwork)
			enabledNetwork = 2;
		return enabledNetwork;
	}

	public static void setDualStackModeActiveNetwork(XBeeDevice xb, XBeeFirmware fw, int enableNetwork, 
			IOperationProgressListener monitor) {
		String value;
		if ((value = xb.readParameter(DEVICE_CONFIGURATION_COMMAND, false)) == null)
			throw new XBeeException(99, "Could not read device configuration command.");
		int deviceConfig = ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(value));
		// 0 and 1 clear 0x20 and 2 sets it, so 0x61 becomes 0x41 for network 1. Any other value
		// writes DC back as read.
		switch(enableNetwork) {
		case 0: 
		case 1:
			deviceConfig &= ~0x20;
			break;
		case 2:
			deviceConfig |= 0x20;
			break;
		}
		ATCommandStatus status;
		if ((status = setParameter(xb, DEVICE_CONFIGURATION_COMMAND, 
				HexUtils.byteArrayToHexString(ByteUtils.intToByteArray(deviceConfig)), monitor)) != ATCommandStatus.OK)
			throw new XBeeException(99, "Could not set device configuration command > " 
					+ status.getDescription());
		// A non-OK status throws first, so the firmware index changes only after DC was written
		// successfully.
		if (fw != null)
			fw.setActiveNetworkIndex(enableNetwork);
	}

	/**
	 * Reports a sub task for the operation monitor if is not {@code null}.
	 *
	 * @param monitor The operation monitor to report the sub task.
	 * @param subtask The sub task to report.
	 */
	private static void reportSubTask(IOperationProgressListener monitor, String subtask) {
		if (monitor != null) {
			monitor.subTask(subtask);
		} else {
			// Without a monitor, the step goes to the headless log as "- step... ", and the [OK]
			// or [ERROR] logged after it completes the line.
			logHeadlessText("- " + subtask + "... ");
		}
	}

	/**
	 * Advances in the progress of the operation monitor.
	 *
	 * @param monitor The operation monitor to advance the progress.
	 * @param advance The progress increment to advance in the monitor.
	 */
	private static void advanceProgress(IOperationProgressListener monitor, int advance) {
		if (monitor != null)
			monitor.worked(1);
	}

	/**
	 * Indicates whether the operation associated with the given operation
	 * monitor has been canceled or not.
	 *
	 * @param monitor The operation monitor to check the operation status.
	 * @return {@code true} if the operation associated with the given monitor
	 *         has been canceled, {@code false} otherwise.
	 */
	private static boolean isOperationCanceled(IOperationProgressListener monitor) {
		if (monitor != null)
			return monitor.isCanceled();
		return false;
	}

	/**
	 * Notifies that the operation associated with the given operation monitor
	 * has been finished.
	 *
	 * @param monitor The operation monitor to notify that the operation has been
	 *          finished.
	 */
	private static void notifyDone(IOperationProgressListener monitor) {
		if (monitor != null)
			monitor.done();
	}

	/**
	 * Writes the given text in the headless log, if the {@code
	 * XBeeAddon.headlessLogger} is not {@code null}.
	 *
	 * @param txt The text to be logged in the headless log.
	 */
	private static void logHeadlessText(final String txt) {
		if (XBeeAddon.getHeadlessLogger() != null) {
			XBeeAddon.getHeadlessLogger().logText(txt);
		}
	}

	/**
	 * Reads the serial port settings and operating mode from the recovered device,
	 * updates the given port parameters and mode with them and restores the device state.
	 */
	private static void syncPortSettings(XBeeDevice xb, DeviceRecoverer recoverer, 
			AtomicReference<XBeeMode> previousMode, XBeeSerialPortParameters previousPortParams) {
		XBeeMode newMode;
		// HashMap order is undefined, so the four parameters may be read in any order.
		HashMap<String, String> parameters = new HashMap<>();
		parameters.put("BD", null);
		parameters.put("NB", null);
		parameters.put("SB", null);
		parameters.put(MODE_COMMAND, null);
		parameters.keySet().stream().forEach((parameter) -> {
			String value = null;
			try {
				value = xb.readParameter(parameter, false);
			} catch(XBeeException e) {
				e.printStackTrace();
				// Cannot read the parameter, try to sync the serial port parameters again.
				xb.setMode(XBeeMode.AT);
				// On a failed read, the device goes back to AT mode with the recovered port
				// parameters and the read is tried once more. If it still fails, that parameter is
				// left unchanged.
				try {
					((AbstractXBeeSerialPort)xb.getXBeeInterface()).setPortParameters(recoverer.getNewSerialPortParameters());
				} catch (XBeeException e2) {}
				// Try to read the parameter again.
				try {
					value = xb.readParameter(parameter, false);
				} catch (XBeeException e2) {
					e2.printStackTrace();
				}
			}
			if (value != null) {
				parameters.put(parameter, value);
			}
		});
		try {
			// Command mode is left before the new port parameters are applied below, and errors
			// are ignored.
			xb.exitATCommandMode();
		} catch (XBeeException | InvalidModeException e) {
			// Ignore the exception.
		}
		String baudRate = parameters.get("BD");
		if (baudRate != null) {
			// The translated values overwrite previousPortParams, so later restores keep the port
			// matching the device rather than the state from before recovery.
			int value = XBeeFirmware.translateSerialBaudRate(baudRate);
			if (previousPortParams.baudrate != value)
				previousPortParams.baudrate = value;
		}
		String parity = parameters.get("NB");
		if (parity != null) {
			int value = XBeeFirmware.translateSerialParity(parity);
			if (previousPortParams.parity != value)
				previousPortParams.parity = value;
		}
		String stopBits = parameters.get("SB");
		if (stopBits != null) {
			int value = XBeeFirmware.translateSerialStopBits(stopBits);
			if (previousPortParams.stopBits != value)
				previousPortParams.stopBits = value;
		}
		String xbeeMode = parameters.get(MODE_COMMAND);
		if (xbeeMode != null) {
			// AP is parsed as decimal.
			newMode = XBeeMode.getById(Integer.parseInt(xbeeMode));
			if (newMode != previousMode.get()) {
				previousMode.set(newMode);
			}
		}
		// Applies the synced mode and port parameters to the device object at once.
		restoreDeviceState(xb, previousMode.get(), previousPortParams);
	}
}
