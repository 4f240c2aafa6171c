/*
 * Stands in for the XBee library (outside code, not served by any registry): kinds of serial port
 * implementations.
 */
package com.pelviza.xbee.models;

/**
 * Serial port implementation kind.
 */
public enum SerialPortInterface {
	/** Pure Java port (the default here). */
	PURE_JAVA,
	/** FTDI D2XX port. */
	JAVAFTD2XX
}
