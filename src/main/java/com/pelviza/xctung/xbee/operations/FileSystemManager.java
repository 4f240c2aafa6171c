package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.utils.ByteUtils;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemElement;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jermit.protocol.SerialFileTransferSession;
import jermit.protocol.ymodem.YmodemReceiver;
import jermit.protocol.ymodem.YmodemSender;
import jermit.protocol.ymodem.YmodemSession;

/**
 * Manages a File System connection of a remote device through a Serial interface.
 * It allows connecting the device, reading and activating the XBee File System mode, and
 * basic operations like listing, making directories, removing, moving, and getting files
 * in remote devices.
 */
public class FileSystemManager extends AbstractFileSystemManager {
	
	private AbstractXBeeSerialPort port;
	
	/**
	 * Package-private so SenderThread can run it; monitorTransfer checks it first when cancelling,
	 * and putFile resets it to null in its finally block.
	 */
	YmodemSender sender;
	/**
	 * Package-private so ReceiverThread can run it; getFile resets it to null in its finally
	 * block.
	 */
	YmodemReceiver receiver;
	
	// Constructors.

	/**
	 * Initializes a new instance of {@code FileSystemManager} with the given port
	 * name and devices parameters.
	 * 
	 * @param port Name of the Serial port to establish the connection.
	 * @param parameters Serial parameters of the connection.
	 */
	public FileSystemManager(String port, XBeeSerialPortParameters parameters) {
		// The cast fails with ClassCastException if the interface returned for this port is not an
		// AbstractXBeeSerialPort.
		this((AbstractXBeeSerialPort) XBee.getPortInterface(port, parameters));
	}
	
	/**
	 * Initializes a new instance of {@code FileSystemManager} with the given port.
	 * 
	 * @param port The Serial port to establish the connection.
	 */
	public FileSystemManager(AbstractXBeeSerialPort port) {
		// Starts empty, so no function counts as supported before supportsFS has parsed a reply.
		this.supportedFunctions = new ArrayList<FileSystemFunctionEnum>();
		this.port = port;
	}
	
	// Methods.
	
	/**
	 * Sets the parameters of the port this file system connection will use.
	 * 
	 * @param parameters The parameters of the port this connection will use.
	 * 
	 * @return {@code true} if parameters were set correctly, {@code false} otherwise.
	 * 
	 * @see XBeeSerialPortParameters
	 */
	public boolean setPortParameters(XBeeSerialPortParameters parameters) {
		clearErrorMessage();
		try {
			port.setPortParameters(parameters);
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/**
	 * Gets the port parameters used by this file system connection.
	 * 
	 * @return The port parameters used.
	 * 
	 * @see XBeeSerialPortParameters
	 */
	public XBeeSerialPortParameters getPortParameters() {
		return port.getPortParameters();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#open()
	 */
	@Override
	public boolean open() {
		clearErrorMessage();
		if (isOpen()) {
			errorMessage = "Port is already open.";
			return false;
		}
		try {
			port.connect();
			// readResponse and waitForResponse poll with readDataBlocking, so this 100 ms read
			// timeout sets how long one idle poll lasts.
			port.setReadTimeout(100);
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		}
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#close()
	 */
	@Override
	public void close() {
		// Check if port is close.
		if (!isOpen())
			return;
		// Exit from AT command mode.
		exitATCMDMode();
		// Finally close the interface port.
		port.disconnect();
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#isOpen()
	 */
	@Override
	public boolean isOpen() {
		if (port != null)
			return port.isConnected();
		return false;
	}
	
	/**
	 * Sends the command mode char three times back to back. ensureCommandMode sleeps the guard
	 * time first so the line is idle before the sequence.
	 */
	public boolean enterATCMDMode() {
		clearErrorMessage();
		
		String commandModeChar = XBee.getCommandModeChar();
		// The wait covers the guard time plus a one-second margin; for example, a 1000 ms guard
		// time gives 2000 ms.
		int timeout = XBee.getGuardTime() + 1000;
		try {
			// Enter 3 times the command mode char.
			for (int i=0; i<3; i++)
				port.writeData(HexUtils.hexStringToByteArray(commandModeChar));
		
			// Read data from the device.
			if (!waitForResponse("OK", timeout)) {
				errorMessage = "Could not enter AT command mode.";
				return false;
			}
		} catch(IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Probes with a plain "AT". Any reply containing "OK" within one second counts as being in
	 * command mode. Clears any earlier error first.
	 */
	public boolean isInATCMDMode() {
		clearErrorMessage();
		
		try {
			// Perform an AT command.
			port.writeData("AT\r".getBytes());
		
			// Wait for response containing "OK".
			if (waitForResponse("OK", 1000))
				return true;
			
			errorMessage = "AT command mode is not active.";
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
		}
		
		return false;
	}
	
	/**
	 * Keeps an earlier error message so close() does not hide why a command failed.
	 */
	public boolean exitATCMDMode() {
		// Do not clear error in case it has already one.
		if (errorMessage == null || errorMessage.isEmpty())
			clearErrorMessage();
		
		try {
			// Exit AT command mode.
			port.writeData("ATCN\r".getBytes());
			
			// Wait for ok.
			if (waitForResponse("OK", 1000))
				return true;
			
			errorMessage = "Could not exit AT command mode.";
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
		} finally {
			// The finally block runs on every path, including the successful return, so every exit
			// waits one guard time.
			try {
				// Wait guard time.
				Thread.sleep(XBee.getGuardTime());
			} catch (InterruptedException e1) {}
		}
		
		return false;
	}
	
	private boolean ensureCommandMode() {
		// Check if the port is open.
		if (!isOpen()) {
			errorMessage = "Port is closed.";
			return false;
		}
		
		// Check if we are in AT command mode.
		if (!isInATCMDMode()) {
			// The "AT" probe just wrote to the line, so wait out the guard time before sending the
			// command mode chars.
			try {
				// Wait the guard time.
				Thread.sleep(XBee.getGuardTime());
			} catch (InterruptedException e) {}
			// Enter in AT comand mode.
			if (!enterATCMDMode()) {
				errorMessage = "Could not enter AT command mode.";
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns null on an I/O error or when nothing arrived. It clears errorMessage on entry, so
	 * callers set their own error only after calling it.
	 */
	private String readResponse(int timeout) {
		clearErrorMessage();
		
		// Create the buffer to read data.
		byte[] buffer = new byte[256];
		
		String response = "";
		long endDate = System.currentTimeMillis() + timeout;
		
		try {
			// Read first chunk of data.
			int readCount = port.readDataBlocking(buffer);
			// The timeout applies only until the first data arrives. After that, reading stops at
			// the first poll that returns nothing, however long the reply keeps streaming.
			while (readCount > 0 || (response.length() == 0 && endDate > System.currentTimeMillis())) {
				response += new String(buffer, 0, readCount);
				
				readCount = port.readDataBlocking(buffer);
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
		
		if (response.length() > 0)
			return response;
		
		return null;
	}
	
	/**
	 * Collects text across reads so a token split between two chunks still matches. I/O errors are
	 * ignored and reading retries until the deadline.
	 */
	private boolean waitForResponse(String expectedResponse, int timeout) {
		// Create the buffer to read data.
		byte[] buffer = new byte[256];
		
		String received = "";
		long endDate = System.currentTimeMillis() + timeout;
		while (endDate > System.currentTimeMillis()) {
			try {
				int readCount = port.readDataBlocking(buffer);
				if (readCount > 0) {
					received += new String(buffer, 0, readCount);
				}
				
				if (received.contains(expectedResponse))
					return true;
				
			} catch (IOException e) {}
		}
		
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#supportsFS()
	 */
	@Override
	public boolean supportsFS() {
		// Check AT command mode.
		if (!ensureCommandMode())
			return false;
		
		try {
			// Write the ATFS command.
			port.writeData("ATFS\r".getBytes());
			
			// Read the response.
			String response = readResponse(1000);
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return false;
			}
			parseSupportedFunctions(response);
			// Supported functions are parsed from any reply. The method reports support only when
			// the reply begins with "ATFS".
			return response.startsWith("ATFS");
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#getWorkingDirectory()
	 */
	@Override
	public String getWorkingDirectory() {
		// Check AT command mode.
		if (!ensureCommandMode())
			return null;
		
		// Check remote device supports PWD function.
		if (!isFunctionSupported(FileSystemFunctionEnum.PWD))
			return null;
		
		try {
			// Perform the AT command.
			port.writeData(String.format("ATFS %s\r", FileSystemFunctionEnum.PWD.getCommand()).getBytes());
			
			String response = readResponse(1000);
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return null;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage("Error getting current directory", response);
				return null;
			}
			
			// Only carriage returns are removed; other whitespace stays in the returned path.
			return response.replace("\r", "");
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#changeDirectory(java.lang.String)
	 */
	@Override
	public String changeDirectory(String destination) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return null;
		
		// Check remote device supports CD function.
		if (!isFunctionSupported(FileSystemFunctionEnum.CD))
			return null;
		
		try {
			// Perform the AT command.
			port.writeData(String.format("ATFS %s\r",
					String.format(FileSystemFunctionEnum.CD.getCommand(), destination)).getBytes());
			
			String response = readResponse(1000);
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return null;
			}
			
			// Parse the response.			
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage(String.format("Error changing to directory '%s'",
						destination), response);
				return null;
			}
			
			return response.replace("\r", "");
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#makeDirectory(java.lang.String)
	 */
	@Override
	public boolean makeDirectory(String destination) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return false;
		
		// Check remote device supports MD function.
		if (!isFunctionSupported(FileSystemFunctionEnum.MD))
			return false;
		
		try {
			// Perform the AT command.
			port.writeData(String.format("ATFS %s\r",
					String.format(FileSystemFunctionEnum.MD.getCommand(), destination)).getBytes());
			
			String response = readResponse(1000);
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return false;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage(String.format("Error creating directory '%s'",
						destination), response);
				return false;
			}
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#listDirectory(java.lang.String)
	 */
	@Override
	public List listDirectory(String folder) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return null;
		
		// Check remote device supports LS function.
		if (!isFunctionSupported(FileSystemFunctionEnum.LS))
			return null;
		
		List elements = new ArrayList();
		String response;
		
		try {
			// Write the LS[dir] command.
			if (folder == null)
				port.writeData(String.format("ATFS %s\r", FileSystemFunctionEnum.LS.getCommand()).getBytes());
			else
				port.writeData(String.format("ATFS %s\r",
						String.format(FileSystemFunctionEnum.LS_DIR.getCommand(), folder)).getBytes());
			
			response = readResponse(1000);
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return null;
			}
			
			// Parse the response.			
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage(String.format("Error listing directory '%s'", folder),
						response);
				return null;
			}
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
		
		// Retrieve the current folder if none was selected.
		if (folder == null) {
			// This sends a second command, so the entry paths built below use the current
			// directory. Without it the listing fails with the query's error.
			folder = getWorkingDirectory();
			if (folder == null)
				return null;
		}
		// Append suffix to folder if it is not root folder.
		if (!folder.equals("/"))
			folder += "/";
		
		// Parse files and folders from the response.
		String[] lines = response.split("\r");
		for (String line : lines) {
			// Check if it is a directory.
			Matcher matcher = Pattern.compile("^<DIR> (.+)/$").matcher(line.trim());
			if (matcher.matches()) {
				// It is a directory.
				String name = matcher.group(1);
				elements.add(new FileSystemElement(true, name, folder + name, 0L));
				continue;
			}
			
			// Check if it is a file.
			matcher = Pattern.compile("^([0-9]+) (.+)$").matcher(line.trim());
			if (matcher.matches()) {
				// It is a file.
				String name = matcher.group(2);
				elements.add(new FileSystemElement(false, name, folder + name, Long.parseLong(matcher.group(1))));
			}
		}
		
		return elements;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#putFile(java.lang.String, java.lang.String, boolean, com.pelviza.xctung.xbee.listeners.IFileSystemListener)
	 */
	@Override
	public boolean putFile(String source, String destination, boolean secure, IFileSystemListener listener) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return false;
		
		// Check remote device supports XPUT function (in case secure is true).
		if (secure && !isFunctionSupported(FileSystemFunctionEnum.XPUT))
			return false;
		
		// Check remote device supports PUT function (in case secure is false).
		if (!secure && !isFunctionSupported(FileSystemFunctionEnum.PUT))
			return false;
		
		// Without MV support, remove an existing file with the same name first.
		if (!isFunctionSupported(FileSystemFunctionEnum.MV)) {
			// java.io.File gives the parent with the platform separator, so backslashes are turned
			// into "/". A bare name has no parent, and null then lists the current directory.
			File destFile = new File(destination);
			String destFolder = destFile.getParent();
			if (destFolder != null)
				destFolder = destFolder.replace("\\", "/");
			
			List elements = listDirectory(destFolder);
			if (elements != null) {
				String destName = destFile.getName();
				Iterator elementsIterator = elements.iterator();
				while (elementsIterator.hasNext()) {
					FileSystemElement element = (FileSystemElement)elementsIterator.next();
					if (!element.isDirectory() && element.getName().equals(destName)) {
						// The result is not checked, and a later readResponse clears any error
						// this sets.
						removeElement(element.getPath());
						break;
					}
				}
			}
		}
		
		try {
			// Perform the ATFS AT command.
			port.writeData(String.format("ATFS %s\r",
					String.format((secure ? FileSystemFunctionEnum.XPUT.getCommand() : FileSystemFunctionEnum.PUT.getCommand()), destination)).getBytes());
			
			// Read response.
			String response = readResponse(5000);
			
			// The device sends 'C' when it is ready to receive YMODEM data; the 5 s wait covers
			// its reply to the put command.
			if (response == null || !response.endsWith("C")) {
				errorMessage = formatErrorMessage(String.format("Error transferring file '%s'", source), response);
				return false;
			}
			
			// Must be assigned before SenderThread starts, because that thread runs whatever this
			// field holds.
			sender = new YmodemSender(port.getInputStream(), port.getOutputStream(), source);
			
			YmodemSession session = sender.getSession();
			// The state is read before the thread starts so monitorTransfer reports the first
			// change.
			SerialFileTransferSession.State state = sender.getSession().getState();
			
			Thread senderThread = new SenderThread(this);
			senderThread.start();
			
			// Blocks until the session reaches END or ABORT.
			monitorTransfer(listener, state, session, true);
			
			response = readResponse(1000);
			// After a cancel, the read is retried until the answer holds "OK" or an error code, up
			// to six more times, 5 s apart.
			if (listener != null && listener.isCanceled()) {
				int cnt = 0;
				while ((cnt < 6) && (response == null || !response.contains("OK") && !Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response))) {
					Thread.sleep(5000);
					response = readResponse(1000);
					cnt++;
				}
			}
			
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return false;
			}
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage(String.format("Error transferring file '%s'", source), response);
				return false;
			} else {
				return true;
			}		
		}  catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		} catch (InterruptedException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			sender = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#getFile(java.lang.String, java.lang.String, com.pelviza.xctung.xbee.listeners.IFileSystemListener)
	 */
	@Override
	public boolean getFile(String source, String destination, IFileSystemListener listener) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return false;
		
		// Check remote device supports GET function.
		if (!isFunctionSupported(FileSystemFunctionEnum.GET))
			return false;
		
		try {
			// Perform the ATFS AT command.
			port.writeData(String.format("ATFS %s\r",
					String.format(FileSystemFunctionEnum.GET.getCommand(), source)).getBytes());
			
			// Read response.
			String response = "";
			boolean finished = false;
			// The 10 s deadline is checked only between reads, and each read may wait 5 s, so this
			// step can last about 15 s.
			long endDate = System.currentTimeMillis() + 10000;
			while (!finished && System.currentTimeMillis() < endDate) {
				// Read response.
				response = readResponse(5000);
				// Wait until the response ends with an ASCII NAK.
				if (response != null) {
					byte[] responseBytes = response.getBytes();
					// 0x15 is ASCII NAK. A non-null response is never empty, so the last index is
					// valid.
					if (ByteUtils.byteToInt(responseBytes[responseBytes.length - 1]) == 0x15)
						finished = true;
				}
			}
			
			if (!finished) {
				errorMessage = formatErrorMessage(String.format("Error receiving file '%s'", source), response);
				return false;
			}
			
			receiver = new YmodemReceiver(YmodemSession.YFlavor.VANILLA,
					port.getInputStream(), port.getOutputStream(), destination, true);
			
			YmodemSession session = receiver.getSession();
			SerialFileTransferSession.State state = receiver.getSession().getState();
			
			// The receiver field is set above, before this thread reads it.
			Thread receiverThread = new ReceiverThread(this);
			receiverThread.start();
			
			monitorTransfer(listener, state, session, false);
			
			response = readResponse(1000);
			if (listener != null && listener.isCanceled()) {
				int cnt = 0;
				while ((cnt < 6) && (response == null || !response.contains("OK") && !Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response))) {
					Thread.sleep(5000);
					response = readResponse(1000);
					cnt++;
				}
			}
			
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return false;
			}
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage(String.format("Error receiving file '%s'", source), response);
				return false;
			} else {
				return true;
			}		
		}  catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		} catch (InterruptedException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			receiver = null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#moveElement(java.lang.String, java.lang.String)
	 */
	@Override
	public boolean moveElement(String source, String destination) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return false;
		
		// Check remote device supports MV function.
		if (!isFunctionSupported(FileSystemFunctionEnum.MV))
			return false;
		
		try {
			// Perform the ATFS AT command.
			port.writeData(String.format("ATFS %s\r",
					String.format(FileSystemFunctionEnum.MV.getCommand(), source, destination)).getBytes());
			
			// Read response.
			String response = readResponse(1000);
			
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return false;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage(String.format("Error moving element '%s' to '%s'",
						source, destination), response);
				return false;
			}
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#removeElement(java.lang.String)
	 */
	@Override
	public boolean removeElement(String path) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return false;
		
		// Check remote device supports RM function.
		if (!isFunctionSupported(FileSystemFunctionEnum.RM))
			return false;
		
		try {
			// Perform the ATFS AT command.
			port.writeData(String.format("ATFS %s\r",
					String.format(FileSystemFunctionEnum.RM.getCommand(), path)).getBytes());
			
			// Read response.
			String response = readResponse(1000);
			
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return false;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage(String.format("Error removing element '%s'", path),
						response);
				return false;
			}
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return false;
		}
		
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#getHash(java.lang.String)
	 */
	@Override
	public String getHash(String path) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return null;
		
		// Check remote device supports HASH function.
		if (!isFunctionSupported(FileSystemFunctionEnum.HASH))
			return null;
		
		try {
			// Perform the ATFS AT command.
			port.writeData(String.format("ATFS %s\r",
					String.format(FileSystemFunctionEnum.HASH.getCommand(), path)).getBytes());
			
			// Read response.
			String response = readResponse(1000);
			
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return null;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage(String.format("Error getting the SHA256 hash of '%s'",
						path), response);
				return null;
			}
			// Takes the text after the first "sha256". For example, "sha256 ab12\r" gives "ab12".
			// Without that marker it returns null with no error message.
			String[] parts = response.split("sha256");
			if (parts.length > 1)
				return parts[1].trim();
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#getInfo()
	 */
	@Override
	public String getInfo() {
		// Check AT command mode.
		if (!ensureCommandMode())
			return null;
		
		// Check remote device supports INFO function.
		if (!isFunctionSupported(FileSystemFunctionEnum.INFO))
			return null;
		
		try {
			// Perform the ATFS AT command.
			port.writeData(String.format("ATFS %s\r", FileSystemFunctionEnum.INFO.getCommand()).getBytes());
			
			// Read response.
			String response = readResponse(1000);
			
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return null;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage("Error getting the file system info", response);
				return null;
			}
			
			return response;
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemManager#formatFS(int, com.pelviza.xctung.xbee.listeners.IFileSystemListener)
	 */
	@Override
	public boolean formatFS(int timeout, IFileSystemListener listener) {
		// Check AT command mode.
		if (!ensureCommandMode())
			return false;
		
		if (listener != null)
			listener.formatStarted();
		
		try {
			// The deadline counts from before the command is written, so it includes the first
			// read.
			long endDate = System.currentTimeMillis() + timeout;
			
			// Send the AT command.
			port.writeData(String.format("ATFS %s\r", FileSystemFunctionEnum.FORMAT.getCommand()).getBytes());
			
			String response = readResponse(1000);
			long startTime = System.currentTimeMillis(); 
			long currentTime = startTime;
			while ((response == null || (!response.contains("OK") && !Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)))	
					&& (endDate > currentTime)) {
				Thread.sleep(100);
				String next = readResponse(1000);
				if (next != null)
					response = (response == null) ? next : response + next;
				currentTime = System.currentTimeMillis();
				if (listener != null)
					listener.updateFormatProgress((int)(((currentTime - startTime) * 100)/timeout));
			}
			
			// Check whether or not timeout was reached.
			if (response == null || (!response.contains("OK") && !Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response))) {
				errorMessage = "Timeout reading data.";
				return false;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage("Error formatting file system", response);
				return false;
			}
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			if (listener != null)
				listener.formatFailed(errorMessage);
			return false;
		} catch (InterruptedException e) {}
		
		if (listener != null) {
			listener.updateFormatProgress(100);
			listener.formatFinished();
		}
		
		return true;
	}
	
	public String getFirmwareVersion() {
		// Check AT command mode.
		if (!ensureCommandMode())
			return null;

		try {
			// Perform the ATVR AT command.
			port.writeData("ATVR\r".getBytes());
			
			// Read response.
			String response = readResponse(1000);
			
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return null;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage("Error getting the file system info", response);
				return null;
			}
			
			// Trimmed to drop the trailing carriage return and any padding.
			return response.trim();
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}
	}
	
	public String getHardwareVersion() {
				// Check AT command mode.
				if (!ensureCommandMode())
					return null;

				try {
					// Perform the ATHV AT command.
					port.writeData("ATHV\r".getBytes());
					
					// Read response.
					String response = readResponse(1000);
					
					if (response == null) {
						errorMessage = "Timeout reading data.";
						return null;
					}
					
					// Parse the response.
					if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
						errorMessage = formatErrorMessage("Error getting the file system info", response);
						return null;
					}
					
					return response.trim();
					
				} catch (IOException e) {
					errorMessage = e.getMessage();
					return null;
				}
	}
	
	public String getSoftwareCompatibility() {
		// Check AT command mode.
		if (!ensureCommandMode())
			return null;

		try {
			// Perform the AT%C AT command.
			port.writeData("AT%C\r".getBytes());
			
			// Read response.
			String response = readResponse(1000);
			
			if (response == null) {
				errorMessage = "Timeout reading data.";
				return null;
			}
			
			// Parse the response.
			if (Pattern.matches("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$", response)) {
				errorMessage = formatErrorMessage("Error getting the file system info", response);
				return null;
			}
			
			return response.trim();
			
		} catch (IOException e) {
			errorMessage = e.getMessage();
			return null;
		}

	}
	
	/**
	 * Polls the session every 50 ms until it reaches END or ABORT; there is no timeout. Listener
	 * events fire only when the state differs from the last one seen.
	 */
	private void monitorTransfer(IFileSystemListener listener, SerialFileTransferSession.State state, YmodemSession session, boolean isWrite) {
		boolean transferStarted = false;
		boolean transferFinished = false;
		int progress = -1;
		while (!transferFinished) {
			if (session.getState() != state) {
				state = session.getState();
				if (listener != null)
					listener.stateChanged(state);
				switch (state) {
					case ABORT:
						if (listener != null)
							listener.transferFailed(session.getCurrentStatus());
						transferFinished = true;
						break;
					case TRANSFER:
						transferStarted = true;
						if (listener != null)
							listener.transferStarted(isWrite);
						break;
					case END:
						if (listener != null) {
							listener.updateProgress(100);
							listener.transferFinished();
						}
						transferFinished = true;
						break;
					default:
						break;
				}
			} 
			if (transferFinished)
				break;
			// Update % if we are in the middle of a data transfer.
			if ((listener != null) && transferStarted) {
				// Progress is reported only when it rises, so repeated or lower readings are
				// dropped.
				int percentage = (int) session.getPercentComplete();
				if (percentage > progress) {
					progress = percentage;
					listener.updateProgress(percentage);
				}
			}
			
			// While the listener stays cancelled, cancelTransfer is called again on every poll
			// until the session ends.
			if ((listener != null) && listener.isCanceled()) {
				listener.subTask("Cancelling transfer...");
				if (sender != null)
					sender.cancelTransfer(false);
				else if (receiver != null)
					receiver.cancelTransfer(false);
			}

			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * For example, ("Error removing element 'x'", "ENOENT no such file\r") gives "Error removing
	 * element 'x': ENOENT no such file." A null or non-matching response just adds the period.
	 */
	private static String formatErrorMessage(String errorMessage, String response) {
		String errorMsg = errorMessage;
		if (response != null) {
			Matcher matcher = Pattern.compile("^(.*\\s)?(E[A-Z0-9]+)( .*)?\\s*$").matcher(response);
			if (matcher.matches()) {
				errorMsg += ": " + matcher.group(2);
				if (matcher.group(3) != null)
					errorMsg += matcher.group(3);
			}
		}
		errorMsg += ".";
		return errorMsg;
	}
}
