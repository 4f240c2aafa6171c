package com.pelviza.xctung.ftp.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Helpers to extract zip archives.
 */
public class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * Extracts the given zip archive into the given folder, keeping the
	 * folders of the entries.
	 *
	 * @param zip The zip archive.
	 * @param destDir The folder to extract into; it is created if needed.
	 *
	 * @return The extracted files (not the folders), or {@code null} if the
	 *         archive could not be extracted.
	 */
	public static ArrayList<File> unZip(File zip, File destDir) {
		ArrayList<File> files = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			String destPath = destDir.getCanonicalPath() + File.separator;
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(destDir, entry.getName());
				// An entry must not leave the destination folder.
				if (!file.getCanonicalPath().startsWith(destPath))
					throw new IOException("Entry outside of the destination folder: " + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				file.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
				files.add(file);
			}
		} catch (IOException e) {
			System.err.println(String.format("Error extracting '%s': %s", zip.getPath(), e.getMessage()));
			return null;
		}
		return files;
	}
}
