/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The module running its application: watches for the command-mode sequence.
 */
package standin.module;

/**
 * The module running its application (transparent or API mode). It enters command mode on the
 * guard-time sequence: silence of GT ms, three command characters (CC) each less than GT ms after
 * the previous one, then GT ms of silence; the module then answers "OK\r".
 */
abstract class ApplicationState extends ModuleState {

	private int commandChars;

	ApplicationState(SimulatedModule module) {
		super(module);
	}

	@Override
	void received(byte[] data, long time) {
		long guardTime = module.guardTime();
		int commandChar = (int) module.local().number("CC", 0x2B);
		long lastTime = module.lastByteTime();
		for (byte b : data) {
			if ((b & 0xFF) == commandChar && commandChars < 3
					&& (commandChars == 0 ? time - lastTime >= guardTime : time - lastTime < guardTime))
				commandChars++;
			else
				commandChars = 0;
			lastTime = time;
			dataReceived(b & 0xFF);
		}
		if (commandChars == 3) {
			long sequenceEnd = time;
			module.schedule(sequenceEnd + guardTime, () -> {
				if (module.state() == this && commandChars == 3 && module.lastByteTime() == sequenceEnd) {
					commandChars = 0;
					module.setState(new CommandModeState(module));
					module.send("OK\r");
				}
			});
		}
	}

	/** A byte of application data (not yet known to be part of the command-mode sequence). */
	abstract void dataReceived(int b);

	@Override
	void lineSignalsChanged(long breakHeldMillis) {
		// Hook for a later issue: a break held for a while (with DTR set and RTS clear) resets the
		// module into its bootloader. Nothing happens here yet.
	}
}
