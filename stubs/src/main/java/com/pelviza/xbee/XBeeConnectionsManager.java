/*
 * Stands in for the XBee library (outside code, not served by any registry): shared bookkeeping of
 * who uses which device connection.
 */
package com.pelviza.xbee;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.exceptions.XBeeException;

/**
 * Keeps the users (process ids) of each device: the connection is opened for the first user and
 * closed when the last one leaves.
 */
public class XBeeConnectionsManager {

	private final Map<XBeeDevice, Set<String>> users = new IdentityHashMap<>();

	/**
	 * Registers a user of the device and opens its connection if needed.
	 *
	 * @param device the device.
	 * @param processId user id.
	 * @throws XBeeException if the connection cannot be opened.
	 */
	public synchronized void connectDevice(XBeeDevice device, String processId) {
		users.computeIfAbsent(device, d -> new HashSet<>()).add(processId);
		if (device.isConnected())
			return;
		try {
			device.connect();
		} catch (RuntimeException e) {
			Set<String> ids = users.get(device);
			ids.remove(processId);
			if (ids.isEmpty())
				users.remove(device);
			throw e;
		}
	}

	/**
	 * Unregisters a user and closes the connection when it was the last one.
	 *
	 * @param device the device.
	 * @param processId user id.
	 */
	public void disconnectDevice(XBeeDevice device, String processId) {
		disconnectDevice(device, processId, false);
	}

	/**
	 * Unregisters a user and closes the connection when it was the last one.
	 *
	 * @param device the device.
	 * @param processId user id.
	 * @param quiet true to log nothing.
	 */
	public synchronized void disconnectDevice(XBeeDevice device, String processId, boolean quiet) {
		Set<String> ids = users.get(device);
		if (ids != null) {
			ids.remove(processId);
			if (!ids.isEmpty())
				return;
			users.remove(device);
		}
		if (!quiet)
			AppLogger.logDebug("Closing connection of " + device + " (" + processId + ")", XBeeConnectionsManager.class);
		device.disconnect();
	}

	/**
	 * Closes every connection the manager knows of.
	 *
	 * @param quiet true to log nothing.
	 */
	public synchronized void shutdown(boolean quiet) {
		List<XBeeDevice> devices = new ArrayList<>(users.keySet());
		users.clear();
		for (XBeeDevice d : devices) {
			if (!quiet)
				AppLogger.logDebug("Closing connection of " + d, XBeeConnectionsManager.class);
			d.disconnect();
			if (d.isRemote())
				((XBeeDevice) d.getXBeeInterface()).disconnect();
		}
	}
}
