/*
 * Stands in for the XBee library (outside code, not served by any registry): serial port settings.
 */
package com.pelviza.xbee;

/**
 * Serial port settings with public fields: baud rate in bit/s, data bits, stop bits (1, 2, 3 = 1.5),
 * parity (0 none, 1 odd, 2 even, 3 mark, 4 space), flow control (0 none, 1 RTS/CTS, 2 software).
 */
public class XBeeSerialPortParameters {

	/** Baud rate in bit/s. */
	public int baudrate;
	/** Data bits. */
	public int dataBits;
	/** Stop bits. */
	public int stopBits;
	/** Parity. */
	public int parity;
	/** Flow control. */
	public int flowControl;

	/**
	 * Creates the settings.
	 *
	 * @param baudrate baud rate.
	 * @param dataBits data bits.
	 * @param stopBits stop bits.
	 * @param parity parity.
	 * @param flowControl flow control.
	 */
	public XBeeSerialPortParameters(int baudrate, int dataBits, int stopBits, int parity, int flowControl) {
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	/**
	 * Returns a copy.
	 *
	 * @return a copy.
	 */
	public XBeeSerialPortParameters copy() {
		return new XBeeSerialPortParameters(baudrate, dataBits, stopBits, parity, flowControl);
	}

	@Override
	public String toString() {
		return baudrate + "/" + dataBits + "/" + parity + "/" + stopBits + "/" + flowControl;
	}
}
