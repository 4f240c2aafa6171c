package com.pelviza.xctung.ftp.core;

import java.io.IOException;

import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

import com.pelviza.xctung.ftp.listeners.IFTPProgressListener;

/**
 * Copy stream listener of an FTP client that forwards the progress of its
 * transfers to an {@link IFTPProgressListener}, scaled to a weight.
 */
public class FTPTransferCallback implements CopyStreamListener {

	private final FTPSClient client;
	private final double weight;
	private final IFTPProgressListener listener;

	private String fileName = "";
	private long fileSize = CopyStreamEvent.UNKNOWN_STREAM_SIZE;
	private int lastPercentage = -1;
	private long lastReportedBytes;

	/**
	 * Creates a new transfer callback.
	 *
	 * @param client The FTP client whose transfers are followed.
	 * @param weight The weight of the transfers in the whole operation (e.g. 95
	 *        for 95 %).
	 * @param listener The listener to notify, may be {@code null}.
	 */
	public FTPTransferCallback(FTPSClient client, double weight, IFTPProgressListener listener) {
		this.client = client;
		this.weight = weight;
		this.listener = listener;
	}

	/**
	 * Prepares the callback for the download of the given remote file: asks
	 * the server for its size (unknown if the server does not tell it) and
	 * resets the progress.
	 *
	 * @param remotePath The path of the remote file.
	 */
	public void transferStarted(String remotePath) {
		fileName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
		fileSize = CopyStreamEvent.UNKNOWN_STREAM_SIZE;
		try {
			String size = client.getSize(remotePath);
			if (size != null)
				fileSize = Long.parseLong(size.trim());
		} catch (IOException | NumberFormatException e) {
			// The size stays unknown.
		}
		lastPercentage = -1;
		lastReportedBytes = 0;
		bytesTransferred(0, 0, fileSize);
	}

	@Override
	public void bytesTransferred(CopyStreamEvent event) {
		bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
	}

	@Override
	public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
		if (listener == null)
			return;
		long size = streamSize > 0 ? streamSize : fileSize;
		if (size > 0) {
			int percentage = (int)Math.min(100, totalBytesTransferred * 100 / size);
			if (percentage == lastPercentage)
				return;
			lastPercentage = percentage;
			listener.progressChanged(percentage, (int)(percentage * weight / 100));
			listener.messageChanged(String.format("Downloading '%s': %d KB of %d KB", fileName,
					totalBytesTransferred / 1024, size / 1024));
		} else if (totalBytesTransferred == 0 || totalBytesTransferred - lastReportedBytes >= 64 * 1024) {
			// Without a size only the amount of data can be told.
			lastReportedBytes = totalBytesTransferred;
			listener.messageChanged(String.format("Downloading '%s': %d KB", fileName,
					totalBytesTransferred / 1024));
		}
	}
}
