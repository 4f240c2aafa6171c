package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

/**
 * Tests the link from the updater node to the remote device: test frames go to the updater node
 * as relay loopback commands ({@code 0x04 target data}, see {@link UpdaterNodeManager}); the
 * remote echoes the data and the updater sends it back as {@code 0x84 target data}.
 */
public class UpdaterLoopbackTest {

	private final RadioExchange exchange;
	private final byte[] target;
	private final IOperationProgressListener listener;
	private final LoopbackRun run = new LoopbackRun();

	/**
	 * Class constructor.
	 *
	 * @param localDevice The local device.
	 * @param updaterDevice The updater node.
	 * @param remoteDevice The remote device.
	 * @param listener The progress listener, or {@code null}.
	 */
	public UpdaterLoopbackTest(XBeeDevice localDevice, XBeeDevice updaterDevice, XBeeDevice remoteDevice,
			IOperationProgressListener listener) {
		this.exchange = new RadioExchange(localDevice, updaterDevice, UpdaterNodeManager.ENDPOINT_DATA,
				UpdaterNodeManager.RELAY_CLUSTER);
		this.target = remoteDevice.get64bitAddress().getValue();
		this.listener = listener;
	}

	/**
	 * Runs the test.
	 *
	 * @return {@code true} if at most 10 % of the test frames were lost.
	 */
	public boolean runTest() {
		return run.run(exchange, data -> relayed(UpdaterNodeManager.LOOPBACK, data),
				data -> relayed(UpdaterNodeManager.LOOPBACK | UpdaterNodeManager.ANSWER, data), listener);
	}

	private byte[] relayed(int command, byte[] data) {
		byte[] frame = new byte[9 + data.length];
		frame[0] = (byte) command;
		System.arraycopy(target, 0, frame, 1, 8);
		System.arraycopy(data, 0, frame, 9, data.length);
		return frame;
	}

	/**
	 * Returns the outcome of the test ("More than ..." on a partial loss).
	 *
	 * @return The status text, never {@code null}.
	 */
	public String getStatusMessage() {
		return run.getStatusMessage();
	}
}
