/*
 * Tests XBeeDeviceDiscovery over named ports in its two forms. The synchronous discoverDevices()
 * returns the found devices. The listener form reports through callbacks and ends with
 * discoveryFinished. The Listener below records those callbacks under its own monitor. Its await()
 * polls until it has seen the finish or a deadline passes.
 */
package com.pelviza.xctung.xbee.operations;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xctung.xbee.listeners.IDeviceDiscoveryListener;

import example.HostExample.ConsoleProgress;

class XBeeDeviceDiscoveryTest {

	/**
	 * One-value arrays reused as the setting lists: 8 data bits, 0 for parity and flow control, 1
	 * stop bit.
	 */
	static final int[] ONE = {8}, NONE = {0}, STOP_1 = {1};

	@Test
	void findsModulesWithTheirOwnSettings() {
		// Both rates are tried on each port, and each port is expected to be found at its own
		// rate: ttyXB0 in API mode at 9600, ttyXB1 in AT mode at 115200.
		XBeeDeviceDiscovery discovery = new XBeeDeviceDiscovery(new ArrayList<>(List.of("ttyXB0", "ttyXB1")),
				new int[] {115200, 9600}, ONE, NONE, STOP_1, NONE, new ConsoleProgress());
		ArrayList<?> devices = discovery.discoverDevices();
		assertEquals(2, devices.size());
		// The blocking call has finished by the time it returns.
		assertTrue(discovery.hasFinished());
		for (Object o : devices) {
			XBeeDevice device = (XBeeDevice) o;
			AbstractXBeeSerialPort port = (AbstractXBeeSerialPort) device.getXBeeInterface();
			// endsWith matches whether or not the name carries a "/dev/" prefix.
			if (port.getPort().endsWith("ttyXB0")) {
				assertEquals(XBeeMode.API, device.getMode());
				assertEquals(9600, port.getPortParameters().baudrate);
				assertEquals("0013A20041B7C2D1", device.get64bitAddress().toString());
				assertEquals("COORDINATOR", device.getNodeIdentifier());
			} else {
				assertEquals(XBeeMode.AT, device.getMode());
				assertEquals(115200, port.getPortParameters().baudrate);
				assertEquals("300B", device.getFirmwareVersion());
			}
		}
	}

	@Test
	void reportsPortWithoutModuleAtTriedRates() throws Exception {
		Listener listener = new Listener();
		// No progress object; only 9600 is tried, and ttyXB2 has no module answering.
		new XBeeDeviceDiscovery(new ArrayList<>(List.of("ttyXB2")), new int[] {9600}, ONE, NONE, STOP_1, NONE, null)
				.discoverDevices(listener);
		listener.await(20000);
		assertEquals(1, listener.errors.size());
		// The error names the port, followed by " > " and the cause.
		assertTrue(listener.errors.get(0).startsWith("Could not find any device in port ttyXB2 > "));
	}

	@Test
	void stopProcessEndsSearchQuietly() throws Exception {
		Listener listener = new Listener();
		XBeeDeviceDiscovery discovery = new XBeeDeviceDiscovery(new ArrayList<>(List.of("ttyXB2")),
				new int[] {9600, 19200, 38400, 57600, 115200, 230400}, ONE, NONE, STOP_1, NONE, null);
		long start = System.currentTimeMillis();
		discovery.discoverDevices(listener);
		Thread.sleep(500);
		assertTrue(discovery.isRunning());
		discovery.stopProcess();
		listener.await(10000);
		assertTrue(System.currentTimeMillis() - start < 8000);
		// A stopped search must still call discoveryFinished, within 8 s of the start, and report
		// neither errors nor devices.
		assertTrue(listener.errors.isEmpty() && listener.devices.isEmpty());
	}

	/** Collects what the discovery reports. */
	static class Listener implements IDeviceDiscoveryListener {
		final List<XBeeDevice> devices = new ArrayList<>();
		final List<String> errors = new ArrayList<>();
		boolean finished;

		/**
		 * The callbacks are synchronized because they arrive from the discovery's thread while
		 * await() may be waiting on this monitor.
		 */
		public synchronized void deviceDiscovered(XBeeDevice device) { devices.add(device); }
		public synchronized void discoveryError(String error) { errors.add(error); }
		public synchronized void discoveryFinished() { finished = true; notifyAll(); }

		/**
		 * Waits in 100 ms steps until the deadline and re-checks finished each time. wait releases
		 * the monitor so the callbacks can run, and a missed finish fails the test with the errors
		 * collected.
		 */
		synchronized void await(long timeout) throws InterruptedException {
			long end = System.currentTimeMillis() + timeout;
			while (!finished && System.currentTimeMillis() < end)
				wait(100);
			assertTrue(finished, "discovery did not finish; errors " + Arrays.toString(errors.toArray()));
		}
	}
}
