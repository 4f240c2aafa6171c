/*
 * Stands in for the XBee library (outside code, not served by any registry): listener of received
 * API packets.
 */
package com.pelviza.xbee.listeners;

import com.pelviza.xbee.packet.XBeePacket;

/**
 * Receives every API packet a device reads, on the device's reader thread.
 */
public interface XBeePacketReceiveListener {

	/**
	 * Called for each received packet.
	 *
	 * @param packet the packet.
	 */
	void packetReceived(XBeePacket packet);
}
