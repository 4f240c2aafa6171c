package com.pelviza.xctung.xbee.operations;

import com.pelviza.xctung.xbee.XBeeAddon;

/**
 * Bypass worker of {@link DeviceRecoverer}: keeps asking for the bootloader menu at 9600 baud
 * until the module is reset into it and bypass mode is set.
 */
class BypassThread extends Thread {

	private DeviceRecoverer recoverer;

	BypassThread(DeviceRecoverer recoverer) {
		super();
		this.recoverer = recoverer;
	}

	@Override
	public void run() {
		// waitForBypass sets the result itself once bypass is set or an error occurs.
		while (recoverer.running && recoverer.result == -1) {
			if (!recoverer.switchToBypassBaud() || recoverer.waitForBypass())
				break;
		}
		if (!XBeeAddon.isHeadless() && recoverer.progressListener != null)
			recoverer.progressListener.finishAction();
	}
}
