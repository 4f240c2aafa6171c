/*
 * Uploads a local folder tree to a local XBee device's file system, formats that file system, or
 * checks whether the module supports one, all through a FileSystemManager built on the device's
 * serial port. Each public operation resets the shared counters, rejects remote devices and
 * devices without a serial interface, opens the manager if needed and closes it in a finally
 * block. The class also acts as its own listener: it hands itself to the manager, turns per-file
 * progress into progress over the whole tree using byte totals, and forwards events to its
 * registered listeners. cancelTransfer sets a volatile flag that the upload loops and isCanceled
 * read.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jermit.protocol.SerialFileTransferSession;

public class FileSystemTransfer implements IFileSystemListener {
	
	private XBeeDevice device = null;
	private String errorMessage = null;
	private String localPath = null;
	/**
	 * Registered listeners; every callback below is forwarded to each of them in insertion order.
	 */
	private List listeners = new ArrayList();
	
	/**
	 * Stays null when the device interface is not a serial port, which makes every operation fail
	 * early with an error message.
	 */
	private FileSystemManager fileSystemManager;
	/**
	 * Last overall percentage forwarded, so repeated values are not sent again.
	 */
	private int lastProgress = 0;
	private int lastFormatProgress = 0;
	
	/**
	 * fileCount and totalBytes are fixed before uploading starts; filesUploaded and bytesUploaded
	 * grow only after a file is put successfully.
	 */
	private int fileCount = 0;
	private int filesUploaded = 0;
	private long bytesUploaded = 0;
	private long currentFileSize = 0;
	private long totalBytes = 0;
	private boolean started = false;
	/**
	 * Set while the final counted file is being sent, so that transferFinished is forwarded only
	 * once.
	 */
	private boolean lastFileReached = false;
	/**
	 * Volatile so a cancel requested from another thread is seen by the upload loops and by
	 * isCanceled.
	 */
	private volatile boolean canceled = false;
	private boolean formatStarted = false;
	/**
	 * Device-relative paths (forward slashes, no leading slash) of files to send with the XPUT
	 * function instead of the default put.
	 */
	private List xputFiles = null;
	
	public FileSystemTransfer(XBeeDevice xbeeDevice, String localPath) {
		this(xbeeDevice, localPath, null);
	}
	
	public FileSystemTransfer(XBeeDevice xbeeDevice, String localPath, List xputFiles) {
		this.device = xbeeDevice;
		this.localPath = localPath;
		this.xputFiles = xputFiles;
		
		// Only a serial-port interface exposes the port and parameters the manager needs.
		if (device.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			AbstractXBeeSerialPort serialInterface = (AbstractXBeeSerialPort) device.getXBeeInterface();
			fileSystemManager = new FileSystemManager(serialInterface.getPort(), serialInterface.getPortParameters());
		}
	}
	
	/**
	 * Returns false on a validation failure, on an upload failure (with the manager's error
	 * message), or on cancel, in which case errorMessage stays null because reset cleared it.
	 */
	public boolean transferFileSystem() {
		reset();
		
		if (device.isRemote()) {
			errorMessage = "File system feature is not supported in remote devices.";
			return false;
		}
		
		if (fileSystemManager == null) {
			errorMessage = "XBee device does not have a serial interface to communicate with.";
			return false;
		}
		
		File rootFile = new File(localPath);
		if (!rootFile.exists() || !rootFile.isDirectory()) {
			errorMessage = String.format("The file system path '%s' does not exist or is not a valid folder.", localPath);
			return false;
		}
		
		// Totals come from the list FileUtils returns for the root: its size is fileCount and its
		// summed lengths are totalBytes, the denominators for progress.
		List allFiles = FileUtils.listFiles(rootFile, null);
		calculateTotals(allFiles);
		
		try {
			if (!fileSystemManager.isOpen()) {
				fileSystemManager.open();
			}
			
			// Only the root's direct entries are walked here; uploadFile recurses into
			// subdirectories itself.
			File[] fileList = rootFile.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (canceled) break;
				if (!uploadFile(fileList[i])) {
					errorMessage = fileSystemManager.getErrorMessage();
					return false;
				}
			}
		} finally {
			fileSystemManager.close();
		}
		
		if (canceled) {
			return false;
		}
		
		return true;
	}
	
	/**
	 * Returns false as soon as cancel is seen or any nested put fails, and that false unwinds the
	 * recursion back to transferFileSystem.
	 */
	private boolean uploadFile(File file) {
		if (canceled) return false;
		
		boolean result = true;
		String sourcePath = file.getPath();
		// Turns the local path into a device path relative to the root, using forward slashes. For
		// example, root "C:\fs" and file "C:\fs\lib\a.py" give "\lib\a.py", then "/lib/a.py", then
		// "lib/a.py" once the loop strips the leading slash. The root's prefix is cut as java.io.File
		// normalizes it, which is how the listed files start.
		String destinationPath = file.getPath().substring(new File(localPath).getPath().length()).replace("\\", "/");
		
		while (destinationPath.startsWith("/")) {
			destinationPath = destinationPath.substring(1);
		}
		
		if (file.isDirectory()) {
			// The directory is created before its children are uploaded, so their paths have a
			// parent on the device.
			fileSystemManager.makeDirectory(destinationPath);
			File[] fileList = file.listFiles();
			for (int i = 0; i < fileList.length; i++) {
				if (canceled) return false;
				if (!uploadFile(fileList[i])) return false;
			}
		} else {
			
			currentFileSize = file.length();
			
			// Update the last file flag.
			if ((fileCount - 1) == filesUploaded) {
				lastFileReached = true;
			}
			
			boolean sendAsXPUT = false;
			// XPUT is used only when the path is listed and the device reports the function as
			// supported; otherwise the default put is used.
			if (xputFiles != null && xputFiles.contains(destinationPath) &&
					fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.XPUT)) {
				sendAsXPUT = true;
			}
			
			subTask(String.format("Uploading file '%s'", destinationPath));
			
			// Passes this object as the listener, so the manager's per-file callbacks reach
			// updateProgress and the other handlers below.
			if ((result = fileSystemManager.putFile(sourcePath, destinationPath, sendAsXPUT, this))) {
				bytesUploaded += file.length();
				filesUploaded++;
			}
		}
		
		return result;
	}

	/**
	 * Checks cancel before reset, so a cancel made earlier stops the format; reset then clears the
	 * flag for later calls.
	 */
	public boolean formatFileSystem() {
		if (canceled) return false;
		
		reset();
		
		if (device.isRemote()) {
			errorMessage = "File system feature is not supported in remote devices.";
			return false;
		}
		
		if (fileSystemManager == null) {
			errorMessage = "XBee device does not have a serial interface to communicate with.";
			return false;
		}
		
		boolean result;
		
		try {
			if (!fileSystemManager.isOpen()) {
				fileSystemManager.open();
			}
			
			// Format progress and events arrive through this object's format callbacks while
			// formatFS runs.
			result = fileSystemManager.formatFS(this);
		} finally {
			fileSystemManager.close();
		}
		
		if (!result) {
			errorMessage = String.format("The file system could not be formatted: %s", fileSystemManager.getErrorMessage());
		}
		
		return result;
	}
	
	
	/**
	 * On false, errorMessage holds either a local reason or the manager's error message.
	 */
	public boolean supportsFileSystem() {
		if (canceled) return false;
		
		reset();
		
		if (device.isRemote()) {
			errorMessage = "File system feature is not supported in remote devices.";
			return false;
		}
		
		boolean result = false;
		
		if (fileSystemManager == null) {
			errorMessage = "XBee device does not have a serial interface to communicate with.";
			return false;
		}
		
		try {
			if (!fileSystemManager.isOpen()) {
				fileSystemManager.open();
			}
			result = fileSystemManager.supportsFS();
		} finally {
			fileSystemManager.close();
		}
		
		if (!result) {
			errorMessage = String.format(
					"Could not determine if this module supports having a file system: %s", fileSystemManager.getErrorMessage());
		}
		
		return result;
	}
	
	public void addFileSystemListener(IFileSystemListener listener) {
		// Duplicates are ignored, so a listener added twice is notified once per event.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeFileSystemListener(IFileSystemListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	public void cancelTransfer() {
		canceled = true;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Called at the start of each operation so counters and flags from an earlier run never leak
	 * into the next one, which also clears any pending cancel.
	 */
	private void reset() {
		errorMessage = null;
		lastProgress = 0;
		lastFormatProgress = 0;
		fileCount = 0;
		filesUploaded = 0;
		bytesUploaded = 0;
		currentFileSize = 0;
		totalBytes = 0;
		started = false;
		lastFileReached = false;
		canceled = false;
		formatStarted = false;
	}
	
	/**
	 * Counts the number of files and bytes to upload to the device.
	 * 
	 * @param allFiles List containing all the files to upload to the device.
	 */
	private void calculateTotals(List allFiles) {
		totalBytes = 0;
		fileCount = allFiles.size();
		
		Iterator it = allFiles.iterator();
		while (it.hasNext()) {
			File file = (File) it.next();
			totalBytes += file.length();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferStarted(boolean)
	 */
	@Override
	public void transferStarted(boolean isSendingFiles) {
		// Forwards only the first start event after reset, however many times the manager reports
		// a start.
		if (!started) {
			started = true;
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				IFileSystemListener listener = (IFileSystemListener) it.next();
				listener.transferStarted(isSendingFiles);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#updateProgress(int)
	 */
	@Override
	public void updateProgress(int progress) {
		// With progress 50 and currentFileSize 2000 this is 1000 bytes; adding bytesUploaded 3000
		// over totalBytes 10000 gives (4000 / 10000) * 100 = 40 percent overall.
		double currentFileBytesDone = ((double) progress * (double) currentFileSize) / 100;
		int totalProgress = (int) (((bytesUploaded + currentFileBytesDone) / (double) totalBytes) * 100);
		
		// Listeners see the overall percentage only when it differs from the last value sent.
		if (totalProgress != lastProgress) {
			// Update the listeners with the file system progress.
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				IFileSystemListener listener = (IFileSystemListener) it.next();
				listener.updateProgress(totalProgress);
			}
			
			lastProgress = totalProgress;
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferFinished()
	 */
	@Override
	public void transferFinished() {
		// Only notify the finish if it is the last file to transfer.
		if (lastFileReached) {
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				IFileSystemListener listener = (IFileSystemListener) it.next();
				listener.transferFinished();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#stateChanged(jermit.protocol.SerialFileTransferSession.State)
	 */
	@Override
	public void stateChanged(SerialFileTransferSession.State state) {
		// Do nothing at this point.
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferFailed(java.lang.String)
	 */
	@Override
	public void transferFailed(String error) {
		// Failures are forwarded every time, with no once-only guard.
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			IFileSystemListener listener = (IFileSystemListener) it.next();
			listener.transferFailed(error);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#isCanceled()
	 */
	@Override
	public boolean isCanceled() {
		// Lets the manager poll for a cancel request while a put or format is running.
		return canceled;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#subTask(java.lang.String)
	 */
	@Override
	public void subTask(String message) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			IFileSystemListener listener = (IFileSystemListener) it.next();
			listener.subTask(message);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatStarted()
	 */
	@Override
	public void formatStarted() {
		// Forwards only the first format start after reset.
		if (!formatStarted) {
			formatStarted = true;
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				IFileSystemListener listener = (IFileSystemListener) it.next();
				listener.formatStarted();
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatFinished()
	 */
	@Override
	public void formatFinished() {
		// Unlike transferFinished, the end of a format is forwarded on every call.
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			IFileSystemListener listener = (IFileSystemListener) it.next();
			listener.formatFinished();
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatFailed(java.lang.String)
	 */
	@Override
	public void formatFailed(String error) {
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			IFileSystemListener listener = (IFileSystemListener) it.next();
			listener.formatFailed(error);
		}
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#updateFormatProgress(int)
	 */
	@Override
	public void updateFormatProgress(int progress) {
		// Format progress is passed through as given, but a value equal to the last one sent is
		// dropped.
		if (progress != lastFormatProgress) {
			// Update the listeners with the file system progress.
			Iterator it = listeners.iterator();
			while (it.hasNext()) {
				IFileSystemListener listener = (IFileSystemListener) it.next();
				listener.updateFormatProgress(progress);
			}
			
			lastFormatProgress = progress;
		}
	}

}
