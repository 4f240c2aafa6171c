/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The General Purpose Memory (platform flash) of a remote module that is not an XBee 3
 * (endpoint 0xE6, cluster 0x0023, profile 0xC105).
 */
package standin.module;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Platform flash of one remote module, which has it when its description gives
 * {@code remote.<address>.gpm.pageSize} and {@code .gpm.pageCount} (hex). Requests and answers:
 * {@code command status page(2) offset(2) count(2) data}, high byte first; the answer has the command
 * with bit 0x80 and status 0 (or 1 for an error). 0x00 platform information (data: page size, page
 * count), 0x01 erase (all 0xFF), 0x02 write, 0x05 verify, 0x06 verify and install. An image is valid
 * when it holds {@code VR=<hex>} and no {@code HV=<hex>} other than the remote's; installing sets the
 * remote's VR and saves the remote's keys to the module's state file.
 */
final class PlatformMemory {

	static final int ENDPOINT = 0xE6;
	static final int CLUSTER = 0x0023;

	private static final Pattern VR = Pattern.compile("VR=([0-9A-Fa-f]+)");
	private static final Pattern HV = Pattern.compile("HV=([0-9A-Fa-f]+)");
	private static final Map<String, PlatformMemory> MEMORIES = new ConcurrentHashMap<>();

	private final SimulatedModule module;
	private final Node node;
	private final int pageSize;
	private final int pageCount;
	private final byte[] flash;

	private PlatformMemory(SimulatedModule module, Node node, int pageSize, int pageCount) {
		this.module = module;
		this.node = node;
		this.pageSize = pageSize;
		this.pageCount = pageCount;
		this.flash = new byte[pageSize * pageCount];
		Arrays.fill(flash, (byte) 0xFF);
	}

	/** Handles a message to the GPM endpoint of a remote; no answer when the remote has no GPM. */
	static List<byte[]> received(SimulatedModule module, Node node, int cluster, byte[] data) {
		String prefix = Node.remotePrefix(node.address64()) + "gpm.";
		String size = module.properties().getProperty(prefix + "pageSize");
		String count = module.properties().getProperty(prefix + "pageCount");
		if (cluster != CLUSTER || size == null || count == null || data.length < 8)
			return List.of();
		return List.of(MEMORIES.computeIfAbsent(module.name() + prefix, k -> new PlatformMemory(module, node,
				Integer.parseInt(size.trim(), 16), Integer.parseInt(count.trim(), 16))).request(data));
	}

	private byte[] request(byte[] data) {
		int page = word(data, 2);
		int offset = word(data, 4);
		int count = word(data, 6);
		byte[] info = new byte[0];
		boolean ok = true;
		switch (data[0]) {
		case 0x00:
			info = new byte[] { (byte) (pageSize >> 8), (byte) pageSize, (byte) (pageCount >> 8), (byte) pageCount };
			break;
		case 0x01:
			Arrays.fill(flash, (byte) 0xFF);
			break;
		case 0x02:
			ok = page < pageCount && offset + count <= pageSize && data.length >= 8 + count;
			if (ok)
				System.arraycopy(data, 8, flash, page * pageSize + offset, count);
			break;
		case 0x05:
			ok = newVersion(node, flash) >= 0;
			break;
		case 0x06:
			long version = newVersion(node, flash);
			ok = version >= 0;
			if (ok) {
				node.set("VR", version);
				OtaClient.persist(module, node);
			}
			break;
		default:
			ok = false;
		}
		byte[] answer = Arrays.copyOf(data, 8 + info.length);
		answer[0] |= (byte) 0x80;
		answer[1] = (byte) (ok ? 0 : 1);
		answer[6] = 0;
		answer[7] = (byte) info.length;
		System.arraycopy(info, 0, answer, 8, info.length);
		return answer;
	}

	/** The firmware version of a valid image for this node, or -1. */
	static long newVersion(Node node, byte[] image) {
		String text = new String(image, StandardCharsets.ISO_8859_1);
		Matcher vr = VR.matcher(text);
		Matcher hv = HV.matcher(text);
		if (!vr.find())
			return -1;
		if (hv.find()) {
			long value = Long.parseLong(hv.group(1), 16);
			long own = node.number("HV", 0);
			if (value != own && value != own >> 8)
				return -1;
		}
		return Long.parseLong(vr.group(1), 16);
	}

	private static int word(byte[] data, int index) {
		return (data[index] & 0xFF) << 8 | (data[index + 1] & 0xFF);
	}
}
