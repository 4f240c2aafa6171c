/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The AT parameters of the local module or of one remote module, kept in the module's file.
 */
package standin.module;

import java.util.Properties;

/**
 * AT parameters of one node (the local module, or a remote module reached through it). The values
 * live in the module's properties under {@code <prefix>at.<name>}, where the prefix is empty for the
 * local module and {@code remote.<64-bit address>.} for a remote one.
 */
final class Node {

	private final Properties props;
	private final String prefix;
	private final long address64;

	Node(Properties props, String prefix, long address64) {
		this.props = props;
		this.prefix = prefix;
		this.address64 = address64;
	}

	/** The local module's node. */
	static Node local(Properties props) {
		return new Node(props, "", -1);
	}

	/** A remote node with the given 64-bit address. */
	static Node remote(Properties props, long address64) {
		return new Node(props, remotePrefix(address64), address64);
	}

	/** Property prefix of the remote with this 64-bit address. */
	static String remotePrefix(long address64) {
		return String.format("remote.%016X.", address64);
	}

	boolean isRemote() {
		return address64 != -1;
	}

	/** Stored value text of a parameter, or null when the node does not have it. */
	String stored(String name) {
		String value = props.getProperty(prefix + "at." + name);
		if (value == null && isRemote() && name.equals("SH"))
			return Long.toHexString(address64 >>> 32).toUpperCase();
		if (value == null && isRemote() && name.equals("SL"))
			return Long.toHexString(address64 & 0xFFFFFFFFL).toUpperCase();
		return value == null ? null : value.trim();
	}

	/** Whether the node has this parameter. */
	boolean has(String name) {
		return stored(name) != null;
	}

	/** Value of a parameter (Long or String), or null when the node does not have it. */
	Object get(String name) {
		String stored = stored(name);
		return stored == null ? null : ParamSpec.of(name).load(stored);
	}

	/** Numeric value of a parameter, or the default when it is missing. */
	long number(String name, long defaultValue) {
		Object value = get(name);
		return value instanceof Long l ? l : defaultValue;
	}

	void set(String name, Object value) {
		props.setProperty(prefix + "at." + name, ParamSpec.of(name).store(value));
	}

	/** Puts back the writable parameters of this node as the description file has them. */
	void restoreDefaults(Properties description) {
		String key = prefix + "at.";
		for (String name : props.stringPropertyNames())
			if (name.startsWith(key) && ParamSpec.of(name.substring(key.length())).writable())
				props.remove(name);
		for (String name : description.stringPropertyNames())
			if (name.startsWith(key) && ParamSpec.of(name.substring(key.length())).writable())
				props.setProperty(name, description.getProperty(name));
	}

	/** The 16-bit address (MY), 0xFFFE when unknown. */
	int address16() {
		return (int) number("MY", 0xFFFE);
	}

	/** The 64-bit address (SH and SL). */
	long address64() {
		return isRemote() ? address64 : (number("SH", 0) << 32) | number("SL", 0);
	}
}
