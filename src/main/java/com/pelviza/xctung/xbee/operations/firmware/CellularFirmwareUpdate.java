package com.pelviza.xctung.xbee.operations.firmware;

import com.pelviza.xbee.XBeePureJavaSerialPort;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Firmware update operation for Cellular modems.
 * 
 */
public final class CellularFirmwareUpdate extends FirmwareOperation {

	private static final int BAUDRATE = 115200;
	
	/**
	 * Static and fair, so USB switching and port discovery are serialized across all update
	 * operations in first-come order.
	 */
	private static final ReentrantLock portLock = new ReentrantLock(true);
	/**
	 * Bootloader ports claimed by running updates. Bootloader searches skip them so two updates
	 * never grab the same port.
	 */
	private static List<String> usedPorts = Collections.synchronizedList(new ArrayList<>());
	
	private XBeePureJavaSerialPort modemPort;
	
	/**
	 * Creates the firmware update operation using the provided firmware updater and firmware data needed.
	 * 
	 * @param fwUpdater The firmware updater to perform the update operation.
	 * @param fwData The firmware data need to update the modem.
	 * 
	 * @see CellularModemFirmwareUpdater
	 */
	public CellularFirmwareUpdate(FirmwareUpdater fwUpdater, CellularModemFirmwareUpdater fwData) {
		super(fwUpdater, fwData);
	}

	/*
	 * @see com.pelviza.xctung.xbee.operations.firmware.FirmwareOperation#programFirmware(java.io.File)
	 */
	@Override
	public final boolean programFirmware(File fwFile) {
		boolean programmingFinished = false;
		int retries = 3;
		int totalUnitsDone = 0;
		int printedProgress = 0;
		int attempt = 0;
		String modemPortName = null;
		
		boolean lockHeld = false;
		
		monitor.beginMonitorTask("Waiting to update modem...", -1, false);
		
		monitor.beginMonitorSubTask("", false);
		
		// Run as many retries as requested but only if the monitor has not been stopped by the user.
		while (retries > 0 && !monitor.isStopped()) {
			retries--;
			attempt++;
			totalUnitsDone = 0;
			
			if (attempt > 1) {
				monitor.addLogLine("[ERROR]");
				monitor.addLogText(String.format("- Transferring cellular modem firmware... (retry #%s) ", attempt));
			}
			
			try {
				try {
					/*
					 * Allow only one modem at a time to be switched to USB mode and searched for,
					 * waiting a limited time for the lock.
					 */
					lockHeld = portLock.tryLock(15, TimeUnit.MINUTES);
					if (!lockHeld) {
						errorMessage = "Could not start the cellular modem update process.";
						continue;
					}
				} catch (InterruptedException e) {
					// Go on without holding the lock.
					errorMessage = e.getMessage();
					e.printStackTrace();
				}
				
				// Activate USB mode.
				monitor.beginMonitorTask("Configuring USB mode...", -1, false);
				modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, false);
				sleep(2000);
				// The port snapshot is taken with USB mode off, after a 2 s settle, so any port
				// listed after USB mode is switched on can be attributed to the modem. Reordering
				// these steps would let existing ports be taken for the modem's.
				List<String> preUsbPortsList = Arrays.asList(XBeePureJavaSerialPort.listSerialPorts());
				modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, true);
				
				monitor.beginMonitorTask("Waiting for modem port...", -1, false);

				// Check whether the bootloader port shows up directly.
				modemPortName = waitForNewPort(true, preUsbPortsList, 2000);
				if (modemPortName == null) {
					/*
					 * Find a new serial port of the modem diagnostics interface and wait until
					 * the drivers of all its interfaces are registered.
					 */
					boolean portFound = false;
					long modemUsbDriversTimeout = XBeeAddon.getPreferencesListener().getModemUsbDriversTimeout();
					String modemInterface2Path = null;
					String modemInterface4Path = null;
					String modemInterface6Path = null;
					long endTime = System.currentTimeMillis() + modemUsbDriversTimeout;
					searchLoop:
					while (System.currentTimeMillis() < endTime) {
						String[] postUsbPorts = XBeePureJavaSerialPort.listSerialPorts();
						for (String port: postUsbPorts) {
							// Take into consideration only newly added ports.
							if (preUsbPortsList.contains(port)) {
								continue;
							}
							String deviceId = findDeviceOnPort(port, "VID_1BC7&PID_2300&MI_02");
							if (deviceId == null) {
								continue;
							}
							// Strips the last four characters of the interface 2 id so the same
							// prefix can be combined with the 0002, 0004 and 0006 suffixes of
							// interfaces 2, 4 and 6.
							deviceId = deviceId.substring(0, deviceId.length() - 4);
							modemInterface2Path = String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\", 
									String.format("VID_1BC7&PID_2300&MI_02\\%s0002", deviceId));
							modemInterface4Path = String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\", 
									String.format("VID_1BC7&PID_2300&MI_04\\%s0004", deviceId));
							modemInterface6Path = String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\", 
									String.format("VID_1BC7&PID_2300&MI_06\\%s0006", deviceId));
							
							boolean isDriverInstallationDelay = false;
							while (System.currentTimeMillis() < endTime) {
								if ((readRegistryValue(modemInterface2Path, "Service") != null)
										&& (readRegistryValue(modemInterface4Path, "Service") != null)
										&& (readRegistryValue(modemInterface6Path, "Service") != null)
										&& (readRegistryValue(modemInterface2Path, "FriendlyName") != null)
										&& (readRegistryValue(modemInterface4Path, "FriendlyName") != null)
										&& (readRegistryValue(modemInterface6Path, "FriendlyName") != null)) {
									// The extra 10 s is waited only when the first registry check
									// failed.
									if (isDriverInstallationDelay) {
										// The drivers were not ready at first, so give them extra time.
										sleep(10000);
									}
									portFound = true;
									break;
								}
								isDriverInstallationDelay = true;
								sleep(500);
							}
							// Only the first new matching port is examined. If its drivers never
							// register before the timeout, portFound stays false and this attempt
							// fails.
							break searchLoop;
						}
						sleep(500);
					}
					if (!portFound) {
						errorMessage = XBeeAddon.isXCTUDerived() ? 
								"Could not communicate with the Cellular modem over USB. Please make sure the latest USB drivers are installed "
								+ "and you are using either a Digi XBIB-CU-TH development board with the switches set to OFF "
								+ "or your own hardware that makes a USB port available to your PC." : "Timeout waiting for modem USB ports.";
						// deactivating USB mode.
						modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, false);
						monitor.addLogLine("");
						continue;
					}
					
					String diagPortName = waitForNewPort(false, preUsbPortsList, 60000);
					if (diagPortName == null) {
						errorMessage = XBeeAddon.isXCTUDerived() ? 
								"Could not communicate with the Cellular modem over USB. Please make sure the latest USB drivers are installed "
								+ "and you are using either a Digi XBIB-CU-TH development board with the switches set to OFF "
								+ "or your own hardware that makes a USB port available to your PC." : "Could not find the modem USB diagnostics port.";
						// deactivating USB mode.
						modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, false);
						monitor.addLogLine("");
						continue;
					}

					/*
					 * Send "AT#FDELAY=30" to the diagnostics port until it answers "OK",
					 * up to 5 attempts.
					 */
					XBeePureJavaSerialPort diagPort = new XBeePureJavaSerialPort(diagPortName, 9600);
					String response = null;
					int responseRetries = 5;
					// Each read replaces the response rather than appending to it, so "OK" must
					// end the last chunk read. The loop ends on OK or after 5 failed attempts, and
					// the reset below runs in both cases.
					while ((response == null || !response.endsWith("OK")) && responseRetries > 0) {
						try {
							diagPort.connect();
							diagPort.getOutputStream().write("AT#FDELAY=30\r".getBytes());
							long respTimeout = System.currentTimeMillis() + 5000;
							while ((response == null || !response.endsWith("OK")) && (System.currentTimeMillis() < respTimeout)) {
								int available = 0;
								if ((available = diagPort.getInputStream().available()) > 0) {
									byte[] responseB = new byte[available];
									diagPort.getInputStream().read(responseB);
									response = new String(responseB).trim();
								}
								sleep(100);
							}
							if (response == null || !response.endsWith("OK")) {
								responseRetries--;
							}
						} catch (IOException | XBeeException e) {
							e.printStackTrace();
							responseRetries--;

							sleep(1000);
						} finally {
							// Closing after every attempt lets the next attempt reconnect from a
							// clean state.
							diagPort.disconnect();
						}
					}
					
					// Reset the modem.
					modemControl.resetModem();

					// Find the new serial port of the modem bootloader.
					modemPortName = waitForNewPort(true, preUsbPortsList, 30000);
					if (modemPortName == null) {
						errorMessage = "Could not find the modem USB bootloader port.";
						// deactivating USB mode.
						modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, false);
						continue;
					}
				}
				
				// Removed again in the finally of the programming phase.
				usedPorts.add(modemPortName);
			} catch (Exception e) {
				e.printStackTrace();
				errorMessage = e.getMessage();
				// deactivating USB mode.
				modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, false);
				continue;
			} finally {
				// The lock may not be held here, after an interrupt or a failed tryLock. Every
				// continue above also passes through this release.
				if (portLock.isHeldByCurrentThread()) {
					portLock.unlock();
				}
			}
			
			try {
				// At least one unit. For example, a 2500-byte file gives 2 + 1 = 3 units.
				int totalUnits = (int)(fwFile.length() / 1024) + 1;
				printedProgress = 0;
				monitor.beginMonitorTask("Updating cellular modem firmware over USB...", totalUnits, false);
				
				modemPort = new XBeePureJavaSerialPort(modemPortName, BAUDRATE, 120000);
				modemPort.connect();
				// Enter the bootloader.
				if (enterBootloader()) {
					// Read the firmware file and split it in blocks with the data that can be sent to the bootloader.
					ArrayList<byte[]> dataBlocks = readBlocks(fwFile);
					
					// Calculate the work per block.
					double workPerBlock = (double)totalUnits / (double)dataBlocks.size();
					double work = 0d;
					
					// Flag to indicate whether all the blocks have been acknowledged.
					boolean success = true;
					
					// Program all the data blocks into the module.
					for(int i = 0; i < dataBlocks.size(); i++) {
						// Compute percentage.
						int percentage = (i + 1) * 100 / dataBlocks.size();
						monitor.beginMonitorSubTask(String.format("Programming cellular modem:    %s%%", percentage), false);
						// Send block to bootloader.
						modemPort.writeData(dataBlocks.get(i));
						
						// Wait for ACK
						byte[] ack = new byte[1];
						modemPort.readDataBlocking(ack);
						if (ack[0] != (byte)0xA0) {
							errorMessage = String.format("ACK not received for block #%s.", i);
							success = false;
							break;
						}
	
						// Advance the work.
						work += workPerBlock;
						// Update the progress bar.
						int currentDone = (int)work - totalUnitsDone;
						monitor.monitorWorked(currentDone);
						printedProgress = monitor.printTransferProgress(
								printedProgress, percentage, i);
						totalUnitsDone += currentDone;
					}
					
					if (success) {
						// Reports any remainder so the task ends exactly at totalUnits.
						monitor.monitorWorked(totalUnits - totalUnitsDone);
						// The finally below still runs: the port is closed, USB mode is turned off
						// and the port is released.
						return true;
					}
				} else {
					errorMessage = "Could not initialize cellular modem bootloader mode.";
				}
			} catch (Exception e) {
				errorMessage = e.getMessage();
				e.printStackTrace();
			} finally {
				// Always close the port at the end.
				if (modemPort != null) {
					modemPort.disconnect();
				}
				modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, false);
				usedPorts.remove(modemPortName);
				sleep(1000);
			}
			
			// Subtract the work done in this failed attempt.
			monitor.monitorWorked(-1 * totalUnitsDone);
		}
		
		// Reached only when every attempt failed or the monitor was stopped.
		return programmingFinished;
	}
	
	/**
	 * Waits for a serial port that was not in the given list and belongs to the modem.
	 * 
	 * @param bootloader {@code true} to look for the bootloader port not in use by another update,
	 *                   {@code false} to look for the diagnostics port.
	 * @param previousPorts The ports that existed before.
	 * @param timeout Maximum time to wait in milliseconds.
	 * 
	 * @return The name of the port found, {@code null} if none was found in time.
	 */
	private String waitForNewPort(boolean bootloader, List<String> previousPorts, long timeout) {
		long endTime = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < endTime) {
			String[] ports = XBeePureJavaSerialPort.listSerialPorts();
			for (String port : ports) {
				if (!previousPorts.contains(port) && (!bootloader || !usedPorts.contains(port))
						&& findDeviceOnPort(port, bootloader ? "VID_216F&PID_0051" : "VID_1BC7&PID_2300&MI_02") != null) {
					return port;
				}
			}
			sleep(500);
		}
		return null;
	}
	
	/**
	 * Attempts to enter bootloader mode by communicating with it.
	 * 
	 * @return {@code true} if bootloader mode has been initialized successfully, {@code false} otherwise.
	 */
	private boolean enterBootloader() {
		// Check if the port is open.
		if (!modemPort.isConnected())
			return false;
		
		// Send 6 * 0x55 char to modem (repeatedly) to enter bootloader.
		int bytesSent = 0;
		// Six 0x55 bytes, 60 ms apart, answered by a single 0xA0 acknowledgement.
		while(bytesSent < 6) {
			// Send command.
			modemPort.writeData(new byte[] {0x55});
			try {
				Thread.sleep(60);
			} catch (InterruptedException e) {}
			bytesSent++;
		}
		
		// Wait for ACK
		modemPort.setReadTimeout(5000);
		byte[] ack = new byte[1];
		modemPort.readDataBlocking(ack);
		if (ack[0] != (byte)0xA0) {
			return false;
		}
		
		modemPort.setReadTimeout(120000);
		
		return true;
	}
	
	/**
	 * Reads the input firmware file and splits it into blocks (packets)
	 * that can be transmitted to the modem's bootloader supported by data file.
	 * 
	 * @param fwFile The firmware file to read.
	 * 
	 * @return The data blocks read from the data file.
	 * 
	 * @throws IOException If the file cannot be read.
	 */
	private static ArrayList<byte[]> readBlocks(File fwFile) throws IOException {
		ArrayList<byte[]> blocks = new ArrayList<byte[]>();
		
		InputStream is = null;
		byte[] len = new byte[2];
		
		try {
			is = new BufferedInputStream(new FileInputStream(fwFile));
			
			is.read(len);
			
			// The first two bytes hold the header length in little-endian order, counting those
			// two bytes. For example, bytes 10 00 give 16, so 14 more bytes are skipped.
			int startOffset = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(len)) - 2;
			// Skip the fw header.
			is.skip(startOffset);
			
			// Reading stops when the buffered stream reports no bytes left.
			while (is.available() > 0) {
				// Read packet (first 2 bytes represents the packet length).
				is.read(len, 0, 2);
				// Each packet starts with a 2-byte little-endian length. That prefix is not
				// stored, and plen + 1 bytes follow it.
				int plen = ByteUtils.byteArrayToInt(ByteUtils.swapByteArray(len));
				// The block holds the packet length plus one byte.
				byte[] packet = new byte[plen + 1];
				is.read(packet, 0, plen + 1);
				blocks.add(packet);
			}
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				
			}
		}
		
		return blocks;
	}

}
