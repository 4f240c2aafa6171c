package com.pelviza.xctung.firmware.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers of the firmware plug-in.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Lists every regular file below the given folder, recursively. Folders
	 * themselves are not part of the result.
	 *
	 * @param dir The folder to list.
	 * @param filter The filter the files must pass, or {@code null} to accept
	 *        every file. Sub-folders are always walked.
	 *
	 * @return The list of files, sorted by path within each folder, empty if the folder does not exist.
	 */
	public static List<File> listFiles(File dir, FileFilter filter) {
		List<File> files = new ArrayList<>();
		collectFiles(dir, filter, files);
		return files;
	}

	private static void collectFiles(File dir, FileFilter filter, List<File> files) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		// Sorted by name, so that the order does not depend on the file system.
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory())
				collectFiles(child, filter, files);
			else if (child.isFile() && (filter == null || filter.accept(child)))
				files.add(child);
		}
	}
}
