package com.pelviza.xctung.xbee.operations;

import com.pelviza.xctung.xbee.listeners.IDeviceDiscoveryListener;

/**
 * Runs the blocking search on its own thread so the caller is not held up.
 */
class XBeeDeviceDiscovery$1 extends Thread {
	private XBeeDeviceDiscovery discovery;
	private final IDeviceDiscoveryListener listener;
	
	XBeeDeviceDiscovery$1(XBeeDeviceDiscovery discovery, IDeviceDiscoveryListener listener) {
		this.discovery = discovery;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		discovery.search(listener);
	}
}
