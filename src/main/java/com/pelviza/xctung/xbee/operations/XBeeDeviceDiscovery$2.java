package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IDeviceDiscoveryListener;

import java.util.ArrayList;

/**
 * Searches a single port with every setting combination and reports the outcome to the optional
 * listener.
 */
class XBeeDeviceDiscovery$2 implements Runnable {
	
	private XBeeDeviceDiscovery discovery;
	private final String portName;
	private final int[] baudRates;
	private final int[] dataBits;
	private final int[] parities;
	private final int[] stopBits;
	private final int[] flowControls;
	private final ArrayList devices;
	private final IDeviceDiscoveryListener listener;

	XBeeDeviceDiscovery$2(XBeeDeviceDiscovery discovery, String portName, int[] baudRates, int[] dataBits, int[] parities, int[] stopBits, int[] flowControls, ArrayList devices, IDeviceDiscoveryListener listener) {
		this.discovery = discovery;
		this.portName = portName;
		this.baudRates = baudRates;
		this.dataBits = dataBits;
		this.parities = parities;
		this.stopBits = stopBits;
		this.flowControls = flowControls;
		this.devices = devices;
		this.listener = listener;
	}
	
	@Override
	public void run() {
		XBeeAddon.debugPrint("Search Thread for "+portName+" STARTED.");
		XBeeDevice device = null;
		try {
			String tmpPortName = portName;
			// Everything from the first "<" is cut off and the rest trimmed, so "COM3 <x>" becomes
			// "COM3".
			if(tmpPortName.contains("<"))
				tmpPortName = tmpPortName.substring(0, tmpPortName.indexOf("<"));
			if ((device = XBee.getXBeeDevice(tmpPortName.trim(), baudRates, dataBits, parities, stopBits, flowControls)) != null) {
				// Stop the thread if an XBee module was discovered and the process is not running anymore.
				if(!discovery.running)
					return;
				
				// Several port threads add to the same list at once.
				synchronized (devices) {
					devices.add(device);
				}
				
				if(listener != null)
					listener.deviceDiscovered(device);
			}
		} catch (XBeeException e) {
			// Errors are reported only while the search is still running, so a stopped search
			// stays silent.
			if(listener != null && discovery.running) {
				StringBuilder msg = new StringBuilder("Could not find any device in port %%PORT%% > ".replace("%%PORT%%", portName)).append(e.getMessage());
				listener.discoveryError(msg.toString());
			}
		}
		finally {
			// Runs even after the device is added to the result list, so returned devices are
			// always disconnected.
			if(device != null && device.isConnected())
				device.disconnect();
			XBeeAddon.debugPrint("Search Thread for "+portName+" STOPPED.");
		}
	}
}
