package com.pelviza.xctung.xbee.listeners;

/**
 * Most settings come as a default getter, a current getter and a setter. The auto-reset flag has
 * only a getter, so it cannot be changed through here.
 */
public interface IPreferencesListener {
	
	public int getDefaultRemoteFWUpdateTimeoutPreference();
	
	public int getRemoteFWUpdateTimeoutPreference();
	
	public void setRemoteFWUpdateTimeoutPreference(final int timeout);
	
	
	public int getDefaultModemFWUpdateTimeoutPreference();
	
	public int getModemFWUpdateTimeoutPreference();
	
	public void setModemFWUpdateTimeoutPreference(final int timeout);
	
	
	public boolean getDefaultShowWarningModemFWUpdatePreference();
	
	public boolean getShowWarningModemFWUpdatePreference();
	
	public void setShowWarningModemFWUpdatePreference(final boolean show);
	
	
	public int getDefaultModemInitPreference();
	
	public int getModemInitTimePreference();
	
	public void setModemInitTimePreference(final int time);
	
	
	public boolean getXBeeAutoResetPreference();
	
	
	/**
	 * This method returns the USB drivers timeout.
	 * 
	 * @return The USB drivers timeout.
	 */
	public int getModemUsbDriversTimeout();
	
	/**
	 * This method sets the new USB drivers timeout.
	 * 
	 * @param newTimeout The new USB drivers timeout.
	 */
	public void setModemUsbDriversTimeout(int newTimeout);
}
