/*
 * Stand-in for a device: part of the simulated XBee module that replaces real hardware.
 * API frame layout as the module reads and writes it: 0x7E, length, frame data, checksum.
 */
package standin.module;

import java.io.ByteArrayOutputStream;

/**
 * API frames: start byte 0x7E, 2-byte big-endian length of the frame data, the frame data (frame
 * type first), and a checksum of 0xFF minus the low byte of the sum of the frame data. In escaped
 * mode (AP=2) every byte after the start byte that is 0x7E, 0x7D, 0x11 or 0x13 goes out as 0x7D
 * followed by the byte XOR 0x20.
 */
final class ApiFrames {

	static final int START = 0x7E;
	static final int ESCAPE = 0x7D;

	private ApiFrames() {
	}

	/** The whole frame for this frame data. */
	static byte[] encode(byte[] frameData, boolean escaped) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(START);
		put(out, frameData.length >> 8, escaped);
		put(out, frameData.length & 0xFF, escaped);
		int sum = 0;
		for (byte b : frameData) {
			put(out, b & 0xFF, escaped);
			sum += b & 0xFF;
		}
		put(out, 0xFF - (sum & 0xFF), escaped);
		return out.toByteArray();
	}

	private static void put(ByteArrayOutputStream out, int b, boolean escaped) {
		if (escaped && (b == START || b == ESCAPE || b == 0x11 || b == 0x13)) {
			out.write(ESCAPE);
			out.write(b ^ 0x20);
		} else {
			out.write(b);
		}
	}

	/**
	 * Reads frames byte by byte; bytes outside a frame are skipped, frames with a wrong checksum
	 * dropped.
	 */
	static final class Decoder {

		private final boolean escaped;
		private boolean unescapeNext;
		private int position = -1;
		private int length;
		private int sum;
		private byte[] data;

		Decoder(boolean escaped) {
			this.escaped = escaped;
		}

		/** Drops a frame half read. */
		void reset() {
			position = -1;
			unescapeNext = false;
		}

		/**
		 * Takes the next byte from the line.
		 *
		 * @return the frame data of a frame just completed, or null.
		 */
		byte[] accept(int b) {
			if (b == START && (escaped || position < 0)) {
				// Escaped, a start byte always begins a new frame; unescaped, only between frames.
				position = 0;
				unescapeNext = false;
				return null;
			}
			if (position < 0)
				return null;
			if (escaped && b == ESCAPE) {
				unescapeNext = true;
				return null;
			}
			if (unescapeNext) {
				b ^= 0x20;
				unescapeNext = false;
			}
			if (position == 0) {
				length = b << 8;
				position++;
			} else if (position == 1) {
				length |= b;
				data = new byte[length];
				sum = 0;
				position++;
			} else if (position - 2 < length) {
				data[position - 2] = (byte) b;
				sum += b;
				position++;
			} else {
				position = -1;
				if (((sum + b) & 0xFF) == 0xFF && length > 0)
					return data;
			}
			return null;
		}
	}
}
