/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The bootloader menu at 9600 of a module with a cellular modem, and bypass mode.
 */
package standin.module;

/**
 * The bootloader menu at 9600 8N1 of a module with a cellular modem ({@code bootloader=cellular}).
 * A carriage return, or BREAK being set, shows the menu with "B-Bypass"; 'B' enters bypass mode,
 * where the serial port is passed to the cellular modem (the stand-in drops the bytes) until the
 * module is reset; '2' runs the application.
 */
final class BypassMenuState extends BootloaderState {

	private boolean bypass;

	BypassMenuState(SimulatedModule module) {
		super(module, 9600);
	}

	@Override
	int command(byte[] data, long time) {
		if (bypass)
			return data.length;
		if (data[0] == '\r')
			menu();
		else if (data[0] == 'B')
			bypass = true;
		else if (data[0] == '2')
			runApplication();
		return 1;
	}

	@Override
	void lineSignalsChanged(long breakHeldMillis) {
		if (!bypass && module.lineSignals()[0] && breakHeldMillis == 0)
			menu();
	}

	private void menu() {
		module.send("\r\nBootloader menu\r\n1-Upload 2-Run B-Bypass\r\n> ");
	}

	@Override
	String name() {
		return bypass ? "bypass mode" : "bootloader menu";
	}
}
