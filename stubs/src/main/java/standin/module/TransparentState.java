/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * Transparent (AT) mode: serial data would go out over the radio.
 */
package standin.module;

/** Transparent mode (AP=0): data bytes would go out over the radio; the stand-in drops them. */
final class TransparentState extends ApplicationState {

	TransparentState(SimulatedModule module) {
		super(module);
	}

	@Override
	void dataReceived(int b) {
		// Radio traffic in transparent mode is not simulated.
	}

	@Override
	String name() {
		return "transparent mode";
	}
}
