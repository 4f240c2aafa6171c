package com.pelviza.xctung.ftp.utils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * File helpers of the firmware FTP plug-in.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Lists the files and folders below the given folder, recursively. Each
	 * folder comes before its content.
	 *
	 * @param dir The folder to list.
	 * @param filter The filter the entries must pass to be in the result, or
	 *        {@code null} to accept every entry. Sub-folders are always walked.
	 *
	 * @return The list of entries, sorted by name within each folder, empty if
	 *         the folder does not exist.
	 */
	public static ArrayList<File> listFiles(File dir, FileFilter filter) {
		ArrayList<File> files = new ArrayList<>();
		collectFiles(dir, filter, files);
		return files;
	}

	private static void collectFiles(File dir, FileFilter filter, ArrayList<File> files) {
		File[] children = dir.listFiles();
		if (children == null)
			return;
		Arrays.sort(children);
		for (File child : children) {
			if (filter == null || filter.accept(child))
				files.add(child);
			if (child.isDirectory())
				collectFiles(child, filter, files);
		}
	}

	/**
	 * Deletes the given file or folder with all its content. A missing file
	 * is not an error.
	 *
	 * @param file The file or folder to delete.
	 *
	 * @return {@code true} if the file no longer exists, {@code false} otherwise.
	 */
	public static boolean delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children)
				delete(child);
		}
		file.delete();
		return !file.exists();
	}
}
