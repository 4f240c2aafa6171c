/*
 * Runs the manager's YmodemSender on its own thread, so that putFile can monitor the upload's
 * progress at the same time.
 */
package com.pelviza.xctung.xbee.operations;

class SenderThread extends Thread {

	private FileSystemManager manager;

	SenderThread(FileSystemManager manager) {
		super();
		this.manager = manager;
	}

	@Override
	public void run() {
		manager.sender.run();
	}

}
