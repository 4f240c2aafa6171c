/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The host end of a simulated serial link, as seen by the module.
 */
package standin.module;

public interface HostPort {

	/** Line settings the host port uses now. */
	LineSettings settings();

	/** Bytes sent by the module that reached this port. */
	void receive(byte[] data);
}
