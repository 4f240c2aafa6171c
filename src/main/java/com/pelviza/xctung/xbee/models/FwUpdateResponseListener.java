/*
 * Waits for the cellular firmware-update response on behalf of a CellularModemFirmwareUpdater and
 * wakes its waiting thread. Other packet types, and packets after one has been accepted, are
 * ignored. A packet is accepted only when its ID matches the owner's current block, or when that
 * block is -1.
 */
package com.pelviza.xctung.xbee.models;

import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.cellular.CellularFWUpdateResponsePacket;

final class FwUpdateResponseListener implements XBeePacketReceiveListener {
	
	private CellularModemFirmwareUpdater owner;
	
	FwUpdateResponseListener(CellularModemFirmwareUpdater owner) {
		this.owner = owner;
	}
	
	// METHODS
	
	@Override
	public final void packetReceived(XBeePacket xbeePacket) {
		if (!(xbeePacket instanceof CellularFWUpdateResponsePacket))
			return;
		
		if (owner.responseReceived)
			return;
		
		// Status and ID are written before the ID check, so a packet with the wrong ID still
		// overwrites them but does not wake the waiter.
		owner.updateStatus = ((CellularFWUpdateResponsePacket)xbeePacket).getStatus();
		owner.responsePacketId = ((CellularFWUpdateResponsePacket)xbeePacket).getPacketID();
		if (owner.currentBlock != -1 && owner.responsePacketId != owner.currentBlock)
			return;
		// The flag is set before notify, so a waiter that checks it after waking sees the
		// response. Removing the listener stops further packets from arriving.
		owner.responseReceived = true;
		owner.device.removePacketReceiveListener(this);
		/* Wake up the thread waiting for the response. */
		synchronized (owner.responseLock) {
			// notify must be called while holding responseLock, or it throws
			// IllegalMonitorStateException. It wakes one waiting thread.
			owner.responseLock.notify();
		}
	}
	
}
