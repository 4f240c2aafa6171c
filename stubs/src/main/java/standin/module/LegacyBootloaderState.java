/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The legacy bootloader at 38400: one-byte commands, XMODEM-CRC frames and flash pages.
 */
package standin.module;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

/**
 * The legacy bootloader at 38400 8N1, answering one-byte commands:
 * <ul>
 * <li>'B': bootloader version (VH in hex) then 'U', for example "1001U".</li>
 * <li>'V': 17 bytes; byte 1 is the hardware version (first byte of HV), byte 4 the compatibility
 * number (%C).</li>
 * <li>'N': region (R?, default 0) then 'U'.</li>
 * <li>'R': "U" (the transfer stays at 38400); 'I': 'U'; 'L': 'U' (protocol 0).</li>
 * <li>'P', page index (2 bytes, low byte first), page bytes ({@code bootloader.pageSize} of the
 * module file, hex, default 200), CRC-16/XMODEM of the page (low byte first): 0x06, or 0x12 when
 * the CRC does not match.</li>
 * <li>XMODEM-CRC frames (0x01 ...) and EOT (0x04, answered 0x06).</li>
 * <li>'F': 'U'; 'C': checks the image (frames, or pages in index order): 'U' and the new firmware
 * starts, or 'E'.</li>
 * <li>'A': 'U' (prompt check); '2': leaves the bootloader; other bytes are ignored.</li>
 * </ul>
 */
final class LegacyBootloaderState extends BootloaderState {

	private final Map<Integer, byte[]> pages = new TreeMap<>();

	LegacyBootloaderState(SimulatedModule module) {
		super(module, 38400);
	}

	@Override
	int command(byte[] data, long time) {
		switch (data[0]) {
		case 'B':
			module.send(Long.toHexString(module.local().number("VH", 0)).toUpperCase() + "U");
			break;
		case 'V':
			byte[] info = new byte[17];
			info[1] = (byte) (module.local().number("HV", 0) >> 8);
			info[4] = (byte) module.local().number("%C", 0);
			module.send(info);
			break;
		case 'N':
			module.send(new byte[] { (byte) module.local().number("R?", 0), 'U' });
			break;
		case 'R':
		case 'I':
		case 'L':
		case 'F':
		case 'A':
			module.send("U");
			break;
		case 'P':
			return page(data);
		case 0x01:
			return frame(data);
		case 0x04:
			module.send(new byte[] { 0x06 });
			break;
		case 'C':
			if (install(image()) == null) {
				module.send("E");
			} else {
				module.send("U");
				runApplication();
			}
			break;
		case '2':
			runApplication();
			break;
		default:
			break;
		}
		return 1;
	}

	/** A flash page: 'P', index, page bytes, verification. */
	private int page(byte[] data) {
		int size = Integer.parseInt(module.properties().getProperty("bootloader.pageSize", "200").trim(), 16);
		if (data.length < size + 5)
			return 0;
		byte[] content = Arrays.copyOfRange(data, 3, 3 + size);
		int crc = ((data[size + 4] & 0xFF) << 8) | (data[size + 3] & 0xFF);
		if (crc != crc16(content)) {
			module.send(new byte[] { 0x12 });
		} else {
			pages.put((data[1] & 0xFF) | ((data[2] & 0xFF) << 8), content);
			module.send(new byte[] { 0x06 });
		}
		return size + 5;
	}

	/** The image received: the frames, or the pages in index order. */
	private byte[] image() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		all.writeBytes(image.toByteArray());
		pages.values().forEach(all::writeBytes);
		return all.toByteArray();
	}

	@Override
	String name() {
		return "legacy bootloader";
	}
}
