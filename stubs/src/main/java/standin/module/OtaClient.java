/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The over-the-air update client of a remote XBee 3 module (endpoint 0xE8, cluster 0x0019,
 * profile 0xC105).
 */
package standin.module;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OTA client of one remote module. On an Image Notify it answers with a Default Response and a
 * Query Next Image Request; after a Query Next Image Response it asks for the image in blocks of
 * {@link #MAX_DATA} bytes up to the image size, then sends an Upgrade End Request: status 0, or
 * 0x96 (invalid image) when the image holds {@code HV=<hex>} of other hardware. After the Upgrade
 * End Response the remote runs the new image: an image holding {@code VR=<hex>} is firmware and
 * sets the remote's VR, any other image is a file system image, kept as its size and SHA-256 under
 * {@code remote.<address>.fs.image.*}. The remote's keys are saved to the module's state file;
 * unsaved changes of the local module (settings not written with WR) stay out of it.
 */
final class OtaClient {

	static final int ENDPOINT = 0xE8;
	static final int CLUSTER = 0x0019;
	static final int PROFILE = 0xC105;

	private static final int MAX_DATA = 0x40;
	private static final int INVALID_IMAGE = 0x96;
	private static final Pattern VR = Pattern.compile("VR=([0-9A-Fa-f]+)");
	private static final Pattern HV = Pattern.compile("HV=([0-9A-Fa-f]+)");
	private static final Map<String, OtaClient> CLIENTS = new ConcurrentHashMap<>();

	private final SimulatedModule module;
	private final Node node;
	private int sequence;
	private byte[] header = new byte[8];
	private byte[] image = new byte[0];

	private OtaClient(SimulatedModule module, Node node) {
		this.module = module;
		this.node = node;
	}

	/** The OTA client of this remote module. */
	static OtaClient of(SimulatedModule module, Node remote) {
		return CLIENTS.computeIfAbsent(module.name() + Node.remotePrefix(remote.address64()),
				k -> new OtaClient(module, remote));
	}

	/** Handles one OTA message (frame control, sequence, command, fields) and gives the answers. */
	List<byte[]> received(byte[] data) {
		List<byte[]> answers = new ArrayList<>();
		if (data.length < 3)
			return answers;
		switch (data[2]) {
		case 0x00: // Image Notify
			if (data.length < 13)
				break;
			System.arraycopy(data, 5, header, 0, 8);
			answers.add(new byte[] { 0x00, data[1], 0x0B, 0x00, 0x00 });
			long version = node.number("VR", 0);
			answers.add(message(0x01, 0x00, header[0], header[1], header[2], header[3], (byte) version,
					(byte) (version >> 8), (byte) (version >> 16), (byte) (version >> 24)));
			break;
		case 0x02: // Query Next Image Response
			if (data.length < 16 || data[3] != 0)
				break;
			System.arraycopy(data, 4, header, 0, 8);
			image = new byte[readInt(data, 12)];
			answers.add(blockRequest(0));
			break;
		case 0x05: // Image Block Response
			if (data.length < 17 || data[3] != 0)
				break;
			int offset = readInt(data, 12);
			int length = Math.min(data[16] & 0xFF, data.length - 17);
			System.arraycopy(data, 17, image, offset, Math.min(length, image.length - offset));
			int next = offset + length;
			answers.add(next < image.length ? blockRequest(next)
					: message(0x06, validImage() ? 0 : INVALID_IMAGE, header));
			break;
		case 0x07: // Upgrade End Response
			install();
			break;
		default:
			break;
		}
		return answers;
	}

	private byte[] blockRequest(int offset) {
		byte[] fields = new byte[14];
		System.arraycopy(header, 0, fields, 1, 8);
		for (int i = 0; i < 4; i++)
			fields[9 + i] = (byte) (offset >> (8 * i));
		fields[13] = (byte) MAX_DATA;
		return message(0x03, fields);
	}

	/** A client message: frame control 0x01, the next sequence number, the command and its fields. */
	private byte[] message(int command, int status, byte... fields) {
		byte[] all = new byte[fields.length + 1];
		all[0] = (byte) status;
		System.arraycopy(fields, 0, all, 1, fields.length);
		return message(command, all);
	}

	private byte[] message(int command, byte[] fields) {
		byte[] out = new byte[3 + fields.length];
		out[0] = 0x01;
		out[1] = (byte) sequence++;
		out[2] = (byte) command;
		System.arraycopy(fields, 0, out, 3, fields.length);
		return out;
	}

	private boolean validImage() {
		Matcher hv = HV.matcher(text());
		if (!hv.find())
			return true;
		long value = Long.parseLong(hv.group(1), 16);
		long remote = node.number("HV", 0);
		return value == remote || value == remote >> 8;
	}

	private void install() {
		Matcher vr = VR.matcher(text());
		if (vr.find()) {
			node.set("VR", Long.parseLong(vr.group(1), 16));
		} else {
			String key = Node.remotePrefix(node.address64()) + "fs.image.";
			module.properties().setProperty(key + "size", Integer.toString(image.length));
			module.properties().setProperty(key + "sha256", sha256(image));
		}
		persist(module, node);
	}

	/** Saves the keys of this remote to the module's state file (other unsaved changes stay out). */
	static void persist(SimulatedModule module, Node node) {
		module.saveKeys(key -> key.startsWith(Node.remotePrefix(node.address64())));
	}

	private String text() {
		return new String(image, StandardCharsets.ISO_8859_1);
	}

	private static int readInt(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8 | (data[offset + 2] & 0xFF) << 16
				| (data[offset + 3] & 0xFF) << 24;
	}

	private static String sha256(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
