package com.pelviza.xctung.firmware.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Properties;

import com.pelviza.xctung.firmware.exceptions.ParsingException;

/**
 * Helpers to parse the values found in firmware definitions and read from devices.
 */
public class ParsingUtils {

	private ParsingUtils() {
	}

	/**
	 * Parses the given hexadecimal string, with or without a "0x" or "0X" prefix.
	 * "3004" gives 12292 and "0x800" gives 2048.
	 *
	 * @param hexString The hexadecimal string to parse.
	 *
	 * @return The integer value of the string.
	 *
	 * @throws NumberFormatException if the string is {@code null} or not hexadecimal.
	 */
	public static int hexStringToInt(String hexString) {
		if (hexString == null)
			throw new NumberFormatException("Null hexadecimal string");
		String value = hexString.trim();
		if (value.startsWith("0x") || value.startsWith("0X"))
			value = value.substring(2);
		return Integer.parseInt(value, 16);
	}

	/**
	 * Reads a properties file and records its keys in the order of the file.
	 *
	 * @param file The file to read.
	 * @param keys The list that receives the keys, in file order.
	 * @param what What the file is, for the error message ("profile").
	 *
	 * @return The properties of the file.
	 *
	 * @throws ParsingException if the file cannot be read.
	 */
	public static Properties loadProperties(File file, List<String> keys, String what) {
		Properties props = new Properties() {
			private static final long serialVersionUID = 1L;

			@Override
			public synchronized Object put(Object key, Object value) {
				if (!keys.contains(key))
					keys.add((String)key);
				return super.put(key, value);
			}
		};
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		} catch (IOException | IllegalArgumentException e) {
			throw new ParsingException(String.format("Error reading %s '%s': %s", what, file.getPath(),
					e.getMessage()), e);
		}
		return props;
	}

	/**
	 * Resolves a path relative to the folder of the file that names it.
	 *
	 * @param folder The folder of the file that names the path.
	 * @param path The path, absolute or relative.
	 *
	 * @return The resolved path.
	 */
	public static String resolve(File folder, String path) {
		File file = new File(path);
		if (!file.isAbsolute())
			file = new File(folder, path);
		return file.getPath();
	}
}
