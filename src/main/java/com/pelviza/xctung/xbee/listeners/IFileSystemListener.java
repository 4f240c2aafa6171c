package com.pelviza.xctung.xbee.listeners;

import jermit.protocol.SerialFileTransferSession;

/**
 * Listener of a file transfer to or from the module's file system, or of a format.
 */
public interface IFileSystemListener {

	/**
	 * The data transfer of a file started.
	 *
	 * @param sending <code>true</code> when sending to the module, <code>false</code> when receiving.
	 */
	public void transferStarted(boolean sending);

	/**
	 * The transfer progressed.
	 *
	 * @param percentage Percentage done.
	 */
	public void updateProgress(int percentage);

	/**
	 * The transfer finished.
	 */
	public void transferFinished();

	/**
	 * The state of the transfer session changed.
	 *
	 * @param state The new state.
	 */
	public void stateChanged(SerialFileTransferSession.State state);

	/**
	 * The transfer failed.
	 *
	 * @param error The status text of the session.
	 */
	public void transferFailed(String error);

	/**
	 * Tells whether the transfer is to be cancelled; polled during the transfer.
	 *
	 * @return <code>true</code> to cancel the transfer.
	 */
	public boolean isCanceled();

	/**
	 * A new step of the operation started.
	 *
	 * @param message Description of the step.
	 */
	public void subTask(String message);

	/**
	 * The format started.
	 */
	public void formatStarted();

	/**
	 * The format finished.
	 */
	public void formatFinished();

	/**
	 * The format failed.
	 *
	 * @param error The error message.
	 */
	public void formatFailed(String error);

	/**
	 * The format progressed.
	 *
	 * @param percentage Percentage of the format's timeout elapsed.
	 */
	public void updateFormatProgress(int percentage);
}
