package com.pelviza.xctung.xbee.listeners;

/**
 * Listener that stores whether a serial error occurred in the application preferences.
 */
public interface ISerialErrorPreferenceListener {

	/**
	 * Sets the preference that tells whether a serial error occurred.
	 *
	 * @param value <code>true</code> if a serial error occurred, <code>false</code> otherwise.
	 */
	public void setSerialErrorOccurredPreference(boolean value);
}
