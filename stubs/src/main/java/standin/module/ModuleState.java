/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * One state of the simulated module's state machine.
 */
package standin.module;

/**
 * A state of the module: it gets the bytes the module understood and the line signal changes, all
 * on the module's own thread, and answers through {@link SimulatedModule#send(byte[])}.
 * <p>
 * Bootloader states (legacy bootloader at 38400, menu bootloader at 115200, bypass, ...) extend this
 * class, override {@link #uart()} with their fixed line settings and are entered with
 * {@link SimulatedModule#setState(ModuleState)}.
 */
abstract class ModuleState {

	protected final SimulatedModule module;

	ModuleState(SimulatedModule module) {
		this.module = module;
	}

	/** Line settings of the module's UART in this state: by default the applied BD/NB/SB. */
	LineSettings uart() {
		return module.configuredUart();
	}

	/** Called when the module enters this state. */
	void enter() {
	}

	/**
	 * Bytes the host wrote with matching line settings.
	 *
	 * @param data the bytes.
	 * @param time when the host wrote them (System.currentTimeMillis()).
	 */
	abstract void received(byte[] data, long time);

	/**
	 * Hook for a change of the break, DTR or RTS line.
	 *
	 * @param breakHeldMillis when the break was just released, how long it was held; else 0.
	 */
	void lineSignalsChanged(long breakHeldMillis) {
	}

	/** Name of the state, for messages. */
	abstract String name();

	@Override
	public String toString() {
		return name();
	}
}
