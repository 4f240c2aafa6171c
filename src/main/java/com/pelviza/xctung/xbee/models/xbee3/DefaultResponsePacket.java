package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.io.ByteArrayOutputStream;

/**
 * Represents a ZigBee cluster library "Default Response" (0x0B) packet as defined in
 * ZigBee cluster library specification
 */
public final class DefaultResponsePacket extends OtaMessage {
    private int commandId;
    private int status;

    private DefaultResponsePacket(int sequenceNumber, int commandId, int status) {
        super(sequenceNumber);
        this.commandId = commandId;
        this.status = status;
    }

    /**
     * Parse a message from a byte array
     *
     * @param rawData the raw payload
     * @return DefaultResponsePacket
     * @throws ParsingException if provided data does not correspond to a DefaultResponsePacket
     */
    public static DefaultResponsePacket parse(byte[] rawData) {
        // The payload must be exactly 5 bytes: frame control 0, sequence number, command 0x0B, the
        // answered command id, then status. Example: 00 07 0B 00 00 gives sequence 7, command id 0
        // and status 0.
        if ((rawData.length != 5) || ((rawData[0] & 0xFF) != 0) || (rawData[2] & 0xFF) != 0x0B)
            throw new ParsingException("Provided payload does not correspond to a 'Default Response'.");

        return new DefaultResponsePacket(rawData[1] & 0xFF, rawData[3] & 0xFF, rawData[4] & 0xFF);
    }

    public final int getCommandId() {
        return commandId;
    }

    public final int getStatus() {
        return status;
    }

    @Override
    public final int commandId() {
        return 0X0B;
    }

    @Override
    public final int frameControl() {
        return 0;
    }

    @Override
    protected final byte[] encodePayload() {
        // write(int) keeps only the low 8 bits of each value.
        ByteArrayOutputStream payloadStream = new ByteArrayOutputStream();
        payloadStream.write(((byte) (commandId & 0xFF)));
        payloadStream.write(((byte) (status & 0xFF)));
        return payloadStream.toByteArray();
    }
}
