package com.pelviza.xctung.ftp;

/**
 * Settings of the firmware FTP plug-in.
 */
public class FTPAddon {

	/**
	 * System property that names a custom firmware FTP server (host name),
	 * used when no server was set with {@link #setCustomFirmwareFTPServer(String)}.
	 */
	public static final String CUSTOM_SERVER_PROPERTY = "com.pelviza.xctung.ftp.customServer";

	private static String customFirmwareFTPServer;

	private FTPAddon() {
	}

	/**
	 * Returns the custom firmware FTP server that replaces the default one.
	 *
	 * @return The host name of the custom server, or {@code null} (or an empty
	 *         string) to use the default server.
	 */
	public static String getCustomFirmwareFTPServer() {
		if (customFirmwareFTPServer != null)
			return customFirmwareFTPServer;
		return System.getProperty(CUSTOM_SERVER_PROPERTY);
	}

	/**
	 * Sets the custom firmware FTP server that replaces the default one.
	 *
	 * @param server The host name of the custom server, or {@code null} to go
	 *        back to the system property or the default server.
	 */
	public static void setCustomFirmwareFTPServer(String server) {
		customFirmwareFTPServer = server;
	}
}
