package com.pelviza.xctung.xbee.operations;

import static example.HostExample.pressResetSoon;
import static org.junit.jupiter.api.Assertions.*;

import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.HeadlessLoggerInterface;

import standin.module.SimulatedModule;

class DeviceRecovererTest {

	@BeforeEach
	void headless() {
		XBeeAddon.setHeadlessLogger(new HeadlessLoggerInterface() {
			public void logLine(String line) {}
			public void logText(String text) {}
		});
	}

	@AfterEach
	void reset() {
		XBeeAddon.setHeadlessLogger(null);
	}

	@Test
	void recoverSettingsAndBootloader() throws Exception {
		SimulatedModule module = FirmwareUpdaterTest.module("ttyFW1");
		// Mode 0: the first byte after the reset, heard at 38400, gives the module's 9600 and API mode.
		DeviceRecoverer recoverer = new DeviceRecoverer("ttyFW1", 0, null);
		pressResetSoon("ttyFW1");
		assertEquals(DeviceRecoverer.RETURN_CODE_RECHECK_API, recoverer.recoverDevice());
		assertEquals(9600, recoverer.getNewSerialPortParameters().baudrate);
		// Mode 1: reset while BREAK is held starts the bootloader.
		pressResetSoon("ttyFW1");
		assertEquals(2, new DeviceRecoverer("ttyFW1", 1, null).recoverDevice());
		module.reset();
		// A module at 38400 is heard as it is: its "OK" gives AT mode at 38400.
		FirmwareUpdaterTest.module("ttyFW3");
		recoverer = new DeviceRecoverer("ttyFW3", 0, null);
		pressResetSoon("ttyFW3");
		assertEquals(DeviceRecoverer.RETURN_CODE_RECHECK_AT, recoverer.recoverDevice());
		assertEquals(38400, recoverer.getNewSerialPortParameters().baudrate);
		// A port that cannot be opened gives an error, and the silenced output is restored.
		PrintStream out = System.out;
		assertEquals(DeviceRecoverer.RETURN_CODE_ERROR, new DeviceRecoverer("ttyNOPE", 0, null).recoverDevice());
		assertSame(out, System.out);
	}

	@Test
	void checkBypass() throws Exception {
		SimulatedModule module = FirmwareUpdaterTest.module("ttyFW2");
		pressResetSoon("ttyFW2");
		assertTrue(new XBeeDeviceDiscovery("ttyFW2", 9600, 8, 0, 1, 0, false, null).checkBypass());
		module.reset();
	}
}
