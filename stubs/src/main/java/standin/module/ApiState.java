/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * API mode (AP=1) and API mode with escaping (AP=2): frames in, frames out.
 */
package standin.module;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.pelviza.xbee.packet.XBeeFrameCodec;

/**
 * API mode (AP=1, or AP=2 with escaping), with the frame layout of the library's
 * {@link XBeeFrameCodec}. Frames are handled one after the other on the module's thread, each after
 * a short delay as from a real module. Frame types without a handler in {@link #HANDLERS} are
 * ignored.
 */
final class ApiState extends ApplicationState {

	/** Handles one received frame (frame data, frame type first) in API mode. */
	interface FrameHandler {
		void handle(ApiState api, byte[] frame);
	}

	static final int AT_COMMAND = 0x08;
	static final int AT_COMMAND_QUEUE = 0x09;
	static final int REMOTE_AT_COMMAND = 0x17;
	static final int AT_RESPONSE = 0x88;
	static final int REMOTE_AT_RESPONSE = 0x97;

	/** Handlers by frame type. */
	static final Map<Integer, FrameHandler> HANDLERS = new HashMap<>();

	static {
		HANDLERS.put(AT_COMMAND, (api, frame) -> api.atCommand(frame, true));
		HANDLERS.put(AT_COMMAND_QUEUE, (api, frame) -> api.atCommand(frame, false));
		HANDLERS.put(REMOTE_AT_COMMAND, ApiState::remoteAtCommand);
		HANDLERS.put(RemoteRadio.EXPLICIT_ADDRESSING, RemoteRadio::explicitFrame);
		HANDLERS.put(CellularModem.FW_UPDATE, CellularModem::updateFrame);
	}

	private final boolean escaped;
	private final XBeeFrameCodec.Decoder decoder;

	ApiState(SimulatedModule module, boolean escaped) {
		super(module);
		this.escaped = escaped;
		this.decoder = new XBeeFrameCodec.Decoder(escaped);
	}

	@Override
	void dataReceived(int b) {
		List<byte[]> frames = decoder.feed(new byte[] { (byte) b }, 0, 1);
		for (byte[] frame : frames) {
			FrameHandler handler = HANDLERS.get(frame[0] & 0xFF);
			if (handler == null)
				continue;
			module.pause(SimulatedModule.REPLY_DELAY);
			handler.handle(this, frame);
		}
	}

	/** Sends a frame (frame data, frame type first) to the host. */
	void sendFrame(byte[] frameData) {
		module.send(XBeeFrameCodec.encode(frameData[0] & 0xFF, Arrays.copyOfRange(frameData, 1, frameData.length),
				escaped));
	}

	/** AT command (0x08, applied at once) or queued AT command (0x09): answered with 0x88. */
	private void atCommand(byte[] frame, boolean apply) {
		if (frame.length < 4)
			return;
		String name = new String(frame, 2, 2, StandardCharsets.ISO_8859_1);
		byte[] param = Arrays.copyOfRange(frame, 4, frame.length);
		AtCommands.Result result = module.commands().executeApi(module.local(), name, param, apply);
		int frameId = frame[1] & 0xFF;
		if (frameId != 0) {
			byte[] value = result.apiValue();
			byte[] response = new byte[5 + value.length];
			response[0] = (byte) AT_RESPONSE;
			response[1] = (byte) frameId;
			response[2] = frame[2];
			response[3] = frame[3];
			response[4] = (byte) result.status();
			System.arraycopy(value, 0, response, 5, value.length);
			sendFrame(response);
		}
		if (result.after() != null)
			result.after().run();
	}

	/**
	 * Remote AT command (0x17: frame id, 64-bit and 16-bit destination, options, command, value):
	 * answered with 0x97 from the remote, or with a transmission failure when no remote module has
	 * that 64-bit address. Option bit 0x02 applies the changes.
	 */
	private void remoteAtCommand(byte[] frame) {
		if (frame.length < 15)
			return;
		long address64 = 0;
		for (int i = 2; i < 10; i++)
			address64 = (address64 << 8) | (frame[i] & 0xFF);
		boolean apply = (frame[12] & 0x02) != 0;
		String name = new String(frame, 13, 2, StandardCharsets.ISO_8859_1);
		byte[] param = Arrays.copyOfRange(frame, 15, frame.length);
		Node remote = module.remote(address64);
		AtCommands.Result result;
		int address16 = 0xFFFE;
		if (remote == null) {
			result = AtCommands.Result.of(AtCommands.TX_FAILURE);
		} else {
			module.pause(SimulatedModule.REPLY_DELAY);
			result = module.commands().executeApi(remote, name, param, apply);
			address16 = remote.address16();
		}
		int frameId = frame[1] & 0xFF;
		if (frameId == 0)
			return;
		byte[] value = result.apiValue();
		byte[] response = new byte[15 + value.length];
		response[0] = (byte) REMOTE_AT_RESPONSE;
		response[1] = (byte) frameId;
		System.arraycopy(frame, 2, response, 2, 8);
		response[10] = (byte) (address16 >> 8);
		response[11] = (byte) address16;
		response[12] = frame[13];
		response[13] = frame[14];
		response[14] = (byte) result.status();
		System.arraycopy(value, 0, response, 15, value.length);
		sendFrame(response);
	}

	@Override
	String name() {
		return escaped ? "API mode with escaping" : "API mode";
	}
}
