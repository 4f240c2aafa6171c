package com.pelviza.xctung.xbee.operations;

import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.FirmwareUpdaterTexts;

/**
 * Common super class for all the firmware updaters.
 * 
 */
public abstract class AbstractFirmwareUpdater implements FirmwareUpdaterTexts {

	// Constants.
	public static final int TRANSFER_MODE_XMODEM = 0x00;
	public static final int TRANSFER_MODE_PROPRIETARY = 0x01;
	public static final int TRANSFER_MODE_PROPRIETARY_EXTENDED = 0x02;

	public static final int SECOND_MS = 1000;

	public static final String HEADLESS_PROGRESS_BAR = "\n0%                     50%                     100%\n|-----------------------|------------------------|";

	protected static final int TRANSFER_DELTA = 2;

	// Bootloader version associated with the destructive bootloader mode.
	public static final int[] DESTRUCTIVE_BOOTLOADER_VERSION = new int[] {1,1,8};

	// Variables.
	protected IOperationProgressListener listener;

	protected int[] deviceBootloaderVersion = null;

	// ----------------------------------------
	// CONSTRUCTORS
	// ----------------------------------------
	public AbstractFirmwareUpdater(IOperationProgressListener listener) {
		this.listener = listener;
	}

	// ----------------------------------------
	// UI METHODS
	// ----------------------------------------
	public void beginMonitorTask(String title, int totalWork, boolean writeToLog) {
		if (listener != null) {
			listener.beginTask(title, totalWork);
		}
		// The trailing ".. " has no newline, so the next log text continues on the same line.
		if (writeToLog) addLogText("- " + title + ".. ");
	}
	
	public void beginMonitorSubTask(String subTaskName, boolean writeToLog) {
		if (listener != null) {
			listener.subTask(subTaskName);
		}
		if (writeToLog) addLogText("- " + subTaskName + ".. ");
	}
	
	public void monitorWorked(int quantity) {
		if (listener  == null) return;

		listener.worked(quantity);
	}
	
	public void addLogLine(String text) {
		// The listener takes precedence over the headless logger. If neither exists, the text is
		// dropped.
		if (listener != null) {
			listener.addLogLine(text);
		} else if (XBeeAddon.getHeadlessLogger() != null) {
			XBeeAddon.getHeadlessLogger().logLine(text);
		}
	}
	
	public void addLogText(String text) {
		if (listener != null) {
			listener.addLogText(text);
		} else if (XBeeAddon.getHeadlessLogger() != null) {
			XBeeAddon.getHeadlessLogger().logText(text);
		}
	}

	public void throwError(String errorMessage, boolean writeOnLogOnly) {
		throwError(errorMessage, writeOnLogOnly, true);
	}

	public void throwError(String errorMessage, boolean writeOnLogOnly, boolean showErrorDialog) {
		addLogLine("[ERROR]");
		addLogLine("        " + errorMessage);

		if (showErrorDialog) {
			// Without a listener, the error dialog falls back to the add-on's own error dialog.
			if (listener != null) {
				listener.openError("Error updating the radio firmware", errorMessage);
			} else {
				XBeeAddon.openError("Error updating the radio firmware", errorMessage);
			}
		}
		// When writeOnLogOnly is false, the task is restarted with -1 total work, and the listener
		// is told the update finished.
		if (!writeOnLogOnly) {
			beginMonitorTask("Error updating the radio firmware: " + errorMessage, -1, false);
			setFinished(false);
		}
	}
	
	public void throwErrorText(String errorText) {
		addLogLine("[ERROR]");
		addLogLine("        " + errorText);

		if (listener != null) {
			listener.openError("Error updating the radio firmware", errorText);
		} else {
			XBeeAddon.openError("Error updating the radio firmware", errorText);
		}
	}

	protected void setFinished(boolean success) {
		if (listener == null) return;

		listener.finishUpdate();

		if (success) {

		} else {

		}
	}

	public void printTransferHeader() {
		if (XBeeAddon.isHeadless()) {
			addLogLine(HEADLESS_PROGRESS_BAR);
		}
	}

	public int printTransferProgress(int printedProgress, int progress, int index) {
		// In GUI mode, each call prints one "+". When index is a multiple of 32, including
		// 0, it starts a new indented line instead.
		if (!XBeeAddon.isHeadless()) {
			if (index % 32 == 0) {
				addLogText("\n        +");
			} else {
				addLogText("+");
			}
			return progress;
		}
		// In headless mode, one "#" is printed for every two units of progress, and any odd unit
		// is carried over. For example, printed 10 and progress 15 prints "##" and returns 14.
		// Callers must pass the returned value back in as printedProgress on the next call.
		int delta = progress - printedProgress;
		if (delta >= TRANSFER_DELTA) {
			int marks = delta / 2;
			for (int i = 0; i < marks; i++) {
				addLogText("#");
			}
			printedProgress += marks << 1;
		}
		return printedProgress;
	}

	/**
	 * Compares two bootloader versions.
	 * 
	 * @param versionA
	 *            The first version to compare.
	 * @param versionB
	 *            The second version to compare.
	 * 
	 * @return -1 if either version is null or invalid. <br>
	 *         0 if both versions are equals. <br>
	 *         1 if the first version is greater than the second version.<br>
	 *         2 if the second version is greater than the first version.
	 */
	public static int compareBootloaderVersions(int[] versionA, int[] versionB) {
		if (versionA == null || versionA.length != 3 || versionB == null || versionB.length != 3) {
			return -1;
		}

		// The first component that differs decides the result, so {1,2,0} is greater than {1,1,8}.
		// Note that a smaller first version gives 2, not a negative value.
		for (int i = 0; i < 3; i++) {
			if (versionA[i] > versionB[i])
				return 1;
			if (versionA[i] < versionB[i])
				return 2;
		}

		return 0;
	}

	// ----------------------------------------
	// SUPPORT METHODS
	// ----------------------------------------
	protected void waitForReset(long timeoutMS) {
		// The cast applies before the division, and work is counted in whole seconds. For example,
		// 2500 ms gives 2 ticks and a 2-second wait.
		beginMonitorTask("Updating XBee radio firmware...", (int) timeoutMS / SECOND_MS, false);
		beginMonitorSubTask("Waiting for module to reset.", true);

		for (long time = 0; time < timeoutMS / SECOND_MS; time++) {
			try {
				Thread.sleep(SECOND_MS);
			} catch (InterruptedException e) {
				// An interrupt ends the wait and stays set for the caller.
				Thread.currentThread().interrupt();
				return;
			}
			monitorWorked(1);
		}
	}
}
