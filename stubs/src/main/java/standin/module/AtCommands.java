/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * Runs AT commands (reads, sets, executable commands) on the module's parameter table.
 */
package standin.module;

/**
 * Runs one AT command on a node, the same way for command mode and for API frames. What must
 * happen after the answer went out (applying UART changes, leaving command mode, a reset) comes
 * back as {@link Result#after()}, so that the answer still reaches the host at the old settings.
 */
final class AtCommands {

	static final int OK = 0;
	static final int ERROR = 1;
	static final int INVALID_COMMAND = 2;
	static final int INVALID_PARAMETER = 3;
	static final int TX_FAILURE = 4;

	/**
	 * Outcome of one AT command.
	 *
	 * @param status response status (OK, ERROR, INVALID_COMMAND, INVALID_PARAMETER, TX_FAILURE).
	 * @param spec spec of the parameter read, or null.
	 * @param value value read (Long or String), or null when nothing was read.
	 * @param after action to run once the answer is out, or null.
	 */
	record Result(int status, ParamSpec spec, Object value, Runnable after) {

		static Result of(int status) {
			return new Result(status, null, null, null);
		}

		/** Value bytes for an API response. */
		byte[] apiValue() {
			return value == null ? new byte[0] : spec.toBytes(value);
		}

		/** The answer in command mode. */
		String text() {
			if (status != OK)
				return "ERROR\r";
			return value == null ? "OK\r" : spec.toText(value) + "\r";
		}
	}

	private final SimulatedModule module;

	AtCommands(SimulatedModule module) {
		this.module = module;
	}

	/**
	 * Runs a command from an API frame.
	 *
	 * @param node node the command is for.
	 * @param name two-character command.
	 * @param param parameter bytes, empty for a read or an executable command.
	 * @param apply true to apply changes after the answer (AT command frame, remote apply option).
	 */
	Result executeApi(Node node, String name, byte[] param, boolean apply) {
		name = name.toUpperCase();
		if (param.length == 0 || ParamSpec.isCommand(name))
			return execute(node, name, null, false, apply);
		return execute(node, name, ParamSpec.of(name).fromBytes(param), true, apply);
	}

	/**
	 * Runs a command typed in command mode: changes wait for AC, CN or FR.
	 *
	 * @param name two-character command.
	 * @param param parameter text, empty for a read or an executable command.
	 */
	Result executeText(Node node, String name, String param) {
		name = name.toUpperCase();
		if (param.isEmpty() || ParamSpec.isCommand(name))
			return execute(node, name, null, false, false);
		return execute(node, name, ParamSpec.of(name).fromText(param), true, false);
	}

	private Result execute(Node node, String name, Object value, boolean hasValue, boolean apply) {
		Runnable applyChanges = apply && !node.isRemote() ? module::applyChanges : null;
		if (ParamSpec.isCommand(name))
			return command(node, name, applyChanges);
		if (!node.has(name))
			return Result.of(INVALID_COMMAND);
		ParamSpec spec = ParamSpec.of(name);
		if (!hasValue)
			return new Result(OK, spec, CellularModem.value(node, name), applyChanges);
		if (value == null || !spec.writable() || !spec.accepts(value))
			return Result.of(INVALID_PARAMETER);
		node.set(name, value);
		return new Result(OK, null, null, applyChanges);
	}

	private Result command(Node node, String name, Runnable applyChanges) {
		Runnable after = applyChanges;
		switch (name) {
		case "WR":
			module.save();
			break;
		case "RE":
			node.restoreDefaults(module.description());
			break;
		case "AC":
			if (!node.isRemote())
				after = module::applyChanges;
			break;
		case "CN":
			if (!node.isRemote())
				after = module::leaveCommandMode;
			break;
		case "FR":
			if (!node.isRemote())
				after = module::softwareReset;
			break;
		case "%P":
			if (!node.isRemote())
				after = () -> module.setState(BootloaderState.of(module));
			break;
		default:
			// NR: accepted, nothing to simulate.
			break;
		}
		return new Result(OK, null, null, after);
	}
}
