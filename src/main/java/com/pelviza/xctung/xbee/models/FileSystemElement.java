package com.pelviza.xctung.xbee.models;

/**
 * A file or a directory of the module's file system, as listed by the module.
 */
public class FileSystemElement {

	private final boolean directory;
	private final String name;
	private final String path;
	private final long size;

	/**
	 * Creates an element.
	 *
	 * @param isDirectory <code>true</code> for a directory, <code>false</code> for a file.
	 * @param name Name of the element.
	 * @param path Absolute path of the element: its folder, "/" and its name.
	 * @param size Size in bytes (0 for a directory).
	 */
	public FileSystemElement(boolean isDirectory, String name, String path, long size) {
		this.directory = isDirectory;
		this.name = name;
		this.path = path;
		this.size = size;
	}

	/**
	 * Returns whether the element is a directory.
	 *
	 * @return <code>true</code> for a directory, <code>false</code> for a file.
	 */
	public boolean isDirectory() {
		return directory;
	}

	/**
	 * Returns the name of the element.
	 *
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the absolute path of the element.
	 *
	 * @return The path.
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Returns the size of the element.
	 *
	 * @return The size in bytes, 0 for a directory.
	 */
	public long getSize() {
		return size;
	}
}
