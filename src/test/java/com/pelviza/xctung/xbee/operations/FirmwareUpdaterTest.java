/*
 * Tests local firmware updates of simulated modules: through the menu bootloader, the legacy
 * bootloader with hardware and region checks, a bootloader update before the firmware, a module
 * already in its bootloader, and rejected images. Each test resets a module from its description
 * first. A headless logger set before each test collects the update's log into log, which
 * assertions print on failure, and is cleared after each test. module and readVR are also used by
 * the other update tests.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;

import standin.module.SimulatedModule;

class FirmwareUpdaterTest {

	static final String RESOURCES = "src/test/resources/";

	final StringBuilder log = new StringBuilder();

	/** Loads a test module from src/test/resources/modules, starting from its description. */
	static SimulatedModule module(String name) throws Exception {
		// Deleting the saved state makes the module start from its description; the modules folder
		// property points at the test resources only while the module loads and is set back in
		// finally.
		Files.deleteIfExists(Paths.get(System.getProperty(SimulatedModule.STATE_DIR), name + ".properties"));
		String dir = System.getProperty(SimulatedModule.MODULES_DIR);
		System.setProperty(SimulatedModule.MODULES_DIR, RESOURCES + "modules");
		try {
			return SimulatedModule.forPort(name);
		} finally {
			System.setProperty(SimulatedModule.MODULES_DIR, dir);
		}
	}

	static XBeeFirmware firmware(String name) {
		// Definitions are found by base name in src/test/resources/firmware.
		return XBeeFirmware.load(new File(RESOURCES + "firmware/" + name + ".properties"));
	}

	@BeforeEach
	void headless() {
		XBeeAddon.setHeadlessLogger(new HeadlessLoggerInterface() {
			public void logLine(String line) {
				log.append(line).append('\n');
			}

			public void logText(String text) {
				log.append(text);
			}
		});
	}

	@AfterEach
	void reset() {
		XBeeAddon.setHeadlessLogger(null);
	}

	/** Reads VR from the module through a new device object. */
	static String readVR(String port) {
		return readVR(port, 9600);
	}

	/**
	 * A new device connects for each read, so the value comes from the module, not from the device
	 * object the update used.
	 */
	static String readVR(String port, int baudRate) {
		XBeeDevice device = new XBeeDevice(port, new XBeeSerialPortParameters(baudRate, 8, 1, 0, 0));
		device.connect();
		try {
			return device.readParameter("VR", false);
		} finally {
			device.disconnect();
		}
	}

	boolean update(String port, String firmware, boolean skipChecks) {
		return update(port, 9600, firmware, skipChecks);
	}

	boolean update(String port, int baudRate, String firmware, boolean skipChecks) {
		XBeeDevice device = new XBeeDevice(port, new XBeeSerialPortParameters(baudRate, 8, 1, 0, 0));
		// No progress listener is passed; the log assertions rely on the headless logger set
		// before each test.
		return new FirmwareUpdater(device, port, firmware(firmware), null).updateLocalFirmware(skipChecks);
	}

	@Test
	void updateThroughMenuBootloader() throws Exception {
		module("ttyFW0");
		assertTrue(update("ttyFW0", "xb3_1010", false), log.toString());
		assertEquals("1010", readVR("ttyFW0"));
		// A transparent-mode module enters its bootloader with %P: no reset is asked for.
		module("ttyFW3");
		// ttyFW3 runs at 38400, so both the update and the read back use that rate.
		assertTrue(update("ttyFW3", 38400, "xb3_1010", false), log.toString());
		assertFalse(log.toString().contains("Reset"), log.toString());
		assertEquals("1010", readVR("ttyFW3", 38400));
	}

	@Test
	void updateThroughLegacyBootloaderWithChecks() throws Exception {
		module("ttyFW1");
		// With checks on, the log reports that the compatibility number and the region checks
		// passed.
		assertTrue(update("ttyFW1", "s2c_4061", false), log.toString());
		assertTrue(log.toString().contains("Hardware compatibility number (2) supported"), log.toString());
		assertTrue(log.toString().contains("Region of module matches the firmware one (USA)"), log.toString());
		assertEquals("4061", readVR("ttyFW1"));
	}

	@Test
	void updateWithBootloaderUpdateFirst() throws Exception {
		module("ttyFW0");
		// The 1011 definition also updates the bootloader; VH reads 193 afterwards together with
		// the new VR.
		assertTrue(update("ttyFW0", "xb3_1011", false), log.toString());
		XBeeDevice device = new XBeeDevice("ttyFW0", new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		device.connect();
		assertEquals("193", device.readParameter("VH", false));
		assertEquals("1011", device.readParameter("VR", false));
		device.disconnect();
	}

	@Test
	void updateModuleInBootloader() throws Exception {
		SimulatedModule module = module("ttyFW0");
		// A reset while BREAK is held leaves the module in its bootloader, and the updater gets
		// only the port, no device.
		module.setBreak(true);
		module.reset();
		module.setBreak(false);
		assertTrue(new FirmwareUpdater(null, "ttyFW0", firmware("xb3_1010"), null).updateLocalFirmware(false), log.toString());
		assertEquals("1010", readVR("ttyFW0"));
	}

	@Test
	void smallImageAndOtherHardwareFail() throws Exception {
		module("ttyFW0");
		// The same log collects both failed updates: the first fails on image size, the second on
		// hardware compatibility.
		assertFalse(update("ttyFW0", "xb3_small", false));
		assertTrue(log.toString().contains("File 'xb3_small.gbl' appears to be corrupt, its size is too small."), log.toString());
		assertFalse(update("ttyFW0", "xb3_hv41", false));
		assertTrue(log.toString().contains("The selected firmware is not compatible with the radio module."), log.toString());
	}
}
