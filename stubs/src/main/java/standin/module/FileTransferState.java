/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * A YMODEM file transfer of the module's file system (ATFS PUT, XPUT and GET).
 */
package standin.module;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.file.Path;
import java.util.Arrays;

import jermit.protocol.SerialFileTransferSession;
import jermit.protocol.ymodem.YmodemReceiver;
import jermit.protocol.ymodem.YmodemSender;
import jermit.protocol.ymodem.YmodemSession;

/**
 * The module while it moves a file with YMODEM: the bytes it gets go to the YMODEM session, which
 * runs on a thread of its own and answers through the module. When the session ends the module
 * goes back to command mode and answers "OK", or an error code after a cancel or a failure.
 */
final class FileTransferState extends ModuleState {

	private final PipedOutputStream toSession;

	private FileTransferState(SimulatedModule module, PipedOutputStream toSession) {
		super(module);
		this.toSession = toSession;
	}

	/**
	 * Starts a transfer from command mode.
	 *
	 * @param commandMode the command mode to go back to.
	 * @param file the module's file (the host folder path).
	 * @param receive true to receive the file (PUT), false to send it (GET).
	 */
	static void start(CommandModeState commandMode, Path file, boolean receive) throws IOException {
		SimulatedModule module = commandMode.module;
		PipedInputStream in = new PipedInputStream(4096);
		FileTransferState state = new FileTransferState(module, new PipedOutputStream(in));
		OutputStream out = new OutputStream() {
			@Override
			public void write(int b) {
				module.send(new byte[] { (byte) b });
			}

			@Override
			public void write(byte[] b, int off, int len) {
				module.send(Arrays.copyOfRange(b, off, off + len));
			}
		};
		YmodemSession session;
		Runnable transfer;
		if (receive) {
			YmodemReceiver receiver = new YmodemReceiver(YmodemSession.YFlavor.VANILLA, in, out, file.toString(), true);
			session = receiver.getSession();
			transfer = receiver::run;
		} else {
			YmodemSender sender = new YmodemSender(in, out, file.toString());
			session = sender.getSession();
			transfer = sender::run;
			// Tells the host that the module waits for its receiver.
			module.send(new byte[] { 0x15 });
		}
		module.setState(state);
		Thread thread = new Thread(() -> {
			transfer.run();
			module.run(() -> {
				module.setState(commandMode);
				if (session.getState() == SerialFileTransferSession.State.END)
					module.send("OK\r");
				else
					module.send("\r" + (session.getCurrentStatus().contains("cancel") ? "ECANCELED " : "EIO ")
							+ session.getCurrentStatus() + "\r");
			});
		}, "stand-in module " + module.name() + " YMODEM");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	void received(byte[] data, long time) {
		try {
			toSession.write(data);
		} catch (IOException e) {
			// The session has ended: late bytes are dropped.
		}
	}

	@Override
	String name() {
		return "file transfer";
	}
}
