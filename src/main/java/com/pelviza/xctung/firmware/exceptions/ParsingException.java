package com.pelviza.xctung.firmware.exceptions;

/**
 * Unchecked exception thrown when a firmware definition, a setting or a received
 * data block cannot be parsed.
 */
public class ParsingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new parsing exception with the given message.
	 *
	 * @param message The text that describes the parsing error.
	 */
	public ParsingException(String message) {
		super(message);
	}

	/**
	 * Creates a new parsing exception with the given message and cause.
	 *
	 * @param message The text that describes the parsing error.
	 * @param cause The exception that made the parsing fail.
	 */
	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
