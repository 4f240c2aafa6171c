/*
 * Replaces the jermit YMODEM library (outside code, not served), written from its callers:
 * receives one file with YMODEM (block 0 with name and size, data blocks, EOT, the empty end
 * block) and keeps the size given in block 0.
 */
package jermit.protocol.ymodem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import jermit.protocol.SerialFileTransferSession.State;

/**
 * Receives one file from a YMODEM sender on the other end of the streams.
 */
public class YmodemReceiver {

	private final YmodemSession session;
	private final File destination;
	private final boolean overwrite;

	/**
	 * Creates a receiver.
	 *
	 * @param flavor The YMODEM flavor.
	 * @param in Stream of the bytes from the sender.
	 * @param out Stream of the bytes to the sender.
	 * @param localDestinationPath A folder (the file keeps the name from block 0) or the file to write.
	 * @param overwrite Whether an existing file may be replaced.
	 */
	public YmodemReceiver(YmodemSession.YFlavor flavor, InputStream in, OutputStream out,
			String localDestinationPath, boolean overwrite) {
		session = new YmodemSession(in, out);
		destination = new File(localDestinationPath);
		this.overwrite = overwrite;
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
		File file = null;
		try {
			session.setState(State.INIT, "Waiting for the sender");
			byte[] info = session.receiveBlock(0, YmodemSession.C);
			if (info == null || info[0] == 0) {
				session.write(new byte[] { YmodemSession.ACK });
				session.setState(State.END, "No file");
				return;
			}
			String[] fields = new String(info, StandardCharsets.ISO_8859_1).split("\0");
			long size = Long.parseLong(fields[1].trim().split(" ")[0]);
			File target = destination.isDirectory() ? new File(destination, fields[0]) : destination;
			if (target.exists() && !overwrite)
				throw new IOException("File " + target + " exists");
			file = target;
			try (FileOutputStream data = new FileOutputStream(file)) {
				session.setProgress(0, size);
				session.write(new byte[] { YmodemSession.ACK });
				session.setState(State.TRANSFER, "Receiving " + fields[0]);
				long received = 0;
				byte[] block = session.receiveBlock(1, YmodemSession.C);
				for (int number = 2; block != null; number++) {
					int length = (int) Math.min(block.length, size - received);
					data.write(block, 0, length);
					received += length;
					session.setProgress(received, size);
					session.write(new byte[] { YmodemSession.ACK });
					block = session.receiveBlock(number, 0);
				}
			}
			session.write(new byte[] { YmodemSession.ACK });
			session.receiveBlock(0, YmodemSession.C);
			session.write(new byte[] { YmodemSession.ACK });
			session.setState(State.END, "Transfer complete");
		} catch (IOException | RuntimeException e) {
			if (file != null && !session.keepPartial)
				file.delete();
			session.abort(e instanceof IOException ? (IOException) e : new IOException("Bad block 0: " + e));
		}
	}

	/**
	 * Cancels the transfer: the session sends CAN to the sender and aborts.
	 *
	 * @param keepPartial Whether the part of the file received so far is kept.
	 */
	public void cancelTransfer(boolean keepPartial) {
		session.cancel(keepPartial);
	}
}
