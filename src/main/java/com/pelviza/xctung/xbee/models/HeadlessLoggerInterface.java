package com.pelviza.xctung.xbee.models;

/**
 * Logger used to display information, warnings and errors when the add-on runs in headless mode.
 */
public interface HeadlessLoggerInterface {

	/**
	 * Logs the given text followed by a new line.
	 *
	 * @param line The text to log.
	 */
	public void logLine(String line);

	/**
	 * Logs the given text without a new line.
	 *
	 * @param text The text to log.
	 */
	public void logText(String text);
}
