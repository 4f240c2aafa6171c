/*
 * Stands in for the XBee library (outside code, not served by any registry): kinds of messages a remote
 * bootloader sends.
 */
package com.pelviza.xbee.models;

/**
 * Kind of a remote bootloader message.
 */
public enum BootloaderMessageType {
	/** Answer to a query. */
	MESSAGE_QUERY_RESPONSE,
	/** Block acknowledged. */
	MESSAGE_ACK,
	/** Block refused. */
	MESSAGE_NACK,
	/** No or unknown message. */
	UNKNOWN
}
