/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * Radio messages to the remote modules: explicit addressing frames (0x11) out, a transmit status
 * (0x8B) and the remote's answers as explicit RX indicator frames (0x91) back.
 */
package standin.module;

import java.util.Arrays;
import java.util.List;

/**
 * Explicit addressing frames in API mode. The local module answers each one (frame id not 0) with
 * a transmit status: success, "address not found" when it reaches no remote module with that
 * 64-bit address, or "payload too large" above NP bytes. A remote whose description has
 * {@code remote.<address>.txstatus=none} is out of reach and its frames get no transmit status.
 * Messages for the OTA endpoint go to the remote's {@link OtaClient}, those for the GPM endpoint to
 * its {@link PlatformMemory}, other clusters of endpoint 0xE8 to {@link UpdaterRelay} (a frame to the
 * local module's own address reaches the local module); the answers come back after about 60 ms
 * each.
 */
final class RemoteRadio {

	static final int EXPLICIT_ADDRESSING = 0x11;
	static final int TRANSMIT_STATUS = 0x8B;
	static final int EXPLICIT_RX = 0x91;

	private static final int ADDRESS_NOT_FOUND = 0x24;
	private static final int PAYLOAD_TOO_LARGE = 0x74;
	private static final int HEADER = 20;

	private RemoteRadio() {
	}

	/**
	 * Explicit addressing frame (0x11: frame id, 64-bit and 16-bit destination, source and
	 * destination endpoint, cluster, profile, radius, options, data).
	 */
	static void explicitFrame(ApiState api, byte[] frame) {
		if (frame.length < HEADER)
			return;
		SimulatedModule module = api.module;
		long address64 = 0;
		for (int i = 2; i < 10; i++)
			address64 = (address64 << 8) | (frame[i] & 0xFF);
		Node remote = module.remote(address64);
		if (remote == null && address64 == module.local().address64())
			remote = module.local();
		if (remote != null && "none".equals(module.properties().getProperty(Node.remotePrefix(address64) + "txstatus")))
			return;
		byte[] data = Arrays.copyOfRange(frame, HEADER, frame.length);
		int status = remote == null ? ADDRESS_NOT_FOUND
				: data.length > module.local().number("NP", 0xFF) ? PAYLOAD_TOO_LARGE : 0;
		int address16 = remote == null ? 0xFFFE : remote.address16();
		if (frame[1] != 0)
			api.sendFrame(new byte[] { (byte) TRANSMIT_STATUS, frame[1], (byte) (address16 >> 8), (byte) address16, 0,
					(byte) status, 0 });
		int endpoint = frame[13] & 0xFF;
		int cluster = (frame[14] & 0xFF) << 8 | (frame[15] & 0xFF);
		int profile = (frame[16] & 0xFF) << 8 | (frame[17] & 0xFF);
		if (status != 0 || profile != OtaClient.PROFILE)
			return;
		List<byte[]> answers = endpoint == PlatformMemory.ENDPOINT ? PlatformMemory.received(module, remote, cluster, data)
				: endpoint != OtaClient.ENDPOINT ? List.of()
				: cluster == OtaClient.CLUSTER ? OtaClient.of(module, remote).received(data)
				: UpdaterRelay.received(module, remote, cluster, data);
		long time = System.currentTimeMillis();
		for (byte[] answer : answers) {
			time += SimulatedModule.REPLY_DELAY;
			byte[] rx = new byte[18 + answer.length];
			rx[0] = (byte) EXPLICIT_RX;
			System.arraycopy(frame, 2, rx, 1, 8);
			rx[9] = (byte) (address16 >> 8);
			rx[10] = (byte) address16;
			rx[11] = (byte) endpoint;
			rx[12] = frame[12];
			System.arraycopy(frame, 14, rx, 13, 4);
			rx[17] = 0x01;
			System.arraycopy(answer, 0, rx, 18, answer.length);
			module.schedule(time, () -> api.sendFrame(rx));
		}
	}
}
