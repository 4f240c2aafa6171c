/*
 * Drives a firmware or file system update of a remote radio module from the local one. It picks
 * one of three paths from the remote's hardware version and protocol. XBee3 hardware other than SX
 * uses an OTA block exchange. A local ZIGBEE device, a RAW_802_15_4 remote or legacy DigiMesh
 * hardware uses a bootloader page transfer through an updater node. Every other case goes through
 * a platform updater that erases flash, writes chunks, verifies and installs. Each step logs
 * through the inherited monitor methods; on failure it calls throwError, usually restores the node
 * settings it changed, and returns false. The OTA path runs a wait/notify handshake with
 * UpdaterPacketListener, which writes the requested offset, block size, sequence number and end or
 * error status into this object's package-private fields under resultLock.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.BootloaderMessageType;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.MemPage;
import com.pelviza.xctung.xbee.models.FirmwareImage;
import com.pelviza.xctung.xbee.models.PlatformUpdater;
import com.pelviza.xctung.xbee.models.UpdaterLoopbackTest;
import com.pelviza.xctung.xbee.models.DirectLoopbackTest;
import com.pelviza.xctung.xbee.models.UpdaterNodeManager;
import com.pelviza.xctung.xbee.models.xbee3.XBee3OTAManager;
import com.pelviza.xctung.xbee.models.xbee3.filesystem.UpgradeErrorCode;
import com.pelviza.xctung.xbee.models.xbee3.OtaStatus;

import java.io.File;
import java.util.ArrayList;

/**
 * This class handles the remote firmware and file system update process.
 */
public class RemoteFirmwareUpdater extends AbstractFirmwareUpdater {

	private XBeeDevice remoteDevice;
	private XBeeDevice updaterDevice;
	/**
	 * Nodes handed to UpdaterNodeManager as possible updaters; used only on the updater-node path
	 * of updateRemoteFirmware.
	 */
	private ArrayList candidateUpdaters;
	/**
	 * Package-private so UpdaterPacketListener can read its protocol when it maps Default Response
	 * status codes to error texts.
	 */
	XBeeDevice localDevice;
	/**
	 * Milliseconds; passed to the node and OTA managers and used as the bound of each resultLock
	 * wait during the OTA block exchange.
	 */
	private int timeout;
	/**
	 * Set once transferPages sends its first page; after a failed transfer it decides whether
	 * updateViaBootloader waits 6 seconds for the remote before setting recovery mode.
	 */
	private boolean pageWritten = false;
	/**
	 * Becomes true after enterProgrammingMode resets the remote node and stays true; exposed
	 * through getTransferStarted.
	 */
	private boolean transferStarted = false;
	/**
	 * Null when built with the file-system constructor; UpdaterPacketListener and
	 * transferOtaBlocks use that null to tell a file system upload from a firmware update.
	 */
	XBeeFirmware firmware;
	private File firmwareFile;
	/**
	 * Monitor shared with UpdaterPacketListener: the listener writes the block request fields and
	 * calls notify under it, while transferOtaBlocks checks those fields and waits on it.
	 */
	Object resultLock = new Object();
	/**
	 * Sequence number from the latest Image Block Request or Upgrade End Request; sendBlock uses
	 * the former, finishOtaProcess the latter.
	 */
	int sequenceNumber = 0;
	/**
	 * File offset the remote asked for last; -1 means no Image Block Request has arrived since
	 * transferOtaBlocks reset it.
	 */
	int requestedOffset = -1;
	/**
	 * Bytes per OTA block; starts at 64 and is replaced by the maximum data size carried in each
	 * Image Block Request.
	 */
	int blockSize = 0x40;
	/**
	 * Set by UpdaterPacketListener from an Upgrade End Request; a non-null value here or in either
	 * field below ends the block loop in transferOtaBlocks.
	 */
	OtaStatus upgradeStatus = null;
	/**
	 * Only set for a file system upload, when the end status matches an UpgradeErrorCode.
	 */
	UpgradeErrorCode upgradeError = null;
	/**
	 * Description from a Default Response, or "Unknown Error" when the command id or status has no
	 * mapping.
	 */
	String defaultError = null;

	//Firmware platform updaters
	private PlatformUpdater platformUpdater;

	//XBee3 updaters
	XBee3OTAManager otaManager;

	/**
	 * Created on the updater-node path of updateRemoteFirmware; it holds the node settings saved
	 * before configuration, which restoreUpdaterConfig writes back.
	 */
	private UpdaterNodeManager updaterNodeManager;

	/**
	 * Registered on the local device only while transferOtaBlocks runs, and removed on every exit
	 * of that method.
	 */
	public XBeePacketReceiveListener xb3PacketReceiveListener = new UpdaterPacketListener(
			this);

	/**
	 * Constructs a new <code>RemoteFirmwareUpdater</code> object to update
	 * the firmware of a remote device.
	 * 
	 * @param localDevice        <code>XBeeDevice</code> object representing the local
	 *            device connected to the computer.
	 * @param remoteDevice        <code>XBeeDevice</code> object representing the
	 *            remote device to update.
	 * @param updaterDevice        <code>XBeeDevice</code> object representing the remote
	 *            or local device used to update the remote node depending on
	 *            the selected updater type.
	 * @param candidateUpdaters        <code>ArrayList</code> with the nodes that
	 *            can act as updaters.
	 * @param firmware        <code>XBeeFirmware</code> object with the firmware to
	 *            upload.
	 * @param timeout        <code>int</code> timeout value for the process in
	 *            milliseconds.
	 *
	 */
	public RemoteFirmwareUpdater(XBeeDevice localDevice,
			XBeeDevice remoteDevice, XBeeDevice updaterDevice,
			ArrayList candidateUpdaters, XBeeFirmware firmware, int timeout,
			IOperationProgressListener listener) {
		super(listener);
		this.localDevice = localDevice;
		this.remoteDevice = remoteDevice;
		// May be null: updateRemoteFirmware then searches for an updater node, or uses the local
		// device for a RAW_802_15_4 remote.
		this.updaterDevice = updaterDevice;
		this.candidateUpdaters = candidateUpdaters;
		this.firmware = firmware;
		this.timeout = timeout;
	}

	/**
	 * Constructs a new <code>RemoteFirmwareUpdater</code> object to upload
	 * the given file to a remote device.
	 * 
	 * @param localDevice        <code>XBeeDevice</code> object representing the local
	 *            device connected to the computer.
	 * @param remoteDevice        <code>XBeeDevice</code> object representing the
	 *            remote device to update.
	 * @param firmwareFile        <code>File</code> to upload to update the remote
	 *            device.
	 * @param timeout        <code>int</code> timeout value for the process in
	 *            milliseconds.
	 *
	 */
	public RemoteFirmwareUpdater(XBeeDevice localDevice,
			XBeeDevice remoteDevice, File firmwareFile, int timeout, IOperationProgressListener listener) {
		super(listener);
		this.localDevice = localDevice;
		this.remoteDevice = remoteDevice;
		// Firmware stays null here, which marks this instance as a file system upload for
		// transferOtaBlocks and the OTA listener.
		this.firmwareFile = firmwareFile;
		this.timeout = timeout;
	}

	/**
	 * Updates the firmware of the remote device.
	 */
	public boolean updateRemoteFirmware() {
		boolean result = false;
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		// XBee3 hardware takes the OTA path unless the remote runs SX; an SX remote is left to the
		// later checks, normally ending in the platform updater branch.
		if (isXBee3Hardware() && (remoteDevice.getXBeeProtocol() != XBeeProtocol.SX)) {
			return startOtaUpdate();
		} else if (localDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE || isRaw802Device() || isLegacyMeshHardware()) {
			// On this path platformUpdater and otaManager stay null, so verifyFirmwareFile only
			// checks that the chosen image exists.
			this.updaterNodeManager = new UpdaterNodeManager(localDevice, remoteDevice, candidateUpdaters, timeout, listener);
			if (!verifyFirmwareFile()) {
				return false;
			}

			boolean res = false;
			if (isRaw802Device()) {
				// A RAW_802_15_4 remote is updated straight from the local device, so there is no
				// neighbor search and no updater-node configuration.
				updaterDevice = localDevice;
				updaterNodeManager.setUpdaterDevice(updaterDevice);
				res = true;
			} else {
				beginMonitorTask("Getting updater node...", -1, false);
				beginMonitorSubTask("Finding a good updater neighbor.", true);
				if (updaterDevice != null) { //Updater node provided.
					// An updater equal to the remote is rejected, leaving res false, so the method
					// returns before any setting is changed.
					if (updaterDevice.equals(remoteDevice)) {
						throwError("Updater node and remote node cannot be the same.", false);
					} else {
						res = true;
					}
				}
				else if (isLegacyMeshHardware())
				{
					// Legacy DigiMesh hardware uses its own search and other devices use
					// findUpdaterNode; a null result fails with the manager's error text.
					updaterDevice = updaterNodeManager.findLegacyUpdaterNode();
					if (updaterDevice != null) {
						res = true;
					} else {
						throwError("Could not find an updater node. > " + updaterNodeManager.getErrorMessage(), false);
					}
				}
				else {
					updaterDevice = updaterNodeManager.findUpdaterNode();
					if (updaterDevice != null) {
						res = true;
					} else {
						throwError("Could not find an updater node. > " + updaterNodeManager.getErrorMessage(), false);
					}
				}
				// Only a supplied or found updater is stored in the manager and logged by its
				// address.
				if (res) {
					updaterNodeManager.setUpdaterDevice(updaterDevice);
					addLogLine("[OK]");
					addLogLine("        " + "Using node '%%DEVICE%%' as updater.".replace("%%DEVICE%%", updaterDevice.getAddressString()));
				}
			}
			if (!res) {
				return false;
			}

			beginMonitorSubTask("Configuring the updater node.", true);
			// Save calls come before configure calls, so the manager holds the original values
			// before any are changed; short-circuit evaluation stops at the first failure. For a
			// RAW_802_15_4 remote only the local node is saved and configured.
			if ((!isRaw802Device() && (!updaterNodeManager.saveUpdaterNodeSettings()))
					|| !updaterNodeManager.saveLocalNodeSettings()
					|| (!isRaw802Device() && (!updaterNodeManager.configureUpdaterNode()))
					|| !updaterNodeManager.configureLocalNode()) {
				throwError("Could not configure the updater node. > " + updaterNodeManager.getErrorMessage(), false);
				// Puts back what the steps before the failure saved and changed.
				restoreUpdaterConfig(false);
				result = false;
			} else {
				addLogLine("[OK]");
				result = true;
			}
			if (!result) {
				return false;
			}

			res = false;
			if (isRaw802Device()) {
				res = true;
			}
			else
			{
				beginMonitorTask("Testing communication with remote node...", -1, false);
				beginMonitorSubTask("Executing a loopback communication test with remote node.", true);
				String statusMessage = "";
				// The legacy test runs through the updater node; the direct test talks to the
				// remote from the local device alone.
				if (isLegacyMeshHardware()) {
					UpdaterLoopbackTest loopbackTest = new UpdaterLoopbackTest(localDevice, updaterDevice, remoteDevice, listener);
					res = loopbackTest.runTest();
					statusMessage = loopbackTest.getStatusMessage();
				} else {
					DirectLoopbackTest loopbackTest = new DirectLoopbackTest(localDevice, remoteDevice, listener);
					res = loopbackTest.runTest();
					statusMessage = loopbackTest.getStatusMessage();
				}
				if (!res) {
					// A message containing "More than" is treated as degraded but usable, and the
					// user may continue; any other failure, or a refusal, restores the settings
					// and stops.
					if(statusMessage.contains("More than")) {
						if (XBeeAddon.openQuestion("Communication issues", statusMessage + " This may cause the firmware update process to be slower because more retries will be required for each packet.\n\nDo you want to continue?")) {
							res = true;
							addLogLine("[OK]");
						} else {
							statusMessage = "Communication test with the remote module failed. > " + statusMessage;
							throwError(statusMessage, true, false);
							restoreUpdaterConfig(false);
						}
					} else {
						statusMessage = "Communication test with the remote module failed. > " + statusMessage;
						throwError(statusMessage, true, true);
						restoreUpdaterConfig(false);
					}
				} else {
					addLogLine("[OK]");
				}
			}

			if (!res) {
				return false;
			}

			// Clears recovery mode on the updater node, resets the remote and pauses 5 seconds
			// before the bootloader query in updateViaBootloader.
			enterProgrammingMode();

			// Failures after the page file is read restore the node settings inside
			// updateViaBootloader, so this just returns.
			if (!updateViaBootloader()) {
				return false;
			}

			beginMonitorTask("Updating XBee radio firmware...", -1, false);
			beginMonitorSubTask("Sending finish commands.", true);
			// A failed finish restores the settings like earlier failures; on success they are
			// restored with endProgress true and the remote's reset is awaited.
			if (!updaterNodeManager.sendFinishCommands()) {
				throwError("Could not Send the finish commands. > " + updaterNodeManager.getErrorMessage(), false);
				restoreUpdaterConfig(false);
				return false;
			} else {
				addLogLine("[OK]");
			}

			//Restore local device mode.
			restoreUpdaterConfig(true);

			//Wait for the remote device to reset.
			waitForRemoteReset();

			return true;
		}
		else {
			// Platform updater path, which also serves an XBee3 SX remote. It is built before
			// verifyFirmwareFile so that method can store the chosen .gbl or .apponly.gbl path in
			// it.
			this.platformUpdater = new PlatformUpdater(localDevice, remoteDevice, timeout);
			if (!verifyFirmwareFile()) {
				return false;
			}

			/*
			 * The selected image also updates the bootloader, ask whether to
			 * apply it.
			 */
			if (platformUpdater.getFirmwareFilePath() != null) {
				// A path not ending in .apponly.gbl means verifyFirmwareFile picked the image that
				// also carries a bootloader. Declining the update and then confirming the skip
				// switches to the app-only file; declining the skip keeps the full image.
				if (!platformUpdater.getFirmwareFilePath().toLowerCase().endsWith(".apponly.gbl")) {
					if (!XBeeAddon.openQuestion("Remote bootloader update available", String.format(
							"The target firmware selected is associated to a different bootloader version than the one running in the remote device. It is "
							+ "highly recommended to update the bootloader to the one required by the target firmware for a better stability in the module.\n\n%s",
							"Do you want to update the bootloader?"))) {
						// Ask to skip bootloader update. If so, change firmware file to not contain bootloader
						if (XBeeAddon.openQuestion("Skip bootloader update?",
								String.format("In some cases, the bootloader update is required in order to update the firmware of the module. Skipping this step could "
										+ "result in errors during the firmware update process leaving the module in an inconsistent state.\n\nHowever, after a bootloader "
										+ "upgrade, a downgrade of the bootloader will not be possible. For further information please see Bootloader v%s "
										+ "Release Notes in the Digi website.\n\nAre you sure you want to skip the bootloader update step?\n\n",
										firmware.getBootloaderVersion()),
										true))
						{
							String appOnlyPath = firmware.getBinaryFilePath() + ".apponly.gbl";
							platformUpdater.setFirmwareFilePath(appOnlyPath);

							File fwFile = new File(appOnlyPath);
							// The app-only file is checked again here because verifyFirmwareFile
							// accepted the full image in this case.
							if(!fwFile.exists())
							{
								String errMsg = "File '%%FILE%%' does not exist.".replace("%%FILE%%", fwFile.getName());
								addLogLine("        " + errMsg);
								throwError(errMsg, false);
								return false;
							}
						}
					}
				}
			}

			boolean res = false;
			beginMonitorSubTask("Getting platform information.", true);
			if (!platformUpdater.readPlatformInfo()) {
				String errMsg = "Error getting platform information. > " + platformUpdater.getErrorMessage() + "\n\n";
				// The hint changes only when the local device is XLR or XLR_DM and is also the
				// target, that is, a local update.
				if (!((localDevice.getXBeeProtocol() == XBeeProtocol.XLR
						|| localDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM)
						&& localDevice.equals(remoteDevice))) {
					errMsg += "Make sure your device supports remote firmware update.";
				} else {
					errMsg += "Make sure your device supports firmware update.";
				}
				throwError(errMsg, false);
			} else {
				addLogLine("[OK]");
				res = true;
			}
			if (!res) {
				return false;
			}

			/* Calculate max data payload */
			int chunkSize = calculateChunkSize(localDevice);
			if (chunkSize == -1) {
				// Couldn't calculate chunk size
				return false;
			}

			/* Erase flash */
			res = false;
			beginMonitorSubTask("Erasing flash.", true);
			// The flash is erased before any chunk is written; writes then start at flash page 0,
			// offset 0.
			if (!platformUpdater.eraseFlash()) {
				throwError("Could not erase flash. > " + platformUpdater.getErrorMessage(), false);
			} else {
				addLogLine("[OK]");
				res = true;
			}
			if (!res) {
				return false;
			}

			if (!transferFirmwareImage(chunkSize)) {
				return false;
			}

			if(!verifyAndInstall())
			{
				return false;
			};

		}

		return true;
	}

	/**
	 * Update a remote device file system
	 * (Only XBee3)
	 */
	public boolean updateRemoteFileSystem() {
		beginMonitorTask("Updating XBee filesystem...", -1, false);
		try {
			// The manager gets a null firmware version and the raw file path; a construction error
			// is shown and ends the upload before the file check.
			otaManager = new XBee3OTAManager(localDevice, remoteDevice,
					null, firmwareFile.getAbsolutePath(), timeout, listener);
		} catch (Exception e) {
			throwError(e.getMessage(), true);
			return false;
		}

		boolean res = false;
		beginMonitorSubTask("Verifying that the file system image exists.", true);
		// The file must exist and be a regular file, so a directory fails here.
		if (firmwareFile.exists() && firmwareFile.isFile()) {
			addLogLine("[OK]");
			res = true;
		} else {
			throwError("File '%%FILE%%' does not exist.".replace("%%FILE%%", firmwareFile.getName()), true);
		}
		if (!res) {
			return false;
		}

		// From here the steps match startOtaUpdate: verify, configure, start, transfer blocks,
		// finish and restore, but no wait for a remote reset follows.
		if (!verifyOtaFile()) {
			return false;
		}

		if(!configureUpdaterNodeXB3())
		{
			return false;
		};

		if(!startOtaProcess())
		{
			return false;
		};

		if(!transferOtaBlocks())
		{
			return false;
		};

		if(!finishOtaProcess())
		{
			return false;
		};

		//Restore updater node.
		restoreUpdaterNodeXB3Config(true);

		return true;
	}
	/**
	 * Updates the firmware of a remote XBee3 device through OTA.
	 */
	private boolean startOtaUpdate()
	{
		/* Create an XBee3OTAManager object */
		try {
			// Built before verifyFirmwareFile so that method can switch it to the .otb path when a
			// bootloader update is due.
			otaManager = new XBee3OTAManager(localDevice, remoteDevice,
					firmware.getFirmwareVersion(), firmware.getBinaryFilePath() + ".ota", timeout, listener);
		} catch (Exception e) {
			throwError(e.getMessage(), true);
			return false;
		}

		if (!verifyFirmwareFile()) {
			return false;
		}

		/*
		 * First check if it needs bootloader update, and if a bootloader OTA
		 * exists
		 */
		if (otaManager.getOTAFilePath() != null) {
			// A .otb path means verifyFirmwareFile chose the image that includes a bootloader;
			// declining it and confirming the skip falls back to the plain .ota file, which is
			// then checked for existence.
			if (otaManager.getOTAFilePath().toLowerCase().endsWith(".otb")) {
				if(!XBeeAddon.openQuestion("Remote bootloader update available",
						String.format(
								"The target firmware selected is associated to a different bootloader version than the one running in the remote device. It is "
										+ "highly recommended to update the bootloader to the one required by the target firmware for a better stability in the module.\n\n%s",
										"Do you want to update the bootloader?")))
				{
					// Ask to skip bootloader update. If so, change OTA file to not contain bootloader
					if (XBeeAddon.openQuestion("Skip bootloader update?",
							String.format("In some cases, the bootloader update is required in order to update the firmware of the module. Skipping this step could "
									+ "result in errors during the firmware update process leaving the module in an inconsistent state.\n\nHowever, after a bootloader "
									+ "upgrade, a downgrade of the bootloader will not be possible. For further information please see Bootloader v%s "
									+ "Release Notes in the Digi website.\n\nAre you sure you want to skip the bootloader update step?\n\n",
									firmware.getBootloaderVersion()),
									true)) {
						String otaPath = firmware.getBinaryFilePath() + ".ota";
						otaManager.setOTAFilePath(otaPath);
						File ota = new File(otaPath);
						if(!ota.exists())
						{
							String errMsg = "File '%%FILE%%' does not exist.".replace("%%FILE%%", ota.getName());
							addLogLine("        " + errMsg);
							throwError(errMsg, false);
							return false;
						}
					}
				}
			}
		}

		if (!verifyOtaFile()) {
			return false;
		}

		if(!configureUpdaterNodeXB3())
		{
			return false;
		};

		if(!startOtaProcess())
		{
			return false;
		};

		if(!transferOtaBlocks())
		{
			return false;
		};

		if(!finishOtaProcess())
		{
			return false;
		};

		//Restore updater node.
		restoreUpdaterNodeXB3Config(true);

		//Wait for the remote device to reset.
		waitForRemoteReset();

		return true;
	}

	/**
	 * Waits 10000 ms by default, or the firmware's own update timeout when that is not -1, then
	 * logs success; only firmware paths call it, since it reads firmware.
	 */
	private void waitForRemoteReset() {
		long timeout = 10000;
		if (firmware.getUpdateTimeout() != -1) {
			timeout = firmware.getUpdateTimeout();
		}
		waitForReset(timeout);

		addLogLine("[OK]");
	}

	/**
	 * Writes back the updater node settings and then the local node settings saved earlier; a
	 * failed updater restore skips the local one. With endProgress false it also calls
	 * setFinished(false), which every failure path does; the success path passes true.
	 */
	private void restoreUpdaterConfig(boolean endProgress) {
		addLogText("- Restoring updater node configuration... ");
		// A RAW_802_15_4 remote never had an updater node configured, so only the local node is
		// restored.
		if (!isRaw802Device() && !updaterNodeManager.restoreUpdaterNodeSettings()) {
			throwError(
					"Could not restore the updater node configuration. > "
							+ updaterNodeManager.getErrorMessage(), false);
			if (!endProgress) {
				setFinished(false);
			}
			return;
		}
		if (!updaterNodeManager.restoreLocalNodeSettings()) {
			throwError("Could not restore the updater node configuration. > "
					+ updaterNodeManager.getErrorMessage(), false);

		} else {
			addLogLine("[OK]");
		}
		if (!endProgress) {
			setFinished(false);
		}
	}

	/**
	 * Chooses the image file from the remote's hardware and protocol, checks that it exists, and
	 * for XBee3 hardware stores the choice in whichever manager already exists. Example: for a
	 * base path "fw" on a remote that is neither XBee3 nor ZIGBEE it checks fw.ebin, then fw.ehx2
	 * if fw.ebin is missing.
	 */
	private boolean verifyFirmwareFile() {
		boolean res = false;
		String fileNameToCheck = "";
		beginMonitorSubTask("Verifying that the firmware binary exists.", true);
		if (isXBee3Hardware()) {
			if (remoteDevice.getXBeeProtocol() == XBeeProtocol.SX) {
				fileNameToCheck = firmware.getBinaryFilePath() + ".apponly.gbl";
				// SX defaults to the app-only image and switches to the full .gbl only when
				// needsBootloaderUpdate is true and that file exists.
				if(needsBootloaderUpdate()) {
					File file = new File(firmware.getBinaryFilePath() + ".gbl");
					if (file.isFile()) {
						fileNameToCheck = firmware.getBinaryFilePath() + ".gbl";
					}
				}
				// platformUpdater is null when this runs from the OTA path and set when it runs
				// from the platform branch.
				if (platformUpdater != null) {
					platformUpdater.setFirmwareFilePath(fileNameToCheck);
				}
			} else {
				// Other XBee3 protocols use .ota, or .otb under the same bootloader rule; only the
				// .otb choice is written to otaManager.
				fileNameToCheck = firmware.getBinaryFilePath() + ".ota";
				if (needsBootloaderUpdate()) {
					File file = new File(firmware.getBinaryFilePath() + ".otb");
					if (file.isFile()) {
						fileNameToCheck = firmware.getBinaryFilePath() + ".otb";
						if (otaManager != null) {
							otaManager.setOTAFilePath(fileNameToCheck);
						}
					}
				}
			}
		} else if (remoteDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE) {
			fileNameToCheck = firmware.getBinaryFilePath() + ".ehx2";
		} else {
			fileNameToCheck = firmware.getBinaryFilePath() + ".ebin";
		}

		File fwFile = new File(fileNameToCheck);
		// The .ehx2 fallback also applies to XBee3 remotes, since only a ZIGBEE remote skips it;
		// the error names whichever file was checked last.
		if (fwFile.exists()) {
			res = true;
		} else if (remoteDevice.getXBeeProtocol() != XBeeProtocol.ZIGBEE) { // Check
			// for
			// ehx2
			// file
			fileNameToCheck = firmware.getBinaryFilePath() + ".ehx2";
			fwFile = new File(fileNameToCheck);
			if (fwFile.exists()) {
				res = true;
			}
		}
		if (res) {
			addLogLine("[OK]");
		} else {
			String errMsg = "File '%%FILE%%' does not exist.".replace("%%FILE%%", fwFile.getName());
			throwError(errMsg, true);
		}
		return res;
	}

	/**
	 * Reads the image into memory pages and writes them to remote flash in chunks of at most
	 * chunkSize bytes. Chunks never cross a flash page boundary. Fewer than chunkSize bytes left
	 * at the end of a memory page are carried into the first chunk of the next one.
	 */
	private boolean transferFirmwareImage(int chunkSize) {
		FirmwareImage file = null;
		addLogText("- Transferring OTA file...");
		printTransferHeader();
		String binaryFilePath = "";
		// Uses the path the platform branch settled on; the .ebin path is only a fallback for when
		// none was set.
		if (this.platformUpdater.getFirmwareFilePath() != null) {
			binaryFilePath = this.platformUpdater.getFirmwareFilePath();
		} else {
			binaryFilePath = this.firmware.getBinaryFilePath() + ".ebin";
		}
		file = new FirmwareImage(binaryFilePath, false, false, chunkSize, TRANSFER_MODE_PROPRIETARY_EXTENDED);
		ArrayList pages = null;
		try {
			pages = file.readPages();
		} catch (FirmwareUpdateException e) {
			throwError("Could not read the firmware binary." + " > "
					+ e.getMessage(), false);
			return false;
		}

		// flashPage and flashOffset track the write position on the remote; carry holds bytes read
		// but not yet written.
		int flashPage = 0, flashOffset = 0;
		int progress = 0;
		int index = 0;
		byte[] carry = new byte[0];
		beginMonitorTask("Updating XBee radio firmware...", pages.size(), false);

		/* Now transfer the pages */
		for (int i = 0; i < pages.size(); i++) {
			boolean result = false;
			// Integer percent of pages handled; page index 2 of 8 gives 3 * 100 / 8 = 37.
			progress = ((i + 1) * 100) / pages.size();
			beginMonitorSubTask(
					"Programming module:    %%PERCENT%%%".replace("%%PERCENT%%", String.valueOf(progress)),
					false);
			byte[] contents = ((MemPage)pages.get(i)).getPageBytes();
			int remaining = contents.length;
			int page_offset = 0;
			byte[] chunk;
			// Example with page size 2048, chunkSize 128, flashOffset 1984, no carry and a
			// 256-byte memory page. Since 1984 + 256 exceeds 2048, the first chunk is min(64, 128)
			// = 64 bytes and fills the flash page. Of the 192 bytes left, a 128-byte chunk is sent
			// and the last 64 are carried, unless this is the final memory page.
			while (page_offset < remaining) {
				/* Chunks cannot span flash pages */
				if ((flashOffset + carry.length + remaining - page_offset) > (platformUpdater.getPageSize())) {
					chunk = new byte[Math.min(
							platformUpdater.getPageSize() - flashOffset,
							chunkSize)];
				} else if (((carry.length + remaining - page_offset) < chunkSize)
						&& i < (pages.size() - 1)) {
					/* Keep the rest of the page to send it with the next one */
					byte[] merged = new byte[carry.length + (remaining - page_offset)];
					System.arraycopy(carry, 0, merged, 0, carry.length);
					System.arraycopy(contents, page_offset, merged,
							carry.length, (remaining - page_offset));
					carry = merged;
					break;
				} else {
					chunk = new byte[Math.min(carry.length + remaining
							- page_offset, chunkSize)];
				}
				// Carried bytes go first in the chunk and the rest comes from the current page, so
				// page_offset advances only by the bytes taken from this page.
				System.arraycopy(carry, 0, chunk, 0, carry.length);
				System.arraycopy(contents, page_offset, chunk, carry.length,
						(chunk.length - carry.length));
				result = platformUpdater.writeData(flashPage,
						flashOffset, chunk, 3);
				if (!result) {
					throwError("Could not write page data. > "
							+ platformUpdater.getErrorMessage(), false);
					return false;
				}
				page_offset = page_offset + chunk.length
						- carry.length;
				carry = new byte[0];
				flashOffset += chunk.length;
				// Reaching the page size moves to the start of the next flash page; the first
				// branch above keeps flashOffset from going past it.
				if (flashOffset >= platformUpdater.getPageSize()) {
					flashOffset = 0;
					flashPage++;
				}

				// Stops writing this memory page once the flash page count is reached; the outer
				// loop still steps through the remaining pages and the progress output.
				if (platformUpdater.getPageCount() <= flashPage) {
					break;
				}
			}
			monitorWorked(1);
			index = printTransferProgress(index, progress, i);
		}

		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		if (!XBeeAddon.isHeadless()) {
			addLogLine("[OK]");
		}

		return true;
	}


	/**
	 * Asks the remote to verify the transferred image, then installs it and waits a fixed time: 10
	 * seconds, or 50 for an XLR or XLR_DM local device.
	 */
	private boolean verifyAndInstall() {

		/* Verify and install the transferred image. */
		beginMonitorSubTask("Verifying transferred image.", true);
		if (!this.platformUpdater.verifyImage()) {
			throwError("Error verifying the transferred image. > "
					+ platformUpdater.getErrorMessage(), false);
			return false;
		}

		addLogLine("[OK]");

		/* Install the image into place and reboot */
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		beginMonitorSubTask("Installing new firmware.", true);
		platformUpdater.installImage();

		int waittime = 10; // Default wait time, but sometimes higher for some platforms.
		if (this.localDevice.getXBeeProtocol() == XBeeProtocol.XLR
				|| this.localDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM) {
			waittime = 50;
		}
		// One second per step, and an interrupted sleep is ignored while the count goes on; a dot
		// is logged each second, with a new indented line at steps 0 and 30.
		for (int i = 0; i < waittime; i++) {
			try {
				Thread.sleep(SECOND_MS);
			} catch (InterruptedException e) {
			}
			if (i % 30 == 0)
			{
				addLogText("\n        .");
			}
			else
			{
				addLogText(" .");
			}
		}
		addLogLine("[OK]");

		return true;
	}

	/**
	 * Default 128 bytes, or 1024 for XBEE_WIFI. For XLR and XLR_DM, NP is read as hex, 8 is
	 * subtracted and the result is capped at the platform page size: NP "100" gives 256 - 8 = 248.
	 * A read or parse failure falls back to 128 with a warning. updateRemoteFirmware calls it
	 * after readPlatformInfo.
	 */
	private int calculateChunkSize(XBeeDevice device) {
		int val = 128;
		String warning = null;
		beginMonitorSubTask("Calculating chunk size.", true);
		if (device.getXBeeProtocol() == XBeeProtocol.XBEE_WIFI) {
			val = 1024;
		} else if (device.getXBeeProtocol() == XBeeProtocol.XLR
				|| device.getXBeeProtocol() == XBeeProtocol.XLR_DM) {
			try {
				String NPval = XBeeConfiguration.readParameter(device, "NP", listener);
				try {
					val = Integer.parseInt(NPval, 16);
					val = Math.min(val - 8, this.platformUpdater.getPageSize());
				} catch (NumberFormatException e) {
					val = 128;
					warning = String.format(
							"Could not properly calculate chunk size, "
									+ "using %d.\n"
									+ "  This may cause the process to be slower.",
									val);
				}
			} catch (XBeeException e) {
				val = 128;
				warning = String.format(
						"Could not properly calculate chunk size, "
								+ "using %d.\n"
								+ "  This may cause the process to be slower.",
								val);
			}
		}
		addLogLine(String.valueOf(val));
		if (warning != null)
		{
			addLogLine("   [WARNING]" + warning);
		}
		return val;

	}

	/**
	 * Returns true on every path.
	 */
	private boolean enterProgrammingMode() {
		beginMonitorTask("Entering programming mode...", -1, false);
		beginMonitorSubTask("Clearing recovery mode in the updater node.", true);
		updaterNodeManager.clearRecoveryMode();
		addLogLine("[OK]");

		beginMonitorSubTask("Resetting remote node.", true);
		this.updaterNodeManager.resetRemoteNode();
		// Set as soon as the reset is sent, before the 5 second pause.
		transferStarted = true;
		try {
			Thread.sleep(5000);
		} catch (InterruptedException e) {
		}

		addLogLine("[OK]");

		return true;
	}

	/**
	 * Sends the .ehx2 image, read into 64-byte pages in XMODEM mode, through the updater node. The
	 * loop repeats the query and the full transfer until a transfer succeeds. After each failed
	 * transfer the remote is put in recovery mode; only a failed query or a failure to set
	 * recovery mode ends the loop with false.
	 */
	private boolean updateViaBootloader() {
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		/* Read the pages of the firmware image. */
		String binaryFilePath = "";
		binaryFilePath = this.firmware.getBinaryFilePath();
		String hexFilePath = binaryFilePath + ".ehx2";
		FirmwareImage file = new FirmwareImage(hexFilePath, true, false, 64, TRANSFER_MODE_XMODEM);
		ArrayList pages = null;
		boolean retry = true, querySucceed = false;
		try {
			pages = file.readPages();
		} catch (FirmwareUpdateException e) {
			throwError("Could not read the firmware binary." + " > "
					+ e.getMessage(), false);
			return false;
		}

		while (retry) {
			/*
			 * Make sure the responder is ready to receive the image. As this
			 * might be a retry (already initialized) just try twice (timeout
			 * retries) and continue.
			 */
			beginMonitorSubTask("Getting bootloader query response.", true);
			querySucceed = false;
			// At most two queries, with a 2 second pause between them and none after the last.
			for (int i = 0; i < 2 && !querySucceed; i++) {
				querySucceed = this.updaterNodeManager.queryBootloader();
				if (!querySucceed) {
					if (i + 1 < 2) {
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
						}
					}
				}
			}

			if (!querySucceed) {
				throwError("Could not initialize the transfer process. > "
						+ updaterNodeManager.getErrorMessage(), true, true);
				restoreUpdaterConfig(false);
				return false;
			}

			addLogLine("[OK]");
			// A failed transfer sets retry, so the next pass queries again and resends every page
			// from the first.
			retry = !transferPages(pages);
			if (retry) {
				addLogLine("[ERROR]");
				addLogLine("        " + updaterNodeManager.getErrorMessage());
				addLogLine("\n- Remote update failed, attempting to recover the node.");
				beginMonitorTask("Updating XBee radio firmware...", -1, false);
				// The extra 6 second wait happens only if at least one page was sent before the
				// failure.
				if (pageWritten) {
					beginMonitorSubTask("Waiting for remote module to reset.", true);
					try {
						Thread.sleep(6000);
					} catch (InterruptedException e) {
					}
					addLogLine("[OK]");
				}
				/* Transfer failed, put node in recovery mode */
				beginMonitorSubTask("Setting updater node in recovery mode.", true);
				boolean notifReceived = false;
				// Up to 4 attempts; each sets recovery mode, listens on the local device and waits
				// for a bootloader message, and only MESSAGE_QUERY_RESPONSE counts. A failed
				// setRecoveryMode ends the update at once.
				for (int retries = 4; retries > 0 && !notifReceived; retries--) {
					if (!this.updaterNodeManager.setRecoveryMode()) {
						throwError(
								"Could not transfer the OTA file. > "
								+ "Could not put the module in recovery mode. > "
								+ updaterNodeManager.getErrorMessage(), true, true);
						restoreUpdaterConfig(false);
						return false;
					}
					localDevice
					.addPacketReceiveListener(updaterNodeManager.packetListener);
					BootloaderMessageType messageType = this.updaterNodeManager.waitForBootloaderMessage(-1);
					if ((messageType != null)
							&& (messageType == BootloaderMessageType.MESSAGE_QUERY_RESPONSE)) {

						notifReceived = true;
					}
				}

				if (!notifReceived) {
					throwError(
							"Could not transfer the OTA file. > "
							+ "Could not put the module in recovery mode. > "
							+ updaterNodeManager.getErrorMessage(), true, true);
					// Recovery mode is cleared before the settings are restored when no query
					// response arrived.
					updaterNodeManager.clearRecoveryMode();
					restoreUpdaterConfig(false);
					return false;
				} else {
					addLogLine("[OK]");
				}
			}
		}
		beginMonitorTask("Updating XBee radio firmware...", -1, false);
		addLogLine("[OK]");
		return true;
	}

	/**
	 * Each page goes out as a 66-byte packet: byte 0 holds 0x01, byte 1 the page's 1-based number
	 * cast to a byte, which wraps to 0 at page 256, and bytes from 2 on the page data. The first
	 * failed send returns false, and pageWritten shows whether any page went through.
	 */
	private boolean transferPages(ArrayList pages) {
		pageWritten = false;
		addLogText("- Transferring OTA file...");
		printTransferHeader();
		beginMonitorTask("Updating XBee radio firmware...", pages.size(), false);
		int index = 0;
		int progress = 0;
		for (int i = 0; i < pages.size(); i++) {
			progress = ((i + 1) * 100) / pages.size();
			beginMonitorSubTask(
					"Programming module:    %%PERCENT%%%".replace("%%PERCENT%%", String.valueOf(progress)),
					false);
			byte[] pageBytes = ((MemPage)pages.get(i)).getPageBytes();
			byte[] packet = new byte[66];
			packet[0] = 0x01;
			packet[1] = (byte)(i + 1);
			System.arraycopy(pageBytes, 0, packet, 2,
					pageBytes.length);
			if (!this.updaterNodeManager.sendPage(packet)) {
				return false;
			}
			pageWritten = true;
			monitorWorked(1);
			index = printTransferProgress(index, progress, i);
		}
		return true;
	}

	/**
	 * Gets whether transfer has started or not.
	 * 
	 * @return <code>boolean</code> with the transfer status.
	 */
	public boolean getTransferStarted() {
		return transferStarted;
	}


	/**
	 * Verifies that the OTA file is valid.
	 */
	private boolean verifyOtaFile() {
		// A ParsingException is reported with the manager's message, the same as a false result.
		beginMonitorSubTask("Verifying that the OTA file is valid.", true);
		try {
			if (!otaManager.verifyOTAFile()) {
				throwError(otaManager.getErrorMessage(), true);
				return false;
			}
		} catch (ParsingException e) {
			throwError(otaManager.getErrorMessage(), true);
			return false;
		}
		addLogLine("[OK]");
		return true;
	}

	/**
	 * Updates the updater node configuration for OTA update
	 */
	public boolean configureUpdaterNodeXB3() {
		// Each parameter is saved from the local device before it is set, so
		// restoreUpdaterNodeXB3Config can write the saved value back: AO and BD always, then RR
		// for a DIGI_MESH local device or MY for RAW_802_15_4. The first failure stops the
		// sequence.
		beginMonitorSubTask("Configuring the updater node.", true);
		if (!otaManager.saveAOFromLocal()) {
			throwError("Could not configure the updater node. > "
					+ otaManager.getErrorMessage(), true);
			return false;
		}

		if (!otaManager.saveBDFromLocal()) {
			throwError("Could not configure the updater node. > "
					+ otaManager.getErrorMessage(), true);
			return false;
		}

		if (!otaManager.setAOParameter()) {
			throwError("Could not configure the updater node. > "
					+ otaManager.getErrorMessage(), true);
			return false;
		}

		if (!otaManager.setBDParameter()) {
			throwError("Could not configure the updater node. > "
					+ otaManager.getErrorMessage(), true);
			return false;
		}

		if (localDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH) {
			if (!otaManager.saveRRFromLocal()) {
				throwError("Could not configure the updater node. > "
						+ otaManager.getErrorMessage(), true);
				return false;
			}

			if (!otaManager.setRRParameter()) {
				throwError("Could not configure the updater node. > "
						+ otaManager.getErrorMessage(), true);
				return false;
			}
		} else if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4) {
			if (!otaManager.saveMYFromLocal()) {
				throwError("Could not configure the updater node. > "
						+ otaManager.getErrorMessage(), true);
				return false;
			}

			if (!otaManager.setMYParameter()) {
				throwError("Could not configure the updater node. > "
						+ otaManager.getErrorMessage(), true);
				return false;
			}
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Starts remote XBee3 update process
	 */
	private boolean startOtaProcess() {
		// A failed start restores the updater node settings before returning.
		beginMonitorSubTask("Starting the update process.", true);
		if (!otaManager.startOTAProcess()) {
			String errMsg = "Error starting the update process. > "
					+ otaManager.getErrorMessage() + "\n\n";

			throwError(errMsg, true);
			restoreUpdaterNodeXB3Config(false);
			return false;
		}

		addLogLine("[OK]");
		return true;
	}

	/**
	 * Transfers the OTA file block by block
	 */
	private boolean transferOtaBlocks() {

		/* Reset block management variables */
		upgradeStatus = null;
		// Clearing these before the listener is added keeps values from an earlier run from ending
		// the block loop at once.
		upgradeError = null;
		defaultError = null;
		requestedOffset = -1;
		int lastOffset = requestedOffset;
		int blockNumber = 0;
		// Sends allowed for one offset: a new offset resets it to 5 and each resend without a new
		// request takes one, so a block goes out at most 6 times before the loop gives up.
		int attempts = 5;
		addLogText("- Transferring OTA file...");

		printTransferHeader();

		// Image size in bytes for this remote; offsets and progress are measured against it.
		int totalSize = otaManager.getOTAFile().getImageSize(remoteDevice);

		/*
		 * Transferring blocks will be a cycle listening to Image Block Request
		 * messages and sending Image Block Responses
		 */
		localDevice.addPacketReceiveListener(xb3PacketReceiveListener);

		// The listener is registered before this send so a block request arriving right after it
		// is caught.
		if (!otaManager.sendQueryNextImgResponse(otaManager.getNextImageSequenceNumber())) {
			String errMsg = "Could not transfer the OTA file. > "
					+ otaManager.getErrorMessage();

			throwError(errMsg, true, true);
			localDevice.removePacketReceiveListener(xb3PacketReceiveListener);
			restoreUpdaterNodeXB3Config(false);
			return false;
		}

		// If the listener already set an offset, its notify has already happened, and waiting here
		// would stall for the full timeout. The check runs under the lock, so a notify cannot come
		// between it and the wait.
		synchronized (resultLock) {
			if (requestedOffset == -1) {
				/* Wait the response to be processed by the listener. */
				try {
					// On timeout requestedOffset stays -1, the loop below is skipped and a timeout
					// is reported after it.
					resultLock.wait(timeout);
				} catch (InterruptedException e) {
				}
			}
		}

		String taskName = "";
		if (firmware != null) {
			taskName = "Updating XBee radio firmware...";
		} else {
			taskName = "Updating XBee filesystem...";
		}

		// Work is counted in bytes here, and each block the remote moves past adds sentBlockSize.
		beginMonitorTask(taskName, totalSize, false);

		/* Cycle listening for Block Requests */
		while (requestedOffset != -1 && upgradeStatus == null && upgradeError == null && defaultError == null) {
			if (attempts <= 0) {
				break;
			}
			// The offset and its sequence number are copied together under the lock so they belong
			// to the same request.
			if (requestedOffset != lastOffset) {
				//Reset the attempts counter because a new block was requested.
				synchronized (resultLock) {
					lastOffset = requestedOffset;
					blockNumber = sequenceNumber;
				}
				attempts = 5;
			} else {
				attempts--;
			}

			// An offset at or past the image end cannot be served, so the transfer stops and the
			// node settings are restored.
			if (requestedOffset >= totalSize) {
				throwError(
						String.format(
								"Requested offset '%s' is greater than the image size.",
								lastOffset), true, true);
				localDevice
				.removePacketReceiveListener(xb3PacketReceiveListener);
				restoreUpdaterNodeXB3Config(false);
				return false;
			}
			// Example with totalSize 1000, offset 960 and blockSize 64: previous progress is 96
			// and current is (960 + 64) * 100 / 1000 = 102, capped to 100 below. A manager block
			// size of 40 would give exactly 100.
			int prevOTAProgress = (requestedOffset * 100)
					/ totalSize;

			int currentOTAProgress = 0;

			if (otaManager.getCurrentBlockSize() == -1) {
				currentOTAProgress = ((requestedOffset + blockSize) * 100)
						/ totalSize;
			} else {
				currentOTAProgress = ((requestedOffset + Math.min(blockSize,
						otaManager.getCurrentBlockSize())) * 100)
						/ totalSize;
			}

			if (currentOTAProgress > 100) {
				currentOTAProgress = 100;
			}

			String currentWorkName = "Programming module:    %%PERCENT%%%".replace(
					"%%PERCENT%%", String.valueOf(currentOTAProgress));

			// The label shows progress at the end of the block being sent; the block itself goes
			// out with the offset and sequence number copied under the lock.
			beginMonitorSubTask(currentWorkName, false);

			/* Send the requested block */
			if (!otaManager.sendBlock(blockNumber,
					lastOffset, blockSize)) {
				String errMsg = "Could not transfer the OTA file. > "
						+ otaManager.getErrorMessage();

				throwError(errMsg, true, true);
				localDevice
				.removePacketReceiveListener(xb3PacketReceiveListener);
				restoreUpdaterNodeXB3Config(false);
				return false;
			}

			// The wait happens only if the listener has not already posted a new request while the
			// block was being sent. The check runs under the lock, so a notify cannot come between
			// it and wait().
			synchronized (resultLock) {
				if (requestedOffset == lastOffset) {

					/*
					 * Wait for the next Block Request to be processed by the
					 * listener.
					 */
					try {
						resultLock.wait(timeout);
					} catch (InterruptedException e) {
					}
				}
			}

			// Progress advances only when the remote asked for a new offset, taken as a sign that
			// the block just sent arrived.
			if (requestedOffset != lastOffset) {
				monitorWorked(sentBlockSize());
				printTransferProgress(prevOTAProgress, currentOTAProgress, blockNumber - 1);
			}
		}

		localDevice.removePacketReceiveListener(xb3PacketReceiveListener);

		// All three fields still null means the loop ended on a timeout or ran out of attempts. If
		// the last block reached the image end, for example offset 960 plus 40 bytes equals 1000,
		// the awaited packet was the Upgrade End Request, not another block request.
		if (upgradeStatus == null && upgradeError == null && defaultError == null) {
			if ((lastOffset + sentBlockSize()) == totalSize) {

				throwError("Timeout waiting for 'Upgrade End Request' packet.",
						true, true);
			} else {
				throwError(
						"Timeout waiting for next 'Image Block Request' packet.",
						true, true);
			}
			restoreUpdaterNodeXB3Config(false);
			return false;
		} else if ((upgradeStatus != null && upgradeStatus != OtaStatus.SUCCESS) || upgradeError != null) {
			String errMsg = upgradeStatus != null ? upgradeStatus.getDescription() : upgradeError.getDescription();

			throwError("Could not transfer the OTA file. > " + errMsg, true,
					true);
			restoreUpdaterNodeXB3Config(false);
			return false;
		} else if (defaultError != null) {
			throwError("Could not transfer the OTA file. > " + defaultError, true,
					true);
			restoreUpdaterNodeXB3Config(false);
			return false;
		}
		// Reached only with upgradeStatus SUCCESS and neither upgradeError nor defaultError set.
		addLogLine("[OK]");
		return true;
	}

	/**
	 * The size of the last block sent: the requested size, or the manager's current block size
	 * when that is set and smaller.
	 */
	private int sentBlockSize() {
		return otaManager.getCurrentBlockSize() == -1 ? blockSize : Math.min(blockSize, otaManager.getCurrentBlockSize());
	}

	/**
	 * Finishes XBee3 remote update process.
	 */
	private boolean finishOtaProcess() {

		beginMonitorSubTask("Finishing the update process.", true);
		// Passes the sequence number the listener stored from the Upgrade End Request.
		if (!otaManager.finishOTAProcess(sequenceNumber)) {
			String errMsg = "Error finishing the update process. > "
					+ otaManager.getErrorMessage() + "\n\n";

			throwError(errMsg, true);
			restoreUpdaterNodeXB3Config(false);
			return false;
		}

		addLogLine("[OK]");

		return true;
	}

	/**
	 * Re-sets the updater node configuration, required for the OTA operation.
	 */
	private void restoreUpdaterNodeXB3Config(boolean endProgress)
	{
		// Writes back AO, then RR or MY by local protocol, then BD; a failure in either of the
		// first two skips the rest. endProgress false adds setFinished(false), as on the failure
		// paths.
		addLogText("- Restoring updater node configuration... ");
		if (!otaManager.restoreAOParameter()) {
			throwError("Could not restore the updater node configuration. > "
					+ otaManager.getErrorMessage(), true);
			if (!endProgress) {
				setFinished(false);
			}
			return;
		}

		boolean restoreRstatus = true;
		if (localDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH) {
			restoreRstatus = otaManager.restoreRRParameter();
		} else if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4) {
			restoreRstatus = otaManager.restoreMYParameter();
		}

		if (!restoreRstatus) {
			throwError("Could not restore the updater node configuration. > "
					+ otaManager.getErrorMessage(), true);
			if (!endProgress) {
				setFinished(false);

			}
			return;
		}

		if (!otaManager.restoreBDParameter()) {
			throwError("Could not restore the updater node configuration. > "
					+ otaManager.getErrorMessage(), true);
		} else {
			addLogLine("[OK]");
		}

		if (!endProgress) {
			setFinished(false);
		}
	}

	private boolean isRaw802Device(){
		// Decided by the remote's protocol alone.
		if (remoteDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4){
			return true;
		}else{
			return false;
		}
	}

	private boolean isLegacyMeshHardware(){
		// True for a DIGI_MESH remote whose hardware version maps to one of the six listed
		// HardwareVersionEnum values.
		if (remoteDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH
				&& (HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_S2C_SMT
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBP24C_TH_DIP
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XB24C_TH_DIP
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.S2C_P5_2021_REFRESH)) {
			return true;
		}else{
			return false;
		}
	}


	private boolean isXBee3Hardware(){
		// True when the remote's hardware version maps to one of nine HardwareVersionEnum values;
		// the protocol is not checked, so callers test for SX separately.
		if (HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_MICRO_SMT ||
				HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_TH
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_RESERVED
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_96K
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_DM_LR_868
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE_RR_TH
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_XR_900_TH
				|| HardwareVersionEnum.get(remoteDevice.getHardwareVersion().getValue()) == HardwareVersionEnum.XBEE3_XR_868_TH) {
			return true;
		} else {
			return false;
		}
	}

	private boolean needsBootloaderUpdate() {
		// Compares the remote's current bootloader version with the one the firmware expects. The
		// current version comes from otaManager when it exists and from the remote device
		// otherwise, and is also stored in deviceBootloaderVersion. True only when
		// compareBootloaderVersions returns 2; a null on either side gives false.
		int[] expectedBlVersion = firmware.getBootloaderVersionBytes();
		int[] currentBlVersion = otaManager == null
				? remoteDevice.getBootloaderVersion()
						: otaManager.getRemoteBootloaderVersion();
				deviceBootloaderVersion = currentBlVersion;
				if (expectedBlVersion != null && currentBlVersion != null) {
					int comparison = compareBootloaderVersions(currentBlVersion, expectedBlVersion);
					return (comparison == 2) ? true : false;
				} else {
					return false;
				}
	}


}
