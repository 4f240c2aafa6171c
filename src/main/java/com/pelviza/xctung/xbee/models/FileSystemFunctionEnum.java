package com.pelviza.xctung.xbee.models;

/**
 * Functions of the module's file system, sent in AT command mode after "ATFS ".
 */
public enum FileSystemFunctionEnum {

	PWD("PWD", "PWD"),
	CD("CD", "CD %s"),
	MD("MD", "MD %s"),
	LS("LS", "LS"),
	LS_DIR("LS", "LS %s"),
	PUT("PUT", "PUT %s"),
	XPUT("XPUT", "XPUT %s"),
	GET("GET", "GET %s"),
	MV("MV", "MV %s %s"),
	RM("RM", "RM %s"),
	HASH("HASH", "HASH %s"),
	INFO("INFO", "INFO"),
	FORMAT("FORMAT", "FORMAT confirm");

	private final String name;
	private final String command;

	private FileSystemFunctionEnum(String name, String command) {
		this.name = name;
		this.command = command;
	}

	/**
	 * Returns the name of the function as the module lists it after "ATFS commands: ".
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the text of the command, a format pattern with one {@code %s} per argument.
	 *
	 * @return The command pattern.
	 */
	public String getCommand() {
		return command;
	}
}
