/*
 * Stand-in for a device: the simulated XBee module that answers on a serial port name
 * in place of a real radio module.
 */
package standin.module;

public class SimulatedModule {

	/** The module on this port name (with or without "/dev/"), or null when no module is described for it. */
	public static SimulatedModule forPort(String portName) {
		throw new UnsupportedOperationException("contract skeleton");
	}

	/** Names of all ports that have a described module. */
	public static String[] portNames() {
		throw new UnsupportedOperationException("contract skeleton");
	}

	public void attach(HostPort port) {
		throw new UnsupportedOperationException("contract skeleton");
	}

	public void detach(HostPort port) {
		throw new UnsupportedOperationException("contract skeleton");
	}

	/** Bytes written by the host with the given line settings. */
	public void write(byte[] data, LineSettings settings) {
		throw new UnsupportedOperationException("contract skeleton");
	}

	public void setBreak(boolean on) {
		throw new UnsupportedOperationException("contract skeleton");
	}

	public void setDTR(boolean on) {
		throw new UnsupportedOperationException("contract skeleton");
	}

	public void setRTS(boolean on) {
		throw new UnsupportedOperationException("contract skeleton");
	}

	public boolean isCTS() {
		throw new UnsupportedOperationException("contract skeleton");
	}
}
