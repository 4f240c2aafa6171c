package com.pelviza.xctung.xbee.operations;

import java.io.IOException;

import com.pelviza.xctung.xbee.XBeeAddon;

/**
 * Recovery worker of {@link DeviceRecoverer}: waits for the module to be reset and finds its
 * serial settings from the first byte it sends, read at 38400 baud.
 */
class RecoverThread extends Thread {

	/**
	 * The first byte of an API frame, which the module sends after a reset in API mode, as read at
	 * 38400 baud from a module at 38400 and at 9600 baud.
	 */
	private static final byte API_FRAME_START = 0x7E;
	private static final byte API_FRAME_START_AT_9600 = (byte) 0x80;

	private DeviceRecoverer recoverer;

	RecoverThread(DeviceRecoverer recoverer) {
		super();
		this.recoverer = recoverer;
	}

	@Override
	public void run() {
		// The module is reset with BREAK where that is supported, otherwise by the user.
		if (recoverer.supportsBreakReset())
			recoverer.startReset();
		else
			recoverer.skipReset(true);

		byte[] buffer = new byte[1];
		long end = System.currentTimeMillis() + recoverer.deviceResetTimeout;
		while (recoverer.running && recoverer.result == -1 && System.currentTimeMillis() < end) {
			int count;
			try {
				count = recoverer.serialPort.readData(buffer, 1);
			} catch (IOException e) {
				recoverer.errorMessage = e.getMessage();
				recoverer.restoreConnection();
				recoverer.result = DeviceRecoverer.RETURN_CODE_ERROR;
				break;
			}
			Integer baudRate = count > 0 ? DeviceRecoverer.baudRateCodes.get(buffer[0]) : null;
			if (baudRate == null)
				continue;
			recoverer.handleBreakReset();
			recoverer.newSerialPortParameters.baudrate = baudRate;
			recoverer.restoreConnection();
			recoverer.result = buffer[0] == API_FRAME_START || buffer[0] == API_FRAME_START_AT_9600
					? DeviceRecoverer.RETURN_CODE_RECHECK_API
					: DeviceRecoverer.RETURN_CODE_RECHECK_AT;
		}
		if (recoverer.running && recoverer.result == -1) {
			recoverer.restoreConnection();
			recoverer.result = DeviceRecoverer.RETURN_CODE_CANCELED;
		}
		synchronized (recoverer.resetWaitLock) {
			recoverer.resetWaitLock.notifyAll();
		}
		if (!XBeeAddon.isHeadless() && recoverer.progressListener != null)
			recoverer.progressListener.finishAction();
	}
}
