package com.pelviza.xctung.ftp.listeners;

/**
 * Listener of the progress of an FTP file transfer.
 */
public interface IFTPProgressListener {

	/**
	 * Notifies that the transferred part of the file has changed.
	 *
	 * @param percentage The transferred part of the file, from 0 to 100.
	 * @param weightedProgress The same progress scaled to the weight of the
	 *        transfer in the whole operation, from 0 to that weight.
	 */
	void progressChanged(int percentage, int weightedProgress);

	/**
	 * Notifies a text that describes the state of the transfer, such as
	 * "Downloading 'file.zip': 10 KB of 200 KB".
	 *
	 * @param message The message.
	 */
	void messageChanged(String message);
}
