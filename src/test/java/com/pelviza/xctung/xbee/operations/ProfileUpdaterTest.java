/*
 * Tests applying firmware profiles to a simulated module: a full profile that flashes firmware,
 * writes files (one of them secure) and sets parameters, and a profile whose target needs an
 * intermediate version first. Before each test the module is reset from its description and its
 * file-system folder and .secure list are deleted. Results are checked by reading parameters and
 * files back from the module.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xctung.firmware.models.XBeeProfile;

/**
 * Applying a profile (src/test/resources/profile) to the stand-in module ttyPR0
 * (src/test/resources/modules): XBee 3 Zigbee 1009 with an empty file system.
 */
class ProfileUpdaterTest {

	static final String PROFILES = FirmwareUpdaterTest.RESOURCES + "profile/";

	@BeforeEach
	void startFromDescription() throws Exception {
		FirmwareUpdaterTest.module("ttyPR0");
		Path fs = Paths.get(System.getProperty("xbee.modules.state"), "ttyPR0-fs");
		// The .secure list sits beside the file-system folder and records the paths written as
		// secure.
		Files.deleteIfExists(fs.resolveSibling("ttyPR0-fs.secure"));
		if (Files.exists(fs))
			try (Stream<Path> files = Files.walk(fs)) {
				// Reverse order deletes files before their folders.
				for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator)
					Files.delete(p);
			}
	}

	static ProfileUpdater updater(String profile) {
		// The module is found at 9600 with these settings and disconnected before ProfileUpdater
		// gets the device.
		XBeeDevice device = XBee.getXBeeDevice("ttyPR0", new int[] {9600}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		device.disconnect();
		return new ProfileUpdater(device, XBeeProfile.load(new File(PROFILES + profile)), null);
	}

	@Test
	void appliesFirmwareFileSystemAndSettings() throws Exception {
		ProfileUpdater updater = updater("profile.properties");
		assertTrue(updater.applyProfile(), updater.getErrorMessage());
		// The updater's own device reports the new version 1012, as does a fresh connection below.
		assertEquals("1012", updater.getXBeeDevice().getFirmwareVersion());
		XBeeDevice device = new XBeeDevice("ttyPR0", new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		device.connect();
		try {
			assertEquals("1012", device.readParameter("VR", false));
			// NI is read as raw response bytes turned into text, ID as a parameter.
			assertEquals("PROFILED", new String(device.sendATCommand(new ATCommand("NI"), false).getResponse()));
			assertEquals("ABCD", device.readParameter("ID", false));
		} finally {
			device.disconnect();
		}
		Path fs = Paths.get(System.getProperty("xbee.modules.state"), "ttyPR0-fs");
		assertEquals("print(\"profile\")\n", Files.readString(fs.resolve("main.py")));
		assertEquals("KEY=0123456789\n", Files.readString(fs.resolve("secure/key.txt")));
		// Only the profile's secure file went with the secure put.
		assertEquals("/secure/key.txt\n", Files.readString(fs.resolveSibling("ttyPR0-fs.secure")));
	}

	@Test
	void gatingVersionAboveTheModuleStopsTheFlash() {
		ProfileUpdater updater = updater("gated.properties");
		assertFalse(updater.applyProfile());
		// The profile is refused before any flash, so VR stays at 1009.
		assertEquals("Updating to version 2000 requires to update to version 1500 first.", updater.getErrorMessage());
		assertEquals("1009", FirmwareUpdaterTest.readVR("ttyPR0"));
	}
}
