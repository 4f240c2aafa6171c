/*
 * Stands in for the XBee library (outside code, not served by any registry): static entry points
 * (ports, discovery, connections manager, command mode settings).
 */
package com.pelviza.xbee;

import java.util.concurrent.atomic.AtomicInteger;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.SerialPortInterface;

/**
 * Static entry points of the library.
 */
public class XBee {

	private static final XBeeConnectionsManager CONNECTIONS_MANAGER = new XBeeConnectionsManager();
	private static final AtomicInteger CANCELS = new AtomicInteger();

	private XBee() {
	}

	/**
	 * Name of a serial port as found on the system.
	 */
	public static class PortInfo {

		private final String portName;

		/**
		 * Creates the port information.
		 *
		 * @param fullPortPath full path, e.g. "/dev/ttyUSB0".
		 */
		public PortInfo(String fullPortPath) {
			this.portName = fullPortPath;
		}

		/**
		 * Returns the name given to the constructor.
		 *
		 * @return the port name.
		 */
		public String getPortName() {
			return portName;
		}

		@Override
		public String toString() {
			return portName;
		}
	}

	/**
	 * Returns the shared connections manager.
	 *
	 * @return the manager.
	 */
	public static XBeeConnectionsManager getXBeeConnectionsManager() {
		return CONNECTIONS_MANAGER;
	}

	/**
	 * Returns a new, closed port with these settings.
	 *
	 * @param port port name.
	 * @param parameters settings.
	 * @return the port.
	 */
	public static AbstractXBeeSerialPort getPortInterface(String port, XBeeSerialPortParameters parameters) {
		return new XBeePureJavaSerialPort(port, parameters);
	}

	/**
	 * Returns a new, closed port at this baud rate (8N1, no flow control).
	 *
	 * @param port port name.
	 * @param baudrate baud rate.
	 * @return the port.
	 */
	public static AbstractXBeeSerialPort getPortInterface(String port, int baudrate) {
		return new XBeePureJavaSerialPort(port, baudrate);
	}

	/**
	 * Returns the kind of port this library makes.
	 *
	 * @return {@link SerialPortInterface#PURE_JAVA}.
	 */
	public static SerialPortInterface getDefaultInterface() {
		return SerialPortInterface.PURE_JAVA;
	}

	/**
	 * Returns the command mode guard time: system property "xbee.guardTime" in ms, default 1000.
	 *
	 * @return the guard time in ms.
	 */
	public static int getGuardTime() {
		return Integer.getInteger("xbee.guardTime", 1000);
	}

	/**
	 * Returns the command mode character as hex text.
	 *
	 * @return "2B" ('+').
	 */
	public static String getCommandModeChar() {
		return "2B";
	}

	/**
	 * Looks for a module on a port, trying each combination of settings in turn (API mode first, then
	 * AT command mode) and returns the first one found and identified. The device is left connected.
	 *
	 * @param port port name.
	 * @param baudRates baud rates.
	 * @param dataBits data bits.
	 * @param parities parities.
	 * @param stopBits stop bits.
	 * @param flowControls flow controls.
	 * @return the device, or null when the search was cancelled.
	 * @throws XBeeException if the port cannot be opened or no module answered.
	 */
	public static XBeeDevice getXBeeDevice(String port, int[] baudRates, int[] dataBits, int[] parities,
			int[] stopBits, int[] flowControls) {
		int cancels = CANCELS.get();
		for (int baud : baudRates)
			for (int data : dataBits)
				for (int parity : parities)
					for (int stop : stopBits)
						for (int flow : flowControls) {
							if (CANCELS.get() != cancels)
								return null;
							XBeeSerialPortParameters p = new XBeeSerialPortParameters(baud, data, stop, parity, flow);
							XBeeDevice device = new XBeeDevice(getPortInterface(port, p));
							if (device.discover(() -> CANCELS.get() != cancels))
								return device;
						}
		throw new XBeeException(XBeeException.GENERIC, "No XBee device answered with the given serial port settings.");
	}

	/**
	 * Stops every running {@link #getXBeeDevice} search after its current attempt.
	 */
	public static void cancelSearchProcess() {
		CANCELS.incrementAndGet();
	}
}
