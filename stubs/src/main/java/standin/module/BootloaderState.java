/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The module in its bootloader: reset rules, XMODEM-CRC frames and the image it was sent.
 */
package standin.module;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.pelviza.xbee.packet.XBeeFrameCodec;

/**
 * The module in its bootloader. The module file's {@code bootloader} key names the kind:
 * {@code gecko} (menu bootloader at 115200), {@code legacy} (byte commands at 38400) or
 * {@code cellular} (menu at 9600 with bypass to the cellular modem). The module enters it through
 * {@code %P}, through a reset while BREAK is held, or when BREAK is held about 2 s with DTR set and
 * RTS clear.
 * <p>
 * Bytes are buffered and handed to {@link #command(byte[], int)} until it needs more. Images come
 * as XMODEM-CRC frames ({@code 01 n FF-n}, 128 data bytes, CRC-16/XMODEM high byte first, each
 * answered 0x06, or 0x15 to resend) or as flash pages (legacy). The image is accepted when it holds
 * {@code VR=<hex>} (a firmware) or {@code VH=<hex>} (a bootloader) and no {@code HV=<hex>} other
 * than the module's hardware version.
 */
abstract class BootloaderState extends ModuleState {

	/** How long BREAK must be held, with DTR set and RTS clear, to reset into the bootloader. */
	static final long BREAK_RESET_MILLIS = 1900;

	private static final Pattern IMAGE_VALUE = Pattern.compile("(VR|VH|HV)=([0-9A-Fa-f]{1,8})");
	/**
	 * Byte that a host listening at 38400 sees when the module sends its first byte ('O' of "OK")
	 * at another rate; at 9600 an API frame's 0x7E is seen as {@link #GARBLED_FRAME_START_AT_38400}.
	 */
	private static final Map<Integer, Integer> GARBLED_AT_38400 = Map.of(19200, 0xFE, 9600, 0xF8, 115200, 0x63,
			57600, 0x2F);
	private static final int GARBLED_FRAME_START_AT_38400 = 0x80;

	private final LineSettings uart;
	private final ByteArrayOutputStream input = new ByteArrayOutputStream();
	/** Image bytes received in XMODEM frames. */
	protected final ByteArrayOutputStream image = new ByteArrayOutputStream();
	private int lastBlock = 0;

	BootloaderState(SimulatedModule module, int baudRate) {
		super(module);
		this.uart = new LineSettings(baudRate, 8, 0, 1);
	}

	@Override
	LineSettings uart() {
		return uart;
	}

	/** The bootloader of the module's kind ({@code bootloader} key of the module file). */
	static BootloaderState of(SimulatedModule module) {
		String kind = module.properties().getProperty("bootloader", "gecko").trim();
		if (kind.equals("legacy"))
			return new LegacyBootloaderState(module);
		if (kind.equals("cellular"))
			return new BypassMenuState(module);
		return new GeckoBootloaderState(module);
	}

	/**
	 * Reset of the module (power cycle or reset button): with BREAK held it starts its bootloader,
	 * otherwise its application, which announces itself with its first bytes: a modem status frame
	 * in API mode, "OK\r" in transparent mode. A host port at 38400 while the module runs at another
	 * rate gets the garbled byte of that rate instead.
	 */
	static void reset(SimulatedModule module) {
		if (module.lineSignals()[0]) {
			module.setState(of(module));
			return;
		}
		module.softwareReset();
		long mode = module.local().number("AP", 0);
		byte[] first = mode == 0 ? "OK\r".getBytes(StandardCharsets.ISO_8859_1)
				: XBeeFrameCodec.encode(0x8A, new byte[] { 0 }, mode == 2);
		LineSettings uart = module.state().uart();
		Integer garbled = mode != 0 && uart.baudRate() == 9600 ? (Integer) GARBLED_FRAME_START_AT_38400
				: GARBLED_AT_38400.get(uart.baudRate());
		module.sendEach(settings -> settings.equals(uart) ? first
				: settings.baudRate() == 38400 && garbled != null ? new byte[] { (byte) (int) garbled } : null);
	}

	/**
	 * Hook of the application states for a line signal change: a BREAK held {@link #BREAK_RESET_MILLIS}
	 * with DTR set and RTS clear resets the module into its bootloader.
	 */
	static void lineSignalsChanged(SimulatedModule module, ModuleState state) {
		boolean[] lines = module.lineSignals();
		if (!lines[0])
			return;
		module.schedule(System.currentTimeMillis() + BREAK_RESET_MILLIS, () -> {
			boolean[] now = module.lineSignals();
			if (module.state() == state && now[0] && now[1] && !now[2])
				module.setState(of(module));
		});
	}

	@Override
	void received(byte[] data, long time) {
		input.write(data, 0, data.length);
		byte[] buffer = input.toByteArray();
		int offset = 0;
		int used;
		while (offset < buffer.length && module.state() == this
				&& (used = command(Arrays.copyOfRange(buffer, offset, buffer.length), time)) > 0)
			offset += used;
		input.reset();
		if (module.state() == this)
			input.write(buffer, offset, buffer.length - offset);
	}

	/**
	 * Handles the command at the start of the buffered bytes.
	 *
	 * @return the number of bytes used, 0 when more bytes are needed.
	 */
	abstract int command(byte[] data, long time);

	/**
	 * Handles an XMODEM-CRC frame at the start of the data (first byte 0x01): stores its data and
	 * answers 0x06, or 0x15 when the frame is damaged.
	 *
	 * @return the bytes used (133), 0 when the frame is not complete yet.
	 */
	int frame(byte[] data) {
		if (data.length < 133)
			return 0;
		int block = data[1] & 0xFF;
		byte[] content = Arrays.copyOfRange(data, 3, 131);
		int crc = ((data[131] & 0xFF) << 8) | (data[132] & 0xFF);
		boolean valid = (data[2] & 0xFF) == 255 - block && crc == crc16(content);
		if (valid && block == ((lastBlock + 1) & 0xFF)) {
			image.write(content, 0, content.length);
			lastBlock = block;
		}
		module.send(new byte[] { (byte) (valid ? 0x06 : 0x15) });
		return 133;
	}

	/**
	 * Checks a received image and, when it is valid, stores the version it carries and saves the
	 * module: VR (firmware) or VH (bootloader).
	 *
	 * @return "VR" or "VH" for the version stored, null when the image is not valid.
	 */
	String install(byte[] received) {
		Matcher matcher = IMAGE_VALUE.matcher(new String(received, StandardCharsets.ISO_8859_1));
		String kind = null;
		long version = 0;
		while (matcher.find()) {
			long value = Long.parseLong(matcher.group(2), 16);
			if (matcher.group(1).equals("HV") && value != module.local().number("HV", 0) >> 8)
				return null;
			if (!matcher.group(1).equals("HV") && kind == null) {
				kind = matcher.group(1);
				version = value;
			}
		}
		if (kind != null) {
			module.local().set(kind, version);
			module.save();
		}
		return kind;
	}

	/** Leaves the bootloader and starts the application. */
	void runApplication() {
		module.softwareReset();
	}

	/** CRC-16/XMODEM (polynomial 0x1021, initial value 0). */
	static int crc16(byte[] data) {
		int crc = 0;
		for (byte b : data) {
			crc ^= (b & 0xFF) << 8;
			for (int i = 0; i < 8; i++)
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
		}
		return crc & 0xFFFF;
	}
}
