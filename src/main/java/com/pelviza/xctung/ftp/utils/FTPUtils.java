package com.pelviza.xctung.ftp.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;

import com.pelviza.xctung.ftp.core.FTPTransferCallback;

/**
 * Helpers to list and download files of the firmware FTP server.
 */
public class FTPUtils {

	/** System property with the read timeout of the data connections, in ms. */
	public static final String READ_TIMEOUT_PROPERTY = "com.pelviza.xctung.fw.readTimeout";

	private static final int DEFAULT_READ_TIMEOUT = 60000;

	private FTPUtils() {
	}

	/**
	 * Returns the given file name without its extension: "x.zip" gives "x".
	 *
	 * @param fileName The file name.
	 *
	 * @return The name without the text after the last dot, or the name
	 *         itself if it has no dot.
	 */
	public static String getNameWithoutExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? fileName : fileName.substring(0, dot);
	}

	/**
	 * Lists the given remote folder of a connected and logged-in client.
	 *
	 * @param client The FTP client.
	 * @param path The remote folder, e.g. "firmware/cellular_modem".
	 * @param recursive {@code true} to list the sub-folders too.
	 *
	 * @return A map, in listing order, from the remote path of each entry
	 *         ("folder/sub/file.zip") to its FTP file. Folders are entries too.
	 *
	 * @throws IOException if the server cannot be read.
	 */
	public static Map<String, FTPFile> listDirectory(FTPSClient client, String path, boolean recursive)
			throws IOException {
		client.setDataTimeout(Duration.ofMillis(Integer.getInteger(READ_TIMEOUT_PROPERTY, DEFAULT_READ_TIMEOUT)));
		Map<String, FTPFile> files = new LinkedHashMap<>();
		listDirectory(client, path, recursive, files);
		return files;
	}

	private static void listDirectory(FTPSClient client, String path, boolean recursive, Map<String, FTPFile> files)
			throws IOException {
		FTPFile[] entries = client.listFiles(path);
		for (FTPFile entry : entries) {
			if (entry == null || entry.getName().equals(".") || entry.getName().equals(".."))
				continue;
			String entryPath = path.isEmpty() || path.endsWith("/") ? path + entry.getName() : path + "/" + entry.getName();
			files.put(entryPath, entry);
			if (recursive && entry.isDirectory())
				listDirectory(client, entryPath, true, files);
		}
	}

	/**
	 * Downloads a remote file of a connected and logged-in client into the
	 * given local path, creating its folder. When the download fails, the
	 * error is printed and no local file is left.
	 *
	 * @param client The FTP client.
	 * @param remotePath The path of the remote file.
	 * @param localPath The path of the local file to write.
	 * @param callback The callback that follows the transfer, may be
	 *        {@code null}.
	 *
	 * @return The local file, which exists only if the download succeeded.
	 */
	public static File downloadFile(FTPSClient client, String remotePath, String localPath, FTPTransferCallback callback) {
		File localFile = new File(localPath);
		if (localFile.getParentFile() != null)
			localFile.getParentFile().mkdirs();
		client.setDataTimeout(Duration.ofMillis(Integer.getInteger(READ_TIMEOUT_PROPERTY, DEFAULT_READ_TIMEOUT)));
		if (callback != null) {
			callback.transferStarted(remotePath);
			client.setCopyStreamListener(callback);
		}
		boolean done = false;
		try (OutputStream out = new FileOutputStream(localFile)) {
			done = client.retrieveFile(remotePath, out);
			if (!done)
				System.err.println(String.format("Error downloading '%s': %s", remotePath, client.getReplyString()));
		} catch (IOException e) {
			System.err.println(String.format("Error downloading '%s': %s", remotePath, e.getMessage()));
		}
		if (!done)
			localFile.delete();
		return localFile;
	}
}
