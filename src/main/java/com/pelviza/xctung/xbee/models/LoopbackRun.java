package com.pelviza.xctung.xbee.models;

import java.util.Arrays;
import java.util.function.UnaryOperator;

import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

/**
 * The part the loopback tests share: {@link #FRAMES} numbered test frames, each sent and waited
 * for until its echo comes back, and the status text of the outcome. The link passes when at most
 * {@link #MAX_LOSS_PERCENT} % of the frames are lost; a larger partial loss is reported with
 * "More than ...", which lets the caller ask whether to go on.
 */
final class LoopbackRun {

	static final int FRAMES = 10;
	static final int MAX_LOSS_PERCENT = 10;
	static final int FRAME_TIMEOUT = 1000;

	private String statusMessage = "";

	/**
	 * Runs the test.
	 *
	 * @param exchange The exchange with the node that echoes.
	 * @param frame Makes the message to send from the test data.
	 * @param echo Makes the expected answer from the test data.
	 * @param listener The progress listener, or {@code null}; a cancel stops the test.
	 * @return {@code true} if the link passed.
	 */
	boolean run(RadioExchange exchange, UnaryOperator<byte[]> frame, UnaryOperator<byte[]> echo,
			IOperationProgressListener listener) {
		int lost = 0;
		String error = null;
		for (int i = 0; i < FRAMES; i++) {
			if (listener != null && listener.isCanceled()) {
				statusMessage = "Loopback test canceled.";
				return false;
			}
			byte[] data = String.format("Loopback test frame %02d", i).getBytes();
			byte[] expected = echo.apply(data);
			if (exchange.request(frame.apply(data), a -> Arrays.equals(a, expected), FRAME_TIMEOUT) == null) {
				lost++;
				error = exchange.getErrorMessage();
			}
		}
		if (lost == FRAMES) {
			statusMessage = "No test frame came back. > " + error;
			return false;
		}
		if (lost * 100 > FRAMES * MAX_LOSS_PERCENT) {
			statusMessage = String.format("More than %d%% of the test frames were lost (%d of %d).", MAX_LOSS_PERCENT,
					lost, FRAMES);
			return false;
		}
		statusMessage = String.format("%d of %d test frames came back.", FRAMES - lost, FRAMES);
		return true;
	}

	/**
	 * Returns the outcome of the last run.
	 *
	 * @return The status text, never {@code null}.
	 */
	String getStatusMessage() {
		return statusMessage;
	}
}
