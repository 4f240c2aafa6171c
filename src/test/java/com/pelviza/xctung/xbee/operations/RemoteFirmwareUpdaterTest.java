/*
 * Exercises RemoteFirmwareUpdater through the local module on port ttyXB0. Each test builds an
 * updater for a remote given by its 64-bit address and runs either the firmware update or the
 * file-system update. It then checks the boolean result and the text the updater wrote to the
 * headless log. The local device is opened once for the whole class and shared by every test. The
 * log buffer belongs to each test instance, and logger() installs a fresh logger that fills it
 * before each test.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;

/** Remote XBee 3 firmware and file system update over the air, on the stand-in module ttyXB0. */
class RemoteFirmwareUpdaterTest {

	private static final String REMOTE = "0013A20041B7C2E8";
	/**
	 * Address for which the test expects no transmit status for the 'Image Notify' packet.
	 */
	private static final String UNREACHABLE = "0013A20041B7C2F0";
	/**
	 * Remote whose firmware update the test expects to run with the local node as updater.
	 */
	private static final String LEGACY = "0013A20041B7C2F8";
	/**
	 * A relative path, resolved against the JVM working directory, so the tests must run from the
	 * project root.
	 */
	private static final File DATA = new File("src/test/resources/ota");
	private static XBeeDevice local;
	/**
	 * Assertions pass log::toString as the message supplier, so the whole log appears only when an
	 * assertion fails.
	 */
	private final StringBuilder log = new StringBuilder();

	@BeforeAll
	static void connect() {
		// Arguments in order: 9600 baud, 8 data bits, 1 stop bit, parity 0, flow control 0.
		local = new XBeeDevice("ttyXB0", new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		// The same "TEST" tag is passed to disconnectDevice after all tests.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(local, "TEST");
	}

	@AfterAll
	static void disconnect() {
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(local, "TEST");
	}

	@BeforeEach
	void logger() {
		XBeeAddon.setHeadlessLogger(new HeadlessLoggerInterface() {
			public void logLine(String line) { log.append(line).append('\n'); }
			public void logText(String text) { log.append(text); }
		});
	}

	private static XBeeDevice remote(String address) {
		// The remote is reached through the shared local device and read fresh on each call. After
		// an update, the check therefore sees the module's new state rather than the object used
		// for the update.
		XBeeDevice remote = new XBeeDevice(local, address);
		remote.readDeviceInfo();
		return remote;
	}

	private static boolean updateFirmware(String definition) {
		XBeeFirmware firmware = XBeeFirmware.load(new File(DATA, definition));
		// No file-system image and an empty candidate list, so only the firmware definition drives
		// the update.
		return new RemoteFirmwareUpdater(local, remote(REMOTE), null, new ArrayList<>(), firmware, 2000, null)
				.updateRemoteFirmware();
	}

	private static boolean updateFileSystem(String address, String image) {
		// This constructor takes the file-system image instead of a firmware definition.
		return new RemoteFirmwareUpdater(local, remote(address), new File(DATA, image), 2000, null).updateRemoteFileSystem();
	}

	@Test
	void updatesRemoteFirmwareFromOtaFile() {
		assertTrue(updateFirmware("xb3-zigbee_100B.properties"), log::toString);
		assertEquals("100B", remote(REMOTE).getFirmwareVersion());
	}

	@Test
	void updatesRemoteFileSystemFromImage() throws Exception {
		assertTrue(updateFileSystem(REMOTE, "fs-image.ota"), log::toString);
		// The system property xbee.modules.state must be set, or Path.of gets a null first
		// element.
		String state = Files.readString(Path.of(System.getProperty("xbee.modules.state"), "ttyXB0.properties"));
		// Only the key is checked; the hash value after '=' is not compared.
		assertTrue(state.contains("remote." + REMOTE + ".fs.image.sha256="));
	}

	@Test
	void rejectsCorruptOtaFile() {
		assertFalse(updateFileSystem(REMOTE, "corrupt.ota"));
		// Failures come back as false, with the reason only in the log text.
		assertTrue(log.toString().contains("OTA file verification error"), log::toString);
	}

	@Test
	void failsWithoutTransmitStatusForImageNotify() {
		assertFalse(updateFileSystem(UNREACHABLE, "fs-image.ota"));
		assertTrue(log.toString().contains("Could not send 'Image Notify' packet > Transmit status was not received."), log::toString);
	}

	@Test
	void failsOnUpgradeEndRequestWithErrorStatus() {
		// A definition for other hardware is expected to fail at the end of the transfer, reported
		// as "Invalid image".
		assertFalse(updateFirmware("xb3-other-hw.properties"));
		assertTrue(log.toString().contains("Could not transfer the OTA file. > Invalid image"), log::toString);
	}

	@Test
	void updatesLegacyRemoteWithLocalUpdaterNode() {
		XBeeFirmware firmware = XBeeFirmware.load(new File("src/test/resources/remote/s2c_4061.properties"));
		assertTrue(new RemoteFirmwareUpdater(local, remote(LEGACY), null, new ArrayList<>(), firmware, 2000, null)
				.updateRemoteFirmware(), log::toString);
		// The updater is reported by the local port name, not by a 64-bit address.
		assertTrue(log.toString().contains("Using node 'ttyXB0' as updater."), log::toString);
		assertEquals("4061", remote(LEGACY).getFirmwareVersion());
	}
}
