/*
 * Stands in for the XBee library (outside code, not served by any registry): encoding and decoding
 * of API frames, shared by the library replacement and the stand-in module.
 */
package com.pelviza.xbee.packet;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.CellularFWUpdateStatus;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.cellular.CellularFWUpdatePacket;
import com.pelviza.xbee.packet.cellular.CellularFWUpdateResponsePacket;
import com.pelviza.xbee.packet.common.ATCommandPacket;
import com.pelviza.xbee.packet.common.ATCommandQueuePacket;
import com.pelviza.xbee.packet.common.ATCommandResponsePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.packet.common.RemoteATCommandResponsePacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;

/**
 * API frame layout: 0x7E, length (2 bytes, big-endian, counts the frame type and the data), frame
 * type, data, checksum (0xFF minus the low byte of the sum of frame type and data). In API-escaped
 * mode (AP=2) every byte after the start byte that is 0x7E, 0x7D, 0x11 or 0x13 is sent as 0x7D
 * followed by the byte XOR 0x20.
 * <p>
 * Frame types: 0x08 AT command, 0x09 queued AT command, 0x88 AT command response, 0x17 remote AT
 * command, 0x97 remote AT command response, 0x11 explicit addressing request, 0x8B transmit status,
 * 0x91 explicit RX indicator, 0x2A cellular firmware update block and 0xAA its response (the last
 * two chosen for this replacement).
 */
public class XBeeFrameCodec {

	/** Frame start byte. */
	public static final int START = 0x7E;
	/** Escape byte. */
	public static final int ESCAPE = 0x7D;
	/** Value XORed with escaped bytes. */
	public static final int ESCAPE_XOR = 0x20;

	/** AT command. */
	public static final int AT_COMMAND = 0x08;
	/** Queued AT command. */
	public static final int AT_COMMAND_QUEUE = 0x09;
	/** AT command response. */
	public static final int AT_COMMAND_RESPONSE = 0x88;
	/** Remote AT command. */
	public static final int REMOTE_AT_COMMAND = 0x17;
	/** Remote AT command response. */
	public static final int REMOTE_AT_COMMAND_RESPONSE = 0x97;
	/** Explicit addressing request. */
	public static final int EXPLICIT_ADDRESSING = 0x11;
	/** Transmit status. */
	public static final int TRANSMIT_STATUS = 0x8B;
	/** Explicit RX indicator. */
	public static final int EXPLICIT_RX_INDICATOR = 0x91;
	/** Cellular firmware update block (chosen for this replacement). */
	public static final int CELLULAR_FW_UPDATE = 0x2A;
	/** Cellular firmware update response (chosen for this replacement). */
	public static final int CELLULAR_FW_UPDATE_RESPONSE = 0xAA;

	private XBeeFrameCodec() {
	}

	/**
	 * Returns the whole frame of a packet.
	 *
	 * @param packet the packet.
	 * @param escaped true to escape special bytes.
	 * @return frame bytes.
	 */
	public static byte[] encode(XBeePacket packet, boolean escaped) {
		return encode(packet.getFrameType(), packet.getPacketData(), escaped);
	}

	/**
	 * Returns the whole frame of a frame type and its data.
	 *
	 * @param frameType frame type.
	 * @param data bytes after the frame type.
	 * @param escaped true to escape special bytes.
	 * @return frame bytes.
	 */
	public static byte[] encode(int frameType, byte[] data, boolean escaped) {
		int length = data.length + 1;
		int sum = frameType;
		for (byte b : data)
			sum += b & 0xFF;
		byte[] raw = new byte[length + 3];
		raw[0] = (byte) (length >> 8);
		raw[1] = (byte) length;
		raw[2] = (byte) frameType;
		System.arraycopy(data, 0, raw, 3, data.length);
		raw[raw.length - 1] = (byte) (0xFF - (sum & 0xFF));
		ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length + 8);
		out.write(START);
		for (byte b : raw) {
			if (escaped && isSpecial(b)) {
				out.write(ESCAPE);
				out.write((b & 0xFF) ^ ESCAPE_XOR);
			} else {
				out.write(b);
			}
		}
		return out.toByteArray();
	}

	/**
	 * Tells whether a byte must be escaped in API-escaped mode.
	 *
	 * @param b the byte.
	 * @return true for 0x7E, 0x7D, 0x11 and 0x13.
	 */
	public static boolean isSpecial(byte b) {
		int v = b & 0xFF;
		return v == START || v == ESCAPE || v == 0x11 || v == 0x13;
	}

	/**
	 * Builds the packet of a frame's content (frame type followed by the data).
	 *
	 * @param content frame type and data.
	 * @return the packet; an {@link UnknownPacket} for other frame types or malformed data.
	 */
	public static XBeePacket parse(byte[] content) {
		int type = content[0] & 0xFF;
		byte[] d = Arrays.copyOfRange(content, 1, content.length);
		try {
			switch (type) {
			case AT_COMMAND:
				return new ATCommandPacket(d[0] & 0xFF, text(d, 1), Arrays.copyOfRange(d, 3, d.length));
			case AT_COMMAND_QUEUE:
				return new ATCommandQueuePacket(d[0] & 0xFF, text(d, 1), Arrays.copyOfRange(d, 3, d.length));
			case AT_COMMAND_RESPONSE:
				return new ATCommandResponsePacket(d[0] & 0xFF, text(d, 1), ATCommandStatus.get(d[3] & 0xFF),
						Arrays.copyOfRange(d, 4, d.length));
			case REMOTE_AT_COMMAND:
				return new RemoteATCommandPacket(d[0] & 0xFF, addr64(d, 1), addr16(d, 9), d[11] & 0xFF, text(d, 12),
						Arrays.copyOfRange(d, 14, d.length));
			case REMOTE_AT_COMMAND_RESPONSE:
				return new RemoteATCommandResponsePacket(d[0] & 0xFF, addr64(d, 1), addr16(d, 9), text(d, 11),
						ATCommandStatus.get(d[13] & 0xFF), Arrays.copyOfRange(d, 14, d.length));
			case EXPLICIT_ADDRESSING:
				return new ExplicitAddressingPacket(d[0] & 0xFF, addr64(d, 1), addr16(d, 9), d[11] & 0xFF,
						d[12] & 0xFF, Arrays.copyOfRange(d, 13, 15), Arrays.copyOfRange(d, 15, 17), d[17] & 0xFF,
						d[18] & 0xFF, Arrays.copyOfRange(d, 19, d.length));
			case TRANSMIT_STATUS:
				return new TransmitStatusPacket(d[0] & 0xFF, addr16(d, 1), d[3] & 0xFF,
						XBeeTransmitStatus.get(d[4] & 0xFF), d[5] & 0xFF);
			case EXPLICIT_RX_INDICATOR:
				return new ExplicitRxIndicatorPacket(addr64(d, 0), addr16(d, 8), d[10] & 0xFF, d[11] & 0xFF,
						Arrays.copyOfRange(d, 12, 14), Arrays.copyOfRange(d, 14, 16), d[16] & 0xFF,
						Arrays.copyOfRange(d, 17, d.length));
			case CELLULAR_FW_UPDATE:
				return new CellularFWUpdatePacket(d[0] & 0xFF, d[1] & 0xFF, d[2] & 0xFF,
						Arrays.copyOfRange(d, 3, d.length));
			case CELLULAR_FW_UPDATE_RESPONSE:
				return new CellularFWUpdateResponsePacket(d[0] & 0xFF, CellularFWUpdateStatus.get(d[1] & 0xFF));
			default:
				return new UnknownPacket(type, d);
			}
		} catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
			return new UnknownPacket(type, d);
		}
	}

	private static String text(byte[] d, int off) {
		return new String(d, off, 2, StandardCharsets.US_ASCII);
	}

	private static XBee64BitAddress addr64(byte[] d, int off) {
		if (d.length < off + 8)
			throw new ArrayIndexOutOfBoundsException(off + 8);
		return new XBee64BitAddress(Arrays.copyOfRange(d, off, off + 8));
	}

	private static XBee16BitAddress addr16(byte[] d, int off) {
		if (d.length < off + 2)
			throw new ArrayIndexOutOfBoundsException(off + 2);
		return new XBee16BitAddress(Arrays.copyOfRange(d, off, off + 2));
	}

	/**
	 * Collects frames from a byte stream. Bytes outside frames and frames with a wrong checksum are
	 * dropped. Not thread-safe.
	 */
	public static class Decoder {

		private boolean escaped;
		private boolean inFrame;
		private boolean escapeNext;
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		private int expected = -1;

		/**
		 * Creates a decoder.
		 *
		 * @param escaped true for API-escaped mode.
		 */
		public Decoder(boolean escaped) {
			this.escaped = escaped;
		}

		/**
		 * Changes the escaping mode.
		 *
		 * @param escaped true for API-escaped mode.
		 */
		public void setEscaped(boolean escaped) {
			this.escaped = escaped;
		}

		/**
		 * Drops a partly received frame.
		 */
		public void reset() {
			inFrame = false;
			escapeNext = false;
			buffer.reset();
			expected = -1;
		}

		/**
		 * Feeds bytes and returns the contents (frame type and data) of the frames they complete.
		 *
		 * @param data bytes.
		 * @param off offset.
		 * @param len count.
		 * @return complete frame contents, possibly empty.
		 */
		public List<byte[]> feed(byte[] data, int off, int len) {
			List<byte[]> frames = new ArrayList<>();
			for (int i = off; i < off + len; i++) {
				int b = data[i] & 0xFF;
				if (b == START && (!inFrame || escaped)) {
					reset();
					inFrame = true;
					continue;
				}
				if (!inFrame)
					continue;
				if (escaped) {
					if (escapeNext) {
						b ^= ESCAPE_XOR;
						escapeNext = false;
					} else if (b == ESCAPE) {
						escapeNext = true;
						continue;
					}
				}
				buffer.write(b);
				if (buffer.size() == 2) {
					byte[] l = buffer.toByteArray();
					expected = ((l[0] & 0xFF) << 8) | (l[1] & 0xFF);
					if (expected == 0)
						reset();
				} else if (expected > 0 && buffer.size() == expected + 3) {
					byte[] all = buffer.toByteArray();
					int sum = 0;
					for (int k = 2; k < all.length; k++)
						sum += all[k] & 0xFF;
					if ((sum & 0xFF) == 0xFF)
						frames.add(Arrays.copyOfRange(all, 2, all.length - 1));
					reset();
				}
			}
			return frames;
		}
	}
}
