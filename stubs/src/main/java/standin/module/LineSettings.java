/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * The line settings of one end of a serial link; bytes pass only when both ends agree.
 */
package standin.module;

public record LineSettings(int baudRate, int dataBits, int parity, int stopBits) {
}
