package com.pelviza.xctung.ftp.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Access values of the default firmware FTP server: host, port, account and
 * remote folders. They are read from {@code download.properties} next to
 * this class, under the keys named as the fields. The
 * fields may be changed at run time (e.g. to reach a local test server).
 */
public class DownloadFwMessages {

	private static final String RESOURCE = "download.properties";

	/** Host name of the default firmware FTP server. */
	public static String FTP_SERVER;
	/** Port of the firmware FTP server (a number, 21 when not valid). */
	public static String FTP_PORT;
	/** Login of the firmware FTP account. */
	public static String FTP_LOGIN;
	/** Password of the firmware FTP account. */
	public static String FTP_PASSWORD;
	/** Remote base folder of the downloads. */
	public static String DIR_PATH_TO_DOWNLOAD;
	/** Remote base folder of the downloads for the studio-derived product. */
	public static String DIR_PATH_XSTUDIO;
	/** Remote sub-folder of the cellular modem firmware. */
	public static String DIR_NAME_CELL_MODEM;

	static {
		Properties props = new Properties();
		try (InputStream in = DownloadFwMessages.class.getResourceAsStream(RESOURCE)) {
			if (in != null)
				props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		FTP_SERVER = props.getProperty("FTP_SERVER", "");
		FTP_PORT = props.getProperty("FTP_PORT", "");
		FTP_LOGIN = props.getProperty("FTP_LOGIN", "");
		FTP_PASSWORD = props.getProperty("FTP_PASSWORD", "");
		DIR_PATH_TO_DOWNLOAD = props.getProperty("DIR_PATH_TO_DOWNLOAD", "");
		DIR_PATH_XSTUDIO = props.getProperty("DIR_PATH_XSTUDIO", "");
		DIR_NAME_CELL_MODEM = props.getProperty("DIR_NAME_CELL_MODEM", "");
	}

	private DownloadFwMessages() {
	}
}
