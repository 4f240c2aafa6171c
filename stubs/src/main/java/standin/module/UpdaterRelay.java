/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * Updater node relay (endpoint 0xE8, cluster 0x0071) to the legacy bootloader of a remote module,
 * and the loopback cluster (0x0012).
 */
package standin.module;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A node (remote, or the local module itself) that gets {@code command target(8) data} on the relay
 * cluster passes it to the target remote: 0x00 data for the target's bootloader (its answer comes back
 * as {@code 0x80 target answer}), 0x01 reset the target into its bootloader, 0x02 recovery mode (the
 * target goes into its bootloader, which answers as to a query), 0x03 recovery off, 0x04 loopback
 * ({@code 0x84 target data}). Only a target with {@code remote.<address>.bootloader=legacy} has the
 * bootloader: {@code 'Q'} is answered {@code 'Q' VH(2)} and starts a new image; page frames
 * {@code 0x01 counter data} are acknowledged {@code 0x06 counter} when the counter is the next one
 * (or the last one again) and refused {@code 0x15 counter} otherwise; {@code 0x04} ends the image:
 * {@code 0x06 0x04} and the remote runs it (new VR, saved) when it is valid as for
 * {@link PlatformMemory}, else {@code 0x15 0x04}. Messages on the loopback cluster come back unchanged.
 * A remote with {@code remote.<address>.loopback.drop=<n>} loses every n-th loopback frame.
 */
final class UpdaterRelay {

	static final int CLUSTER = 0x0071;
	static final int LOOPBACK_CLUSTER = 0x0012;

	private static final Map<String, UpdaterRelay> BOOTLOADERS = new ConcurrentHashMap<>();
	private static final Map<String, Integer> LOOPBACKS = new ConcurrentHashMap<>();

	private final SimulatedModule module;
	private final Node target;
	private boolean running;
	private int counter;
	private final ByteArrayOutputStream image = new ByteArrayOutputStream();

	private UpdaterRelay(SimulatedModule module, Node target) {
		this.module = module;
		this.target = target;
	}

	/** Handles a message to endpoint 0xE8 of a node (the updater, or the loopback target) on a cluster other than OTA. */
	static List<byte[]> received(SimulatedModule module, Node node, int cluster, byte[] data) {
		if (cluster == LOOPBACK_CLUSTER)
			return dropped(module, node) ? List.of() : List.of(data.clone());
		long address = 0;
		for (int i = 1; i < 9 && i < data.length; i++)
			address = (address << 8) | (data[i] & 0xFF);
		Node target = data.length < 9 ? null : module.remote(address);
		if (cluster != CLUSTER || target == null)
			return List.of();
		byte[] header = Arrays.copyOf(data, 9);
		header[0] = (byte) 0x80;
		if (data[0] == 0x04) {
			header[0] = (byte) 0x84;
			return dropped(module, target) ? List.of() : List.of(join(header, Arrays.copyOfRange(data, 9, data.length)));
		}
		String prefix = Node.remotePrefix(address);
		if (!"legacy".equals(module.properties().getProperty(prefix + "bootloader")))
			return List.of();
		UpdaterRelay bootloader = BOOTLOADERS.computeIfAbsent(module.name() + prefix, k -> new UpdaterRelay(module, target));
		List<byte[]> answers = new ArrayList<>();
		switch (data[0]) {
		case 0x00:
			byte[] answer = bootloader.message(Arrays.copyOfRange(data, 9, data.length));
			if (answer != null)
				answers.add(join(header, answer));
			break;
		case 0x01:
			bootloader.start();
			break;
		case 0x02:
			if (!bootloader.running)
				bootloader.start();
			answers.add(join(header, bootloader.message(new byte[] { 'Q' })));
			break;
		default:
			break;
		}
		return answers;
	}

	/** Whether this loopback frame of the node is lost: every n-th one with {@code loopback.drop=n}. */
	private static boolean dropped(SimulatedModule module, Node node) {
		String key = Node.remotePrefix(node.address64()) + "loopback.drop";
		String every = module.properties().getProperty(key);
		return every != null && LOOPBACKS.merge(module.name() + key, 1, Integer::sum) % Integer.parseInt(every.trim()) == 0;
	}

	private void start() {
		running = true;
		counter = 0;
		image.reset();
	}

	/** One message to the bootloader; its answer, or null when it does not run or does not answer. */
	private byte[] message(byte[] data) {
		if (!running || data.length == 0)
			return null;
		switch (data[0]) {
		case 'Q':
			start();
			long vh = target.number("VH", 0);
			return new byte[] { 'Q', (byte) (vh >> 8), (byte) vh };
		case 0x01:
			if (data.length < 2)
				return null;
			if (data[1] == (byte) (counter + 1)) {
				counter++;
				image.write(data, 2, data.length - 2);
			} else if (data[1] != (byte) counter) {
				return new byte[] { 0x15, data[1] };
			}
			return new byte[] { 0x06, data[1] };
		case 0x04:
			long version = PlatformMemory.newVersion(target, image.toByteArray());
			if (version < 0)
				return new byte[] { 0x15, 0x04 };
			running = false;
			target.set("VR", version);
			OtaClient.persist(module, target);
			return new byte[] { 0x06, 0x04 };
		default:
			return null;
		}
	}

	private static byte[] join(byte[] a, byte[] b) {
		byte[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}
}
