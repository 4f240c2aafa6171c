/*
 * Replaces the jermit YMODEM library (outside code, not served), written from its callers: sends
 * one file with YMODEM (block 0 with name, size and time, data blocks, EOT, the empty end block).
 */
package jermit.protocol.ymodem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import jermit.protocol.SerialFileTransferSession.State;

/**
 * Sends one file to a YMODEM receiver on the other end of the streams.
 */
public class YmodemSender {

	private final YmodemSession session;
	private final File file;

	/**
	 * Creates a sender.
	 *
	 * @param in Stream of the bytes from the receiver.
	 * @param out Stream of the bytes to the receiver.
	 * @param localSourcePath The file to send.
	 * @throws IOException If the file cannot be read.
	 */
	public YmodemSender(InputStream in, OutputStream out, String localSourcePath) throws IOException {
		file = new File(localSourcePath);
		if (!file.isFile())
			throw new IOException("Cannot read file " + localSourcePath);
		session = new YmodemSession(in, out);
		session.setProgress(0, file.length());
	}

	/**
	 * Returns the session of this transfer.
	 *
	 * @return The session.
	 */
	public YmodemSession getSession() {
		return session;
	}

	/**
	 * Runs the transfer until it ends or aborts.
	 */
	public void run() {
		try (InputStream data = new FileInputStream(file)) {
			long size = file.length();
			session.setState(State.INIT, "Waiting for the receiver");
			session.awaitStart();
			String info = file.getName() + "\0" + size + " " + Long.toOctalString(file.lastModified() / 1000) + "\0";
			byte[] infoBytes = info.getBytes(StandardCharsets.ISO_8859_1);
			session.sendBlock(YmodemSession.block(0, infoBytes, infoBytes.length, (byte) 0));
			session.awaitStart();
			session.setState(State.TRANSFER, "Sending " + file.getName());
			byte[] buffer = new byte[1024];
			long sent = 0;
			for (int number = 1; sent < size; number++) {
				int length = data.readNBytes(buffer, 0, size - sent > 128 ? 1024 : 128);
				session.sendBlock(YmodemSession.block(number, buffer, length, (byte) 0x1A));
				sent += length;
				session.setProgress(sent, size);
			}
			int errors = 0;
			do {
				session.write(new byte[] { YmodemSession.EOT });
			} while (!session.awaitAnswer(YmodemSession.ACK, YmodemSession.NAK) && ++errors < YmodemSession.RETRIES);
			session.awaitStart();
			session.sendBlock(YmodemSession.block(0, new byte[0], 0, (byte) 0));
			session.setState(State.END, "Transfer complete");
		} catch (IOException e) {
			session.abort(e);
		}
	}

	/**
	 * Cancels the transfer: the session sends CAN to the receiver and aborts.
	 *
	 * @param keepPartial Unused by a sender (the receiver decides about its partial file).
	 */
	public void cancelTransfer(boolean keepPartial) {
		session.cancel(keepPartial);
	}
}
