/*
 * Tests the static services of XBeeAddon: the default instance's lifecycle, debug printing, Linux
 * serial port listing, routing of dialogs, cellular firmware detection, local modem version lookup
 * and version comparison. The dialog listener and the headless logger are static state shared by
 * all tests, so reset clears both after each test. The debug flag and System.out are restored
 * inside the test that changes them. Example firmware definitions are read from the
 * example/firmware folder relative to the working directory.
 */
package com.pelviza.xctung.xbee;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IDialogListener;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;
import com.pelviza.xctung.xbee.utils.VersionUtils;

class XBeeAddonTest {

	/**
	 * Both paths are relative, so the tests must run from the project root.
	 */
	static final File CELLULAR = new File("example/firmware/xb3-cellular/xb3-cellular_11415.properties");
	static final File ZIGBEE = new File("example/firmware/xb3-zigbee/xb3-zigbee_1009.properties");

	@AfterEach
	void reset() {
		// Both settings are static on XBeeAddon; clearing them keeps a later test from getting
		// this test's answers or headless mode.
		XBeeAddon.setHeadlessLogger(null);
		XBeeAddon.setDialogListener(null);
	}

	@Test
	void startAndStop() {
		XBeeAddon addon = new XBeeAddon();
		addon.init();
		// init makes the instance the default and destroy clears it again, so getDefault is
		// non-null only between the two calls.
		assertSame(addon, XBeeAddon.getDefault());
		assertNotNull(XBeeAddon.getXBeeConnectionsManager());
		addon.destroy();
		assertNull(XBeeAddon.getDefault());
	}

	@Test
	void debugOutputOnlyWhenDebugging() {
		// System.out is swapped for a buffer so the printed text can be compared; finally restores
		// the stream and the debug flag even if a print call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			XBeeAddon.debugPrint("hidden");
			XBeeAddon.setDebugging(true);
			XBeeAddon.debugPrint("shown");
		} finally {
			XBeeAddon.setDebugging(false);
			System.setOut(out);
		}
		// Only the second call prints, because debugPrint writes nothing while debugging is off,
		// and what it prints ends with the line separator.
		assertEquals("shown" + System.lineSeparator(), printed.toString());
	}

	@Test
	void linuxPortsAreSerialDevicesListedOnce() {
		Set<String> names = new HashSet<>();
		// Each name must match the device folder plus the port pattern, exist on disk and be new,
		// since HashSet.add returns false on a duplicate; with no such devices the loop runs zero
		// times.
		for (Object port : XBeeAddon.getLinuxPorts()) {
			String name = ((PortInfo) port).getPortName();
			assertTrue(name.matches(XBeeAddon.LINUX_DEV_DIR + XBeeAddon.LINUX_PORT_PATTERN) && new File(name).exists()
					&& names.add(name), name);
		}
	}

	@Test
	void dialogsGoToListenerOrDefaults() {
		// Without a listener.
		assertEquals(-1, XBeeAddon.openDialog("t", "m", null, 0, new String[] {"a", "b"}, 1));
		// With neither listener nor headless logger, openDialog gave -1, a question answers true
		// and the don't-show-again question gives {true, false}.
		assertTrue(XBeeAddon.openQuestion("t", "m"));
		assertArrayEquals(new boolean[] {true, false}, XBeeAddon.openDontShowAgainQuestion("t", "m"));

		// With a listener.
		XBeeAddon.setDialogListener(new AnsweringListener());
		// The listener's fixed answers (7, false, {7, 1}) come back unchanged, so each call is
		// passed to it.
		assertEquals(7, XBeeAddon.openDialog("t", "m", null, 0, new String[] {"a", "b"}, 1));
		assertFalse(XBeeAddon.openQuestion("t", "m"));
		assertArrayEquals(new int[] {7, 1}, XBeeAddon.openDialogWithCheckbox("t", "m", null, "c", 0, null, 1));

		// Headless mode wins over the listener.
		XBeeAddon.setHeadlessLogger(new HeadlessLoggerInterface() {
			public void logLine(String line) {}
			public void logText(String text) {}
		});
		// Once a headless logger is set, openDialog returns the default index 1 instead of the
		// listener's 7, and the checkbox dialog gives that index with -1 for the checkbox.
		assertTrue(XBeeAddon.isHeadless());
		assertEquals(1, XBeeAddon.openDialog("t", "m", null, 0, new String[] {"a", "b"}, 1));
		assertTrue(XBeeAddon.openQuestion("t", "m"));
		assertArrayEquals(new int[] {1, -1}, XBeeAddon.openDialogWithCheckbox("t", "m", null, "c", 0, null, 1));
	}

	@Test
	void cellularFirmwareAndBootloaderType() {
		// The cellular example yields CELL and the Zigbee one RF, while a null firmware yields
		// null rather than an exception.
		XBeeFirmware cellular = XBeeFirmware.load(CELLULAR);
		XBeeFirmware zigbee = XBeeFirmware.load(ZIGBEE);
		assertTrue(XBeeAddon.isCellularFirmware(cellular));
		assertFalse(XBeeAddon.isCellularFirmware(zigbee));
		assertEquals(XBee3BootloaderType.CELL, XBeeAddon.getBootloaderType(cellular));
		assertEquals(XBee3BootloaderType.RF, XBeeAddon.getBootloaderType(zigbee));
		assertNull(XBeeAddon.getBootloaderType(null));
	}

	@Test
	void localModemVersionsSortedOncePerVersion(@TempDir Path dir) throws Exception {
		Path definition = dir.resolve("cellular.properties");
		// A category folder of its own keeps out the server files that another test's session listed.
		Files.writeString(definition, Files.readString(CELLULAR.toPath()) + "\ncategoryFolder=local-only\n");
		// The .zip shares 31.01.300 with a .bin, and the expected result lists that version once,
		// newest first.
		for (String name : new String[] {"fw_31.01.200.bin", "fw_31.01.300.bin", "fw_31.01.300.zip", "fw_31.02.100.bin"})
			Files.writeString(dir.resolve(name), name);
		XBeeFirmware firmware = XBeeFirmware.load(definition.toFile());
		// 31.02.100 does not match the firmware's modem version expression.
		assertArrayEquals(new String[] {"31.01.300", "31.01.200"}, XBeeAddon.getAvailableModemVersions(firmware, null));
		// A firmware with no modem files gives an empty array, not null.
		assertArrayEquals(new String[0], XBeeAddon.getAvailableModemVersions(XBeeFirmware.load(ZIGBEE), null));
	}

	@Test
	void versionComparison() {
		// Parts are compared as numbers, so 10 > 9 makes 1.10 greater, and 1.2 equals 1.2.0.
		assertEquals(VersionUtils.VERSION_COMP_GREAT, VersionUtils.compareVersions("1.10", "1.9"));
		assertEquals(VersionUtils.VERSION_COMP_EQUAL, VersionUtils.compareVersions("1.2", "1.2.0"));
		assertEquals(VersionUtils.VERSION_COMP_LESS, VersionUtils.compareVersions("1.2.3", "1.3"));
		assertEquals(-1, VersionUtils.compareVersions("1", "1.2"));
		assertEquals(VersionUtils.VERSION_COMP_LESS, VersionUtils.compareHexVersions("100A", "200A"));
		// Hex parts ignore case and leading zeros: 0a equals A.
		assertEquals(VersionUtils.VERSION_COMP_EQUAL, VersionUtils.compareHexVersions("0a", "A"));
		assertEquals(-1, VersionUtils.compareHexVersions("", "1"));
	}

	/** Answers every dialog with fixed values. */
	static class AnsweringListener implements IDialogListener {
		public void showInformation(String title, String message) {}
		public void showError(String title, String message) {}
		/**
		 * These answers differ from the headless defaults, so the dialog test can tell which path
		 * answered.
		 */
		public int showDialog(String title, String message, String diagMessage, int type, String[] labels, int defaultIndex) { return 7; }
		public boolean showQuestion(String title, String message) { return false; }
		public boolean showQuestion(String title, String message, boolean defaultAnswer) { return false; }
		public int[] showDialogWithCheckbox(String title, String message, String checkboxMessage, String diagMessage, int type, String[] labels, int defaultIndex) { return new int[] {7, 1}; }
		public boolean[] showDontShowAgainQuestion(String title, String message) { return new boolean[] {false, true}; }
	}
}
