package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xbee.models.CellularFWUpdateStatus;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.packet.cellular.CellularFWUpdatePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.ftp.utils.FTPUtils;
import com.pelviza.xctung.ftp.utils.FileUtils;
import com.pelviza.xctung.ftp.utils.ZipUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;
import com.pelviza.xctung.xbee.operations.modem.CellularBinUpdate;
import com.pelviza.xctung.xbee.operations.modem.CellularDofUpdate;
import com.pelviza.xctung.xbee.operations.modem.CellularExeUpdate;
import com.pelviza.xctung.xbee.operations.modem.CellularUsfUpdate;
import com.pelviza.xctung.xbee.operations.firmware.FirmwareOperation;
import com.pelviza.xctung.xbee.utils.VersionUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPFile;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;

public final class CellularModemFirmwareUpdater {

private static final File firmwareDirectory = new File(System.getProperty("java.io.tmpdir"), "xctung/modem_fw");
	
	private String errorMessage;
	private String modemVersion;
	
	// Progress: download (5%), install (95%).
	private static double downloadProgressWeight = 5;
	private static double installProgressWeight = 95;
	
	XBeeDevice device;
	private XBeeFirmware firmware;
	private FirmwareUpdater updater;
	
	private FtpConnectionManager ftpManager;
	
	private ModemUpdateMethod connectionType;
	
	private IOperationProgressListener operationListener;
	private IFTPProgressListener ftpProgressListener;
	
	private IPreferencesListener preferencesListener;
	
	// Response monitoring.
	Object responseLock = new Object();
	boolean responseReceived = false;
	CellularFWUpdateStatus updateStatus;
	
	private boolean cancelled = false;
	
	private boolean forceUpdate = false;
	
	private XBeePacketReceiveListener packetListener;
	
	int responsePacketId = -1;
	int currentBlock = -1;
	
	public CellularModemFirmwareUpdater(XBeeFirmware firmware, XBeeDevice device, FirmwareUpdater updater, IOperationProgressListener operationListener) 
	{
		this(firmware, device, updater, operationListener, false);
	}
	
	public CellularModemFirmwareUpdater(XBeeFirmware firmware, XBeeDevice device, FirmwareUpdater updater, IOperationProgressListener operationListener, boolean forceUpdate) 
	{
		this.connectionType = ModemUpdateMethod.USB;
		this.packetListener = new FwUpdateResponseListener(this);
		
		this.firmware = firmware;
		this.device = device;
		this.updater = updater;
		this.operationListener = operationListener;
		this.forceUpdate = forceUpdate;
		this.ftpManager = XBeeAddon.getFtpConnectionManager();
		this.preferencesListener = XBeeAddon.getPreferencesListener();
		
		// Setup firmware progress listener
		this.ftpProgressListener = new FirmwareFtpProgressListener(this, operationListener);
		ftpManager.addFwConnection(firmware);
		
		if (operationListener != null) {
			// Register GUI listener
			ftpManager.setFtpCallback(ftpManager.getFwConnection(firmware), ftpProgressListener, installProgressWeight);	
		}
	}
	
	/**
	 * Returns whether or not the modem firmware needs to be updated or not.
	 * 
	 * @return <code>true</code> if the modem firmware must be updated, <code>false</code> otherwise.
	 */
	public final boolean isUpdateRequired() throws FirmwareUpdateException
	{
		if (!canUpdateViaUsb(firmware, false) && !isUpdateAllowed(device, firmware)) {
			updater.addLogLine("[OK]");
			return false;
		}
		
		// If update is forced return true
		boolean update_forced = forceUpdate;
		if (!update_forced) {
			String[] args = Platform.getCommandLineArgs();
			for (String arg : args) {
				if (arg.startsWith("-forceModemUpdate")) {
					update_forced = true;
				    break;
				}
			}
		}
		
		if (update_forced) {
			updater.addLogLine("[OK]");
			return true;
		}
		
		// Check the modem version. 
		boolean firstIteration = true;
		String modemVersion;
		CellularAssociationIndication currentAssocInd = null;
		if (!(modemVersion = readModemVersion()).isEmpty()) {
			updater.addLogLine("[OK]");
		} else {
			updater.addLogLine("");
			long init = System.currentTimeMillis();
			long totalWaitTime = preferencesListener != null ? preferencesListener.getModemInitTimePreference() : XBeeAddon.DEFAULT_PREF_MODEM_INIT_TIMEOUT;
			
			// Wait for the added modem time to return a modem version.
			while ((System.currentTimeMillis() - init) < totalWaitTime) {
				try {
					CellularAssociationIndication assocInd = CellularAssociationIndication.get(Integer.parseInt(XBeeConfiguration.readParameter(device, "AI", operationListener), 16));
					
					if (assocInd == CellularAssociationIndication.MISSING_CORRUPT) {
						updater.addLogLine("        Cellular modem firmware update required (AI=24).");
						return true;
					}
					
					if (assocInd == CellularAssociationIndication.AIRPLANE_MODE || assocInd == CellularAssociationIndication.DIRECT_USB_MODE || assocInd == CellularAssociationIndication.BYPASS_MODE) {
						currentAssocInd = assocInd;
						if (!setAssociationIndication(assocInd, false))
							return true;
						init = System.currentTimeMillis();
						totalWaitTime = preferencesListener != null ? preferencesListener.getModemInitTimePreference() : XBeeAddon.DEFAULT_PREF_MODEM_INIT_TIMEOUT;
					} else {
						// Wait ...
						if (firstIteration) {
							updater.addLogLine("        Waiting for cellular modem initialization...");
							firstIteration = false;
						}
						if (!(modemVersion = readModemVersion()).isEmpty())
							break;
					}
				} catch (Exception e) {
				}
				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {} // Do nothing
			}
			
			if (modemVersion.isEmpty() && (modemVersion = readModemVersion()).isEmpty()) {
				updater.addLogLine("        Could not read cellular modem version.");
				throw new FirmwareUpdateException("Could not read cellular modem version.");
			}
			
			if (currentAssocInd != null) {
				setAssociationIndication(currentAssocInd, true);
			}
		}
		 
		updater.addLogLine("        " + String.format("Cellular modem firmware version: %s", modemVersion));

		if (firmware.getModemVersion() != null) {
			// If modem version is in regular expression format.
			if (firmware.isModemVersionInRegexFormat() && !Pattern.compile(firmware.getModemVersion()).matcher(modemVersion).matches())
				return true;
		
			// If modem version is in plain format.
			if (!firmware.isModemVersionInRegexFormat() && !modemVersion.toLowerCase().contains(firmware.getModemVersion().toLowerCase()))
				return true;
			
			if (updater.getModemVersionName() != null && !updater.getModemVersionName().equals(modemVersion))
				return true;
		}
		
		return false;
	}
	
	private static boolean canUpdateViaUsb (XBeeFirmware firmware, boolean multipleFile)
	{
		return firmware.supportsUsbModemUpdate() && (!multipleFile || XBeeAddon.isWindows());
	}
	
	private static boolean isUpdateAllowed (XBeeDevice device, XBeeFirmware firmware)
	{
		if (firmware.supportsPackagedUpdate())
			return true;
		
		if (firmware.getModemVersion() != null) {
			HardwareVersionEnum hv = resolveHardwareVersion(device, firmware);
			if (hv == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON) {
				// Check if update is allowed on the module.
				long minAllowedVersion = Long.parseLong("1009", 16);
				long fwVersion = Long.parseLong(firmware.getFirmwareVersion(), 16);
				if (device == null) {
					return fwVersion >= minAllowedVersion;
				} else {
					long modVersion = Long.parseLong(device.getFirmwareVersion(), 16);
					boolean isModuleNewer = isFirmwareOlder(device, firmware);
					// If module is newer, check if the module is already the updated version.
					if (isModuleNewer && modVersion < minAllowedVersion)
						return false;
					// If XCTU is newer, check if the new FW is already the updated version (in case user 
					// is going to an older FW to be able to downgrade to the updated version).
					if (!isModuleNewer && fwVersion < minAllowedVersion)
						return false;
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns whether or not the modem firmware can be updated using the USB port.
	 * 
	 * @return <code>true</code> if the modem firmware can be updated using the USB port, <code>false</code> otherwise.
	 */
	public final boolean canUpdateUsb() 
	{
		return canUpdateViaUsb(firmware, true);
	}
	
	/**
	 * Returns whether or not the modem firmware can be updated using the modem.
	 * 
	 * @return <code>true</code> if the modem firmware can be updated, <code>false</code> otherwise.
	 */
	public final boolean canUpdateModem(boolean multipleFile) 
	{
		return canUpdateViaUsb(firmware, false);
	}
	
	/**
	 * Checks whether the update is supported or not and returns with a boolean.
	 * 
	 * @return True if the modem update is supported, false otherwise.
	 */
	public final boolean isUpdateSupported() 
	{	
		return isUpdateAllowed(device, firmware);				
	}
	
	/**
	 * Checks whether the update is downgrade or not and returns with a boolean
	 * 
	 * @return True if the firmware update is a downgrade, false otherwise.
	 */
	public final boolean isDowngrade() 
	{				
		return isFirmwareOlder(device, firmware);
	}
	
	private static boolean isFirmwareOlder (XBeeDevice device, XBeeFirmware firmware) {
		// Check if firmware version to be updated is older than the current firmware version.
		long currentVersion = Long.parseLong(device.getFirmwareVersion(), 16);
		long versionToUpdateTo = Long.parseLong(firmware.getFirmwareVersion(),16);
		if (versionToUpdateTo < currentVersion) 
			return true;
		return false;
	}
	
	/**
	 * Returns the modem version of the device.
	 * @return The modem version
	 */
	public final String readModemVersion()
	{
		modemVersion = "";
		try {
			modemVersion = XBeeConfiguration.readParameter(device, "MV", operationListener);
			if (device.getMode() == XBeeMode.API || device.getMode() == XBeeMode.API_ESCAPE)
				modemVersion = new String(com.pelviza.xbee.utils.HexUtils.hexStringToByteArray(modemVersion));
		} catch (Exception e) {
			return "";
		}
		return modemVersion;
	}
	
	/**
	 * Sets the given Association Indication
	 */
	public final boolean setAssociationIndication(CellularAssociationIndication assocInd, boolean set) {
		if (device == null)
			return false;
		
		ArrayList<ATCommand> atCommands = new ArrayList<ATCommand>();
		switch (assocInd) {
		case AIRPLANE_MODE:
			ATCommand airplaneCmd = new ATCommand("AM", set ? "1" : "0");
			atCommands.add(airplaneCmd);
			break;
		case DIRECT_USB_MODE:
			ATCommand p1Cmd = new ATCommand("P1", set ? "7" : "0");
			atCommands.add(p1Cmd);
			HardwareVersionEnum hv = getHardwareVersion();
			if (hv == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT || hv == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT
					|| hv == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL || hv == HardwareVersionEnum.CELLULAR_3_CAT1_NA
					|| hv == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER || hv == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL
					|| hv == HardwareVersionEnum.CELLULAR_3_CAT4_NA) {
				String currentDOValue = null;
				try {
					// If DO value could be read, add that value to current DO setting.
					currentDOValue = XBeeConfiguration.readParameter(device, "DO", operationListener);
					byte currentDOByte = (byte) Integer.parseInt(currentDOValue, 16);
					if (set)
						currentDOByte = (byte) (currentDOByte | 0x04); // Set bit 2
					else
						currentDOByte = (byte) (currentDOByte & ~0x04); // Clear bit 2
					currentDOValue = HexUtils.byteToHexString(currentDOByte);
				} catch(Exception e) {
				}
				ATCommand doCmd = new ATCommand("DO", currentDOValue == null ? set ? "5" : "1" : currentDOValue);
				atCommands.add(doCmd);
			}
			break;
		case BYPASS_MODE:
			ATCommand bypassCmd = new ATCommand("AP", String.valueOf(set ? XBeeMode.BYPASS.getID() : XBeeMode.AT.getID()));
			atCommands.add(bypassCmd);
			break;
		}
		
		try {
			for (ATCommand cmd : atCommands) {
				XBeeConfiguration.setParameter(device, cmd.getCommand(), cmd.getParameterString(), operationListener);
			}
			XBeeConfiguration.setParameter(device, "WR", null, operationListener);
		} catch (Exception e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if the modem files are available in the filesystem.
	 * 
	 * @return <code>false</code> if there are not available modem files, 
	 *         <code>true</code> otherwise.
	 */
	public final boolean hasModemFiles() {
		List<File> modemFiles = new ArrayList<File>();
		for (ModemUpdateMethod updateMethod : ModemUpdateMethod.values()) {
			File modemFile = findModemFile(updateMethod);
			if (modemFile != null)
				modemFiles.add(modemFile);
		}
		
		if (modemFiles.isEmpty())
			return false;
		else
			return true;
	}
	
	private String resolveModemBaseName() {
		if (firmware.getModemURL() != null)
			return firmware.getModemURL().substring(firmware.getModemURL().lastIndexOf("/") + 1);
		
		if (firmware.isModemVersionInRegexFormat()) {
			if (updater != null && updater.getModemVersionName() != null)
				return updater.getModemVersionName();
			// Given firmware modem version in regex format, look for a file matching one of the
			// available modem versions.
			String[] validModemVersions = XBeeAddon.getAvailableModemVersions(firmware, device);
			// Check that modem file exists in the .def xml directory.
			File deviceDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
			for (File file : FileUtils.listFiles(deviceDir, null)) {
				if (!file.isDirectory() && file.getParent().equals(deviceDir.getPath()) && file.getName().contains(".")) {
					String modemFileName = file.getName();
					// Remove file prefix if any.
					if (modemFileName.startsWith("fw_"))
						modemFileName = modemFileName.substring(3);
					// Remove file extension
					modemFileName = modemFileName.substring(0, modemFileName.lastIndexOf("."));
					for (String validModemVersion : validModemVersions) {
						if (validModemVersion.equals(modemFileName))
							return modemFileName;
					}
				}
			}
			// File not found in .def xml directory, check in the FTP.
			for (String validModemVersion : validModemVersions) {
				FTPFile modemFileFTP = ftpManager.getFileByName(firmware, validModemVersion, ftpManager.getRootPath(firmware), true);
				if (modemFileFTP != null) {
					// File found.
					return (FTPUtils.getNameWithoutExtension(modemFileFTP.getName()));
				}
			}
			return null;
		}
		return firmware.getModemVersion();
	}
	
	/**
	 * Gets the modem file that corresponds to the selected <code>firmware</code>.</p>
	 * 
	 * @return <code>null</code> if there is not a modem file that corresponds to 
	 *         the selected <code>firmware</code>. Otherwise, the modem file.
	 */
	public final File getModemFile() {
		return findModemFile(connectionType);
	}
	
	/**
	 * Gets the modem file that corresponds to the selected <code>firmware</code> and<br>
	 * <code>method</code>.
	 * 
	 * @param method the method for update the modem (USB or FOAT).
	 * 
	 * @return <code>null</code> if there is not a modem file that corresponds to 
	 *         the selected <code>firmware</code> and <code>method</code>. Otherwise,<br>
	 *         the modem file.
	 */
	private File findModemFile(ModemUpdateMethod method) {
		/*
		 * The modem file must be inside the directory that contains the firmware definition file.
		 */
		File deviceDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
		
		/*
		 * Gets the modem file name, which corresponds to the read <code>firmware</code> and <code>method</code>.
		 */
		String modemFileName = getRemoteFileName(method);
		if (modemFileName == null)
			return null;
		
		// Check if the file exists in the .def directory.
		File file = new File(deviceDir, modemFileName);
		if (file.exists())
			return file;
		return null;
	}
	
	/**
	 * This method tries to stablish a valid FTP connection.
	 * 
	 * @return boolean indicating the result of the connection.
	 */
	private boolean connectFtp()
	{
	
		errorMessage = null;
		try {
			String ftpServer = ftpManager.getFTPServer(firmware);
			
			updater.beginMonitorSubTask(String.format("Connecting to FTP server '%s:%s'.", ftpServer, ftpManager.getConnectionPort()), true);
			String error = ftpManager.connect(firmware);
			if (error != null) {
				setError(error);
			}
		} finally {
			updater.monitorWorked((int)downloadProgressWeight);
		}
		
		if (errorMessage != null) {
			return false;
		}
		
		updater.addLogLine(" [OK]");
		
		return true;
	}
	
	/**
	 * Downloads the modem firmware.</p>
	 * 
	 * @return <code>true</code> if and only if modem firmware is downloaded successfully,<br>
	 *         <code>false</code> otherwise.
	 */
	public final boolean fetchFirmware() 
	{
		boolean ret = false;
		FileUtils.delete(firmwareDirectory);
		
		errorMessage = null;
		
		updater.beginMonitorTask("Downloading cellular modem firmware...", 100, false);
		if (firmware.getModemURL() != null && (firmware.getModemURL().startsWith("http://") || firmware.getModemURL().startsWith("https://"))) {
			ret = downloadFromUrl();
		} else {
			ret = downloadFromFtp();
		}
		// Clean up
		FileUtils.delete(firmwareDirectory);
		return ret;
	}
	
	private boolean downloadFromUrl() {
		String fileUrlStr = firmware.getModemURL();
		InputStream in = null;
		
		XBeeAddon.debugPrint("Downloading file '" + fileUrlStr + "' in '" + firmwareDirectory + "' directory...");
		updater.beginMonitorSubTask(String.format("Downloading file '%s'.", fileUrlStr), true);
		try {
			URL url = new URL(fileUrlStr);
			in = url.openStream();
			firmwareDirectory.mkdirs();

			File file = new File(firmwareDirectory, fileUrlStr.substring(fileUrlStr.lastIndexOf("/")));
			Files.copy(in, Paths.get(file.getAbsolutePath()), StandardCopyOption.REPLACE_EXISTING);
			updater.addLogLine(" [OK]");
			
			if (unzipIfNeeded(file) && moveFirmwareFiles())
				return true;
			else
				return false;
			
		} catch (IOException e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			setError(String.format("Error downloading cellular modem firmware: %s", e.getMessage()));
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Do nothing
				}
			}
		}
	}
	
	private boolean downloadFromFtp() {
		try {
			if (connectFtp()) {
				File file;
				// Parse Firmware Contents.
				ftpManager.readFtpContents(firmware);
				
				// Find and Set correct Path for Firmware to Download
				String path = ftpManager.getRootPath(firmware);
	
				String fileName = resolveModemBaseName();
				if (fileName == null)
					throw new FileNotFoundException(String.format("Remote file '%s' does not exist.", path + "/" + fileName));
	
				String remotePath = ftpManager.getPathByName(firmware, fileName, path, false);					
				if (remotePath == null)
					throw new FileNotFoundException(String.format("Remote file '%s' does not exist.", path + "/" + fileName));
					
	
				updater.beginMonitorSubTask(String.format("Downloading file '%s'.", remotePath), true);
				file = ftpManager.downloadFile(firmware, remotePath);
	
				updater.monitorWorked((int)(downloadProgressWeight + installProgressWeight));
				
				updater.addLogLine(" [OK]");
				
				if (unzipIfNeeded(file) && moveFirmwareFiles())
					return true;
				else
					return false;
			} else {
				// The only possible error here is a failed FTP connection.
				// No need to print an error because connectFtp() already did it.
				return false;
			}
		// Process any possible exceptions
		} catch (IOException e) {			
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			
			if (e instanceof FileNotFoundException) {
				setError(e.getMessage());
				return false;
			}
			
			if (e instanceof SocketTimeoutException) {
				String exceptionMessage = "Timeout while connecting to the server.\n" +
					"The following system properties can be used to adjust the connect and read timeouts (in ms):\n" +
					"   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n" +
					"   com.pelviza.xctung.fw.readTimeout=<default:60000>\n";
				setError(String.format("Error downloading cellular modem firmware: %s", exceptionMessage));
				return false;
			}
			
			setError(String.format("Error downloading cellular modem firmware: %s", e.getMessage()));
			return false;
		} finally {
			ftpManager.disconnect(firmware);
		}
	}
	
	private boolean unzipIfNeeded(File file) {
		if (file.getName().toLowerCase().endsWith(".zip")) {
			XBeeAddon.debugPrint("Unzipping file '" + file.getPath() + "' in '" + firmwareDirectory + "' directory...");
			updater.beginMonitorSubTask("Unzipping cellular modem firmware file.", true);
		
			ArrayList<?> extractedFiles = ZipUtils.unZip(file, file.getParentFile());
			if (extractedFiles == null) {
				setError(String.format("Error decompressing cellular modem firmware: %s", file.getAbsolutePath()));
				return false;
			}
			updater.addLogLine(" [OK]");	
		}
		return true;
	}
	
	private boolean moveFirmwareFiles() {
		File deviceDir;
		// Move the resulting files to the right folder
		for (File sourceFile : FileUtils.listFiles(firmwareDirectory, null)) {
			if (!sourceFile.isFile())
				continue;
			int ext = sourceFile.getName().lastIndexOf('.');
			if (ext >= 0) {
				String extension = sourceFile.getName().substring(ext);
				if (extension.equalsIgnoreCase(".zip") || extension.equalsIgnoreCase(".txt"))
					continue;
			}
			
			deviceDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
			
			File file = new File(deviceDir, sourceFile.getName());
			
			file.getParentFile().mkdirs();
			XBeeAddon.debugPrint(String.format("Moving file '%s' to '%s'", sourceFile.getPath(), file.getPath()));
			updater.beginMonitorSubTask(String.format("Installing cellular modem firmware in '%s'.", file.getPath()), true);

			try {
				Files.move(sourceFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} catch (IOException e) {
				if (XBeeAddon.isDebugging())
					e.printStackTrace();

				setError(String.format("Error moving cellular modem firmware to '%s'", file.getPath()));
				return false;
			}

			updater.addLogLine(" [OK]");
		}
		return true;
	}
	
	/**
	 * Transfers modem firmware.</p>
	 * 
	 * The bootloader file, if any, is transferred first and then the modem firmware file,<br>
	 * both using the selected connection type.
	 * 
	 * @return <code>true</code> if and only if modem firmware is transferred successfully, <code>false</code> 
	 * 		   otherwise.
	 */
	public final boolean transferFirmware() 
	{
		// Find if there is an existing bootloader file.
		File deviceDir = new File(firmware.getDefinitionFileLocation()).getParentFile();
		String bootloaderName = buildFileName(connectionType);
		if (bootloaderName != null)
			bootloaderName = "bl_" + bootloaderName;
		File bootloader = bootloaderName != null && new File(deviceDir, bootloaderName).exists() ? new File(deviceDir, bootloaderName) : null;
		if (bootloader != null) {
			updater.addLogText("- Transferring cellular modem bootloader... ");
			updater.printTransferHeader();
			if (!transferFile(bootloader)) {
				updater.throwError(errorMessage, false);
				return false;
			}
			// Give it a sec
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}
		// Transfer modem firmware
		File firmwareFile = getModemFile();
		if (firmwareFile == null) {
			errorMessage = String.format("Error getting the file name of the cellular modem firmware file.");
			return false;
		}
		
		updater.addLogText("- Transferring cellular modem firmware... ");
		updater.printTransferHeader();
		
		if (!transferFile(firmwareFile)) {
			updater.throwError(errorMessage, false);
			return false;
		}
		
		// Reset modem if using USB method
		if (connectionType == ModemUpdateMethod.USB)
			resetModem();
		
		return true;
	}
	
	/**
	 * Transfer the given firmware file to the modem.
	 * 
	 * @param firmwareFile The firmware file to transfer.
	 * @return <code>true</code> if the transfer operation was successfull, <code>false</code> otherwise.
	 */
	private boolean transferFile(File firmwareFile) {
		switch(connectionType) {
		case FOAT:
			return transferOverApi(firmwareFile);
		case USB:
			return runModemOperation(firmwareFile);
		}
		return false;
	}
	
	private boolean transferOverApi(File firmwareFile) {
		errorMessage = null;
		// This operation can only be executed if the device is in API or API Escape mode
		if (device.getMode() != XBeeMode.API && device.getMode() != XBeeMode.API_ESCAPE) {
			errorMessage = "Cellular modem firmware update can be only executed if the device is in API or API Escape operating modes.";
			return false;
		}
		updater.beginMonitorTask("Updating cellular modem firmware...", IProgressMonitor.UNKNOWN, false);
		
		int packetType = 1;
		BufferedInputStream in = null;
		int bytesRead;
		long fileLength = firmwareFile.length();
		int blockNumber = 0;
		int numBlocks = (int)((fileLength + 1023) / 1024);
		long totalBytes = 0;
		int percent = 0;
		int progress = 0;
		
		updater.beginMonitorTask("Updating cellular modem firmware...", numBlocks, false);
		try {
			in = new BufferedInputStream(new FileInputStream(firmwareFile));
			
			// Send file blocks of 1 KB.
			while (totalBytes < fileLength) {
				
				if (updater.isStopped()) {
					// User has stopped the operation.
					return false;
				}
				
				// Fill a new block with 0xFF.
				byte[] buffer = new byte[1024];
				for (int i = 0; i < 1024; i++)
					buffer[i] = (byte)0xFF;
				
				bytesRead = in.read(buffer, 0, 1024);
				totalBytes += bytesRead;
				// Trim the block to the read length.
				if (bytesRead < 1024)
					buffer = Arrays.copyOf(buffer, bytesRead);
				
				// First block is always of type 1.
				if (blockNumber > 0)
					packetType = 0;
				
				percent = ((blockNumber + 1) * 100) / numBlocks;
				
				// Print temporal percent info.
				updater.beginMonitorSubTask(String.format("Programming cellular modem:    %s%%", percent), false);
				
				if (!sendBlock(blockNumber & 0xFF, packetType, buffer)) {
					sendCancelBlock(blockNumber & 0xFF);
					return false;
				}
				
				updater.monitorWorked(1);
				
				progress = updater.printTransferProgress(progress, percent, blockNumber);
				
				blockNumber += 1;
			}
			
			// All packets successfully sent and transferred. Send footer block (type 2).
			if (!sendBlock(blockNumber & 0xFF, 2, new byte[0])) {
				sendCancelBlock(blockNumber & 0xFF);
				return false;
			}
		} catch (FileNotFoundException e) {
			updater.addLogLine(" [ERROR]");
			setError(String.format("Firmware file '%s' does not exist.", firmwareFile.toString()));
			return false;
		} catch (IOException e) {
			updater.addLogLine(" [ERROR]");
			setError(String.format("Cannot read file input stream.", firmwareFile.toString()));
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					// Do nothing.
				}
			}
		}
		updater.addLogLine(" [OK]");
		return true;
	}
	
	/**
	 * Execute the modem operation that corresponds to the modem hardware version.
	 * 
	 * @param firmwareFile The firmware file to transfer.
	 * @return <code>true</code> if the transfer operation was successfull, <code>false</code> otherwise.
	 */
	private boolean runModemOperation(File firmwareFile) {
		errorMessage = null;
		
		FirmwareOperation operation = null;
		
		HardwareVersionEnum hv = getHardwareVersion();
		switch(hv) {
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_3_CAT1_LTE_VERIZON:
			operation = new CellularBinUpdate(updater, this);
			break;
		case CELLULAR_3_LTE_M_ATT:
			operation = new CellularDofUpdate(updater, this);
			break;
		case CELLULAR_3_LTE_M_TELIT:
		case CELLULAR_3_LTE_M_LOW_POWER:
			operation = new CellularExeUpdate(updater, this);
			break;
		case CELLULAR_3_CAT1_GLOBAL:
		case CELLULAR_3_CAT1_NA:
		case CELLULAR_3_CAT4_GLOBAL:
		case CELLULAR_3_CAT4_NA:
			operation = new CellularUsfUpdate(updater, this);
			break;
		}
		
		if (cancelled) 
			return false;
		
		if (operation != null && !operation.transfer(firmwareFile)) {
			errorMessage = operation.getErrorMessage();
			return false;
		}
		updater.addLogLine(" [OK]");
		return true;
	}
	
	private boolean sendBlock(int blockNumber, int packetType, byte[] data) {
		return sendBlockWithRetries(blockNumber, packetType, data, 2);
	}
	
	/**
	 * Sends a cancel block (type 4) with a single attempt, keeping the error of the block that
	 * failed.
	 */
	private void sendCancelBlock(int blockNumber) {
		String blockError = errorMessage;
		sendBlockWithRetries(blockNumber, 4, new byte[0], 1);
		errorMessage = blockError;
	}
	
	private boolean sendBlockWithRetries(int blockNumber, int packetType, byte[] data, int retries) {
		
		CellularFWUpdateStatus status = null;
		
		updateStatus = null;
		responsePacketId = -1;
		responseReceived = false;
		currentBlock = blockNumber;
		
		while (retries > 0 && !responseReceived) {
			// Send the firmware.
			CellularFWUpdatePacket packet = new CellularFWUpdatePacket(blockNumber, 0, packetType, data);
			// Register the response listener.
			device.addPacketReceiveListener(packetListener);
			try {
				device.sendXBeePacketAsync(packet);
			} catch (InvalidModeException | XBeeException e) {
				device.removePacketReceiveListener(packetListener);
				errorMessage = String.format("Error sending firmware block #%s: %s", blockNumber, e.getMessage());
				return false;
			}
			
			status = waitForResponse();
			retries -= 1;
		}
		
		if (!responseReceived) {
			errorMessage = String.format("Timeout waiting for firmware update response for block #%s.", blockNumber);
			return false;
		}
		if (status == null) {
			errorMessage = "Invalid firmware update response status.";
			return false;
		}
		if (status != CellularFWUpdateStatus.SUCCESS) {
			errorMessage = String.format("Response status error for block #%s: %s", blockNumber, status.getDescription());
			return false;
		}
		return true;
	}
	
 	private CellularFWUpdateStatus waitForResponse() {
 		if (responseReceived) {
			device.removePacketReceiveListener(packetListener);
			return updateStatus;
 		}
 		
		synchronized(responseLock) {
			try {
				// Checked under the lock, so a response that came after the check above still wakes this wait.
				if (!responseReceived)
					responseLock.wait(preferencesListener != null ? preferencesListener.getModemFWUpdateTimeoutPreference() : XBeeAddon.DEFAULT_PREF_MODEM_FW_UPDATE_TIMEOUT);
			} catch (InterruptedException e) {
				// Do nothing
			}
		}    	
		device.removePacketReceiveListener(packetListener);
		return updateStatus;
	}
	
	private void setError(String errorMsg) {
		this.errorMessage = errorMsg;
		if (errorMessage != null && errorMessage.length() > 0) {
			XBeeAddon.debugPrint(errorMessage);
		}
	}
	
	public final String getError() {
		return errorMessage;
	}
	
	private String getRemoteFileName(ModemUpdateMethod method) {
		String modemFileName = buildFileName(method);
		if (modemFileName == null)
			return null;
		return "fw_" + modemFileName;
	}
	
	private String buildFileName(ModemUpdateMethod method) {
		if (firmware.getModemVersion() == null)
			return null;
		
		if (firmware.getModemURL() != null)
			return firmware.getModemURL().substring(firmware.getModemURL().lastIndexOf("/") + 1);
		
		String modemName = resolveModemBaseName();
		if (modemName == null)
			return null;
		
		HardwareVersionEnum hv = getHardwareVersion();
		if (hv == null)
			return null;
		
		switch (hv) {
		case CELLULAR_3_CAT1_LTE_VERIZON:
		case CELLULAR_3_CAT1_LTE_ATT:
		case CELLULAR_CAT1_LTE_VERIZON:
			return modemName + ".bin";
		case CELLULAR_3G:
			return modemName + ".fls";
		case CELLULAR_LTE_ATT:
			return modemName + ".pkg";
		case CELLULAR_3_LTE_M_ATT:
			// USB update uses the .dof file, FOAT update uses the .bin file.
			return modemName + (method == ModemUpdateMethod.USB ? ".dof" : ".bin");
		case CELLULAR_3_LTE_M_TELIT:
		case CELLULAR_3_LTE_M_LOW_POWER:
			return modemName + (method == ModemUpdateMethod.USB ? ".exe" : ".bin");
		case CELLULAR_3_CAT1_GLOBAL:
		case CELLULAR_3_CAT1_NA:
		case CELLULAR_3_CAT4_GLOBAL:
		case CELLULAR_3_CAT4_NA:
			return modemName + ".usf";
		}
		
		return null;
	}
	
	/**
	 * Resets the modem by sending the ATFR (Force Reset Modem) command to the device.
	 */
	public final void resetModem() {
		try{
			XBeeConfiguration.setParameter(device, "FR", null, operationListener);
		} catch (Exception e) {
			// We really do not care about this exception as 
			// the module is going to reset
		}
	}
	
	public final HardwareVersionEnum getHardwareVersion() {
		return resolveHardwareVersion(device, firmware);
	}
	
	private static HardwareVersionEnum resolveHardwareVersion(XBeeDevice device, XBeeFirmware firmware) {
		try {
			if (device != null)
				return HardwareVersionEnum.get(device.getHardwareVersion().getValue());
			else
				return HardwareVersionEnum.get(Integer.parseInt(firmware.getHardwareVersion().replace("0x", "").replace("0X", ""), 16));
		} catch (Exception e) {
			// Assign abandonated value
			return HardwareVersionEnum.ABANDONATED;
		}
	}

	public final void cancel() {
		cancelled = true;
	}
	
	public final void setConnectionType(ModemUpdateMethod connectionType) {
		this.connectionType = connectionType;
	}
	
	public final ModemUpdateMethod getConnectionType() {
		return connectionType;
	}
	
	public final XBeeDevice getDevice() {
		return device;
	}
	
	public final boolean isModemVersionValid(String modemVersion) {
		if (!XBeeAddon.isModemVersionCompatible(modemVersion, firmware, device))
			return false;
		if (resolveHardwareVersion(device, firmware) == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT) {
			long init = System.currentTimeMillis();
			long totalWaitTime = preferencesListener != null ? preferencesListener.getModemInitTimePreference() : XBeeAddon.DEFAULT_PREF_MODEM_INIT_TIMEOUT;
			while ((this.modemVersion == null || this.modemVersion.isEmpty()) && (System.currentTimeMillis() - init) < totalWaitTime) {
				readModemVersion();
				if (this.modemVersion == null || this.modemVersion.isEmpty()) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {} // Do nothing
				}
			}
			String[] oldMVs = this.modemVersion.split(",");
			String[] newMVs = modemVersion.split(",");
			String minSupportedVersion = "0.0.00.00.05.12";
			// Updating from a modem version not newer than the minimum supported version to a newer one
			// is not allowed.
			if (oldMVs.length == 2 && newMVs.length == 2) {
				String oldMV = oldMVs[0].replaceAll("[^\\d.]", ""); // Check only mainline version, numbers and periods
				String newMV = newMVs[0].replaceAll("[^\\d.]", ""); // Check only mainline version, numbers and periods
				if (VersionUtils.compareVersions(oldMV, minSupportedVersion) != VersionUtils.VERSION_COMP_LESS &&
						VersionUtils.compareVersions(newMV, minSupportedVersion) == VersionUtils.VERSION_COMP_LESS)
					return false;
			}				
		}
		return true;
	}
	
	public final String getModemVersionName() {
		String name = getRemoteFileName(connectionType);
		if (name == null)
			return null;
		
		if (name.startsWith("fw_"))
			name = name.substring(3);
		
		return name.substring(0, name.lastIndexOf("."));
	}

}
