/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The cellular modem of an XBee Cellular module: its version (MV), its association indication (AI)
 * and its firmware update over the API (frames 0x2A in, 0xAA out).
 */
package standin.module;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The cellular modem of a module whose file has {@code at.MV}. The modem is off in airplane mode
 * ({@code AM=1}) and in USB direct mode ({@code P1=7}): MV then reads empty and AI tells why
 * (0x2F, 0x2B). An empty MV in the file is a modem without firmware: AI reads 0x24.
 * <p>
 * Firmware update frames (0x2A: block number, option, packet type, data) are answered with a
 * response (0xAA: block number, status) after the API reply delay. Packet type 1 starts an image
 * with block 0, type 0 adds the next block, type 2 (footer, next block number) ends it and type 4
 * cancels it. A block out of sequence gets status 1 (invalid block); a footer for an image without
 * the text {@code MV=<version>} gets status 3 (invalid image). A complete image sets MV to its
 * version, which is saved to the module's state file (only that key).
 */
final class CellularModem {

	static final int FW_UPDATE = 0x2A;
	static final int FW_UPDATE_RESPONSE = 0xAA;

	private static final int SUCCESS = 0;
	private static final int INVALID_BLOCK = 1;
	private static final int INVALID_IMAGE = 3;
	private static final Pattern VERSION = Pattern.compile("MV=([^\\s]+)");
	private static final Map<String, CellularModem> MODEMS = new ConcurrentHashMap<>();

	private final ByteArrayOutputStream image = new ByteArrayOutputStream();
	/** Next block number expected, -1 when no image is being received. */
	private int nextBlock = -1;

	private CellularModem() {
	}

	/**
	 * Value of a parameter read on a node: MV and AI of a local cellular module follow the modem's
	 * state, every other parameter is the stored value.
	 */
	static Object value(Node node, String name) {
		Object value = node.get(name);
		if (node.isRemote() || !node.has("MV") || !(name.equals("MV") || name.equals("AI")))
			return value;
		int off = node.number("AM", 0) == 1 ? 0x2F : node.number("P1", 0) == 7 ? 0x2B : 0;
		if (name.equals("MV"))
			return off != 0 ? "" : value;
		if (node.stored("MV").isEmpty())
			return 0x24L;
		return off != 0 ? (long) off : value;
	}

	/** Firmware update frame (0x2A) of a cellular module; other modules ignore it. */
	static void updateFrame(ApiState api, byte[] frame) {
		SimulatedModule module = api.module;
		if (frame.length < 4 || !module.local().has("MV"))
			return;
		int block = frame[1] & 0xFF;
		int status = MODEMS.computeIfAbsent(module.name(), name -> new CellularModem()).received(module, block,
				frame[3] & 0xFF, frame);
		api.sendFrame(new byte[] { (byte) FW_UPDATE_RESPONSE, (byte) block, (byte) status });
	}

	private int received(SimulatedModule module, int block, int type, byte[] frame) {
		if (type == 4) {
			nextBlock = -1;
			return SUCCESS;
		}
		if (type == 1) {
			image.reset();
			nextBlock = 0;
		}
		if (nextBlock < 0 || block != nextBlock)
			return INVALID_BLOCK;
		if (type != 2) {
			image.write(frame, 4, frame.length - 4);
			nextBlock = (nextBlock + 1) & 0xFF;
			return SUCCESS;
		}
		nextBlock = -1;
		Matcher matcher = VERSION.matcher(new String(image.toByteArray(), StandardCharsets.ISO_8859_1));
		if (!matcher.find())
			return INVALID_IMAGE;
		module.local().set("MV", matcher.group(1));
		module.saveKeys("at.MV"::equals);
		return SUCCESS;
	}
}
