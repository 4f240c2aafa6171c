/*
 * Stands in for the XBee library (outside code, not served by any registry): a secure session with
 * a remote module. The stand-in modules have no secure session login, so opening one only checks
 * that the remote accepts a plain remote AT command.
 */
package com.pelviza.xbee.models;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;

/**
 * Secure session between a local device and a remote one.
 */
public class SecureSession {

	private final XBeeDevice localDevice;
	private final XBee64BitAddress remoteAddress;

	/**
	 * Creates a session that is not open yet.
	 *
	 * @param localDevice local device the remote is reached through.
	 * @param remoteAddress 64-bit address of the remote.
	 */
	public SecureSession(XBeeDevice localDevice, XBee64BitAddress remoteAddress) {
		this.localDevice = localDevice;
		this.remoteAddress = remoteAddress;
	}

	/**
	 * Opens the session: true when the remote accepts a remote AT command (a VR query).
	 *
	 * @return true if logged in.
	 */
	public boolean openSecureSession() {
		try {
			return localDevice.sendRemoteATCommand(remoteAddress, new ATCommand("VR"), false)
					.getResponseStatus() == ATCommandStatus.OK;
		} catch (XBeeException e) {
			return false;
		}
	}

	/**
	 * Returns the 64-bit address of the remote.
	 *
	 * @return the address.
	 */
	public XBee64BitAddress getRemoteAddress() {
		return remoteAddress;
	}
}
