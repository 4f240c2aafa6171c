/*
 * Runs local firmware updates on simulated cellular modules, including the modem firmware sent
 * over the API. Each test resets a module, copies only the definition and the image into a temp
 * folder, and checks the outcome through the captured log, VR and the modem version read back as
 * MV. Progress calls go to a dynamic proxy that appends them to log. Tests that need FTP redirect
 * the static FTP port and restore it in finally.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import standin.ftp.FirmwareFtpServer;

/** Local firmware update of cellular modules with their modem firmware (FOAT over the API). */
class CellularModemUpdateTest {

	/**
	 * JUnit makes a new instance for each test, so each test has its own log.
	 */
	final StringBuilder log = new StringBuilder();

	/** Progress listener that writes the update's log and sub-tasks into {@link #log}. */
	final IOperationProgressListener progress = (IOperationProgressListener) Proxy.newProxyInstance(
			getClass().getClassLoader(), new Class<?>[] {IOperationProgressListener.class}, (proxy, method, args) -> {
				// Only the three text methods are recorded, each ending in a newline except
				// addLogText; for every other call the handler answers false when the return type
				// is boolean and null otherwise.
				if (method.getName().matches("addLogLine|addLogText|subTask"))
					log.append(args[0]).append(method.getName().equals("addLogText") ? "" : "\n");
				return method.getReturnType() == boolean.class ? false : null;
			});

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** The example cellular firmware (definition and image, no modem files) copied into the folder. */
	static XBeeFirmware firmware(Path dir) throws IOException {
		// No modem files are copied, so a modem version must come from the server or from a file a
		// test writes.
		for (String name : new String[] {"xb3-cellular_11415.properties", "xb3-cellular_11415.gbl"})
			Files.copy(Paths.get("example/firmware/xb3-cellular", name), dir.resolve(name));
		return XBeeFirmware.load(dir.resolve("xb3-cellular_11415.properties").toFile());
	}

	boolean update(String port, XBeeFirmware firmware, String modemVersion) {
		XBeeDevice device = new XBeeDevice(port, new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		FirmwareUpdater updater = new FirmwareUpdater(device, port, firmware, progress);
		// A null version leaves the choice to the updater; false is passed for skipChecks, so
		// compatibility checks run.
		updater.setModemVersionName(modemVersion);
		return updater.updateLocalFirmware(false);
	}

	static String modemVersion(String port) {
		XBeeDevice device = new XBeeDevice(port, new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		device.connect();
		try {
			// MV is read as hex text, turned into bytes and then into a String such as 31.01.400.
			return new String(HexUtils.hexStringToByteArray(device.readParameter("MV", false)));
		} finally {
			device.disconnect();
		}
	}

	@Test
	void downloadsTheModemFirmwareAndSendsItBlockByBlock(@TempDir Path dir) throws Exception {
		// Resets ttyCM0 from its description so earlier updates do not carry over.
		FirmwareUpdaterTest.module("ttyCM0");
		XBeeFirmware firmware = firmware(dir);
		int port = freePort();
		FirmwareFtpServer server = new FirmwareFtpServer(new File("example/ftp"), port);
		server.start();
		String previousPort = DownloadFwMessages.FTP_PORT;
		DownloadFwMessages.FTP_PORT = String.valueOf(port);
		try {
			// The host lists the versions first (as the version dialog does): only the server has one.
			assertArrayEquals(new String[] {"31.01.400"}, XBeeAddon.getAvailableModemVersions(firmware, null, true));
			// The version is null here, yet the update fetches 31.01.400, as the log and saved
			// file below show.
			assertTrue(update("ttyCM0", firmware, null), log.toString());
		} finally {
			DownloadFwMessages.FTP_PORT = previousPort;
			server.stop();
		}
		// The download is logged under a .zip name, while the file saved beside the definition is
		// fw_31.01.400.bin.
		assertTrue(log.toString().contains("Downloading '31.01.400.zip': "), log.toString());
		assertTrue(Files.isRegularFile(dir.resolve("fw_31.01.400.bin")));
		assertEquals("11415", FirmwareUpdaterTest.readVR("ttyCM0"));
		assertEquals("31.01.400", modemVersion("ttyCM0"));
	}

	@Test
	void errorStatusOfABlockStopsTheDowngradeBeforeTheRadioFirmware(@TempDir Path dir) throws Exception {
		FirmwareUpdaterTest.module("ttyCM1");
		XBeeFirmware firmware = firmware(dir);
		// A modem file without its version text: the modem refuses the image at the footer block.
		Files.write(dir.resolve("fw_31.01.500.bin"), new byte[2048]);
		// The modem part runs first, so its failure leaves VR at the module's starting 11416
		// instead of the definition's 11415, and MV at 31.01.200.
		assertFalse(update("ttyCM1", firmware, "31.01.500"));
		assertTrue(log.toString().contains("Response status error for block #2: Invalid firmware image"), log.toString());
		assertEquals("11416", FirmwareUpdaterTest.readVR("ttyCM1"));
		assertEquals("31.01.200", modemVersion("ttyCM1"));
	}

	@Test
	void unreachableFtpServerStopsTheUpdate(@TempDir Path dir) throws Exception {
		FirmwareUpdaterTest.module("ttyCM1");
		String previousPort = DownloadFwMessages.FTP_PORT;
		// A free port with no server behind it makes the connection fail.
		DownloadFwMessages.FTP_PORT = String.valueOf(freePort());
		try {
			assertFalse(update("ttyCM1", firmware(dir), "31.01.400"));
		} finally {
			DownloadFwMessages.FTP_PORT = previousPort;
		}
		assertTrue(log.toString().contains("Connection refused"), log.toString());
	}

	@Test
	void modemVersionForLowerCompatibilityNumberIsRefused(@TempDir Path dir) throws Exception {
		FirmwareUpdaterTest.module("ttyCM1");
		XBeeFirmware firmware = firmware(dir);
		for (String name : new String[] {"fw_31.01.200.bin", "fw_31.01.300.bin"})
			Files.copy(Paths.get("example/firmware/xb3-cellular", name), dir.resolve(name));
		// The module's compatibility number 3 is above 31.01.300's 2; 31.01.200's 0 fits any module.
		XBeeDevice device = XBee.getXBeeDevice("ttyCM1", new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		device.disconnect();
		// (Server versions that an earlier session listed may come too.)
		List<String> forDevice = List.of(XBeeAddon.getAvailableModemVersions(firmware, device, false));
		// With a device, versions whose compatibility number is below the module's are dropped;
		// with null nothing is filtered.
		assertTrue(forDevice.contains("31.01.200") && !forDevice.contains("31.01.300"), forDevice.toString());
		assertTrue(List.of(XBeeAddon.getAvailableModemVersions(firmware, null, false)).contains("31.01.300"));
		// The update repeats the compatibility check and stops with the message below.
		assertFalse(update("ttyCM1", firmware, "31.01.300"));
		assertTrue(log.toString().contains("Modem version '31.01.300' is not compatible with this device"), log.toString());
	}
}
