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
		XBeeDevice device = new XBeeDevice(port, new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		device.connect();
		try {
			return device.readParameter("VR", false);
		} finally {
			device.disconnect();
		}
	}

	boolean update(String port, String firmware, boolean skipChecks) {
		XBeeDevice device = new XBeeDevice(port, new XBeeSerialPortParameters(9600, 8, 1, 0, 0));
		return new FirmwareUpdater(device, port, firmware(firmware), null).updateLocalFirmware(skipChecks);
	}

	@Test
	void updateThroughMenuBootloader() throws Exception {
		module("ttyFW0");
		assertTrue(update("ttyFW0", "xb3_1010", false), log.toString());
		assertEquals("1010", readVR("ttyFW0"));
	}
}
