/*
 * Manages the FTPS connections used to find and download cellular modem firmware. Each FTPSClient
 * maps to an FtpSession that holds the host, the remote directory, a cached file listing and a
 * transfer callback. Each firmware maps to a client, and firmware that resolves to the same host
 * and directory share one client and one listing. The lookup methods call initConnection when a
 * session is not ready; it connects, lists the directory into the session once, and then
 * disconnects, so later lookups read only the cached listing. Downloads write into a temporary
 * directory and report progress through the callback installed with setFtpCallback.
 */
package com.pelviza.xctung.xbee.models;

import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.ftp.FTPAddon;
import com.pelviza.xctung.ftp.core.DownloadFwMessages;
import com.pelviza.xctung.ftp.core.FTPTransferCallback;
import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;
import com.pelviza.xctung.ftp.utils.FTPUtils;
import com.pelviza.xctung.xbee.XBeeAddon;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.eclipse.core.runtime.IProgressMonitor;

public class FtpConnectionManager {
	
	// CONSTANTS
	
	private static final File tempFirmwareDir = new File(System.getProperty("java.io.tmpdir"), "xctung/modem_fw");
	
	// VARIABLES
	
	private FTPSClient defaultClient;
	
	/**
	 * Maps each firmware to the client it uses; several firmware entries can point to the same
	 * client.
	 */
	private Map firmwareClients = new HashMap();
	
	/** The relations between FTP clients and their sessions */
	private Map sessions = new HashMap();
	
	// CONSTRUCTOR
	
	public FtpConnectionManager() {
		defaultClient = new FTPSClient();
		
		// The default session gets the default server and directory, so a null firmware resolves
		// to this client as long as those values have not changed.
		registerSession(defaultClient, getFTPServer(null), getDefaultDownloadDir());
	}
	
	public void initDefaultConnection(IProgressMonitor monitor) throws IOException {
		initConnection(null, monitor);
	}
	
	/**
	 * Reports up to four units of work to the monitor. Failures from connect or from listing
	 * become IOExceptions, and the finally block still logs out and disconnects. The listing is
	 * kept in the session afterwards.
	 */
	public void initConnection(XBeeFirmware fw, IProgressMonitor monitor) throws IOException {
		try {
			if (monitor != null)
				monitor.subTask("Connecting to server...");
			// Firstly try to connect
			String errorMsg = connect(fw);
			if (monitor != null)
				monitor.worked(1);
			
			// connect reports failure through a returned message, not an exception, so it is
			// converted here to give callers one failure type.
			if (errorMsg != null)
				throw new IOException(errorMsg);
			
			if (monitor != null) {
				monitor.subTask("Reading resources...");
				monitor.worked(1);
			}
			
			// Skips the listing entirely if the session is already ready.
			errorMsg = readFtpContents(fw);
			
			if (monitor != null)
				monitor.worked(1);
			
			if (errorMsg != null)
				throw new IOException(errorMsg);
		} finally {
			disconnect(fw);
			
			if (monitor != null) {
				if (monitor != null)
					monitor.subTask("Disconnecting from server...");
				monitor.worked(1);
			}
		}
	}
	
	public FTPSClient getDefaultFtpConnection() {
		return defaultClient;
	}
	
	public FTPTransferCallback getFtpCallback(FTPSClient client) {
		// The client must have a registered session, or session is null here. The callback stays
		// null until setFtpCallback has been called for this client.
		FtpSession session = (FtpSession)sessions.get(client);
		return session.getCallback();
	}
	
	private void registerSession(FTPSClient client, String host, String path) {
		// The first registration wins, so a later call with another host or path for the same
		// client is ignored.
		if (sessions.containsKey(client)) return;
		
		FtpSession session = new FtpSession(host, path);
		sessions.put(client, session);
	}
	
	/**
	 * Adds the FTP connection for the given firmware to the saved list,
	 * reusing an existing one with the same ftp server and download directory.
	 */
	public void addFwConnection(XBeeFirmware fw) {
		// Check if the current FTP session already exists
		// If it already exists, then use the same connection
		String host = getFTPServer(fw);
		String path = getDownloadPath(fw);
		FTPSClient client;
		// Sessions are compared in map order, the default session included, and the first one
		// whose host and path both match is reused.
		for (Iterator i = sessions.keySet().iterator(); i.hasNext();) {
			client = (FTPSClient)i.next();
			FtpSession session = (FtpSession)sessions.get(client);
			if (session.getHost().equals(host) && session.getPath().equals(path)) {
				firmwareClients.put(fw, client);
				return;
			}
		}
		
		// Generate connection for given XBee Firmware
		client = new FTPSClient();
		registerSession(client, host, path);
		firmwareClients.put(fw, client);
	}
	
	/**
	 * Returns the FTP connection for the given firmware.
	 */
	public FTPSClient getFwConnection(XBeeFirmware fw) {
		FTPSClient client = (FTPSClient)firmwareClients.get(fw);
		// Creates or reuses a client the first time a firmware is asked for.
		if (client == null) {
			addFwConnection(fw);
			client = (FTPSClient)firmwareClients.get(fw);
		}
		if (client == null)
			client = defaultClient;
		return client;
	}
	
	/**
	 * Returns the FTP server of the given firmware.
	 */
	public String getFTPServer(XBeeFirmware xbeeFw) {
		// A custom server from FTPAddon replaces the default only when it is non-empty and the
		// firmware has no modem URL.
		String ftpServer = DownloadFwMessages.FTP_SERVER;
		if (xbeeFw == null || xbeeFw.getModemURL() == null) {
			if (FTPAddon.getCustomFirmwareFTPServer() != null
					&& FTPAddon.getCustomFirmwareFTPServer().length() > 0)
				ftpServer = FTPAddon.getCustomFirmwareFTPServer();
		}
		else {
			ftpServer = xbeeFw.getModemURL().startsWith("ftp://") ? xbeeFw.getModemURL().substring(6) : xbeeFw.getModemURL();
			ftpServer = stripSlashes(ftpServer);
			if (ftpServer.contains("/"))
				ftpServer = ftpServer.substring(0, ftpServer.indexOf("/"));
		}
		return ftpServer;
	}
	
	private static String getDefaultDownloadDir() {
		// Backslashes become '/' so the path matches remote FTP separators and the string
		// comparisons in addFwConnection.
		return new File(XBeeAddon.isXBeeStudioDerived() ? DownloadFwMessages.DIR_PATH_XSTUDIO:
				DownloadFwMessages.DIR_PATH_TO_DOWNLOAD, DownloadFwMessages.DIR_NAME_CELL_MODEM).getPath().replace("\\", "/");
	}
	
	/**
	 * Returns the path for the given cell firmware download.
	 */
	public String getDownloadPath(XBeeFirmware cellFw) {
		String downloadPath = getDefaultDownloadDir();
		if (cellFw != null && cellFw.getModemURL() != null) {
			String ftpServer = getFTPServer(cellFw);
			downloadPath = cellFw.getModemURL().replace("\\", "/");
			downloadPath = downloadPath.substring(downloadPath.indexOf(ftpServer) + ftpServer.length());
			// Drops the last segment, taken as the file name: "/a/x.zip" becomes "/a", and
			// stripSlashes then makes it "a".
			if (downloadPath.contains("/"))
				downloadPath = downloadPath.substring(0, downloadPath.lastIndexOf("/"));
			downloadPath = stripSlashes(downloadPath);
		}
		return downloadPath;
	}
	
	/**
	 * Removes at most one leading and one trailing slash, so "//a//" becomes "/a/".
	 */
	private static String stripSlashes(String path) {
		String res = path;
		if (res.startsWith("/"))
			res = res.substring(1);
		if (res.endsWith("/"))
			res = res.substring(0, res.lastIndexOf("/"));
		return res;
	}
	
	public int getConnectionPort() {
		int ret = FTP.DEFAULT_PORT;
		try{
			// Falls back to FTP.DEFAULT_PORT (21) when the configured value is non-numeric or
			// null, since both make parseInt throw NumberFormatException.
			ret = Integer.parseInt(DownloadFwMessages.FTP_PORT);
		} catch (NumberFormatException e) {
			// en caso de que el puerto no haya sido un numero valido
			
		}
		return ret;
	}
	
	/**
	 * Retrieves the list of available firmware matching the given modem configuration.
	 */
	public String[] getFileNames(XBeeFirmware modemConfig) {
		FTPSClient client = getFwConnection(modemConfig);
		FtpSession session = (FtpSession)sessions.get(client);
		// Builds the listing on first use. On failure the trace is printed and null is returned,
		// so callers must handle null.
		if (!session.isReady()) {
			try {
				initConnection(modemConfig, null);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return getFileNames(modemConfig, session.getPath(), session.getFiles());
	}
	
	public String[] getFileNames(XBeeFirmware modemConfig, String ftpPath, Map files) {
		List list = new ArrayList();
		// In regex mode, this collects the extension-less names of files whose map key contains
		// the category folder and whose name fully matches the version pattern. Otherwise the
		// version is returned as is, without checking the server.
		if (modemConfig.isModemVersionInRegexFormat()) {
			FTPFile file = null;
			Pattern pattern = Pattern.compile(modemConfig.getModemVersion());
			String key = "";
			String name = "";
			for (Iterator i = files.keySet().iterator(); i.hasNext();) {
				key = (String)i.next();
				file = (FTPFile)files.get(key);
				name = FTPUtils.getNameWithoutExtension(file.getName());
				if (!file.isDirectory() && key.contains(modemConfig.getCategoryFolderName())
						&& pattern.matcher(name).matches())
					list.add(name);
			}
		} else {
			list.add(modemConfig.getModemVersion());
		}
		// Sorting and then reversing gives descending string order, not numeric order: ["x_10",
		// "x_9"] sorts the same way and reverses to ["x_9", "x_10"].
		Collections.sort(list);
		Collections.reverse(list);
		return (String[])list.toArray(new String[list.size()]);
	}
	
	/**
	 * Returns true if the file with the given name exists in the ftp server,
	 * false otherwise.
	 */
	public boolean fileExistsInServer(XBeeFirmware cellFw, String fileName, boolean regex) {
		FTPSClient client = getFwConnection(cellFw);
		return getFileByName(cellFw, fileName, ((FtpSession)sessions.get(client)).getPath(), regex) != null;
	}
	
	/**
	 * Returns the file with the given name, null if it doesn't exist.
	 */
	public FTPFile getFileByName(XBeeFirmware cellFw, String name, String ftpPath, boolean regex) {
		FTPSClient client = getFwConnection(cellFw);
		FtpSession session = (FtpSession)sessions.get(client);
		if (!session.isReady()) {
			try {
				initConnection(cellFw, null);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return getFileByName(cellFw, name, session.getPath(), session.getFiles(), regex);
	}
	
	public FTPFile getFileByName(XBeeFirmware cellFw, String name, String ftpPath, Map files, boolean regex) {
		if (ftpPath == null || files == null)
			return null;
		FTPFile file;
		String key;
		// The name is compiled even when regex is false, so it must be a valid pattern in both
		// modes.
		Pattern pattern = Pattern.compile(name);
		for (Iterator i = files.keySet().iterator(); i.hasNext();) {
			key = (String)i.next();
			file = (FTPFile)files.get(key);
			// Only non-directory ".zip" entries whose key contains the category folder are
			// considered. Regex mode needs a full match on the name without its extension.
			// Otherwise a substring match on the full name is enough. The first match in the map's
			// iteration order wins.
			if (!file.isDirectory() && key.contains(cellFw.getCategoryFolderName()) && file.getName().contains(".zip")) {
				// Check if we are looking for a version or just a word or short string
				if (regex && (pattern.matcher(FTPUtils.getNameWithoutExtension(file.getName())).matches())
						|| !regex && file.getName().contains(name))
					return file;
			}
		}
		return null;
	}
	
	/**
	 * Returns the path of the file with the given name, null if it doesn't exist.
	 */
	public String getPathByName(XBeeFirmware cellFw, String name, String ftpPath, boolean regex) {
		FTPSClient client = getFwConnection(cellFw);
		FtpSession session = (FtpSession)sessions.get(client);
		if (!session.isReady()) {
			try {
				initConnection(cellFw, null);
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}
		return getPathByName(cellFw, name, session.getPath(), session.getFiles(), regex);
	}
	
	/**
	 * Uses the same filter as getFileByName but returns the listing key, which downloadFile takes
	 * as its filePath.
	 */
	public String getPathByName(XBeeFirmware cellFw, String name, String currentPath, Map files, boolean regex) {
		if (currentPath == null || files == null)
			return null;
		FTPFile file;
		String key;
		Pattern pattern = Pattern.compile(name);
		for (Iterator i = files.keySet().iterator(); i.hasNext();) {
			key = (String)i.next();
			file = (FTPFile)files.get(key);
			if (!file.isDirectory() && key.contains(cellFw.getCategoryFolderName()) && file.getName().contains(".zip")) {
				// Check if we are looking for a version or just a word or short string
				if (regex && (pattern.matcher(FTPUtils.getNameWithoutExtension(file.getName())).matches())
						|| !regex && file.getName().contains(name))
					return key;
			}
		}
		return null;
	}
	
	/**
	 * Returns null on success, or an error message. The steps run in order: connect, check the
	 * greeting reply, switch to passive mode, log in, then set binary mode.
	 */
	public String connect(XBeeFirmware fw) {
		FTPSClient client = getFwConnection(fw);
		FtpSession session = (FtpSession)sessions.get(client);
		String host = session.getHost();
		String errorMsg;
		int port = getConnectionPort();
		int reply;
		XBeeAddon.debugPrint(String.format("Connecting to FTP server '%s:%s'", host, port));
		try {
			// Connect to the default FTP site
			client.setConnectTimeout(Integer.getInteger("com.pelviza.xctung.fw.connectionTimeout", 10000));
			client.connect(host, port);
			reply = client.getReplyCode();
			// On a negative greeting, the socket is closed before returning. After a failed login
			// it stays open here, and initConnection's finally block closes it.
			if (!FTPReply.isPositiveCompletion(reply)) {
				// If there is no message be set a default one
				errorMsg = client.getReplyString();
				if (errorMsg == null || errorMsg.length() == 0)
					errorMsg = "Error while connecting to the server. Ensure that you have Internet connectivity.";
				client.disconnect();
				return errorMsg;
			}
			client.enterLocalPassiveMode();
			
			if (!client.login(DownloadFwMessages.FTP_LOGIN, DownloadFwMessages.FTP_PASSWORD)) {
				errorMsg = client.getReplyString();
				errorMsg = String.format("Error while logging in: %s", errorMsg == null ? "" : errorMsg.trim());
				return errorMsg;
			}
			
			// Binary mode keeps the zip bytes from being altered by ASCII line-ending translation.
			client.setFileType(FTP.BINARY_FILE_TYPE);
			
		} catch(SocketTimeoutException e) {
			String msg = "Timeout while connecting to the server.\n";
			msg += "The following system properties can be used to adjust the connect ";
			msg += "and read timeouts (in ms):\n";
			msg += "   com.pelviza.xctung.fw.connectionTimeout=<default:10000>\n";
			msg += "   com.pelviza.xctung.fw.readTimeout=<default:60000>\n";
			return msg;
		} catch(IOException e) {
			return e.getMessage();
		}
		return null;
	}
	
	public void disconnect(XBeeFirmware fw) {
		disconnect(getFwConnection(fw));
	}
	
	/**
	 * logout sends QUIT before the socket is closed. An IOException from either call is only
	 * printed.
	 */
	public void disconnect(FTPSClient client) {
		try {
			client.logout();
			client.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The callback is stored both on the client, for stream progress, and in the session, so
	 * downloadFile can pass it on. Without this call, downloadFile passes a null callback.
	 */
	public void setFtpCallback(FTPSClient client, IFTPProgressListener listener, double weight){
		FtpSession session = (FtpSession)sessions.get(client);
		FTPTransferCallback callback = new FTPTransferCallback(client, weight, listener);
		session.setCallback(callback);
		client.setCopyStreamListener(callback);
	}
	
	public String readFtpContents(XBeeFirmware fw) {
		FTPSClient client = getFwConnection(fw);
		FtpSession session = (FtpSession)sessions.get(client);
		String ftpPath = "";
		try {
			if (!session.isReady()) {
				// The path is normally set at registration and is only recomputed here when it is
				// null.
				if ((ftpPath = session.getPath()) == null) {
					// Recalculate the download path if none is set
					ftpPath = getDownloadPath(fw);
					session.setPath(ftpPath);
				}
				// List the remote files of the download path
				session.setFiles(FTPUtils.listDirectory(client, ftpPath, true));
				// markReady always sets true and nothing shown resets it, so the listing is read
				// once per session and never refreshed.
				session.markReady(true);
			}
		} catch(IOException e) {
			if (XBeeAddon.isDebugging())
				e.printStackTrace();
			return String.format("Error listing server files: %s", e.getMessage());
		}
		return null;
	}
	
	/**
	 * Downloads the file with the given path to the temporal directory.
	 */
	public File downloadFile(XBeeFirmware fw, String filePath) {
		FTPSClient client = getFwConnection(fw);
		// Takes the text after the last '/': "a/x.zip" gives "x.zip", and a path with no slash is
		// used whole because lastIndexOf returns -1.
		String fileName = filePath.substring(filePath.lastIndexOf("/") + 1);
		XBeeAddon.debugPrint("Downloading file '" + filePath + "' in '" + tempFirmwareDir + "' directory...");
		File file = new File(tempFirmwareDir.getAbsolutePath(), fileName);
		return FTPUtils.downloadFile(client, filePath, file.getPath(), getFtpCallback(client));
	}
	
	/**
	 * Returns the saved FTP connection for the given firmware {@code null} if
	 * there is no connection for that firmware saved.
	 */
	public FTPSClient getSavedConnection(XBeeFirmware fw) {
		// Unlike getFwConnection, this never creates or reuses a mapping.
		return (FTPSClient)firmwareClients.get(fw);
	}
	
	public boolean isConnectionInitialized(XBeeFirmware fw) {
		// getFwConnection creates the firmware's mapping as a side effect if it is missing.
		FTPSClient client = getFwConnection(fw);
		if (client != null) {
			FtpSession session = (FtpSession)sessions.get(client);
			return session.isReady();
		}
		return false;
	}
	
	public String getRootPath(XBeeFirmware fw) {
		FTPSClient client = getFwConnection(fw);
		if (client != null) {
			FtpSession session = (FtpSession)sessions.get(client);
			return session.getPath();
		}
		return null;
	}
}
