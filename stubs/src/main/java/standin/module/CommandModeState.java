/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * AT command mode: "ATxx[value]\r" lines answered with text.
 */
package standin.module;

import java.util.HashMap;
import java.util.Map;

/**
 * AT command mode. Each line ending in a carriage return is one command: "AT" answers "OK\r",
 * "ATxx" reads (hex text for numbers), "ATxx value" or "ATxxvalue" sets ("OK\r"), an unknown
 * parameter or a bad value answers "ERROR\r". Set values wait for AC, CN or FR. After CT x 100 ms
 * without a command the module leaves command mode as with CN. Commands with handlers of their
 * own (e.g. ATFS) are in {@link #HANDLERS}.
 */
final class CommandModeState extends ModuleState {

	/** Handles one command line of its own; the argument is what follows the two-character name. */
	interface LineHandler {
		void handle(CommandModeState commandMode, String argument);
	}

	/** Extra command-mode commands by two-character name. */
	static final Map<String, LineHandler> HANDLERS = new HashMap<>();

	static {
		HANDLERS.put("FS", FileSystemCommands::command);
	}

	private final StringBuilder line = new StringBuilder();
	private long lastCommandTime;

	CommandModeState(SimulatedModule module) {
		super(module);
	}

	@Override
	void enter() {
		touch(System.currentTimeMillis());
	}

	/** Restarts the command-mode timeout (CT, in 100 ms). */
	private void touch(long time) {
		lastCommandTime = time;
		long timeout = module.local().number("CT", 0x64) * 100;
		module.schedule(time + timeout, () -> {
			if (module.state() == this && lastCommandTime == time)
				module.leaveCommandMode();
		});
	}

	@Override
	void received(byte[] data, long time) {
		for (byte b : data) {
			if (b == '\r') {
				String command = line.toString().trim();
				line.setLength(0);
				if (!command.isEmpty()) {
					touch(time);
					command(command);
				}
			} else if (b != '\n') {
				line.append((char) (b & 0xFF));
			}
			if (module.state() != this)
				return;
		}
	}

	private void command(String command) {
		if (command.length() < 2 || !command.substring(0, 2).equalsIgnoreCase("AT")) {
			module.send("ERROR\r");
			return;
		}
		if (command.length() == 2) {
			module.send("OK\r");
			return;
		}
		if (command.length() < 4) {
			module.send("ERROR\r");
			return;
		}
		String name = command.substring(2, 4).toUpperCase();
		String argument = command.substring(4).trim();
		LineHandler handler = HANDLERS.get(name);
		if (handler != null) {
			handler.handle(this, argument);
			return;
		}
		AtCommands.Result result = module.commands().executeText(module.local(), name, argument);
		module.send(result.text());
		if (result.after() != null)
			result.after().run();
	}

	@Override
	String name() {
		return "command mode";
	}
}
