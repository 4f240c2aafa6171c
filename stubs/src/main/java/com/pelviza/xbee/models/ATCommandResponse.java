/*
 * Stands in for the XBee library (outside code, not served by any registry): the answer to an AT command.
 */
package com.pelviza.xbee.models;

/**
 * Answer to an AT command: status and value bytes (raw in API mode, ASCII text in command mode).
 */
public class ATCommandResponse {

	private final ATCommand command;
	private final byte[] response;
	private final ATCommandStatus status;

	/**
	 * Creates a response.
	 *
	 * @param command the command answered.
	 * @param response value bytes, may be null.
	 * @param status status.
	 */
	public ATCommandResponse(ATCommand command, byte[] response, ATCommandStatus status) {
		this.command = command;
		this.response = response;
		this.status = status;
	}

	/**
	 * Returns the command answered.
	 *
	 * @return the command.
	 */
	public ATCommand getCommand() {
		return command;
	}

	/**
	 * Returns the value bytes, or null.
	 *
	 * @return the value.
	 */
	public byte[] getResponse() {
		return response;
	}

	/**
	 * Returns the status.
	 *
	 * @return the status.
	 */
	public ATCommandStatus getResponseStatus() {
		return status;
	}
}
