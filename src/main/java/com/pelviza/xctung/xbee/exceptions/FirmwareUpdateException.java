package com.pelviza.xctung.xbee.exceptions;

/**
 * Exception thrown when a firmware update step fails.
 */
public class FirmwareUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Class constructor.
	 *
	 * @param message The description of the failure.
	 */
	public FirmwareUpdateException(String message) {
		super(message);
	}
}
