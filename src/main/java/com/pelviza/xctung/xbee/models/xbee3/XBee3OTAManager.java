package com.pelviza.xctung.xbee.models.xbee3;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeTransmitStatus;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.ExplicitAddressingPacket;
import com.pelviza.xbee.packet.common.ExplicitRxIndicatorPacket;
import com.pelviza.xbee.packet.common.TransmitStatusPacket;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.OTAFile;
import com.pelviza.xctung.xbee.models.serial.BaudRate;
import com.pelviza.xctung.xbee.models.xbee3.OtaStatus;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

/**
 * Drives an OTA firmware update of the remote device through the local one. It saves and
 * temporarily changes the local AO, BD, RR and MY settings, then sends the OTA messages as
 * explicit frames on ENDPOINT_DATA, CLUSTER_ID and PROFILE_DIGI. Each step returns a boolean and
 * leaves the failure text in errorMessage.
 */
public class XBee3OTAManager {

    // Firmware version limits of the OTA process, per protocol
    public static final String ZB_LIMIT_FULL_OTA = "100A";
    /**
     * Limits are hexadecimal firmware versions parsed with radix 16, so "200A" is 8202 and "100A"
     * is 4106. Firmware below its protocol's limit uses the old OTA process.
     */
    public static final String RAW802_LIMIT_FULL_OTA = "200A";
    /**
     * "300A" parses to 12298.
     */
    public static final String DM_LIMIT_FULL_OTA = "300A";
    /**
     * Used as both source and destination endpoint; the listener ignores frames that do not carry
     * it on both sides.
     */
    public static final int ENDPOINT_DATA = 0xE8;
    @SuppressWarnings("SpellCheckingInspection")
    public static final byte[] PROFILE_DIGI = {(byte) 0xC1, (byte) 0x05};
    public static final byte[] CLUSTER_ID = {(byte) 0x00, (byte) 0x19};

    public static final String DEFAULT_RESPONSE_UNKNOWN_ERROR = "Unknown Error";

    XBeeDevice localDevice;
    private XBeeDevice remoteDevice;
    /**
     * Monitor shared by the packet listener thread and sendAndAwaitStatus; the two flags below are
     * set by the listener and read after the wait.
     */
    Object lock = new Object();
    boolean transmitStatusReceived = false;
    boolean responseReceived = false;
    private int timeout;
    private int savedBaudrate;
    private boolean baudrateChanged = false;
    private boolean isOldProcess = false;
    private boolean targetBelowLimit = false;
    private String savedBDValue;
    private String savedAOValue;
    private String savedRRValue;
    private String savedMYValue;
    private String targetFirmwareVersion;

    private OTAFile otaFile;
    private String errorMessage = null;
    private IOperationProgressListener progressListener;
    /**
     * Updated from each parsed Image Block Request; startOTAProcess resets it to 0.
     */
    int nextImageSequenceNumber;

    /**
     * -1 means not yet set. The first sendBlock adopts the caller's size, and a size reduced after
     * PAYLOAD_TOO_LARGE is kept for every later block.
     */
    private int currentBlockSize = -1;

    private XBeePacketReceiveListener packetReceiveListener = new OtaPacketListener(this);

    private class OtaPacketListener implements XBeePacketReceiveListener {

        private final XBee3OTAManager otaManager;

        public OtaPacketListener(XBee3OTAManager otaManager) {
            this.otaManager = otaManager;
        }

        @Override
        public void packetReceived(XBeePacket xbeePacket) {
            // A transmit status of any frame and any delivery result only sets the flag; it does
            // not wake the waiter.
            if (xbeePacket instanceof TransmitStatusPacket) {
                otaManager.transmitStatusReceived = true;
                return;
            }
            if (!(xbeePacket instanceof ExplicitRxIndicatorPacket)) {
                return;
            }
            ExplicitRxIndicatorPacket explicitPacket = (ExplicitRxIndicatorPacket) xbeePacket;
            // Frames from other addresses, or with either endpoint different from ENDPOINT_DATA,
            // are dropped.
            if (!(explicitPacket.getSourceAddress64().equals(otaManager.remoteDevice.get64bitAddress())
                    && explicitPacket.getSourceEndpoint() == XBee3OTAManager.ENDPOINT_DATA
                    && explicitPacket.getDestinationEndpoint() == XBee3OTAManager.ENDPOINT_DATA)) {
                return;
            }
            // Each check parses the payload, so the order decides which branch a payload matching
            // several formats takes.
            if (isDefaultResponsePacket(explicitPacket)) {
                try {
                    DefaultResponsePacket packet = DefaultResponsePacket.parse(explicitPacket.getReceivedData());
                    // Only a successful Default Response to command id 0x00 counts; any other one
                    // is ignored and the waiter keeps waiting.
                    if (packet.getCommandId() == 0x00 && packet.getStatus() == OtaStatus.SUCCESS.getValue()) {
                        otaManager.responseReceived = true;
                        otaManager.notifyLockResponse();
                    }
                } catch (ParsingException ignore) {
                }
            } else if (isBlockRequestPacket(explicitPacket)) {
                try {
                    // The catch only guards this second parse; the waiter is woken even if it
                    // fails, keeping the previous sequence number.
                    otaManager.nextImageSequenceNumber = ImageBlockRequest.parse(explicitPacket.getReceivedData()).getSequenceNumber();
                } catch (ParsingException ignore) {
                }
                // A block request also sets responseReceived, so it ends the wait in
                // sendAndAwaitStatus like a reply.
                otaManager.notifyLockResponse();
            } else if (isUpgradeEndRequestPacket(explicitPacket)) {
                otaManager.notifyLockResponse();
            }
        }
    }

    /**
     * The flag is set under the monitor before notify. notify wakes one thread already waiting; a
     * call made before the wait starts is not remembered, but the flag stays set.
     */
    void notifyLockResponse() {
        synchronized (lock) {
            responseReceived = true;
            lock.notify();
        }
    }

    /**
     * Sets whether a transmit status was received for the frame sent last.
     *
     * @param received {@code true} if the transmit status was received.
     */
    void setTransmitStatusReceived(boolean received) {
        transmitStatusReceived = received;
    }

    /**
     * Creates a new instance of the XBee3OTAManager class.
     *
     * @param localDevice            The local XBee device.
     * @param remoteDevice           The remote XBee device.
     * @param targetFirmwareVersion  The target firmware version (hexadecimal), or {@code null}.
     * @param otaFilePath            The path of the OTA file.
     * @param timeout                The timeout for the operations.
     * @param progressListener       The listener for operation progress events.
     */
    public XBee3OTAManager(XBeeDevice localDevice, XBeeDevice remoteDevice, String targetFirmwareVersion,
                           String otaFilePath, int timeout, IOperationProgressListener progressListener) {
        this.localDevice = localDevice;
        this.remoteDevice = remoteDevice;
        this.targetFirmwareVersion = targetFirmwareVersion;
        this.otaFile = new OTAFile(otaFilePath);
        this.timeout = timeout;
        this.progressListener = progressListener;
    }

    /**
     * Parses and verifies the OTA file provided by file path in the constructor.
     * <p>
     * Checks real version of the OTA file to compute remaining parameters of the class.
     * </p>
     *
     * @return {@code true} if the OTA file was correctly parsed and verified, {@code false} otherwise.
     */
    public boolean verifyOTAFile() {
        errorMessage = null;

        // Both version values are hexadecimal strings; parseInt throws NumberFormatException on a
        // null or non-hex value.
        isOldProcess = isOldOTAProcess(Integer.parseInt(remoteDevice.getFirmwareVersion(), 16),
                remoteDevice.getHardwareVersion().getValue());

        // Without a target version, targetBelowLimit keeps its previous value, false on a new
        // instance. For protocols without a limit, the -1 limit makes it false.
        if (targetFirmwareVersion != null) {
            targetBelowLimit = Integer.parseInt(targetFirmwareVersion, 16) < getLimitOTAFwVersion(remoteDevice.getXBeeProtocol());
        }
        try {
            // The parse mode depends on whether the target is below the protocol limit.
            otaFile.parse(targetBelowLimit);
            return true;
        } catch (ParsingException e) {
            errorMessage = "OTA file verification error: " + e.getMessage();
            return false;
        }
    }

    public boolean saveAOFromLocal() {
        errorMessage = null;

        try {
            savedAOValue = XBeeConfiguration.readParameter(localDevice, "AO", progressListener);
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    /**
     * Skipped when AO was never saved, so AO is changed only if it can be put back. errorMessage
     * is not cleared on this path.
     */
    public boolean setAOParameter() {
        if (this.savedAOValue == null) {
            return true;
        }
        errorMessage = null;
        ATCommandStatus status;
        try {
            // Set lowest AO (1)
            status = XBeeConfiguration.setParameter(localDevice, "AO", "1", progressListener);
            if (status != ATCommandStatus.OK) {
                errorMessage = status.getDescription();
                return false;
            }
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    public boolean restoreAOParameter() {
        if (this.savedAOValue == null) {
            return true;
        }
        errorMessage = null;
        ATCommandStatus status;
        try {
            // Set AO to saved value
            status = XBeeConfiguration.setParameter(localDevice, "AO", this.savedAOValue, progressListener);
            if (status != ATCommandStatus.OK) {
                errorMessage = status.getDescription();
                return false;
            }
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Saves the local BD value and the baud rate of the local serial port.
     */
    public boolean saveBDFromLocal() {
        // savedBaudrate is recorded only for serial interfaces; restoreBDParameter applies it only
        // to those.
        errorMessage = null;
        try {
            savedBDValue = XBeeConfiguration.readParameter(localDevice, "BD", progressListener);
            if (localDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
                savedBaudrate = ((AbstractXBeeSerialPort) localDevice.getXBeeInterface()).getPortParameters().baudrate;
            }
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    public boolean setBDParameter() {
        // Cleared first so restoreBDParameter acts only after this call changed BD.
        baudrateChanged = false;
        ATCommandStatus status;
        errorMessage = null;

        // Non-serial interfaces have no host port rate to match, so nothing is changed.
        if (!(localDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort)) {
            return true;
        }

        int localBaudrate = ((AbstractXBeeSerialPort) localDevice.getXBeeInterface())
                .getPortParameters().baudrate;

        // Only rates below 230400 are raised; faster ports are left alone. BD is written as the
        // hex form of the BaudRate index.
        if (localBaudrate < BaudRate.BD_230400.getBaudRate()) {
            // Set before the write, so restoreBDParameter rewrites the saved BD even if this step
            // then fails.
            baudrateChanged = true;
            BaudRate desiredBR = BaudRate.BD_230400;
            try {
                status = XBeeConfiguration.setParameter(localDevice, "BD",
                        Integer.toHexString(desiredBR.getIndex()), progressListener);

                // Falls back to 115200 when the module rejects 230400.
                if (status != ATCommandStatus.OK) {
                    // Try with 115200 also
                    desiredBR = BaudRate.BD_115200;
                    status = XBeeConfiguration.setParameter(localDevice, "BD",
                            Integer.toHexString(desiredBR.getIndex()), progressListener);

                    if (status != ATCommandStatus.OK) {
                        errorMessage = status.getDescription();
                        return false;
                    }
                }

                // If baud rate correctly set, change local port baudrate
                AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) localDevice.getXBeeInterface();
                XBeeSerialPortParameters serialPortParameters = serialPort.getPortParameters();
                serialPortParameters.baudrate = desiredBR.getBaudRate();
                // The host port follows only after the module accepted BD; switching it first
                // would leave the two ends at different rates.
                serialPort.setPortParameters(serialPortParameters);
            } catch (XBeeException e) {
                errorMessage = e.getMessage();
                return false;
            }
        }

        return true;
    }

    /**
     * Saves the local RR value.
     */
    public boolean saveRRFromLocal() {
        errorMessage = null;

        try {
            savedRRValue = XBeeConfiguration.readParameter(localDevice, "RR", progressListener);
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    public boolean setRRParameter() {
        errorMessage = null;
        ATCommandStatus status;
        try {
            // Set RR to 6
            status = XBeeConfiguration.setParameter(localDevice, "RR", "6", progressListener);
            if (status != ATCommandStatus.OK) {
                errorMessage = status.getDescription();
                return false;
            }
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    public boolean restoreRRParameter() {

        errorMessage = null;
        ATCommandStatus status;
        try {
            // Set RR to saved value
            status = XBeeConfiguration.setParameter(localDevice, "RR", this.savedRRValue, progressListener);
            if (status != ATCommandStatus.OK) {
                errorMessage = status.getDescription();
                return false;
            }
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    public boolean saveMYFromLocal() {
        errorMessage = null;

        try {
            savedMYValue = XBeeConfiguration.readParameter(localDevice, "MY", progressListener);
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }
        return true;
    }

    public boolean setMYParameter() {
        errorMessage = null;
        ATCommandStatus status;
        try {
            // Set MY to 0xFFFF
            status = XBeeConfiguration.setParameter(localDevice, "MY", "0xFFFF", progressListener);
            if (status != ATCommandStatus.OK) {
                errorMessage = status.getDescription();
                return false;
            }
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    public boolean restoreMYParameter() {
        errorMessage = null;
        ATCommandStatus status;
        try {
            // Set MY to saved value
            status = XBeeConfiguration.setParameter(localDevice, "MY", this.savedMYValue, progressListener);
            if (status != ATCommandStatus.OK) {
                errorMessage = status.getDescription();
                return false;
            }
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    public boolean restoreBDParameter() {
        ATCommandStatus status;
        errorMessage = null;
        if (!baudrateChanged) {
            return true;
        }

        // Restore local baudrate
        try {
            // The module's BD is restored before the host port, the reverse of the order in
            // setBDParameter.
            status = XBeeConfiguration.setParameter(localDevice, "BD", savedBDValue, progressListener);
            if (status != ATCommandStatus.OK) {
                errorMessage = status.getDescription();
                return false;
            }

            if (localDevice.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
                AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort) localDevice.getXBeeInterface();
                XBeeSerialPortParameters serialPortParameters = serialPort.getPortParameters();
                serialPortParameters.baudrate = savedBaudrate;
                serialPort.setPortParameters(serialPortParameters);
            }
        } catch (XBeeException e) {
            errorMessage = e.getMessage();
            return false;
        }

        return true;
    }

    /**
     * Classification by trial parse: a ParsingException means the payload is not of this type.
     */
    public boolean isBlockRequestPacket(ExplicitRxIndicatorPacket packet) {
        try {
            ImageBlockRequest.parse(packet.getReceivedData());
            return true;
        } catch (ParsingException e) {
            return false;
        }
    }

    public boolean isUpgradeEndRequestPacket(ExplicitRxIndicatorPacket packet) {
        try {
            UpgradeEndRequest.parse(packet.getReceivedData());

            return true;
        } catch (ParsingException e) {
            return false;
        }
    }

    public boolean isDefaultResponsePacket(ExplicitRxIndicatorPacket packet) {
        try {
            DefaultResponsePacket.parse(packet.getReceivedData());
            return true;
        } catch (ParsingException e) {
            return false;
        }
    }

    // Builds an explicit addressing packet to the remote device with the given data
    private ExplicitAddressingPacket buildExplicitPacket(byte[] data) {
        // Each frame gets a new frame ID from the local device; both endpoints are ENDPOINT_DATA.
        return new ExplicitAddressingPacket(localDevice.getNextFrameID(), remoteDevice.get64bitAddress(),
                remoteDevice.get16bitAddress(), ENDPOINT_DATA, ENDPOINT_DATA, CLUSTER_ID, PROFILE_DIGI,
                0, 0x40, data);
    }

    // Send OTA start work packet. Returns true if init successful.

    /**
     * Starts the XBee OTA update process to the XBee PRO defined in the manager.
     * This method must be called before starting to send file blocks to the XBee PRO.
     * <p>
     * This communicates with the XBee PRO to ask if he is interested in downloading the firmware.
     * </p>
     *
     * @return {@code true} if the processes was successfully initiated, {@code false} otherwise.
     */
    public boolean startOTAProcess() {
        String returnedError;
        errorMessage = null;
        // Reset before the notify so a sequence number from an earlier run is not reused.
        nextImageSequenceNumber = 0x00;

        // Send first Image Notify packet to start the firmware update process
        ImageNotify imgNotify = new ImageNotify(1, 3, 100, otaFile.getManufacturerCode(),
                otaFile.getImageType(), otaFile.getFileVersion());

        // Build packet
        ExplicitAddressingPacket initPacket = buildExplicitPacket(imgNotify.toBytes());

        // Send packet and wait for 'Query Next Image Response'.
        returnedError = sendAndAwaitStatus(initPacket, timeout);
        if (returnedError != null) {
            errorMessage = "Could not send 'Image Notify' packet > " + returnedError;
            return false;
        }
        return true;
    }

    /**
     * Sends the given query next image response (init/continuation packet) to the XBee PRO.
     *
     * @param offset The offset of the response packet.
     * @return {@code true} if the response was successfully sent, {@code false} otherwise.
     */
    public boolean sendQueryNextImgResponse(int offset) {
        errorMessage = null;
        // Build query next img response
        int imageSize = otaFile.getImageSize(remoteDevice);
        QueryNextImageResponse resp = new QueryNextImageResponse(offset, OtaStatus.SUCCESS.getValue(),
                otaFile.getManufacturerCode(), otaFile.getImageType(), otaFile.getFileVersion(),
                imageSize);

        ExplicitAddressingPacket packet = buildExplicitPacket(resp.toBytes());
        // Up to three attempts. A non-success status waits 1 s and retries, even after the last
        // attempt. An exception ends the method at once without retrying.
        int retry = 3;
        boolean gotStatus = false;
        // Send packet and wait for transmit status.
        while (!gotStatus && retry > 0) {
            try {
                XBeePacket answer = localDevice.sendXBeePacket(packet, timeout);
                if (answer instanceof TransmitStatusPacket && ((TransmitStatusPacket) answer).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS) {
                    gotStatus = true;
                }
            } catch (InvalidModeException | XBeeException e) {
                errorMessage = "Could not send 'Query Next Image Response' packet. > " + e.getMessage();
                return false;
            }
            retry--;
            if (!gotStatus)
                sleep(1000);
        }

        if (!gotStatus) {
            errorMessage = "Could not send 'Query Next Image Response' packet.";
            return false;
        }

        return true;
    }

    // Send initial packet and await a status or timeout
    private String sendAndAwaitStatus(ExplicitAddressingPacket initPacket, int timeout) {

        // Reset and Add listener to query next img response packet
        transmitStatusReceived = false;
        // Both flags are cleared before the listener is added and the frame is sent, so results of
        // an earlier exchange do not count.
        responseReceived = false;
        String returnedError = null;
        // Registered before sending so a fast reply is seen. A reply whose notify comes before the
        // wait starts has already set the flag, so the wait is skipped.
        localDevice.addPacketReceiveListener(packetReceiveListener);
        try {
            localDevice.sendXBeePacketAsync(initPacket);
            // Wait for 'Query Next Image Response' packet responseReceived.
            synchronized (lock) {
                try {
                    // Waits up to the longer of both timeouts; for example, 2000 against a default
                    // of 4000 waits 4000. An interrupt ends the wait early and is swallowed.
                    long end = System.currentTimeMillis() + Math.max(timeout, remoteDevice.getDefaultTimeout());
                    while (!responseReceived && System.currentTimeMillis() < end)
                        lock.wait(Math.max(1, end - System.currentTimeMillis()));
                } catch (InterruptedException ignore) {
                }
            }
            // Missing transmit status is reported before a missing reply, so the message shows
            // which stage failed.
            if (!transmitStatusReceived)
                returnedError = "Transmit status was not received.";
            else if (!responseReceived)
                returnedError = "Timeout waiting for 'Query Next Image Response'.";
        } catch (InvalidModeException e) {
            returnedError = e.getMessage();
        } catch (XBeeException e) {
            returnedError = e.getMessage();
        } finally {
            // Removed on every path so the listener never stays registered between exchanges.
            localDevice.removePacketReceiveListener(packetReceiveListener);
        }

        return returnedError;
    }

    /**
     * Sends the given firmware block to the XBee PRO.
     *
     * @param imageSequenceNumber The image sequence number.
     * @param fileOffset          The offset of the block within the firmware file.
     * @param blockSize           The block size to attempt to send the block.
     * @return {@code true} if the block was successfully sent, {@code false} otherwise.
     */
    public synchronized boolean sendBlock(int imageSequenceNumber, int fileOffset, int blockSize) {
        // Block content depends on isOldProcess, so verifyOTAFile must have run first. The method
        // is synchronized on the manager, not on lock.
        errorMessage = null;

        // Initialize the block size on the first call
        if (currentBlockSize == -1) {
            currentBlockSize = blockSize;
        }

        boolean gotStatus = false;
        int retry = 3;

        // Sizes of 1 byte are never tried. If shrinking reaches 1 without success, the block
        // fails.
        while (!gotStatus && retry > 0 && currentBlockSize > 1) {
            // Example: a first call with 64 that meets PAYLOAD_TOO_LARGE twice leaves 62, and a
            // later call with 64 sends 62 bytes.
            int reqBlockSize = Math.min(blockSize, currentBlockSize);

            // Build image block response with the required data
            byte[] contentToSend = otaFile.getBlock(fileOffset, reqBlockSize, isOldProcess);
            ImageBlockResponse resp = new ImageBlockResponse(imageSequenceNumber, OtaStatus.SUCCESS.getValue(),
                    otaFile.getManufacturerCode(), otaFile.getImageType(), otaFile.getFileVersion(),
                    fileOffset, contentToSend);

            ExplicitAddressingPacket packet = buildExplicitPacket(resp.toBytes());

            // Send packet and wait for transmit status.
            try {
                XBeePacket answer = localDevice.sendXBeePacket(packet, timeout);
                if (answer instanceof TransmitStatusPacket) {
                    XBeeTransmitStatus status = ((TransmitStatusPacket) answer).getDeliveryStatus();
                    if (status == XBeeTransmitStatus.SUCCESS) {
                        gotStatus = true;
                    } else if (status == XBeeTransmitStatus.PAYLOAD_TOO_LARGE) {
                        // Shrinking by one byte does not use up a retry, so these attempts are
                        // bounded by the size, not by the three retries.
                        currentBlockSize--;
                    } else retry--;
                } else {
                    retry--;
                }
            } catch (InvalidModeException | XBeeException e) {
                // An exception aborts at once, without using the remaining retries.
                errorMessage = "Could not send firmware block with offset '" + fileOffset + "'. > " + e.getMessage();
                return false;
            }

        }

        if (!gotStatus) {
            errorMessage = "Could not send firmware block with offset '" + fileOffset + "'. > ";
            return false;
        }

        return true;
    }

    /**
     * Finishes the XBee PRO OTA process by sending an update end response.
     *
     * @param sequenceNumber The sequence number of the response.
     * @return {@code true} if the process was successfully finished, {@code false} otherwise.
     */
    public boolean finishOTAProcess(int sequenceNumber) {
        errorMessage = null;
        // Seconds since 2000-01-01 00:00:00 UTC
        int currTime = (int) ((System.currentTimeMillis() / 1000) - 946684800);
        // 946684800 is the Unix time of 2000-01-01 00:00 UTC; a Unix time of 946684860 gives 60.
        // The same value fills both time fields.
        UpgradeEndResponse upgradeEndResponse = new UpgradeEndResponse(sequenceNumber, otaFile.getManufacturerCode(),
                otaFile.getImageType(), otaFile.getFileVersion(), currTime, currTime);

        // Build packet
        ExplicitAddressingPacket finishPacket = buildExplicitPacket(upgradeEndResponse.toBytes());

        // Send packet and wait for transmit status.
        int retry = 3;
        boolean gotStatus = false;
        String lastError = null;
        // Up to three attempts with a 1 s pause after each one, even a successful one. Unlike the
        // other senders, exceptions are retried, and the last message is kept.
        while (!gotStatus && retry > 0) {
            try {
                XBeePacket answer = localDevice.sendXBeePacket(finishPacket, timeout);
                gotStatus = answer instanceof TransmitStatusPacket
                        && ((TransmitStatusPacket) answer).getDeliveryStatus() == XBeeTransmitStatus.SUCCESS;
                // && binds tighter than ||, so two separate cases count as delivered. DigiMesh or
                // DigiPoint with NO_ACK and firmware up to 0x3004 (12292). Zigbee with
                // ADDRESS_NOT_FOUND and firmware up to 0x1009 (4105).
                if (!gotStatus && ((remoteDevice.getXBeeProtocol() == XBeeProtocol.DIGI_MESH
                        || remoteDevice.getXBeeProtocol() == XBeeProtocol.DIGI_POINT) &&
                        (answer instanceof TransmitStatusPacket
                                && ((TransmitStatusPacket) answer).getDeliveryStatus() == XBeeTransmitStatus.NO_ACK))
                        && ParsingUtils.hexStringToInt(remoteDevice.getFirmwareVersion()) <= ParsingUtils.hexStringToInt("3004")
                        || remoteDevice.getXBeeProtocol() == XBeeProtocol.ZIGBEE && (
                        (answer instanceof TransmitStatusPacket
                                && ((TransmitStatusPacket) answer).getDeliveryStatus() == XBeeTransmitStatus.ADDRESS_NOT_FOUND)
                                && ParsingUtils.hexStringToInt(remoteDevice.getFirmwareVersion()) <= ParsingUtils.hexStringToInt("1009")
                )) {
                    // These statuses count as delivered for these protocols and firmware versions
                    gotStatus = true;
                    // Leaves at once, skipping the decrement and the 1 s pause.
                    break;
                }
            } catch (InvalidModeException | XBeeException e) {
                lastError = e.getMessage();
            }
            retry--;
            sleep(1000);
        }
        if (!gotStatus) {
            // The exception text is added only if an attempt threw.
            errorMessage = lastError == null ? "Could not send 'Upgrade End Response'."
                    : "Could not send 'Upgrade End Response'. > " + lastError;
            return false;
        }

        return true;
    }

    /**
     * Returns the path of the currently selected OTA file.
     *
     * @return The selected OTA file path (in String format). {@code  null} if the file is not set yet.
     */
    public String getOTAFilePath() {
        if (otaFile.getFile() == null)
            return null;
        return otaFile.getFile().getPath();
    }

    /**
     * Sets the given path as the OTA file to use in the current OTA update operation.
     *
     * @param path The path of the OTA file to use.
     */
    public void setOTAFilePath(String path) {
        // The new OTAFile is unparsed, so verifyOTAFile must run again before blocks are sent.
        otaFile = new OTAFile(path);
    }

    /**
     * Returns the parsed {@code OTAFile} loaded to this {@code XBee3OTAManager}.
     *
     * @return The parsed OTA file.
     */
    public OTAFile getOTAFile() {
        return otaFile;
    }

    /**
     * Returns the current block size to send to the remote device.
     *
     * @return The current block size to send to the remote device.
     */
    public int getCurrentBlockSize() {
        return currentBlockSize;
    }

    /**
     * Returns the latest error message generated by the manager.
     *
     * @return The latest error message. {@code  null} if there is no error message.
     */
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Read the bootloader version from the end device
     *
     * @return bootloader version
     */
    public int[] getRemoteBootloaderVersion() {
        // Holds three version fields; the method returns null when neither VH nor the device's
        // stored version gives one.
        int[] bootloaderVH = new int[3];

        errorMessage = null;
        try {
            ATCommandResponse resp = XBeeConfiguration.sendATCommand(remoteDevice,
                    new ATCommand("VH"), progressListener);
            if (resp == null || resp.getResponseStatus() != ATCommandStatus.OK || resp.getResponse() == null) {
                bootloaderVH = null;
            } else {
                // Example: 2 bytes 01 23 give {1, 2, 3}, one nibble each from the low nibble
                // onward. 3 bytes 01 02 03 give {1, 2, 3}. 4 bytes 00 01 02 03 also give {1, 2,
                // 3}, skipping the first byte.
                if (resp.getResponse().length == 2) {
                    // use 4 bits for each value
                    bootloaderVH[0] = resp.getResponse()[0] & 0x0F;
                    bootloaderVH[1] = (resp.getResponse()[1] & 0xFF) >> 4;
                    bootloaderVH[2] = resp.getResponse()[1] & 0x0F;
                } else if (resp.getResponse().length == 3) {
                    // use 1 byte for each value
                    bootloaderVH[0] = (resp.getResponse()[0] & 0xFF);
                    bootloaderVH[1] = (resp.getResponse()[1] & 0xFF);
                    bootloaderVH[2] = (resp.getResponse()[2] & 0xFF);
                } else if (resp.getResponse().length == 4) {
                    // use 1 byte for each value, skipping the first byte
                    bootloaderVH[0] = (resp.getResponse()[1] & 0xFF);
                    bootloaderVH[1] = (resp.getResponse()[2] & 0xFF);
                    bootloaderVH[2] = (resp.getResponse()[3] & 0xFF);
                } else {
                    bootloaderVH = null;
                }
            }
        } catch (XBeeException e) {
            bootloaderVH = null;
            errorMessage = e.getMessage();
        }

        // Falls back to the stored version when VH gives nothing usable. errorMessage stays set
        // even when the fallback succeeds.
        if (bootloaderVH == null && remoteDevice.getBootloaderVersion() != null) {
            bootloaderVH = remoteDevice.getBootloaderVersion();
        }

        return bootloaderVH;
    }

    public int getNextImageSequenceNumber() {
        return nextImageSequenceNumber;
    }


    // Sleep for milliseconds
    public void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignore) {
        }
    }

    /**
     * True only for XBee3 hardware whose firmware is below its protocol limit. Example on Zigbee:
     * 0x1009 (4105) is old, 0x100A is not.
     */
    public static boolean isOldOTAProcess(int firmwareVersion, int hardwareVersion) {

        if (XBeeAddon.isXBee3Device(hardwareVersion)) {
            HardwareVersion hwVersion = HardwareVersion.get(hardwareVersion);
            // toHexString gives lowercase digits without leading zeros.
            XBeeProtocol protocol = XBeeProtocol.determineProtocol(hwVersion, Integer.toHexString(firmwareVersion));

            if (firmwareVersion < getLimitOTAFwVersion(protocol)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns -1 for protocols without a limit, so every version counts as at or above it.
     */
    public static int getLimitOTAFwVersion(XBeeProtocol protocol) {
        // A null protocol makes this switch throw NullPointerException.
        switch (protocol) {
            case ZIGBEE:
                return Integer.parseInt(ZB_LIMIT_FULL_OTA, 16);
            case RAW_802_15_4:
                return Integer.parseInt(RAW802_LIMIT_FULL_OTA, 16);
            case DIGI_MESH:
                return Integer.parseInt(DM_LIMIT_FULL_OTA, 16);
        }
        return -1;
    }
}
