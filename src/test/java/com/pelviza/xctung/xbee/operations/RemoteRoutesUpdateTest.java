/*
 * Runs RemoteFirmwareUpdater on port ttyXB5 for remotes that take other update routes: platform
 * memory with no updater, and a legacy remote updated through a node picked from a candidate list.
 * The last test runs a direct loopback test. update() loads a definition by base name from
 * src/test/resources/remote. Before each test, logger() routes the headless log into that test's
 * buffer, and after all tests the global logger is cleared.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.DirectLoopbackTest;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;

/**
 * Remote update of modules that are not XBee 3, on the stand-in module ttyXB5: through the platform
 * memory, and through an updater node and the remote's legacy bootloader.
 */
class RemoteRoutesUpdateTest {

	private static final String PLATFORM_REMOTE = "0013A20040D1E901";
	private static final String LEGACY_REMOTE = "0013A20040D1E902";
	/**
	 * Node expected to be chosen as updater for the legacy remote.
	 */
	private static final String UPDATER = "0013A20040D1E903";
	/**
	 * Remote expected to lose part of the loopback frames.
	 */
	private static final String LOSSY_REMOTE = "0013A20040D1E904";
	private static XBeeDevice local;
	private final StringBuilder log = new StringBuilder();

	@BeforeAll
	static void connect() {
		local = new XBeeDevice("ttyXB5", new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		XBeeAddon.getXBeeConnectionsManager().connectDevice(local, "TEST");
	}

	@AfterAll
	static void disconnect() {
		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(local, "TEST");
		// Clears the global logger so it stops writing into the last test instance's buffer.
		XBeeAddon.setHeadlessLogger(null);
	}

	@BeforeEach
	void logger() {
		XBeeAddon.setHeadlessLogger(new HeadlessLoggerInterface() {
			public void logLine(String line) { log.append(line).append('\n'); }
			public void logText(String text) { log.append(text); }
		});
	}

	private static XBeeDevice remote(String address) {
		XBeeDevice remote = new XBeeDevice(local, address);
		remote.readDeviceInfo();
		return remote;
	}

	private static boolean update(String address, String definition, List<XBeeDevice> candidates) {
		XBeeFirmware firmware = XBeeFirmware.load(new File("src/test/resources/remote", definition + ".properties"));
		// The candidates are copied into a new ArrayList, since lists from List.of reject changes.
		return new RemoteFirmwareUpdater(local, remote(address), null, new ArrayList<>(candidates), firmware, 2000, null)
				.updateRemoteFirmware();
	}

	@Test
	void updatesRemoteThroughPlatformMemory() {
		// An empty candidate list: the platform-memory route needs no updater node.
		assertTrue(update(PLATFORM_REMOTE, "xbp09_8075", List.of()), log::toString);
		assertEquals("8075", remote(PLATFORM_REMOTE).getFirmwareVersion());
	}

	@Test
	void failsWhenPlatformImageDoesNotVerify() {
		assertFalse(update(PLATFORM_REMOTE, "xbp09_bad", List.of()));
		// The failure text is the general step followed by " > " and its cause.
		assertTrue(log.toString().contains("Error verifying the transferred image. > Image verification error."), log::toString);
	}

	@Test
	void updatesLegacyRemoteThroughUpdaterNode() {
		// The candidates hold the read remote itself and an unread device for UPDATER. The log
		// check below proves UPDATER, not the remote, was picked.
		assertTrue(update(LEGACY_REMOTE, "s2c_9003", List.of(remote(LEGACY_REMOTE), new XBeeDevice(local, UPDATER))), log::toString);
		assertTrue(log.toString().contains("Using node '" + UPDATER + "' as updater."), log::toString);
		assertEquals("9003", remote(LEGACY_REMOTE).getFirmwareVersion());
		// After the update, the local module's AO parameter is expected to read "0".
		assertEquals("0", local.readParameter("AO", false));
	}

	@Test
	void reportsPartialLossOfLoopbackFrames() {
		DirectLoopbackTest test = new DirectLoopbackTest(local, remote(LOSSY_REMOTE), null);
		assertFalse(test.runTest());
		// 3 lost of 10 sent is 30%, above the 10% limit, so runTest() returns false with this
		// message.
		assertEquals("More than 10% of the test frames were lost (3 of 10).", test.getStatusMessage());
	}
}
