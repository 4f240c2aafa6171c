/*
 * Stands in for the XBee library (outside code, not served by any registry): the pure-Java serial
 * port, here reaching the stand-in module of its port name.
 */
package com.pelviza.xbee;

import java.io.IOException;
import java.io.UncheckedIOException;

import standin.module.SimulatedModule;

/**
 * Pure-Java serial port. writeData and readDataBlocking declare no checked exception here: an
 * I/O error (port closed) is thrown as {@link UncheckedIOException}.
 */
public class XBeePureJavaSerialPort extends AbstractXBeeSerialPort {

	/**
	 * Creates a port (8N1, no flow control).
	 *
	 * @param port port name.
	 * @param baudrate baud rate.
	 */
	public XBeePureJavaSerialPort(String port, int baudrate) {
		super(port, baudrate);
	}

	/**
	 * Creates a port (8N1, no flow control) with a read timeout.
	 *
	 * @param port port name.
	 * @param baudrate baud rate.
	 * @param receiveTimeout read timeout in ms.
	 */
	public XBeePureJavaSerialPort(String port, int baudrate, int receiveTimeout) {
		super(port, baudrate);
		setReadTimeout(receiveTimeout);
	}

	/**
	 * Creates a port with the given settings.
	 *
	 * @param port port name.
	 * @param parameters settings.
	 */
	public XBeePureJavaSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}

	/**
	 * Returns the names of the serial ports present (the ports with a described stand-in module).
	 *
	 * @return port names, never null.
	 */
	public static String[] listSerialPorts() {
		String[] names = SimulatedModule.portNames();
		return names == null ? new String[0] : names;
	}

	@Override
	public void writeData(byte[] data) {
		try {
			super.writeData(data);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public int readDataBlocking(byte[] buf) {
		try {
			return super.readDataBlocking(buf);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
