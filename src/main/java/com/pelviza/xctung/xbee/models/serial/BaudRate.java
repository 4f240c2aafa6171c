package com.pelviza.xctung.xbee.models.serial;

/**
 * Serial baud rates with their XBee <code>BD</code> register codes.
 */
public enum BaudRate {

	BD_1200(1200, 0x0),
	BD_2400(2400, 0x1),
	BD_4800(4800, 0x2),
	BD_9600(9600, 0x3),
	BD_19200(19200, 0x4),
	BD_38400(38400, 0x5),
	BD_57600(57600, 0x6),
	BD_115200(115200, 0x7),
	BD_230400(230400, 0x8),
	BD_460800(460800, 0x9),
	BD_921600(921600, 0xA);

	private final int value;
	private final int code;

	private BaudRate(int value, int code) {
		this.value = value;
		this.code = code;
	}

	/**
	 * Returns the baud rate in bits per second.
	 *
	 * @return The baud rate.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the baud rate in bits per second.
	 *
	 * @return The baud rate.
	 */
	public int getBaudRate() {
		return value;
	}

	/**
	 * Returns the code of the baud rate in the <code>BD</code> register.
	 *
	 * @return The <code>BD</code> code.
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Returns the code of the baud rate in the <code>BD</code> register.
	 *
	 * @return The <code>BD</code> code.
	 */
	public int getIndex() {
		return code;
	}

	/**
	 * Returns the baud rate of the given <code>BD</code> code.
	 *
	 * @param code The <code>BD</code> code.
	 *
	 * @return The baud rate, or <code>null</code> if the code is unknown.
	 */
	public static BaudRate fromCode(int code) {
		for (BaudRate baudRate : values()) {
			if (baudRate.code == code)
				return baudRate;
		}
		return null;
	}
}
