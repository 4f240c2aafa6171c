package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

/**
 * Forwards the progress of the download of a cellular modem firmware from the FTP server to the
 * operation progress listener: the weighted progress advances the monitor and the messages are
 * shown as its sub-task.
 */
final class FirmwareFtpProgressListener implements IFTPProgressListener {

	private final IOperationProgressListener listener;
	private int reported = 0;

	/**
	 * Class constructor.
	 *
	 * @param owner The modem firmware updater that downloads the firmware.
	 * @param listener The operation progress listener to notify.
	 */
	FirmwareFtpProgressListener(CellularModemFirmwareUpdater owner, IOperationProgressListener listener) {
		this.listener = listener;
	}

	@Override
	public void progressChanged(int percentage, int weightedProgress) {
		// A new download starts again from 0.
		if (weightedProgress < reported)
			reported = 0;
		listener.worked(weightedProgress - reported);
		reported = weightedProgress;
	}

	@Override
	public void messageChanged(String message) {
		listener.subTask(message);
	}
}
