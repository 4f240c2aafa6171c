package com.pelviza.xctung.xbee.operations;

import java.io.IOException;

import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.serial.BaudRate;

/**
 * Bootloader worker of {@link DeviceRecoverer}: holds BREAK while the module is reset, so that it
 * starts its bootloader, and waits until the bootloader answers.
 */
class BootloaderThread extends Thread {

	private DeviceRecoverer recoverer;

	BootloaderThread(DeviceRecoverer recoverer) {
		super();
		this.recoverer = recoverer;
	}

	@Override
	public void run() {
		if (recoverer.supportsBreakReset()) {
			recoverer.startReset();
		} else {
			// The user resets the module while BREAK is held.
			recoverer.skipReset(true);
			recoverer.serialPort.setBreak(true);
		}

		long end = System.currentTimeMillis() + recoverer.deviceResetTimeout;
		try {
			while (recoverer.running && recoverer.result == -1 && System.currentTimeMillis() < end) {
				if (bootloaderAnswers()) {
					recoverer.handleBreakReset();
					recoverer.serialPort.setBreak(false);
					recoverer.restoreConnection();
					recoverer.result = DeviceRecoverer.RETURN_CODE_BOOTLOADER_ACTIVE;
				}
			}
		} catch (IOException | XBeeException e) {
			recoverer.errorMessage = e.getMessage();
			recoverer.restoreConnection();
			recoverer.result = DeviceRecoverer.RETURN_CODE_ERROR;
		}
		if (recoverer.running && recoverer.result == -1) {
			recoverer.restoreConnection();
			recoverer.result = DeviceRecoverer.RETURN_CODE_CANCELED;
		}
		if (!XBeeAddon.isHeadless() && recoverer.progressListener != null)
			recoverer.progressListener.finishAction();
	}

	/**
	 * Asks for the bootloader version at 38400 baud (legacy bootloader, answer ends with 'U') and
	 * then for the prompt at 115200 baud (menu bootloader, "BL >").
	 */
	private boolean bootloaderAnswers() throws IOException {
		recoverer.setBaudRate(BaudRate.BD_38400.getValue());
		if (exchange("B", "U"))
			return true;
		recoverer.setBaudRate(BaudRate.BD_115200.getValue());
		boolean menu = exchange("\r", "BL >");
		recoverer.setBaudRate(BaudRate.BD_38400.getValue());
		return menu;
	}

	private boolean exchange(String request, String answer) throws IOException {
		recoverer.serialPort.purge();
		recoverer.serialPort.writeData(request.getBytes());
		byte[] buffer = new byte[256];
		String received = "";
		long end = System.currentTimeMillis() + 200;
		while (System.currentTimeMillis() < end) {
			int count = recoverer.serialPort.readDataBlocking(buffer);
			received += new String(buffer, 0, count);
			if (received.contains(answer))
				return true;
		}
		return false;
	}
}
