package com.pelviza.xctung.xbee.operations;

import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common super class for all the File system managers.
 * 
 */
public abstract class AbstractFileSystemManager {

	// Constants.
	public static final String CURRENT_DIR = ".";
	public static final String PREVIOUS_DIR = "..";
	public static final String PATH_SEPARATOR = "/";

	public static final String USAGE_FREE = "free";
	public static final String USAGE_TOTAL = "total";
	public static final String USAGE_BAD = "bad";
	public static final String USAGE_USED = "used";
	
	public static final String ERROR_FORMAT_REQUIRED = "format required";

	/**
	 * Names are 1 to 64 letters, digits, dots, hyphens or underscores. The separator is not
	 * allowed, so this matches a single path element, not a whole path.
	 */
	public static final String PATTERN_VALID_NAME = "[a-zA-Z\\d\\.\\-\\_]{1,64}";

	// Variables.
	protected String errorMessage;
	protected List supportedFunctions;

	// ----------------------------------------
	// ABSTRACT METHODS (FS MANAGEMENT)
	// ----------------------------------------
	/**
	 * Opens the connection and initializes the file system.
	 * 
	 * @return True if the connection and file system initialization succeeded,
	 *         false otherwise.
	 */
	public abstract boolean open();

	/**
	 * Closes the connection and terminates the file system.
	 */
	public abstract void close();

	/**
	 * Checks if the manager is already opened or not.
	 * 
	 * @return True if it is opened, false otherwise.
	 */
	public abstract boolean isOpen();

	/**
	 * Checks if the module supports the file system or not.
	 * 
	 * @return True if it supports the file system, false otherwise.
	 */
	public abstract boolean supportsFS();

	// ----------------------------------------
	// ABSTRACT METHODS (DEVICE/CONNECTION INFORMATION)
	// ----------------------------------------
	public abstract String getWorkingDirectory();

	public abstract String changeDirectory(String path);

	public abstract boolean makeDirectory(String path);

	// ----------------------------------------
	// ABSTRACT METHODS (ELEMENTS MANAGEMENT)
	// ----------------------------------------
	public List listDirectory() {
		// Null is passed on unchanged, and the implementation decides what a null path means.
		return listDirectory(null);
	}

	public abstract List listDirectory(String path);

	public boolean putFile(String localPath, String remotePath) {
		return putFile(localPath, remotePath, null);
	}

	public boolean putFile(String localPath, String remotePath, boolean secure) {
		return putFile(localPath, remotePath, secure, null);
	}

	public boolean putFile(String localPath, String remotePath, IFileSystemListener listener) {
		return putFile(localPath, remotePath, false, listener);
	}

	public abstract boolean putFile(String localPath, String remotePath, boolean secure,
			IFileSystemListener listener);

	public boolean getFile(String remotePath, String localPath) {
		return getFile(remotePath, localPath, null);
	}

	public abstract boolean getFile(String remotePath, String localPath, IFileSystemListener listener);

	public abstract boolean moveElement(String fromPath, String toPath);

	public abstract boolean removeElement(String path);

	public abstract String getHash(String path);

	// ----------------------------------------
	// ABSTRACT METHODS (DISK OPERATIONS)
	// ----------------------------------------
	public abstract String getInfo();

	public boolean formatFS() {
		// The default timeout is 120000 ms, which is two minutes. The listener overload uses the
		// same value.
		return formatFS(120000);
	}

	public boolean formatFS(int timeoutMillis) {
		return formatFS(timeoutMillis, null);
	}

	public boolean formatFS(IFileSystemListener listener) {
		return formatFS(120000, listener);
	}

	public abstract boolean formatFS(int timeoutMillis, IFileSystemListener listener);

	// ----------------------------------------
	// SOME METHODS COMMON TO ALL FILE SYSTEMS
	// ----------------------------------------
	/**
	 * Returns the error message of the latest operation performed.
	 * 
	 * @return The error message of the latest operation performed.
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Checks if the given function is supported or not by this module operation
	 * mode. If it is not supported, sets the error message and returns false.
	 * 
	 * @param function
	 *            The function to check.
	 * 
	 * @return True if the given file system function is supported on this
	 *         module, false otherwise.
	 */
	public boolean isFunctionSupported(FileSystemFunctionEnum function) {
		// The check compares the function's name string with the parsed command names, not the
		// enum value itself.
		if (supportedFunctions.contains(function.getName())) {
			return true;
		}
		// Only a failed check sets the message. A successful check leaves any earlier message
		// untouched.
		errorMessage = String.format("Operation not supported: %s", function.getName());
		return false;
	}

	// ----------------------------------------
	// COMMON SUPPORT METHODS
	// ----------------------------------------
	/**
	 * Retrieves the supported functions/operations in the device based on the
	 * given response text listing the ATFS commands.
	 * 
	 * @param fsResponse
	 *            The response text containing the "ATFS commands:" list.
	 */
	protected void parseSupportedFunctions(final String fsResponse) {
		// DOTALL lets the leading ".*" run across line breaks, so the list is found even when the
		// response has several lines. Everything after the marker, up to the end, is captured.
		Pattern p = Pattern.compile("^.*ATFS commands: (.*)$", Pattern.DOTALL);
		Matcher m = p.matcher(fsResponse);
		if (!m.matches())
			return;

		// The split is on a single space, so two spaces in a row give an empty entry. If there is
		// no match, the method returns early and the previous list stays as it was.
		supportedFunctions = Arrays.asList(m.group(1).trim().split(" "));
	}

	/**
	 * Clears the most recent error message.
	 */
	protected void clearErrorMessage() {
		// This sets an empty string rather than null, so callers can read it without a null check.
		errorMessage = "";
	}

	/**
	 * Examples: "/a/b" gives "/a", "/a" gives "/", "/" gives "/", and "/a/" gives "/a". The path
	 * must contain the separator.
	 */
	public static String getParentPath(String path) {
		if (path.equals(PATH_SEPARATOR))
			return path;
		if (path.lastIndexOf(PATH_SEPARATOR) == 0)
			return PATH_SEPARATOR;
		return path.substring(0, path.lastIndexOf(PATH_SEPARATOR));
	}

}
