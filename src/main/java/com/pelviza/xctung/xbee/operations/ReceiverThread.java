/*
 * Runs the manager's YmodemReceiver on its own thread, so that getFile can monitor the download's
 * progress at the same time.
 */
package com.pelviza.xctung.xbee.operations;

class ReceiverThread extends Thread {

	private FileSystemManager manager;

	ReceiverThread(FileSystemManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.receiver.run();
	}

}
