/*
 * Stands in for the XBee library (outside code, not served by any registry): thrown when an
 * operation needs another operating mode. Unrelated to XBeeException.
 */
package com.pelviza.xbee.exceptions;

/**
 * The device is not in the operating mode the operation needs.
 */
public class InvalidModeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates the exception with a default message.
	 */
	public InvalidModeException() {
		super("The operating mode of the device does not allow this operation.");
	}

	/**
	 * Creates the exception.
	 *
	 * @param message message.
	 */
	public InvalidModeException(String message) {
		super(message);
	}
}
