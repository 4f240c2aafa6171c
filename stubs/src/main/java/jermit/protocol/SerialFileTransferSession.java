/*
 * Replaces the jermit YMODEM library (outside code, not served), written from its callers: the
 * state, status text and progress of one file transfer over a serial line.
 */
package jermit.protocol;

/**
 * A file transfer session: its state, its status text and how much of the file has been moved.
 */
public class SerialFileTransferSession {

	/**
	 * States of a session: it starts in {@code INIT}, moves data in {@code TRANSFER} and ends in
	 * {@code END} (success) or {@code ABORT} (failure or cancel).
	 */
	public enum State {
		INIT, TRANSFER, END, ABORT
	}

	protected volatile State state = State.INIT;
	protected volatile String currentStatus = "";
	protected volatile long bytesTotal;
	protected volatile long bytesTransferred;

	/**
	 * Returns the state of the session.
	 *
	 * @return The state.
	 */
	public State getState() {
		return state;
	}

	/**
	 * Returns the status text: what the session is doing, or why it aborted.
	 *
	 * @return The status text.
	 */
	public String getCurrentStatus() {
		return currentStatus;
	}

	/**
	 * Returns how much of the file has been transferred.
	 *
	 * @return The percentage, 0 to 100.
	 */
	public double getPercentComplete() {
		if (bytesTotal == 0)
			return state == State.END ? 100 : 0;
		return bytesTransferred * 100.0 / bytesTotal;
	}
}
