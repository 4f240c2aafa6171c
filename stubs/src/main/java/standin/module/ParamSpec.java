/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The kind and limits of one AT parameter of the simulated module.
 */
package standin.module;

import java.util.HashMap;
import java.util.Map;

/**
 * Kind and limits of an AT parameter: a number (hex in command mode, big-endian bytes in API mode)
 * with a maximum, or a text with a maximum length. Read-only parameters reject sets.
 *
 * @param name two-character parameter name.
 * @param text true for a text parameter, false for a number.
 * @param size bytes of a number in an API response (at least; larger values take more), unused for texts.
 * @param max largest number (compared unsigned) or longest text.
 * @param writable false for read-only parameters.
 */
record ParamSpec(String name, boolean text, int size, long max, boolean writable) {

	/** Executable commands: they take no value and act on the module. */
	static final String[] COMMANDS = { "AC", "CN", "WR", "RE", "FR", "NR" };

	private static final Map<String, ParamSpec> TABLE = new HashMap<>();

	static {
		// Versions and identity (read-only).
		number("HV", 2, 0xFFFF, false);
		number("VR", 2, 0xFFFFFFFFL, false);
		number("VH", 2, 0xFFFFFFFFL, false);
		number("SH", 4, 0xFFFFFFFFL, false);
		number("SL", 4, 0xFFFFFFFFL, false);
		number("%C", 1, 0xFF, false);
		number("NP", 2, 0xFFFF, false);
		number("AI", 1, 0xFF, false);
		number("SS", 1, 0xFF, false);
		text("MV", 64, false);
		text("FK", 128, false);
		// UART and operating mode.
		number("BD", 1, 0x0A, true);
		number("NB", 1, 3, true);
		number("SB", 1, 1, true);
		number("AP", 1, 2, true);
		number("GT", 2, 0x0CE4, true);
		number("CT", 2, 0x1770, true);
		number("CC", 1, 0xFF, true);
		number("CF", 1, 2, true);
		// Network and other settings.
		text("NI", 20, true);
		text("AN", 100, true);
		number("MY", 2, 0xFFFF, true);
		number("ID", 8, -1L, true);
		number("CE", 1, 1, true);
		number("EE", 1, 1, true);
		number("SM", 1, 6, true);
		number("BT", 1, 1, true);
		number("DI", 1, 0xFF, true);
		number("DC", 4, 0xFFFFFFFFL, true);
		number("AO", 1, 0xFF, true);
		number("RR", 1, 0xFF, true);
		number("PS", 1, 1, true);
		number("AM", 1, 1, true);
		number("P1", 1, 7, true);
		number("DO", 1, 0xFF, true);
		number("D7", 1, 7, true);
	}

	private static void number(String name, int size, long max, boolean writable) {
		TABLE.put(name, new ParamSpec(name, false, size, max, writable));
	}

	private static void text(String name, int maxLength, boolean writable) {
		TABLE.put(name, new ParamSpec(name, true, 0, maxLength, writable));
	}

	/**
	 * Spec of a parameter; a name not in the table is a writable number of up to 4 bytes.
	 */
	static ParamSpec of(String name) {
		ParamSpec spec = TABLE.get(name);
		return spec != null ? spec : new ParamSpec(name, false, 1, 0xFFFFFFFFL, true);
	}

	/** Whether the name is an executable command rather than a parameter. */
	static boolean isCommand(String name) {
		for (String command : COMMANDS)
			if (command.equals(name))
				return true;
		return false;
	}

	/** Whether a value (a Long for numbers, a String for texts) is within the limits. */
	boolean accepts(Object value) {
		if (text)
			return value instanceof String s && s.length() <= max;
		return value instanceof Long l && (max == -1L || Long.compareUnsigned(l, max) <= 0);
	}

	/** The stored form of a value: hex digits without leading zeros for numbers, the text itself. */
	String store(Object value) {
		return text ? (String) value : Long.toHexString((Long) value).toUpperCase();
	}

	/** The value of the stored form (a Long or a String). */
	Object load(String stored) {
		if (text)
			return stored;
		return stored.isEmpty() ? 0L : Long.parseUnsignedLong(stored, 16);
	}

	/** Value bytes as an API response carries them. */
	byte[] toBytes(Object value) {
		if (text)
			return ((String) value).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
		long v = (Long) value;
		int n = Math.max(size, (64 - Long.numberOfLeadingZeros(v) + 7) / 8);
		byte[] out = new byte[n];
		for (int i = n - 1; i >= 0; i--, v >>>= 8)
			out[i] = (byte) v;
		return out;
	}

	/** Value of the bytes of an API frame, or null when they do not fit a number. */
	Object fromBytes(byte[] data) {
		if (text)
			return new String(data, java.nio.charset.StandardCharsets.ISO_8859_1);
		if (data.length > 8)
			return null;
		long v = 0;
		for (byte b : data)
			v = (v << 8) | (b & 0xFF);
		return v;
	}

	/** Value of a command-mode parameter text (hex for numbers), or null when it is not one. */
	Object fromText(String value) {
		if (text)
			return value;
		try {
			return value.isEmpty() ? null : Long.parseUnsignedLong(value, 16);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Value text as command mode answers it (hex without leading zeros for numbers). */
	String toText(Object value) {
		return text ? (String) value : Long.toHexString((Long) value).toUpperCase();
	}
}
