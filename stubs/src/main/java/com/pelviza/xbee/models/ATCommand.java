/*
 * Stands in for the XBee library (outside code, not served by any registry): an AT command with an
 * optional parameter.
 */
package com.pelviza.xbee.models;

import java.nio.charset.StandardCharsets;

import com.pelviza.xbee.utils.HexUtils;

/**
 * AT command: two-character name and an optional parameter, given as text or as raw bytes.
 */
public class ATCommand {

	private final String command;
	private String parameterString;
	private byte[] parameter;

	/**
	 * Creates a command without parameter (query or execute).
	 *
	 * @param command two-character command.
	 */
	public ATCommand(String command) {
		this(command, (String) null);
	}

	/**
	 * Creates a command with a text parameter (hex text for numeric values).
	 *
	 * @param command two-character command.
	 * @param parameter parameter text, may be null.
	 */
	public ATCommand(String command, String parameter) {
		this.command = command;
		setParameter(parameter);
	}

	/**
	 * Creates a command with raw parameter bytes.
	 *
	 * @param command two-character command.
	 * @param parameter parameter bytes, may be null.
	 */
	public ATCommand(String command, byte[] parameter) {
		this.command = command;
		this.parameter = parameter;
		this.parameterString = parameter == null ? null : new String(parameter, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Returns the command name.
	 *
	 * @return the command.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Returns the parameter as given (text), or the bytes as ISO-8859-1 text when built from bytes.
	 *
	 * @return the parameter text or null.
	 */
	public String getParameterString() {
		return parameterString;
	}

	/**
	 * Returns the raw parameter bytes as given, or null when the parameter was given as text.
	 *
	 * @return the bytes or null.
	 */
	public byte[] getParameter() {
		return parameter;
	}

	/**
	 * Replaces the parameter.
	 *
	 * @param parameter parameter text, may be null.
	 */
	public void setParameter(String parameter) {
		this.parameterString = parameter;
		this.parameter = null;
	}

	/**
	 * Returns the value bytes to send in an API frame: raw bytes as given, or the parameter text read
	 * as hex (with or without "0x") when it is hex, else its ASCII bytes. Null when there is no
	 * parameter.
	 *
	 * @return value bytes or null.
	 */
	public byte[] getParameterBytes() {
		if (parameter != null)
			return parameter;
		if (parameterString == null)
			return null;
		try {
			return HexUtils.hexStringToByteArray(parameterString);
		} catch (NumberFormatException e) {
			return parameterString.getBytes(StandardCharsets.ISO_8859_1);
		}
	}

	@Override
	public String toString() {
		return "AT" + command + (parameterString == null ? "" : parameterString);
	}
}
