/*
 * Stands in for the XBee library (outside code, not served by any registry): the FTDI D2XX serial
 * port. Never made by this replacement's XBee.getPortInterface; kept for type checks.
 */
package com.pelviza.xbee;

/**
 * FTDI D2XX serial port (same behaviour as the pure-Java port here).
 */
public class XBeeJavaFTD2XXSerialPort extends AbstractXBeeSerialPort {

	/**
	 * Creates a port with the given settings.
	 *
	 * @param port port name.
	 * @param parameters settings.
	 */
	public XBeeJavaFTD2XXSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}
}
