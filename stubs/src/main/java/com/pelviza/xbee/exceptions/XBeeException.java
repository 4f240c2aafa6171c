/*
 * Stands in for the XBee library (outside code, not served by any registry): the library's
 * unchecked exception with an error code.
 */
package com.pelviza.xbee.exceptions;

/**
 * Error of an XBee operation. Codes: 3 read failure (no answer), 10 port cannot be opened,
 * 13 write failure (no answer), 14/15 remote read/write needs a secure session, 99 generic.
 */
public class XBeeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** No answer to a read. */
	public static final int READ_FAILURE = 3;
	/** The port could not be opened. */
	public static final int CONNECTION_FAILURE = 10;
	/** No answer to a write. */
	public static final int WRITE_FAILURE = 13;
	/** A remote read needs a secure session. */
	public static final int READ_NO_SECURE_SESSION = 14;
	/** A remote write needs a secure session. */
	public static final int WRITE_NO_SECURE_SESSION = 15;
	/** Generic error. */
	public static final int GENERIC = 99;

	private final int errorCode;

	/**
	 * Creates an exception.
	 *
	 * @param errorCode error code.
	 * @param message message.
	 */
	public XBeeException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	/**
	 * Returns the error code.
	 *
	 * @return the error code.
	 */
	public int getErrorCode() {
		return errorCode;
	}
}
