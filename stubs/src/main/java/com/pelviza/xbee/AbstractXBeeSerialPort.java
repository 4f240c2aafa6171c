/*
 * Stands in for the XBee library (outside code, not served by any registry): the serial port of a
 * local module. This replacement reaches the stand-in module (standin.module.SimulatedModule)
 * described for the port name instead of a real serial port.
 */
package com.pelviza.xbee;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import com.pelviza.xbee.exceptions.XBeeException;

import standin.module.HostPort;
import standin.module.LineSettings;
import standin.module.SimulatedModule;

/**
 * Serial port reaching the stand-in module of its port name. Received bytes are buffered until
 * read; every port object opened on the same name reaches the same module.
 */
public abstract class AbstractXBeeSerialPort implements HostPort {

	/** Default read timeout in ms. */
	public static final int DEFAULT_READ_TIMEOUT = 10;

	private final String port;
	private volatile XBeeSerialPortParameters parameters;
	private volatile LineSettings lineSettings;
	private volatile int readTimeout = DEFAULT_READ_TIMEOUT;
	private SimulatedModule module;
	private volatile boolean connected;
	private final Object lock = new Object();
	private byte[] rx = new byte[4096];
	private int rxStart;
	private int rxEnd;
	private final InputStream inputStream = new PortInputStream();
	private final OutputStream outputStream = new PortOutputStream();

	/**
	 * Creates a port that is not yet open.
	 *
	 * @param port port name (with or without "/dev/").
	 * @param parameters port settings.
	 */
	protected AbstractXBeeSerialPort(String port, XBeeSerialPortParameters parameters) {
		this.port = port;
		setPortParameters(parameters);
	}

	/**
	 * Creates a port with 8 data bits, no parity, 1 stop bit and no flow control.
	 *
	 * @param port port name.
	 * @param baudrate baud rate.
	 */
	protected AbstractXBeeSerialPort(String port, int baudrate) {
		this(port, new XBeeSerialPortParameters(baudrate, 8, 1, 0, 0));
	}

	/**
	 * Opens the port with its current settings.
	 *
	 * @throws XBeeException (code 10) if no module answers on this port name.
	 */
	public void connect() {
		synchronized (lock) {
			if (connected)
				return;
			SimulatedModule m = SimulatedModule.forPort(port);
			if (m == null)
				throw new XBeeException(XBeeException.CONNECTION_FAILURE, "Could not open port " + port
						+ ": SerOpenPort failed, no such port.");
			module = m;
			rxStart = rxEnd = 0;
			connected = true;
		}
		module.attach(this);
	}

	/**
	 * Opens the port; the argument (number of open attempts) has no further effect here.
	 *
	 * @param attempts number of attempts.
	 * @throws XBeeException (code 10) if no module answers on this port name.
	 */
	public void connect(int attempts) {
		connect();
	}

	/**
	 * Closes the port; does nothing when it is closed.
	 */
	public void disconnect() {
		SimulatedModule m;
		synchronized (lock) {
			if (!connected)
				return;
			connected = false;
			m = module;
			module = null;
			lock.notifyAll();
		}
		m.detach(this);
	}

	/**
	 * Tells whether the port is open.
	 *
	 * @return true if open.
	 */
	public boolean isConnected() {
		return connected;
	}

	/**
	 * Returns the port name as given.
	 *
	 * @return the port name.
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Returns a copy of the current settings.
	 *
	 * @return the settings.
	 */
	public XBeeSerialPortParameters getPortParameters() {
		return parameters.copy();
	}

	/**
	 * Applies new settings, at once when the port is open.
	 *
	 * @param parameters the settings.
	 */
	public void setPortParameters(XBeeSerialPortParameters parameters) {
		this.parameters = parameters.copy();
		this.lineSettings = new LineSettings(parameters.baudrate, parameters.dataBits, parameters.parity,
				parameters.stopBits);
	}

	/**
	 * Sets how long reads wait for data.
	 *
	 * @param ms timeout in ms (0 = do not wait).
	 */
	public void setReadTimeout(int ms) {
		readTimeout = ms;
	}

	/**
	 * Returns the read timeout.
	 *
	 * @return timeout in ms.
	 */
	public int getReadTimeout() {
		return readTimeout;
	}

	/**
	 * Writes bytes to the module.
	 *
	 * @param data bytes.
	 * @throws IOException if the port is closed.
	 */
	public void writeData(byte[] data) throws IOException {
		writeData(data, 0, data.length);
	}

	/**
	 * Writes part of an array to the module.
	 *
	 * @param data bytes.
	 * @param off offset.
	 * @param len count.
	 * @throws IOException if the port is closed.
	 */
	public void writeData(byte[] data, int off, int len) throws IOException {
		SimulatedModule m = module;
		if (!connected || m == null)
			throw new IOException("Port " + port + " is not open.");
		byte[] copy = new byte[len];
		System.arraycopy(data, off, copy, 0, len);
		m.write(copy, lineSettings);
	}

	/**
	 * Reads up to len bytes into buf, waiting up to the read timeout for the first byte.
	 *
	 * @param buf buffer.
	 * @param len maximum count.
	 * @return bytes read, 0 when the timeout expired.
	 * @throws IOException if the port is closed.
	 */
	public int readData(byte[] buf, int len) throws IOException {
		return read(buf, 0, len, readTimeout);
	}

	/**
	 * Reads up to buf.length bytes, waiting up to the read timeout for the first byte.
	 *
	 * @param buf buffer.
	 * @return bytes read, 0 when the timeout expired.
	 * @throws IOException if the port is closed.
	 */
	public int readDataBlocking(byte[] buf) throws IOException {
		return read(buf, 0, buf.length, readTimeout);
	}

	/**
	 * Reads up to len bytes into buf at off, waiting up to timeout ms for the first byte.
	 *
	 * @param buf buffer.
	 * @param off offset.
	 * @param len maximum count.
	 * @param timeout timeout in ms (0 = do not wait).
	 * @return bytes read, 0 on timeout.
	 * @throws IOException if the port is closed.
	 */
	public int read(byte[] buf, int off, int len, int timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		synchronized (lock) {
			while (true) {
				if (!connected)
					throw new IOException("Port " + port + " is not open.");
				if (rxEnd > rxStart || len == 0)
					break;
				long wait = end - System.currentTimeMillis();
				if (wait <= 0)
					return 0;
				try {
					lock.wait(wait);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return 0;
				}
			}
			int n = Math.min(len, rxEnd - rxStart);
			System.arraycopy(rx, rxStart, buf, off, n);
			rxStart += n;
			return n;
		}
	}

	/**
	 * Returns the number of received bytes not read yet.
	 *
	 * @return the count.
	 */
	public int available() {
		synchronized (lock) {
			return rxEnd - rxStart;
		}
	}

	/**
	 * Drops received bytes not read yet.
	 */
	public void purge() {
		synchronized (lock) {
			rxStart = rxEnd = 0;
		}
	}

	/**
	 * Holds or releases BREAK.
	 *
	 * @param on true to hold.
	 */
	public void setBreak(boolean on) {
		SimulatedModule m = module;
		if (m != null)
			m.setBreak(on);
	}

	/**
	 * Holds BREAK for ms milliseconds.
	 *
	 * @param ms duration.
	 */
	public void sendBreak(int ms) {
		setBreak(true);
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		setBreak(false);
	}

	/**
	 * Sets DTR.
	 *
	 * @param on state.
	 */
	public void setDTR(boolean on) {
		SimulatedModule m = module;
		if (m != null)
			m.setDTR(on);
	}

	/**
	 * Sets RTS.
	 *
	 * @param on state.
	 */
	public void setRTS(boolean on) {
		SimulatedModule m = module;
		if (m != null)
			m.setRTS(on);
	}

	/**
	 * Returns the CTS state (false when closed).
	 *
	 * @return CTS.
	 */
	public boolean isCTS() {
		SimulatedModule m = module;
		return m != null && m.isCTS();
	}

	/**
	 * Returns a stream of the received bytes; available() is exact and nothing is read ahead. A read
	 * blocks until a byte arrives and returns -1 once the port is closed.
	 *
	 * @return the input stream.
	 */
	public InputStream getInputStream() {
		return inputStream;
	}

	/**
	 * Returns a stream writing to the module.
	 *
	 * @return the output stream.
	 */
	public OutputStream getOutputStream() {
		return outputStream;
	}

	@Override
	public LineSettings settings() {
		return lineSettings;
	}

	@Override
	public void receive(byte[] data) {
		synchronized (lock) {
			if (!connected)
				return;
			if (rxStart > 0 && rxEnd + data.length > rx.length) {
				System.arraycopy(rx, rxStart, rx, 0, rxEnd - rxStart);
				rxEnd -= rxStart;
				rxStart = 0;
			}
			if (rxEnd + data.length > rx.length) {
				byte[] bigger = new byte[Math.max(rx.length * 2, rxEnd + data.length)];
				System.arraycopy(rx, 0, bigger, 0, rxEnd);
				rx = bigger;
			}
			System.arraycopy(data, 0, rx, rxEnd, data.length);
			rxEnd += data.length;
			lock.notifyAll();
		}
	}

	@Override
	public String toString() {
		return port + " " + parameters;
	}

	private class PortInputStream extends InputStream {

		@Override
		public int read() throws IOException {
			byte[] b = new byte[1];
			int n = read(b, 0, 1);
			return n <= 0 ? -1 : b[0] & 0xFF;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (len == 0)
				return 0;
			while (connected) {
				int n = AbstractXBeeSerialPort.this.read(b, off, len, 1000);
				if (n > 0)
					return n;
			}
			return -1;
		}

		@Override
		public int available() {
			return AbstractXBeeSerialPort.this.available();
		}
	}

	private class PortOutputStream extends OutputStream {

		@Override
		public void write(int b) throws IOException {
			writeData(new byte[] { (byte) b });
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			writeData(b, off, len);
		}
	}
}
