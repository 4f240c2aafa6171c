package com.pelviza.xctung.xbee.listeners;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;

public interface IOperationProgressListener {
	
	/**
	 * Kept negative so it cannot clash with a real, non-negative amount of work.
	 */
	public static final int UNKNOWN_WORK = -1;
	
	/**
	 * Identifier of the put jumper action.
	 */
	public static final int ACTION_PUT_JUMPER = 0;
	/**
	 * Identifier of the put jumper AT action.
	 */
	public static final int ACTION_PUT_JUMPER_AT = 1;
	/**
	 * Identifier of the remove jumper action.
	 */
	public static final int ACTION_REMOVE_JUMPER = 2;
	/**
	 * Identifier of the reset device action.
	 */
	public static final int ACTION_RESET_DEVICE = 3;
	/**
	 * Identifier of the reset device action only cancelable.
	 */
	public static final int ACTION_RESET_DEVICE_ONLY_CANCEL = 4;
	
	
	public void startProgress(String title, boolean canCancel);
	
	public void finishProgress();
	
	/**
	 * The ACTION_ constants are distinct ints 0 to 4; since action is a plain int, nothing in the
	 * type limits it to those values.
	 */
	public void startAction(DeviceRecoverer recoverer, int action);
	
	public void finishAction();
	
	public void startUpdate();
	
	public void finishUpdate();
	
	public void beginTask(String task, int totalWork);
	
	public void subTask(String subTask);
	
	public boolean isCanceled();
	
	public void worked(int work);
	
	public void done();
	
	public void addLogLine(String line);
	
	public void addLogText(String text);
	
	public boolean openModemUpdateUsbDialog(boolean forced);
	
	public void openError(final String title, final String body);
	
	public String openModemVersionDialog(final XBeeFirmware latestVersion, XBeeDevice xbee);
}
