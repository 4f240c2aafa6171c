package com.pelviza.xctung.xbee.listeners;

import com.pelviza.xbee.XBeeDevice;

/**
 * Listener notified by the device discovery while it searches the serial ports.
 */
public interface IDeviceDiscoveryListener {

	/**
	 * Called when a device is found in a port.
	 *
	 * @param device The device found.
	 */
	public void deviceDiscovered(XBeeDevice device);

	/**
	 * Called when a port could not be searched or no device was found in it.
	 *
	 * @param error The description of the error.
	 */
	public void discoveryError(String error);

	/**
	 * Called when the search of all the ports has finished.
	 */
	public void discoveryFinished();
}
