package com.pelviza.xctung.xbee.operations;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.CellularModemFirmwareUpdater;
import com.pelviza.xctung.xbee.utils.VersionUtils;

import jermit.protocol.SerialFileTransferSession.State;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Profile updater class.
 */
public class ProfileUpdater extends AbstractFirmwareUpdater {
	
	// Constants.
	/** All the possible baud rates. */
	private static final int[] baudRates = 
		new int[] {9600, 115200, 38400};
	/** All the possible data bits. */
	private static final int[] dataBits = 
		new int[] {8};
	/** All the possible parity. */
	private static final int[] parity = 
		new int[] {0};
	/** All the possible stop bits. */
	private static final int[] stopBits = 
		new int[] {1};
	/** The flow control for the device. */
	private static final int[] flowControl = 
		new int[] {0};
	
	// Variables.
	/** The device to update the profile. */
	private XBeeDevice device;
	/** The profile to apply to the device. */
	private XBeeProfile profile;
	/** The firmware to flash to the device. */
	private XBeeFirmware firmware;
	/** The firmware to flash to the device before the one in the profile. */
	private XBeeFirmware baseFirmware;
	/** The firmware updater object to update the radio module. */
	private FirmwareUpdater firmwareUpdater;
	/** The firmware updater object to update the cellular module. */
	private CellularModemFirmwareUpdater cellularUpdater;
	/** The file system transfer object to update the profile files to the
	 * device.*/
	FileSystemTransfer fileSystemTransfer;
	/** List with extra settings to flash to the device. */
	private List extraSettings;
	/** The port name where the XBee device is connected to. */
	private String port;
	/** The error message returned by the updater in the process. */
	String errorMessage = null;
	/** The device information used for log actions. */
	private String logPrefix = "";
	/** Flag to indicate whether the firmware is for a cellular device. */
	private boolean isCellular = false;
	/** Flag to know if the user has requested to stop the update. */
	boolean stopRequested = false;
	/** Flag to indicate whether the profile has file system or not. */
	private boolean hasFileSystem = false;
	/** Flag to indicate whether some port configuration settings has changed or
	 * not. */
	private boolean portConfigChanged = false;
	/** The number of retries set for firmware, file system and settings. */
	private int retryCount = 1;

	/**
	 * Profile updater constructor.
	 * 
	 * @param device XBee device to update the profile.
	 * @param profile The profile to apply in the device.
	 * @param listener The listener for operation events.
	 */
	public ProfileUpdater(XBeeDevice device, XBeeProfile profile, 
			IOperationProgressListener listener) {
		super(listener);
		this.device = device;
		this.profile = profile;
		// The interface must be an AbstractXBeeSerialPort, or this cast throws. A null device
		// throws here as well, even though later steps check device for null.
		port = ((AbstractXBeeSerialPort)device.getXBeeInterface()).getPort();
		logPrefix = String.format("%s (%s)", device.getAddressString(), 
				device.getXBeeInterface().toString());
	}
	
	/**
	 * Applies the provided profile to the device.
	 * 
	 * @return True if the profile was applied successfully and false otherwise.
	 */
	public boolean applyProfile() {
		try {
			firmware = profile.getXBeeFirmware();
		} catch (ParsingException e) {
			e.printStackTrace();
			// The firmware could not be parsed.
			AppLogger.logError(String.format("[%s] Error parsing firmware: %s", 
					logPrefix, e.getMessage()), e, getClass());
			errorMessage = e.getMessage();
			throwError(errorMessage, true);
			return false;
		}
		if (firmware == null) {
			AppLogger.logError(String.format("[%s] Profile does not contain XBee " +
					"firmware", logPrefix), getClass());
			errorMessage = "Profile does not contain a valid XBee firmware.";
			throwError(errorMessage, true);
			return false;
		}
		
		// Determine if the radio firmware has to be flashed.
		boolean radioFirmwareFlashNeeded;
		switch (profile.getFlashRadioFirmwareAction()) {
		case FLASH_DIFFERENT:
			// Flash unless the device reports the same version, compared ignoring case. With a
			// null device, it always flashes.
			radioFirmwareFlashNeeded = !(device != null 
					&& firmware.getFirmwareVersion().equalsIgnoreCase(device.getFirmwareVersion()));
			break;
		case DONT_FLASH:
			radioFirmwareFlashNeeded = false;
			break;
		default:
			radioFirmwareFlashNeeded = true;
			break;
		}
	
		// Determine if the firmware is from a cellular device.
		HardwareVersion hwVersion = HardwareVersion.get(
				ByteUtils.byteArrayToInt(HexUtils.hexStringToByteArray(
						firmware.getHardwareVersion())));
		XBeeProtocol hwProtocol = XBeeProtocol.determineProtocol(hwVersion,
				firmware.getFirmwareVersion());
		isCellular = hwProtocol == XBeeProtocol.CELLULAR;
		
		// Resets the per-run state so the same updater can apply a profile again after a stop or a
		// failure.
		errorMessage = null;
		stopRequested = false;
		hasFileSystem = profile.hasFileSystem();
		portConfigChanged = false;
		
		boolean success = true;
		if (radioFirmwareFlashNeeded)
			success = updateRadioFirmware();

		// Flashing can change the serial settings, so the device is found again before the file
		// system and settings steps use it.
		if (success && !stopRequested && radioFirmwareFlashNeeded)
			success = discoverDevice();
		
		if (success && !stopRequested && hasFileSystem)
			success = updateFileSystem();
		
		if (success && !stopRequested)
			success = writeProfileSettings();
		
		if (success && !stopRequested && portConfigChanged)
			// New port configuration requires the device to be discovered again.
			success = discoverDevice();
		
		return success;
	}
	
	/**
	 * Asks the firmware updater to stop the update.
	 */
	public void stop() {
		stopRequested = true;
	}
	
	/**
	 * Returns the error message generated by the update process.
	 * 
	 * @return The error message generated by the update process.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Sets the base firmware to flash.
	 * 
	 * @param firmware The firmware to flash.
	 */
	public void setBaseFirmware(XBeeFirmware firmware) {
		this.baseFirmware = firmware;
	}
	
	/**
	 * Sets the extra settings to flash to the device.
	 * 
	 * @param extraSettings The extra settings to flash to the device.
	 */
	public void addExtraSettings(List extraSettings) {
		this.extraSettings = extraSettings;
	}
	
	/**
	 * Sets the number or retries of the programming operations (firmware,
	 * file system, and settings).
	 * 
	 * @param retries The number of retries.
	 */
	public void setRetries(int retries) {
		this.retryCount = retries;
	}
	
	/**
	 * Returns the XBee device being flashed.
	 * 
	 * @return The XBee device being flashed.
	 */
	public XBeeDevice getXBeeDevice() {
		return device;
	}

	/******************************************
	 * PRIVATE METHODS
	 ******************************************/
	/**
	 * Updates the firmware of the module.
	 * 
	 * @return True if the firmware was updated successfully, false otherwise.
	 */
	private boolean updateRadioFirmware() {
		beginMonitorTask("Updating XBee radio firmware...", 
				-1, false);
		
		boolean success = false;
		int retries = retryCount;
		// Check if the target version needs gating version flash.
		boolean canFlash = true;
		if (device != null) {
			String gatingVersion = firmware.getGatingVersion();
			// VERSION_COMP_GREAT means the gating version is above the device version, so the device
			// must first be brought up to the gating version.
			if (gatingVersion != null 
					&& VersionUtils.compareHexVersions(gatingVersion, device.getFirmwareVersion()) == VersionUtils.VERSION_COMP_GREAT)
				canFlash = false;
		}
		if (!canFlash) {
			// The device needs to be updated up to the gating level. Show error
			// message.
			errorMessage = String.format("Updating to version %s requires to " +
					"update to version %s first.", firmware.getFirmwareVersion(), 
					firmware.getGatingVersion());
			// Returns without throwError; the reason is left in errorMessage for getErrorMessage.
			return false;
		}
		if (stopRequested)
			return false;
		
		// Create the firmware updater to update the XBee module.
		firmwareUpdater = new FirmwareUpdater(device, port, firmware, 
				listener, false);
		
		// The modem version name is passed only when the firmware gives its modem version as a
		// regular expression.
		if(this.firmware.isModemVersionInRegexFormat() && this.profile.getModemVersionName() != null)
			firmwareUpdater.setModemVersionName(this.profile.getModemVersionName());
		
		// Initialize cellular firmware updater.
		if (isCellular) {
			cellularUpdater = new CellularModemFirmwareUpdater(firmware, 
					device, firmwareUpdater, listener);
			boolean cellularUpdateNeeded = false;
			beginMonitorSubTask("Getting cellular modem information.", true);
			try {
				// An exception leaves cellularUpdateNeeded false, so the radio firmware is still
				// flashed without any modem step.
				cellularUpdateNeeded = cellularUpdater.isUpdateRequired();
			} catch (FirmwareUpdateException e) {
				e.printStackTrace();
			}
			if (cellularUpdateNeeded) {
				if (!cellularUpdater.hasModemFiles() && baseFirmware != null) {
					// The cellular firmware does not contain the modem file but
					// there is a base firmware in the profile. Use that firmware
					// instead.
					CellularModemFirmwareUpdater baseCellUpdater =
							new CellularModemFirmwareUpdater(baseFirmware, device,
									firmwareUpdater, listener);
					
					// If it does not have modem files for this firmware it needs
					// to be downloaded.
					if (!baseCellUpdater.hasModemFiles() && !baseCellUpdater.fetchFirmware()) {
						errorMessage = baseCellUpdater.getError();
						throwError(errorMessage, true);
						return false;
					}
					// Install the base firmware.
					firmwareUpdater = new FirmwareUpdater(device, port, baseFirmware, 
							listener, false);
					
					if(this.profile.getModemVersionName() != null)
						firmwareUpdater.setModemVersionName(this.profile.getModemVersionName());
				}
				
				if (cellularUpdater.canUpdateUsb()) {
					// Set the USB direct association indication mode.
					cellularUpdater.setAssociationIndication(
							CellularAssociationIndication.DIRECT_USB_MODE, false);
				}
			}
		}
			
		while (!stopRequested && !success && retries > 0) {
			errorMessage = null;
			if (stopRequested)
				break;
			
			AppLogger.logDebug(String.format("[%s] Start firmware update.", 
					logPrefix), getClass());
				
			try {
				success = firmwareUpdater.updateLocalFirmware(true);
			} catch (Exception e) {
				success = false;
				AppLogger.logError(e.getMessage(), e, getClass());
				errorMessage = e.getMessage();
			}
			
			AppLogger.logDebug(String.format("[%s] Success FW update: %s.", 
					logPrefix, success), getClass());
			
			// Check if we should stop.
			if (stopRequested)
				break;
			
			// Do not retry if there is an error with the modem.
			if (!success && errorMessage != null && 
					(errorMessage.contains(
							"Could not program the cellular modem firmware.".replace(".", ""))
					|| errorMessage.contains(
							"Timeout waiting for modem USB ports.".replace(".", "")))) {
				break;
			}
			
			// The 5 second wait follows every attempt that has a modem file, including a
			// successful one.
			if (isCellular && cellularUpdater != null && cellularUpdater.getModemFile() != null) {
				// Fixed delay for the cellular modem.
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {}
			}
			
			// Re-try to flash again if not flashed correctly.
			if (!success) {
				// retryCount counts total attempts, not extra ones. With 1 there is a single
				// attempt; with 0 or less the loop never runs and false is returned with
				// errorMessage null.
				retries--;
				if (retries > 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {}
				}
			}
		}
		// After you are done with programming remember to exit command mode,
		// if the module still is open.
		exitCommandMode(device);
		
		// Log end of firmware update.
		AppLogger.logInfo(String.format("[%s] Finished programming process.", 
				logPrefix), getClass());
		return success;
	}
	
	/**
	 * Re-discovers the XBee device with the new settings of the profile.
	 * 
	 * @return True if the device was discovered, false otherwise.
	 */
	private boolean discoverDevice() {
		beginMonitorTask("Discovering XBee device...", -1, false);
		beginMonitorSubTask("", false);
		addLogText("- Re-discovering radio module... ");
		int retries = 3;
		// Start with null device.
		device = null;
		errorMessage = null;
		
		AppLogger.logDebug(String.format("[%s] Discovering XBee device...", 
				logPrefix), getClass());
		
		// Discovery stops after 3 attempts or 20 seconds, whichever comes first. The deadline is
		// checked only between attempts, so one slow attempt can run past it.
		long timeout = System.currentTimeMillis() + (20 * SECOND_MS);
		// Try to find the device in the given port 
		// (we need to explore all possible baud rates).
		while (!stopRequested && device == null && retries > 0 
				&& System.currentTimeMillis() < timeout) {
			try {
				// Try to discover node from this port.
				device = XBee.getXBeeDevice(port, baudRates, dataBits, 
						parity, stopBits, flowControl);
				// If no device answers at the fixed rates, the port is recovered and probed once
				// more with the recovered parameters. Only the first device found is kept.
				if (device == null) {
					// Could not discover the device in the current port.
					// Try to recover it.
					DeviceRecoverer recoverer = new DeviceRecoverer(port, listener);
					recoverer.recoverDevice();
					XBeeSerialPortParameters newParameters = 
							recoverer.getNewSerialPortParameters();
					// Try to discover node with the new serial parameters.
					XBeeDeviceDiscovery discoverer = 
							new XBeeDeviceDiscovery(port, 
									newParameters.baudrate, 
									newParameters.dataBits, 
									newParameters.parity, 
									newParameters.stopBits, 
									newParameters.flowControl, 
									false, 
									listener);
					
					List<XBeeDevice> devices = discoverer.discoverDevices();
					if (!devices.isEmpty())
						device = devices.get(0);
				}
			} catch (XBeeException e) {
				// The exception text is kept so the final error reports it instead of the generic
				// message. A later attempt that finds nothing leaves it in place.
				errorMessage = "Error opening the serial connection. > " + e.getMessage();
				AppLogger.logError(e.getMessage(), e, getClass());
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {}
			}
			// Count one retry.
			if (device == null) {
				retries--;
				if (retries > 0) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {}
				}
			}
		}
		
		// Before trying anything else, exit command mode, if the module was opened.
		exitCommandMode(device);
		
		// If we found the device, we are done.
		if (device != null) {
			AppLogger.logDebug(String.format("[%s] Device found!", logPrefix),
					getClass());
			addLogLine("[OK]");
			return true;
		}
		AppLogger.logError(String.format("[%s] Could not find any device.", logPrefix),
				getClass());
		if (errorMessage == null)
			errorMessage = "Could not find the XBee device.";
		throwError(errorMessage, true);
		return false;
	}


	/**
	 * Updates the file system of the module.
	 * 
	 * @return True if the file system was updated successfully, false otherwise.
	 */
	private boolean updateFileSystem() {
		// Add operation task to the monitor.
		beginMonitorTask("Updating XBee filesystem...", 
				-1, false);

		boolean success = false;
		int retries;
		retries = retryCount;
		while (!stopRequested && !success && retries > 0) {
			errorMessage = null;
			// The counter drops before the attempt, so retries <= 0 in the throwError calls is
			// true only on the last attempt.
			retries--;
			AppLogger.logInfo(String.format("[%s] Flash file system.", logPrefix),
					getClass());
			
			// Get the file system path.
			String fileSystemPath = profile.getAttachedFileSystemPath();
			// A profile with no attached file system path counts as success, and no retry follows.
			if (fileSystemPath == null) {
				success = true;
				break;
			}

			// Initialize and add the file system listener.
			fileSystemTransfer = new FileSystemTransfer(device, fileSystemPath, 
					profile.getFileSystemSecureFiles());
			fileSystemTransfer.addFileSystemListener(new IFileSystemListener() {
				// Progress arrives as a cumulative percent and the monitor takes increments. For
				// example, 30 then 55 adds 25 ticks.
				private int lastProgress = 0;
				@Override
				public void transferStarted(boolean uploading) {}

				@Override
				public void transferFinished() {}

				@Override
				public void transferFailed(String error) {
					// Failures cancel the transfer and store the error in the outer field, which
					// the outer code reads right after the call returns.
					fileSystemTransfer.cancelTransfer();
					errorMessage = error;
				}

				@Override
				public void updateProgress(int percent) {
					// After a stop, updates are dropped without moving lastProgress.
					if (stopRequested)
						return;
					monitorWorked(percent - lastProgress);
					lastProgress = percent;
				}

				@Override
				public void stateChanged(State currentState) {}

				@Override
				public boolean isCanceled() {
					return false;
				}

				@Override
				public void subTask(String name) {
					addLogText(String.format("\n  - %s ", name));
				}

				@Override
				public void formatStarted() {}

				@Override
				public void formatFinished() {}

				@Override
				public void formatFailed(String error) {
					fileSystemTransfer.cancelTransfer();
					errorMessage = error;
				}

				@Override
				public void updateFormatProgress(int percent) {}
			});

			if (!fileSystemTransfer.supportsFileSystem()) {
				errorMessage = fileSystemTransfer.getErrorMessage();
				throwError(errorMessage, true, retries <= 0);
				success = false;
			} else {
				boolean formatted = true;
				// Check if the file system should be formatted before flashing it.
				if (profile.shouldFormatFileSystem()) {
					AppLogger.logDebug(String.format("[%s] Formatting file system.", 
							logPrefix), getClass());
					beginMonitorSubTask("Formatting XBee filesystem...", false);
					addLogText("- Formatting XBee filesystem... ");
					// Format the file system.
					formatted = fileSystemTransfer.formatFileSystem();
					if (!formatted) {
						errorMessage = fileSystemTransfer.getErrorMessage();
						throwError(errorMessage, true, retries <= 0);
						success = false;
					} else
						addLogLine("[OK]");
				}
				
				if (formatted) {
					// Now flash the file system contents.
					AppLogger.logDebug(String.format("[%s] Flashing file system.", logPrefix),
							getClass());
					// The task restarts with 100 ticks so that the percent increments add up to
					// 100.
					beginMonitorTask("Updating XBee filesystem...", 100, false);
					addLogText("- Flashing XBee filesystem... ");
					success = fileSystemTransfer.transferFileSystem();
					if (!success) {
						errorMessage = fileSystemTransfer.getErrorMessage();
						throwError(errorMessage, true, retries <= 0);
						success = false;
					} else
						addLogLine("[OK]");
				}
			}
			
			// Waits only when another attempt will follow.
			if (!success && retries > 0) {
				// Add delay before retrying.
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {}
			}
		}
		// After you are done with programming remember to exit command mode,
		// if the module still is open.
		exitCommandMode(device);
		return success;
	}
	
	/**
	 * Writes the settings of the profile into the module.
	 * 
	 * @return True if settings were flashed successfully, false otherwise.
	 */
	private boolean writeProfileSettings() {
		// If there are no settings to flash and the profile should 
		// not be reset do not flash anything.
		if (profile.getATSettings().isEmpty() 
				&& (extraSettings == null || extraSettings.isEmpty())
				&& !profile.shouldResetSettings())
			return true;
		
		beginMonitorTask("Writing profile settings...", -1, false);
		
		boolean success = false;
		int retries;
		retries = retryCount;
		while (!stopRequested && !success && retries > 0) {
			errorMessage = null;
			retries--;
			
			// Using the AT profile of the XBee Profile provided to write all its
			// settings to the local device.
			success = writeSettings(retries);
			// Waits only when another attempt will follow.
			if (!success && retries > 0) {
				// Add delay before retrying.
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {}
			}
		}
		
		return success;
	}

	/**
	 * Writes the profile settings to the XBee device.
	 * 
	 * @param remainingRetries The number of remaining retries.
	 * 
	 * @return {@code true} if the settings have been written with no problems,
	 *         {@code false} otherwise.
	 */
	private boolean writeSettings(int remainingRetries) {
		AppLogger.logInfo(String.format("[%s] Load profile settings.", logPrefix), getClass());
		addLogText("- Writing profile settings... ");

		// Initialize the profile AT settings array, so we don't revise
		// the original array.
		ArrayList<AbstractXBeeSetting> atSettings = 
				new ArrayList<AbstractXBeeSetting>();
		try {
			atSettings.addAll(XBeeProfile.getATSettingsFromProfile(
					profile, firmware));
		} catch (ParsingException e) {
			// Could not process the custom profile AT settings.
			AppLogger.logError(e.getMessage(), e, getClass());
			errorMessage = e.getMessage();
			throwError(errorMessage, true, remainingRetries <= 0);
			return false;
		}
		
		// If there are any extra settings, program them as well.
		if (extraSettings != null && !extraSettings.isEmpty())
			atSettings.addAll(extraSettings);
		
		try {
			if (stopRequested)
				return false;
			
			// Reset the profile before loading the settings and if 
			// specified in the profile.
			if (profile.shouldResetSettings()) {
				AppLogger.logDebug(String.format("[%s] Restoring defaults (RE).", 
						logPrefix), getClass());
				// RE is inserted at index 0 so defaults are restored before the profile values are
				// written. Placed later, it would wipe the settings written before it.
				XBeeSettingNoControl restoreDefaults = new XBeeSettingNoControl("RE", "", 
						"", "", null, null);
				restoreDefaults.setCurrentValue(" ");
				atSettings.add(0, restoreDefaults);
			}
			
			// Check if port configuration settings have changed.
			for (AbstractXBeeSetting setting : atSettings) {
				// Port settings, AP or RE can change how the serial link answers. The match
				// ignores case, and a hit makes applyProfile rediscover the device afterwards.
				if (XBeeConfiguration.PORT_CONFIG_COMMANDS.contains(setting.getATCommand().toUpperCase())
						|| setting.getATCommand().equalsIgnoreCase("AP")
						|| setting.getATCommand().equalsIgnoreCase("RE")) {
					portConfigChanged = true;
					break;
				}
			}
			
			// Add operation task to the monitor.
			beginMonitorTask("Writing profile settings...", 
					XBeeConfiguration.calculateSettingsTicks(device, atSettings, false),
					false);
			
			AppLogger.logDebug(String.format("[%s] Writting settings.", logPrefix), 
					getClass());
			// A null result means every setting was written.
			errorMessage = XBeeConfiguration.writeSettings(device, atSettings, listener);
			if (errorMessage != null) {
				// Could not load some of the settings.
				throwError(errorMessage, true, remainingRetries <= 0);
				return false;
			}

		} catch (Exception e) {
			// Error loading the settings.
			AppLogger.logError(e.getMessage(), e, getClass());
			errorMessage = e.getMessage();
			throwError(e.getMessage(), true, remainingRetries <= 0);
			return false;
		}
		
		addLogLine("[OK]");
		return true;
	}
	
	/**
	 * Forces the given device to exit command mode.
	 * 
	 * @param xbeeDevice XBee device.
	 */
	private static void exitCommandMode(XBeeDevice xbeeDevice) {
		// A null device has no connection, so there is nothing to exit.
		if (xbeeDevice == null)
			return;

		boolean commandModeExited = false;
		int retries = 3;
		// Up to 3 attempts. Every connectDevice is paired with a disconnectDevice in finally, even
		// when the write fails.
		while (!commandModeExited && retries > 0) {
			try {
				// Register connection from tool.
				XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, 
						"PROFILE_UPDATE_FORCE_EXIT");
				
				// Send the exit command mode command.
				xbeeDevice.getOutputStream().write("ATCN\r".getBytes());
				Thread.sleep(XBee.getGuardTime());
				commandModeExited = true;
			} catch (IOException | InterruptedException | XBeeException e) {
				AppLogger.logError("Error exiting command mode", e, ProfileUpdater.class);
				// Give enough time to the device to recover.
				try {
					Thread.sleep(500);
				} catch (InterruptedException e1) {}
			} finally {
				// Unregister connection from tool.
				XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, 
						"PROFILE_UPDATE_FORCE_EXIT");
			}
			retries--;
		}
	}
}
