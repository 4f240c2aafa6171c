/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The menu bootloader at 115200: banner, "BL >" prompt, XMODEM-CRC upload, run.
 */
package standin.module;

/**
 * The menu bootloader at 115200 8N1. A carriage return or any other key shows the banner with the
 * bootloader version (VH, one hex digit per part: 192 is 1.9.2) and the menu, ending in "BL > ".
 * '1' starts an XMODEM-CRC upload: a short text, then 'C' every 500 ms until the first frame; EOT
 * (0x04) ends it with 0x06 and a result line. '2' runs the uploaded firmware (or the old one), or
 * after a bootloader image restarts into the new bootloader.
 */
final class GeckoBootloaderState extends BootloaderState {

	private boolean uploading;
	private String installed;

	GeckoBootloaderState(SimulatedModule module) {
		super(module, 115200);
	}

	@Override
	int command(byte[] data, long time) {
		int b = data[0] & 0xFF;
		if (uploading) {
			if (b == 0x01)
				return frame(data);
			if (b == 0x04) {
				uploading = false;
				installed = install(image.toByteArray());
				module.send(installed != null ? "\u0006\r\nSerial upload complete\r\n"
						: "\u0006\r\nSerial upload aborted: invalid firmware\r\n");
			}
			return 1;
		}
		if (b == '1') {
			uploading = true;
			image.reset();
			module.send("\r\nbegin\r\n");
			askForFrames(System.currentTimeMillis());
		} else if (b == '2') {
			if ("VH".equals(installed))
				module.setState(new GeckoBootloaderState(module));
			else
				runApplication();
		} else if (b != '\n') {
			long version = module.local().number("VH", 0);
			module.send(String.format("\r\nGecko Bootloader v%X.%X.%X\r\n1. upload gbl\r\n2. run\r\n3. ebl info\r\nBL > ",
					(version >> 8) & 0xF, (version >> 4) & 0xF, version & 0xF));
		}
		return 1;
	}

	/** Sends 'C' every 500 ms while waiting for the first frame, for at most 60 s. */
	private void askForFrames(long start) {
		module.schedule(System.currentTimeMillis() + 500, () -> {
			if (module.state() != this || !uploading || image.size() > 0 || System.currentTimeMillis() - start > 60000)
				return;
			module.send("C");
			askForFrames(start);
		});
	}

	@Override
	String name() {
		return "menu bootloader";
	}
}
