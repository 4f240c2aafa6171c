/*
 * Replaces the jermit YMODEM library (outside code, not served), written from its callers: the
 * YMODEM session with the block layer shared by the sender and the receiver (SOH 128-byte and
 * STX 1024-byte blocks, block number and its complement, CRC-16/XMODEM sent high byte first).
 */
package jermit.protocol.ymodem;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jermit.protocol.SerialFileTransferSession;

/**
 * A YMODEM session over a pair of streams.
 */
public class YmodemSession extends SerialFileTransferSession {

	/** YMODEM flavors. */
	public enum YFlavor {
		VANILLA
	}

	static final int SOH = 0x01;
	static final int STX = 0x02;
	static final int EOT = 0x04;
	static final int ACK = 0x06;
	static final int NAK = 0x15;
	static final int CAN = 0x18;
	static final int C = 'C';

	/** Wait for one answer, in ms. */
	static final int TIMEOUT = 1000;
	/** Timeouts or bad answers in a row before the session aborts. */
	static final int RETRIES = 10;

	/** Thrown inside the session when the transfer is cancelled or the peer cancels it. */
	static class CancelException extends IOException {
		CancelException(String message) {
			super(message);
		}
	}

	private final InputStream in;
	private final OutputStream out;
	volatile boolean cancelRequested;
	volatile boolean keepPartial;

	YmodemSession(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	void setState(State newState, String status) {
		currentStatus = status;
		state = newState;
	}

	void setProgress(long transferred, long total) {
		bytesTransferred = transferred;
		bytesTotal = total;
	}

	/** Asks the running session to stop. */
	void cancel(boolean keepPartialFile) {
		keepPartial = keepPartialFile;
		cancelRequested = true;
	}

	/** Ends the session after an error or a cancel; a local cancel tells the peer with two CANs. */
	void abort(IOException e) {
		if (cancelRequested) {
			try {
				write(new byte[] { CAN, CAN });
			} catch (IOException ignored) {
			}
		}
		setState(State.ABORT, e.getMessage());
	}

	/** Reads one byte, or -1 after the timeout; throws when the transfer is cancelled. */
	int read(int timeout) throws IOException {
		long end = System.currentTimeMillis() + timeout;
		while (in.available() <= 0) {
			if (cancelRequested)
				throw new CancelException("Transfer cancelled");
			if (System.currentTimeMillis() > end)
				return -1;
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new IOException("Transfer interrupted");
			}
		}
		return in.read();
	}

	/** Reads a CAN's partner: a second CAN cancels the session. */
	void checkCancel() throws IOException {
		if (read(TIMEOUT) == CAN)
			throw new CancelException("Transfer cancelled by the other side");
	}

	void write(byte[] data) throws IOException {
		out.write(data);
		out.flush();
	}

	/** Builds a block: header, number, complement, data padded to 128 or 1024 bytes, CRC. */
	static byte[] block(int number, byte[] data, int length, byte pad) {
		int size = length > 128 ? 1024 : 128;
		byte[] block = new byte[size + 5];
		block[0] = (byte) (size == 128 ? SOH : STX);
		block[1] = (byte) number;
		block[2] = (byte) ~number;
		System.arraycopy(data, 0, block, 3, length);
		for (int i = 3 + length; i < size + 3; i++)
			block[i] = pad;
		int crc = crc16(block, 3, size);
		block[size + 3] = (byte) (crc >> 8);
		block[size + 4] = (byte) crc;
		return block;
	}

	/**
	 * Receives one block. Before the first attempt and on each timeout it sends {@code start} (the
	 * 'C' that asks for CRC blocks), or a NAK when {@code start} is 0. A repeat of the previous block
	 * is acknowledged and skipped.
	 *
	 * @return The block's data, or null for an EOT.
	 */
	byte[] receiveBlock(int number, int start) throws IOException {
		if (start != 0)
			write(new byte[] { (byte) start });
		for (int errors = 0; errors < RETRIES;) {
			int header = read(TIMEOUT);
			if (header == EOT)
				return null;
			if (header == CAN) {
				checkCancel();
				continue;
			}
			if (header != SOH && header != STX) {
				if (header == -1) {
					errors++;
					write(new byte[] { (byte) (start != 0 ? start : NAK) });
				}
				continue;
			}
			byte[] rest = new byte[(header == SOH ? 128 : 1024) + 4];
			int n = 0;
			for (int b; n < rest.length && (b = read(TIMEOUT)) >= 0; n++)
				rest[n] = (byte) b;
			int size = rest.length - 4;
			if (n < rest.length || (rest[0] & 0xFF) != (~rest[1] & 0xFF)
					|| crc16(rest, 2, size) != ((rest[size + 2] & 0xFF) << 8 | (rest[size + 3] & 0xFF))) {
				errors++;
				write(new byte[] { NAK });
				continue;
			}
			if ((rest[0] & 0xFF) == ((number - 1) & 0xFF) && number != 0) {
				write(new byte[] { ACK });
				continue;
			}
			if ((rest[0] & 0xFF) != (number & 0xFF)) {
				errors++;
				write(new byte[] { NAK });
				continue;
			}
			byte[] data = new byte[size];
			System.arraycopy(rest, 2, data, 0, size);
			return data;
		}
		throw new IOException("Timeout receiving block " + number);
	}

	/** Sends a block until the peer acknowledges it. */
	void sendBlock(byte[] block) throws IOException {
		for (int errors = 0; errors < RETRIES; errors++) {
			write(block);
			if (awaitAnswer(ACK, NAK))
				return;
		}
		throw new IOException("No acknowledgement from the receiver");
	}

	/**
	 * Waits for {@code expected}; other bytes are skipped.
	 *
	 * @return true when it came, false on a timeout or on {@code retry}.
	 */
	boolean awaitAnswer(int expected, int retry) throws IOException {
		while (true) {
			int b = read(TIMEOUT);
			if (b == expected)
				return true;
			if (b == -1 || b == retry)
				return false;
			if (b == CAN)
				checkCancel();
		}
	}

	/** Waits for the receiver's 'C'. */
	void awaitStart() throws IOException {
		for (int errors = 0; errors < RETRIES; errors++)
			if (awaitAnswer(C, -2))
				return;
		throw new IOException("Timeout waiting for the receiver");
	}

	/** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
	static int crc16(byte[] data, int off, int len) {
		int crc = 0;
		for (int i = off; i < off + len; i++) {
			crc ^= (data[i] & 0xFF) << 8;
			for (int bit = 0; bit < 8; bit++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}
}
