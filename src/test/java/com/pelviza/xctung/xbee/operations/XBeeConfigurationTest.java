/*
 * Tests the static helpers of XBeeConfiguration (reading and writing settings, single AT commands,
 * dual-stack network selection) and XBeeAddon.isFirmwareUpdateSupported against modules on several
 * ports. Settings come from firmware definitions under example/firmware. find() runs
 * XBee.getXBeeDevice with one value per setting array, so exactly one port setting is tried (API
 * mode first, then AT). find() closes the port again before returning. Values written through WR
 * are kept in the module state file, so later reads and runs see them.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.xbee.XBeeAddon;

import example.HostExample.ConsoleProgress;

class XBeeConfigurationTest {

	static final File ZIGBEE = new File("example/firmware/xb3-zigbee/xb3-zigbee_1009.properties");
	static final File CELLULAR = new File("example/firmware/xb3-cellular/xb3-cellular_11415.properties");

	/**
	 * Arguments after the port: baud rates, data bits {8}, parities {0}, stop bits {1}, flow
	 * controls {0}. getXBeeDevice throws XBeeException when nothing answers, and leaves a found
	 * device connected.
	 */
	static XBeeDevice find(String port, int baudRate) {
		XBeeDevice device = XBee.getXBeeDevice(port, new int[] {baudRate}, new int[] {8}, new int[] {0}, new int[] {1}, new int[] {0});
		device.disconnect();
		return device;
	}

	/**
	 * Settings keep the order of the commands given, so the tests can index them, e.g. get(0) is
	 * NI.
	 */
	static ArrayList<AbstractXBeeSetting> settings(XBeeFirmware firmware, String... commands) {
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (String command : commands)
			settings.add(firmware.getSetting(command));
		return settings;
	}

	@Test
	void readsValuesFromModuleAndReportsUnknownParameter() {
		XBeeFirmware firmware = XBeeFirmware.load(ZIGBEE);
		ArrayList<AbstractXBeeSetting> settings = settings(firmware, "NI", "ID");
		// AN comes from the cellular definition, not the Zigbee one. Reading it is expected to
		// fail while NI and ID are still read.
		settings.add(XBeeFirmware.load(CELLULAR).getSetting("AN"));
		String error = XBeeConfiguration.readSettings(find("ttyXB0", 9600), settings, new ConsoleProgress(), true);
		assertEquals("COORDINATOR", settings.get(0).getCurrentValue());
		assertEquals("1234", settings.get(1).getCurrentValue());
		// The error text starts with ERROR_READING_PARAMETERS and then lists each failed parameter
		// as "- NAME: reason".
		assertTrue(error.startsWith(XBeeConfiguration.ERROR_READING_PARAMETERS), error);
		assertTrue(error.contains("- AN: "), error);
	}

	@Test
	void writesKeepValuesAfterWriteAndDefaultsComeFirst() throws Exception {
		XBeeFirmware firmware = XBeeFirmware.load(ZIGBEE);
		// ttyXB1 answers at 115200, in AT mode, as the discovery test shows.
		XBeeDevice device = find("ttyXB1", 115200);
		ArrayList<AbstractXBeeSetting> settings = settings(firmware, "NI", "ID");
		settings.get(0).setCurrentValue("WRITTEN");
		settings.get(1).setCurrentValue("2BCD");
		// A null return means every setting was written.
		assertNull(XBeeConfiguration.writeSettings(device, settings, new ConsoleProgress()));
		// WR saved the values for the next run.
		String saved = Files.readString(new File(System.getProperty("xbee.modules.state"), "ttyXB1.properties").toPath());
		assertTrue(saved.contains("at.NI=WRITTEN") && saved.contains("at.ID=2BCD"), saved);

		// New setting objects from a fresh load, so the values read can only come from the module.
		ArrayList<AbstractXBeeSetting> read = settings(XBeeFirmware.load(ZIGBEE), "NI", "ID");
		assertNull(XBeeConfiguration.readSettings(device, read, new ConsoleProgress(), true));
		assertEquals("WRITTEN", read.get(0).getCurrentValue());

		// A rejected value.
		settings = settings(firmware, "NI");
		settings.get(0).setCurrentValue("A NODE IDENTIFIER THAT IS TOO LONG");
		String error = XBeeConfiguration.writeSettings(device, settings, new ConsoleProgress());
		// The prefix is followed directly by "    - NI: ", with no separator.
		assertTrue(error.startsWith(XBeeConfiguration.ERROR_WRITING_PARAMETERS + "    - NI: "), error);

		// Restoring the defaults first puts back NI and ID, then writes CE.
		XBeeSettingNoControl restoreDefaults = new XBeeSettingNoControl("RE", "", "", "", null, null);
		restoreDefaults.setCurrentValue(" ");
		settings = settings(firmware, "CE");
		settings.get(0).setCurrentValue("1");
		// RE is inserted at index 0, ahead of CE.
		settings.add(0, restoreDefaults);
		assertNull(XBeeConfiguration.writeSettingsAfterRestoringDefaults(device, settings, new ConsoleProgress()));
		read = settings(XBeeFirmware.load(ZIGBEE), "NI", "ID", "CE");
		assertNull(XBeeConfiguration.readSettings(device, read, new ConsoleProgress(), true));
		// NI and ID are back to their defaults rather than the values written above, while CE
		// keeps the "1" written after the restore.
		assertEquals(List.of("MESH NODE", "7FFF", "1"), List.of(read.get(0).getCurrentValue(),
				read.get(1).getCurrentValue(), read.get(2).getCurrentValue()));
	}

	@Test
	void singleAtCommand() {
		ATCommandResponse response = XBeeConfiguration.sendATCommand(find("ttyXB0", 9600), new ATCommand("NI"), new ConsoleProgress());
		assertEquals(ATCommandStatus.OK, response.getResponseStatus());
		// The response bytes are turned into text with the platform default charset.
		assertEquals("COORDINATOR", new String(response.getResponse()));
	}

	@Test
	void dualStackNetworkSelection() {
		XBeeFirmware firmware = XBeeFirmware.load(CELLULAR);
		XBeeDevice device = find("ttyXB3", 9600);
		// The device is registered only for this test; the finally block removes it even when an
		// assertion fails.
		XBeeAddon.getXBeeConnectionsManager().connectDevice(device, "TEST");
		try {
			assertTrue(XBeeConfiguration.isDualStackModeEnabled(device));
			// Switches to network 2 and back to 1, checking both the module's enabled index and
			// the firmware object's active index.
			XBeeConfiguration.setDualStackModeActiveNetwork(device, firmware, 2, new ConsoleProgress());
			assertEquals(2, XBeeConfiguration.getEnabledNetworkIndex(device));
			assertEquals(2, firmware.getActiveNetworkIndex());
			XBeeConfiguration.setDualStackModeActiveNetwork(device, firmware, 1, new ConsoleProgress());
			assertEquals(1, XBeeConfiguration.getEnabledNetworkIndex(device));
		} finally {
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, "TEST");
		}
	}

	@Test
	void firmwareUpdateSupportOfLocalAndRemote() {
		XBeeDevice local = find("ttyXB0", 9600);
		// Checked while the local port is still closed after find().
		assertTrue(XBeeAddon.isFirmwareUpdateSupported(local));
		// Opened so that the remote can be read through it; the finally block closes it again.
		local.connect();
		try {
			XBeeDevice remote = new XBeeDevice(local, "0013A20041B7C2E8");
			remote.readDeviceInfo();
			assertTrue(XBeeAddon.isFirmwareUpdateSupported(remote));
		} finally {
			local.disconnect();
		}
		// A remote behind a local module in AT mode is not supported.
		assertFalse(XBeeAddon.isFirmwareUpdateSupported(new XBeeDevice(find("ttyXB1", 115200), "0013A20041B7C2E8")));
	}
}
