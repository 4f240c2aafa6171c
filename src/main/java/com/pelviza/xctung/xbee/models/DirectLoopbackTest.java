package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

/**
 * Tests the link to a remote device: test frames go to its loopback cluster (endpoint 0xE8,
 * cluster 0x0012, profile 0xC105), which sends each one back unchanged.
 */
public class DirectLoopbackTest {

	public static final byte[] LOOPBACK_CLUSTER = { 0x00, 0x12 };

	private final RadioExchange exchange;
	private final IOperationProgressListener listener;
	private final LoopbackRun run = new LoopbackRun();

	/**
	 * Class constructor.
	 *
	 * @param localDevice The local device.
	 * @param remoteDevice The remote device.
	 * @param listener The progress listener, or {@code null}.
	 */
	public DirectLoopbackTest(XBeeDevice localDevice, XBeeDevice remoteDevice, IOperationProgressListener listener) {
		this.exchange = new RadioExchange(localDevice, remoteDevice, UpdaterNodeManager.ENDPOINT_DATA, LOOPBACK_CLUSTER);
		this.listener = listener;
	}

	/**
	 * Runs the test.
	 *
	 * @return {@code true} if at most 10 % of the test frames were lost.
	 */
	public boolean runTest() {
		return run.run(exchange, data -> data, data -> data, listener);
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
