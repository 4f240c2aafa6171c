package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandResponse;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.models.XBeeRegion;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.firmware.models.XBee3BootloaderType;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.utils.ParsingUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.exceptions.FirmwareUpdateException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.MemPage;
import com.pelviza.xctung.xbee.models.serial.BaudRate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;
import com.pelviza.xctung.xbee.models.CellularModemFirmwareUpdater;
import com.pelviza.xctung.xbee.models.FirmwareImage;
import com.pelviza.xctung.xbee.models.ModemUpdateMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Drives a local firmware update through the module's bootloader over a serial port, with an
 * optional bootloader update and, for Cellular modules, a modem update. Each failing step reports
 * through throwError, disconnects and returns false.
 */
@SuppressWarnings("restriction")
public class FirmwareUpdater extends AbstractFirmwareUpdater {

    /* Constants. */
    public static final int PROTOCOL_VERSION_0 = 0;
    public static final int PROTOCOL_VERSION_1 = 1;

    // The pattern of the generic bootloader banner 
    private static final String BOOTLOADER_VERSION_PATTERN = "^.*Gecko Bootloader v([0-9a-fA-F]{1,3}\\.[0-9a-fA-F]{1,3}\\."
            + "[0-9a-fA-F]{1,3})-?" + XBee3BootloaderType.getOrExpression() + "? ?(?:\\(([0-9a-fA-F]{4})-([0-9a-fA-F]{2})-?" //$NON-NLS-1$
            + "([0-9a-fA-F]{4})?.*\\))?.*$"; //$NON-NLS-1$

    /**
     * Rates tried, in this order, when detecting the device for the modem update.
     */
    private static final int[] BAUD_RATES = {
            BaudRate.BD_9600.getValue(),
            BaudRate.BD_115200.getValue(),
            BaudRate.BD_921600.getValue(),
            BaudRate.BD_460800.getValue() };
    private static final int[] DATA_BITS_OPTIONS = { DataBits.DATA_8.getValue() };
    private static final int[] PARITY_OPTIONS = { Parity.NONE.getValue() };
    private static final int[] STOP_BITS_OPTIONS = { StopBits.SB_1.getValue() };
    private static final int[] FLOW_CONTROL_OPTIONS = { FlowControl.NONE.getValue() };

    /**
     * Sent with %P to modules other than Xtend.
     */
    private static final byte[] PROGRAMMING_KEY = new byte[] { 0x54, 0x41 };

    public static final int EHX2_BOOT_VERSION = 0;
    /**
     * getFWBinaryFile and getFWFile compare against 1000 directly rather than against this
     * constant.
     */
    public static final int EBIN_BOOT_VERSION = 1001;

    /* Variables. */
    private String portName;
    private AbstractXBeeSerialPort serialPort;
    private XBeeFirmware firmware;
    private XBeeDevice device;
    /**
     * Holds "0xNN" as read from the bootloader; "0x19" marks the Ember bootloader.
     */
    private String hardwareVersion = ""; //$NON-NLS-1$
    private IPreferencesListener preferencesListener = null;
    private int bootloaderVersion = 0;
    /**
     * Read with 'L'. 0 selects transfer mode 1 and any other value mode 2.
     */
    private int bootloaderProtocolVersion = PROTOCOL_VERSION_0;
    /**
     * Set by checkCompatibilityNumber from the bootloader's 'V' reply.
     */
    private int compatibilityNumber = 0;
    private boolean modemUpdateRequired = false;
    private boolean bootloaderUpdateRequired = false;
    /**
     * True when the modem was flashed before the radio firmware.
     */
    private boolean modemUpdated = false;
    private boolean stopped = false;
    private boolean autoDownload = true;
    private boolean cellularFirmware = false;
    private CellularModemFirmwareUpdater cellularModemUpdater;
    private XBeeSerialPortParameters originalPortParameters;
    private XBeeMode originalMode = null;
    private String originalBaudRate = null;
    /**
     * null when PS was not changed; true when it was turned off and must be set back to 1.
     */
    private Boolean restorePsSetting = null;
    private String modemVersionName;
    /**
     * Whether the modem update is forced regardless of the versions.
     */
    private boolean forceModemVersion = false;

    /**
     * Constructor.
     * 
     * @param device The XBee device to program.
     * @param portName The name of the port connected to the XBee device.
     * @param firmware The firmware to be updated to the XBee device.
     * @param listener The operation progress listener.
     */
    public FirmwareUpdater(XBeeDevice device, String portName, XBeeFirmware firmware, 
            IOperationProgressListener listener) {
        this(device, portName, firmware, listener, true);
    }

    /**
     * Constructor.
     * 
     * @param device The XBee device to program.
     * @param portName The name of the port connected to the XBee device.
     * @param firmware The firmware to be updated to the XBee device.
     * @param listener The operation progress listener.
     * @param autoDownload Automatically download the cellular firmware if it is not available.
     */
    public FirmwareUpdater(XBeeDevice device, String portName, XBeeFirmware firmware, 
            IOperationProgressListener listener, boolean autoDownload) {
        super(listener);
        this.device = device;
        this.portName = portName;
        this.firmware = firmware;
        this.autoDownload = autoDownload;
        preferencesListener = XBeeAddon.getPreferencesListener();
        cellularFirmware = XBeeAddon.isCellularFirmware(firmware);
    }

    /**
     * Starts the firmware update for the local module without forcing the modem update.
     *
     * @param skipChecks {@code true} to skip hardware version, compatibility number and region compatibility checks, 
     *                               {@code false} otherwise.
     * @return {@code true} if the update finished successfully, {@code false} otherwise.
     */
    public boolean updateLocalFirmware(boolean skipChecks) {
        return updateLocalFirmware(skipChecks, false);
    }

    /**
     * Starts the firmware update for the local module.
     *
     * <p>This is a blocking method.</p>
     *
     * @param skipChecks {@code true} to skip hardware version, compatibility number and region compatibility checks, 
     *                               {@code false} otherwise.
     * @param forceModemVersion {@code true} to force the modem upgrade even if the versions match, {@code false} to perform
     *                                      the validation.
     * @return {@code true} if the update finished successfully, {@code false} otherwise.
     */
    public boolean updateLocalFirmware(boolean skipChecks, boolean forceModemVersion) {
        // Only stopped and modemUpdateRequired are reset per call. Other flags keep their values
        // from an earlier call on the same object.
        boolean updateSuccess;
        stopped = false;
        modemUpdateRequired = false;
        this.forceModemVersion = forceModemVersion;

        beginMonitorTask("Updating XBee radio firmware...", -1, false); //$NON-NLS-1$
        // Without a device object, the module is expected to be in its bootloader on portName.
        if (device == null) {
            // Without a device, look for an active bootloader or try to recover the module into it.
            if (!isBootloaderActive(false)) {
                // A non-null serialPort means the port opened but no bootloader answered, so
                // recovery is attempted. A null one means the port could not be opened.
                if (serialPort != null) {
                    // Try to recover into a bootloader.
                    throwError("There is not an active bootloader in the module.", true, false); //$NON-NLS-1$
                    if (isStopped()) {
                        disconnectDevice();
                        return false;
                    }
                    if (!recoverIntoBootloader(false)) {
                        if (XBeeAddon.isHeadless())
                            addLogText("- Entering bootloader... ");//$NON-NLS-1$
                        throwError("There is not an active bootloader in the module.", false); //$NON-NLS-1$
                        disconnectDevice();
                        return false;
                    }
                    if (XBeeAddon.isHeadless())
                        addLogText("- Entering bootloader... ");//$NON-NLS-1$
                    addLogLine("[OK]"); //$NON-NLS-1$
                } else {
                    return false;
                }
            }

            // The firmware's hardware version is hex text with or without "0x", so "0x0A" gives
            // 10. With no device to ask, the listed Cellular versions are marked for a modem
            // update whenever the firmware names a modem version.
            HardwareVersionEnum firmwareHardwareVersion = HardwareVersionEnum.get(Integer.parseInt(
                    firmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16));//$NON-NLS-1$ //$NON-NLS-2$
            if (    firmware.getModemVersion() != null &&
                    (
                    firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_CAT1_LTE_VERIZON
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_ATT
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_ATT
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_LTE_VERIZON
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT1_NA
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL
                    || firmwareHardwareVersion == HardwareVersionEnum.CELLULAR_3_CAT4_NA)
                    ) {
                modemUpdateRequired = true;
            }
            // Restarts the monitor task after the recovery sub-tasks.
            beginMonitorTask("Updating XBee radio firmware...", -1, false); //$NON-NLS-1$
        } else if (!useRadioSerialPort()) {
            return false;
        }

        if (isStopped()) {
            disconnectDevice();
            return false;
        }

        /** Check gbl exists **/
        updateSuccess = true;
        String firmwarePath = firmware.getBinaryFilePath();	
        String gblPath = firmwarePath + ".gbl";//$NON-NLS-1$
        String ehx2Path = firmwarePath + ".ehx2";//$NON-NLS-1$
        String ebinPath = firmwarePath + ".ebin";//$NON-NLS-1$
        File gblFile = new File(gblPath);
        File ehx2File = new File(ehx2Path);
        File ebinFile = new File(ebinPath);
        // At least one of the three file forms must exist, and each one present must be at least
        // 1024 bytes.
        if (!gblFile.exists() && !ehx2File.exists() && !ebinFile.exists()) {
            String messages = "File '%%FILE%%' does not exist.";//$NON-NLS-1$
            messages = messages.replace("%%FILE%%", gblFile.getName() + "', '" + ehx2File.getName() + "' or '" + ebinFile.getName());//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            throwError(messages, false);
            updateSuccess = false;
        } else if (gblFile.exists() && gblFile.length() < 1024) {
            String messages = "File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.";//$NON-NLS-1$
            messages = messages.replace("%%FILE%%", gblFile.getName());//$NON-NLS-1$
            throwError(messages, false);
            updateSuccess = false;
        } else if (ehx2File.exists() && ehx2File.length() < 1024) {
            String messages = "File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.";//$NON-NLS-1$
            messages = messages.replace("%%FILE%%", ehx2File.getName());//$NON-NLS-1$
            throwError(messages, false);
            updateSuccess = false;
        } else if (ebinFile.exists() && ebinFile.length() < 1024) {
            String messages = "File '%%FILE%%' appears to be corrupt, its size is too small. Please, contact support.";//$NON-NLS-1$
            messages = messages.replace("%%FILE%%", ebinFile.getName());//$NON-NLS-1$
            throwError(messages, false);
            updateSuccess = false;
        }

        if (!updateSuccess) {
            disconnectDevice();
            return false;
        }

        if (isStopped()) {
            disconnectDevice();
            return false;
        }
        // The answer decides whether updateBootloader flashes and which .gbl file getFWBinaryFile
        // picks.
        bootloaderUpdateRequired = isBootloaderUpdateRequired();
        if (bootloaderUpdateRequired) {
            String message = String.format("The target firmware selected is associated to a different bootloader version than "
                    + "the one running in the device. It is highly recommended to update the bootloader to the one required "
                    + "by the target firmware for a better stability in the module.\n\n%s",
                    "Do you want to update the bootloader?");
            // If the bootloader is the destructive one, the alert needs to say that the device will be erased.
            if (deviceBootloaderVersion != null 
                    && compareBootloaderVersions(deviceBootloaderVersion, DESTRUCTIVE_BOOTLOADER_VERSION) != 1 /* If not greater. */) {
                // The erase warning appears when the device's bootloader is not newer than
                // DESTRUCTIVE_BOOTLOADER_VERSION.
                message = String.format("The target firmware selected is associated to a different bootloader version than "
                        + "the one running in the device. It is highly recommended to update the bootloader to the one required "
                        + "by the target firmware for a better stability in the module.\n\n%s",
                        "Notice that updating the bootloader will erase the configuration of your device. "
                                + "Do you want to update the bootloader?");
            } 
            // The update is skipped only when the user declines it and then confirms the skip;
            // declining the confirmation keeps it.
            if (!XBeeAddon.openQuestion("Bootloader update available", message)) {
                // Confirm that the user really wants to skip the bootloader update.
                if (XBeeAddon.openQuestion("Skip bootloader update?", 
                        String.format("In some cases, the bootloader update is required in order to update the firmware of the "
                        + "module. Skipping this step could result in errors during the firmware update process leaving the "
                        + "module in an inconsistent state.\n\nHowever, after a bootloader upgrade, a downgrade of the "
                        + "bootloader will not be possible. For further information please see Bootloader v%s Release Notes "
                        + "in the Digi website.\n\nAre you sure you want to skip the bootloader update step?\n\n", 
                        firmware.getBootloaderVersion()), true)) {
                    bootloaderUpdateRequired = false;
                }
            }
        }
        
        addLogLine("[OK]");
        
        // Perform the firmware upgrade.
        if (device != null) {
            // The HV check uses AT commands, so it must run before the module is put into
            // programming mode.
            if (!skipChecks && !checkHardwareVersion()) {
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
            if (device.getXBeeProtocol() == XBeeProtocol.CELLULAR) {
                beginMonitorSubTask("Getting cellular modem information.", true);//$NON-NLS-1$
                cellularModemUpdater = new CellularModemFirmwareUpdater(firmware, device, this, listener, forceModemVersion);
                try {
                    // An error while checking counts as update required.
                    modemUpdateRequired = cellularModemUpdater.isUpdateRequired();
                } catch (FirmwareUpdateException e) {
                    modemUpdateRequired = true;
                }
                
                if (modemUpdateRequired) {
                    beginMonitorSubTask("Verifying modem update pre-conditions.", true);//$NON-NLS-1$
                    String modemVersion = cellularModemUpdater.getModemVersionName();
                    boolean compatible = false;
                    String reason = null;
                    if (modemVersion != null && cellularModemUpdater.isModemVersionValid(modemVersion))
                        compatible = true;
                    else if (modemVersion == null)
                        // In some particular cases the modem version won't be available. Then show a message indicating it.
                        reason = "Could not find any modem version to flash.";
                    else 
                        reason = String.format("Modem version '%s' is not compatible with this device due to hardware limitations "
                                + "of the Cellular modem. Please refer to the firmware release notes or contact Digi Technical "
                                + "Support with further questions.", modemVersion);
                       
                    // Check if we have compatible modem versions to flash.
                    if (!compatible) {
                        modemUpdateRequired = false;
                        throwError(reason, false);
                        disconnectDevice();
                        return false;
                    }
                    // Ask about the update method.
                    reason = chooseModemUpdateMethod();
                    // Check if we could find a valid update method.
                    if (reason != null) {
                        modemUpdateRequired = false;
                        throwError(reason, false);
                        disconnectDevice();
                        return false;
                    }
                    
                    addLogLine("[OK]");
                    
                    if (isStopped()) {
                        disconnectDevice();
                        return false;
                    }
                    
                    // Download the modem firmware if necessary.
                    if (!ensureModemFirmwareDownloaded()) {
                        disconnectDevice();
                        return false;
                    }
                    
                    if (isStopped()) {
                        disconnectDevice();
                        return false;
                    }
                    // A downgrade flashes the modem first, after a factory reset, while the radio
                    // still runs its current firmware. Otherwise the modem is flashed after the
                    // radio firmware at the end.
                    modemUpdated = cellularModemUpdater.isDowngrade();
                    if (modemUpdated) {
                        // Perform a factory reset before updating the modem.
                        try {
                            XBeeConfiguration.sendATCommandAsync(device, new ATCommand("FR"), true);//$NON-NLS-1$
                            // There is a 3 s pause after the reset; a failure here is printed but
                            // does not stop the update.
                            Thread.sleep(3000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (!updateModemFirmwareStep()) {
                            disconnectDevice();
                            return false;
                        }
                        if (isStopped()) {
                            disconnectDevice();
                            return false;
                        }
                    }
                }
                beginMonitorTask("Updating XBee radio firmware...", -1, false); //$NON-NLS-1$
            }
            // From here on the module is driven through its bootloader at 38400.
            if (!enterProgrammingMode()) {
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
            if (!configurePortForBootloader()) {
                disconnectDevice();
                return false;
            }
        }
        if (isStopped()) {
            disconnectDevice();
            return false;
        }
        // Reads the HV from the bootloader; this also covers the path without a device object.
        if (!checkHardwareVersionCompatibility(skipChecks)) {
            disconnectDevice();
            return false;
        }
        if (isStopped()) {
            disconnectDevice();
            return false;
        }
        // The bootloader is updated before the compatibility checks and the radio firmware.
        if (!updateBootloader()) {
            disconnectDevice();
            return false;
        }
        if (isStopped()) {
            disconnectDevice();
            return false;
        }
        // If is not ember.
        if (!hardwareVersion.equals("0x19")) {//$NON-NLS-1$
            // For "0x19" none of the following bootloader commands are sent.
            if (!skipChecks && !checkCompatibilityNumber()) {
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
            // Region is checked only for compatibility numbers above 1.
            if (!skipChecks && compatibilityNumber > 1 && !checkRegionCompatibility()){
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
            // Order matters. The version picks the file format, the baud rate and modem init
            // prepare the transfer, and the protocol version picks the transfer mode.
            if (!readBootloaderVersion()) {
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
            if (!upgradeBaudRate()) {
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
            if (!initializeModem()) {
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
            if (!readBootloaderProtocol()) {
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
        }
        // Radio firmware goes first, then the modem, unless a downgrade already flashed the modem.
        if (modemUpdateRequired && !modemUpdated) {
            if (!programRadioFirmware()) {
                disconnectDevice();
                return false;
            }
            if (isStopped()) {
                disconnectDevice();
                return false;
            }
            return updateModemFirmwareStep();
        }
        return programRadioFirmware();
    }

    /**
     * Stops the execution of the firmware update.
     */
    public void stopUpdate() {
        // The flag is checked between steps and before each page, so a page already being sent
        // finishes first; the modem updater is cancelled directly.
        stopped = true;
        if (cellularModemUpdater != null)
            cellularModemUpdater.cancel();
    }

    /**
     * Requests the bootloader version by sending '{@code B}'.
     * 
     * @return {@code "ember"} if the Ember bootloader prompt was found, {@code "100A"} or {@code "100B"} for old 
     *         bootloaders, the version number otherwise, or an empty string if the bootloader did not respond.
     * 
     * @throws IOException if there is a problem writing to or reading from the serial interface.
     * @throws XBeeException if the serial port baud rate could not be changed.
     */
    private String readBootloaderResponse() throws IOException, XBeeException {
        int readTimeout = serialPort.getReadTimeout();
        String response = ""; //$NON-NLS-1$
        byte[] data = new byte[256];
        int dataRead = 0;
        // A 50 ms read timeout turns each readData call below into a short poll. The caller's
        // timeout is put back on both return paths.
        serialPort.setReadTimeout(50);
        serialPort.purge();
        // 'B' is resent on every empty poll for up to 200 ms, until a first byte arrives.
        long timeOut = System.currentTimeMillis() + 200;
        while (dataRead == 0 && System.currentTimeMillis() < timeOut) {
            serialPort.writeData("B".getBytes());//$NON-NLS-1$
            dataRead = serialPort.readData(data, 1);
        }
        ArrayList<Byte> versionBytes = new ArrayList<>();
        String currentChar = ""; //$NON-NLS-1$
        timeOut = System.currentTimeMillis() + 5000;
        // Bytes are collected for up to 5 s until a 'U'. The 'U' ends the reply and is not added
        // to versionBytes.
        while (dataRead > 0 && System.currentTimeMillis() < timeOut) {
            currentChar = new String(new byte[] { data[0] });
            response += currentChar;
            if (currentChar.equals("U")) {//$NON-NLS-1$
                break;
            }
            versionBytes.add(data[0]);
            dataRead = serialPort.readData(data, 1);
        }
        // With no closing 'U' and no "100A" or "100B", the legacy reply counts as absent and the
        // Ember prompt is probed instead. On that path the port stays at 115200 on return; only
        // the read timeout is restored.
        if (!currentChar.equals("U") && !response.contains("100A") && !response.contains("100B")) {//$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            // No legacy response: look for the Ember bootloader prompt at 115200.
            String emberResponse = ""; //$NON-NLS-1$
            setBaudRate(BaudRate.BD_115200.getValue());
            serialPort.purge();
            serialPort.setReadTimeout(100);
            // Up to three carriage returns are sent, each followed by up to 2.5 s of reading,
            // until the accumulated text ends with "BL >".
            for (int retries = 3; retries > 0 && !emberResponse.equals("ember"); retries--) {//$NON-NLS-1$
                serialPort.writeData("\r".getBytes());//$NON-NLS-1$
                long end = System.currentTimeMillis() + 2500;
                int readBytes = serialPort.readDataBlocking(data);
                StringBuilder prompt = new StringBuilder();
                while (!emberResponse.equals("ember") && System.currentTimeMillis() < end) {//$NON-NLS-1$
                    // The text accumulates across reads, so a prompt split over two reads is still
                    // found.
                    prompt.append(new String(Arrays.copyOf(data, readBytes)));
                    if (prompt.toString().trim().endsWith("BL >")) {//$NON-NLS-1$
                        emberResponse = "ember";//$NON-NLS-1$
                        break;
                    }
                    readBytes = serialPort.readDataBlocking(data);
                }
            }
            serialPort.setReadTimeout(readTimeout);
            return emberResponse;
        }
        // "100A" and "100B" take precedence over any number, even when more text came with them.
        if (response.contains("100A")) {//$NON-NLS-1$
            response = "100A";//$NON-NLS-1$
        } else if (response.contains("100B")) {//$NON-NLS-1$
            response = "100B";//$NON-NLS-1$
        } else if (versionBytes.size() > 0) {
            byte[] bytes = new byte[versionBytes.size()];
            for (int i = 0; i < versionBytes.size(); i++) {
                bytes[i] = versionBytes.get(i);
            }
            String version = new String(bytes);
            // Numeric text such as "1001" is kept as it is.
            try {
                Integer.parseInt(version);
            } catch (Exception e) {
                // Not a number: use the decimal values of the received bytes.
                version = ""; //$NON-NLS-1$
                // Otherwise, each byte's signed decimal value is concatenated. For example, bytes
                // 0x0A, 0x05 give "105", and a byte above 0x7F adds a minus sign.
                for (int i = 0; i < bytes.length; i++) {
                    version += bytes[i];
                }
            }
            response = version;
        }
        serialPort.setReadTimeout(readTimeout);
        return response;
    }

    /**
     * Requests the bootloader protocol version by sending '{@code L}'.
     * 
     * @return The bootloader protocol version.
     * 
     * @throws IOException if there is a problem writing to or reading from the serial interface.
     * @throws FirmwareUpdateException if the bootloader does not respond.
     */
    private int readBootloaderProtocolVersion() throws IOException, FirmwareUpdateException {
        int dataRead = 0;
        byte[] data = new byte[256];
        serialPort.writeData("L".getBytes());//$NON-NLS-1$
        long timeOut = System.currentTimeMillis() + 500;
        // Polls for up to 500 ms for one byte; no byte means the bootloader stopped answering.
        while (dataRead == 0 && timeOut > System.currentTimeMillis()) {
            dataRead = serialPort.readData(data, 1);
        }
        if (dataRead == 0) {
            throw new FirmwareUpdateException("Communication with modem lost.");
        }
        // A lone 'U' means there is no protocol number, so protocol 0 is assumed.
        if (data[0] == "U".getBytes()[0]) {//$NON-NLS-1$
            return PROTOCOL_VERSION_0;
        }
        serialPort.purge();
        // Only the first byte is used: '1' gives protocol 1 and a non-digit falls back to protocol
        // 0. The purge drops any further bytes.
        String version = new String(new byte[] { data[0] });
        try {
            Integer.parseInt(version);
        } catch (NumberFormatException e) {
            return PROTOCOL_VERSION_0;
        }
        return Integer.parseInt(version);
    }

    /**
     * Reads the hardware version from the bootloader.
     * 
     * @return The hardware version in {@code "0xNN"} format.
     * 
     * @throws IOException if there is a problem writing to or reading from the serial interface.
     * @throws XBeeException if the serial port baud rate could not be changed.
     * @throws FirmwareUpdateException if the bootloader does not respond or is not supported.
     */
    private String readHardwareVersion() throws IOException, XBeeException, FirmwareUpdateException {
        byte[] data = new byte[256];
        String bootloaderResp = readBootloaderResponse();
        // An empty reply means neither the legacy reply nor the Ember prompt answered.
        if (bootloaderResp.equals("")) {//$NON-NLS-1$
            throw new FirmwareUpdateException("Bootloader not responding.");
        }
        // The Ember bootloader is not asked for 'V'. The fixed "0x19" stands for it, and later
        // steps branch on that value.
        if (bootloaderResp.equals("ember")) {//$NON-NLS-1$
            return "0x19";//$NON-NLS-1$
        }
        serialPort.purge();
        serialPort.setReadTimeout(50);
        serialPort.writeData("V".getBytes());//$NON-NLS-1$
        if (bootloaderResp.equals("100A") || bootloaderResp.equals("100B")) {//$NON-NLS-1$ //$NON-NLS-2$
            throw new FirmwareUpdateException("Unsupported bootloader version (too old).");
        }
        // The 'V' reply must reach exactly 17 bytes within 1 s; fewer bytes fail instead of being
        // guessed at.
        byte[] versionData = new byte[17];
        int bytesRead = 0;
        long timeOut = System.currentTimeMillis() + 1000;
        while (bytesRead < 17 && timeOut > System.currentTimeMillis()) {
            int dataRead = serialPort.readData(data, 17 - bytesRead);
            if (dataRead > 0) {
                System.arraycopy(data, 0, versionData, bytesRead, dataRead);
                bytesRead += dataRead;
            }
        }
        if (bytesRead < 17) {
            throw new FirmwareUpdateException("Incomplete hardware version string.");
        }
        // The hardware version is the second byte of the response.
        return "0x" + HexUtils.byteToHexString(versionData[1]);//$NON-NLS-1$
    }

    /**
     * Closes the port currently being used to program the module.
     */
    public void closePort() {
        if (serialPort != null)
            serialPort.disconnect();
    }

    /**
     * Sets the baud rate in the port object being used to program the XBee module.
     * 
     * @param baudRate The new baud rate.
     */
    @SuppressWarnings("deprecation")
    private void setBaudRate(int baudRate) throws XBeeException {
        boolean preConnected = serialPort.isConnected();
        
        if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX && !preConnected) {
            // FTDI2XX needs to be connected in order to setPortParameters.
            serialPort.connect();
        }
        
        // Every change also forces 8 data bits, 1 stop bit, no parity and no flow control,
        // whatever was set before.
        XBeeSerialPortParameters portParameters = new XBeeSerialPortParameters(baudRate, DataBits.DATA_8.getValue(), 
                StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.NONE.getValue());
        serialPort.setPortParameters(portParameters);
        
        // The port goes back to disconnected when it was connected only to apply the parameters.
        if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX && !preConnected) {
            serialPort.disconnect();
        }
    }

    /**
     * Starts the baud rate negotiation and waits for the '{@code U}' character that indicates the successful finalization.
     * 
     * @return The negotiated baud rate.
     * 
     * @throws IOException if communication could not be resumed after setting the baud rate.
     * @throws FirmwareUpdateException if communication with the module is lost.
     */
    private int negotiateBaudRate() throws IOException, FirmwareUpdateException, XBeeException {
        byte[] data;
        byte[] reply;
        String baudRateText = ""; //$NON-NLS-1$
        int bytesRead = 0;
        int baudRate = -1;

        data = new byte[256];
        reply = new byte[256];

        // Wait a few milliseconds for the baud rate response.
        serialPort.setReadTimeout(10);
        serialPort.writeData("R".getBytes());//$NON-NLS-1$
        long timeOut = System.currentTimeMillis() + 300;
        // Reading continues for the full 300 ms even after data arrives, so every byte the module
        // sends is collected.
        while (timeOut > System.currentTimeMillis()) {
            int dataRead = serialPort.readData(data, 1);
            if (dataRead > 0) {
                System.arraycopy(data, 0, reply, bytesRead, dataRead);
                bytesRead += dataRead;
            }
        }
        // No byte at all is an error. A single byte, or a reply starting with 'U', leaves the port
        // at 38400 and reports that rate.
        if (bytesRead == 0) {
            throw new FirmwareUpdateException("Communication with modem lost.");
        } else if (bytesRead <= 1 || reply[0] == "U".getBytes()[0]) {//$NON-NLS-1$
            // No baud rate was reported, keep 38400.
            baudRate = BaudRate.BD_38400.getValue();
        } else {
            // The module reported a baud rate terminated by 'U'. Switch the port to it.
            int i = 0;
            // The digits before 'U' are the decimal rate. For example, "115200U" switches the port
            // to 115200.
            while (i < bytesRead && reply[i] != "U".getBytes()[0]) {//$NON-NLS-1$
                baudRateText += new String(new byte[] { reply[i] });
                i++;
            }
            try {
                baudRate = Integer.parseInt(baudRateText);
            } catch (NumberFormatException e) {
                // Do nothing. It means that the baudrate is not valid and the errors will continue.
                baudRate = -1;
            }
            // An unparsable rate is returned as -1 with the port unchanged, and upgradeBaudRate
            // still logs it as success.
            if (baudRate != -1 &&
                    baudRate != BaudRate.BD_38400.getValue()) {
                setBaudRate(baudRate);
            }
        }
        return baudRate;
    }

    /**
     * Waits for the '{@code C}' character that indicates the module is ready for the upload process.
     * 
     * @throws FirmwareUpdateException if the '{@code C}' character is not received before the timeout.
     */
    private void waitForUploadStart() throws IOException, FirmwareUpdateException {
        int timeout = 3000;
        byte[] data = new byte[256];
        byte currentByte = -1;
        // '1' starts the upload in the bootloader menu. The first byte read with a 1 s timeout is
        // discarded.
        serialPort.writeData("1".getBytes());//$NON-NLS-1$
        
        serialPort.setReadTimeout(1000);
        serialPort.readData(data, 1);
        
        // reset timeout
        serialPort.setReadTimeout(500);
        
        // After that, up to 3 s of reads with 100 ms pauses between them are allowed for a 'C'.
        long end = System.currentTimeMillis() + timeout;

        while (currentByte != "C".getBytes()[0]  && System.currentTimeMillis() < end) {//$NON-NLS-1$
            int readBytes = serialPort.readData(data, 1);
            if (readBytes > 0) {
                currentByte = data[0];
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Do nothing. Just need to wait.
            }
        }
        if (currentByte != "C".getBytes()[0]) {//$NON-NLS-1$
            // Expected character has not been received.
            throw new FirmwareUpdateException("Could not start the upload process.");
        }
    }

    /**
     * Sends the exit bootloader command. Prevents further interaction with the bootloader menu.
     */
    private void sendExitCommand() throws IOException {
        byte[] data = new byte[256];
        byte currentByte = -1;

        serialPort.purge();
        serialPort.writeData("2".getBytes());//$NON-NLS-1$
        
        int dataRead = 0;
        // Reads until the port goes quiet, or until one more byte arrives after a '2'.
        while ((dataRead = serialPort.readData(data, 1)) > 0) {
            if (currentByte == "2".getBytes()[0])//$NON-NLS-1$
                // Exit program character already received.
                break;
            if (dataRead > 0) {
                currentByte = data[0];
            }
        }
    }

    /**
     * Uploads the given {@code pages} list to the device's serial interface.
     * 
     * <p>Assumes the bootloader of the module is in correct transfer mode and
     * ready to accept the bytes to write in its flash memory.</p>
     * 
     * @param pages Array list containing the pages to upload.
     * 
     * @throws FirmwareUpdateException if there is an error during the flashing process or when verifying the page...
     */
    private void uploadEhx2Pages(ArrayList<MemPage> pages) throws IOException, FirmwareUpdateException {
        byte pageNumber = 1;
        int currentPage = 1;
        int maxRetries = 10;
        int progressMarks = 0;
        byte[] data = new byte[256];
        byte[] frame;
        byte response = 0;

        // Set a proper timeout. The flashing process takes several seconds.
        serialPort.setReadTimeout(10000);
        serialPort.purge();

        for (int i = 0 ; i < pages.size() ; i++) {

            if (isStopped())
                throw new FirmwareUpdateException("Firmware update stopped.");

            response = 0;
            MemPage page = pages.get(i);
            // Progress is computed before the page is sent. For example, page 3 of 40 shows 7
            // percent.
            int progress = currentPage * 100 / pages.size(); 
            beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace("%%PERCENT%%", String.valueOf(progress)), false);
            // The same frame is rewritten until the bootloader answers 6. A timeout, or an answer
            // of 21 or 'C', spends one of the 10 retries. Any other byte aborts with whatever text
            // the module sends after it.
            while (response != 6 && maxRetries > 0) {
                // Each ehx2 frame is 133 bytes. Byte 0 is 0x01, byte 1 is the page number and byte
                // 2 is 0xFF minus that number. Bytes 3 to 130 hold up to 128 page bytes, and bytes
                // 131 and 132 hold the two verification bytes. For page number 5 the header is
                // 0x01, 0x05, 0xFA.
                frame = new byte[133];
                frame[0] = 0x01;
                frame[1] = pageNumber;
                frame[2] = (byte) (0xFF - pageNumber);
                //copy page inside the data array
                try {
                    // A page longer than 130 bytes does not fit and ends the upload as a block
                    // size error. A page shorter than 128 bytes leaves the rest of its slot as
                    // zeros.
                    System.arraycopy(page.getPageBytes(), 0, frame, 3, page.getPageBytes().length);
                } catch (IndexOutOfBoundsException e) {
                    throw new FirmwareUpdateException("Block size error. Maybe the firmware to flash is not compatible "
                            + "with the module.");
                }
                //add page verification at the end
                frame[131] = page.getPageVerification()[0];
                frame[132] = page.getPageVerification()[1];

                // Purge before writing to discard any pending data.
                serialPort.purge();
                serialPort.writeData(frame);

                //we should get response from bootloader, 06
                int readBytes = serialPort.readData(data, 1);
                if (readBytes == 0) {
                    //timeout happened, retry
                    maxRetries--;
                } else {
                    response = data[0];
                    if (response == 6 || response == 21 || response == "C".getBytes()[0]) {//$NON-NLS-1$
                        if (response != 6) {
                            maxRetries--;
                        }
                    } else {
                        // The module gave us an error. Try to read the error response from the UART to report back to the user.
                        String error = "";//$NON-NLS-1$
                        // A 10 ms timeout lets the drain loop end as soon as the module goes
                        // quiet.
                        serialPort.setReadTimeout(10);
                        while ((readBytes = serialPort.readData(data, 1)) > 0) {
                            // Only bytes from space to '}' are kept in the error text; any other
                            // byte is dropped.
                            if (data[0] >= " ".getBytes()[0] && data[0] <= "}".getBytes()[0]) {
                                error += new String(new byte[] { data[0] });
                            }
                        }
                        throw new FirmwareUpdateException(error);
                    }
                }
            }
            // After the loop, either the answer was 6 or the retries ran out. Only the second case
            // fails here.
            if (response != 6 && maxRetries > 0 || maxRetries <= 0) {
                // Failure happened
                throw new FirmwareUpdateException("Error verifying the page written.");
            }
            // Page numbers wrap modulo 255: 1, 2, ..., 254, then 0, 1 and so on. Byte 1 never
            // carries 255.
            pageNumber = (byte) ((pageNumber + 1) % 255);
            // Retries are reset per page, so the budget of 10 applies to each page separately.
            maxRetries = 10;
            currentPage++;

            monitorWorked(1);
            progressMarks = printTransferProgress(progressMarks, progress, i);
        }
        // 0x04 is sent only after every page was answered with 6. The trailing text is then
        // scanned, case-insensitively, for an invalid firmware report.
        serialPort.writeData(new byte[] { 0x04 });

        // Read the rest of the response data from the module.
        serialPort.setReadTimeout(100);
        int readBytes = serialPort.readData(data, 1);
        long end = System.currentTimeMillis() + 1000;
        // Add a manual timeout that completes in 1 second. The module might have not emitted any data...
        String trailingResponse = "";
        while (readBytes > 0 && System.currentTimeMillis() < end) {
            trailingResponse += new String(new byte[] { data[0] });
            readBytes = serialPort.readData(data, 1);
        }
        // Check if the bootloader responded with an error.
        if (trailingResponse.toLowerCase().contains("invalid firmware")) {
            throw new FirmwareUpdateException("Error uploading image. > Invalid firmware.");
        }
    }
    

    /**
     * Uploads the given {@code pages} list to the device's serial interface.
     * 
     * <p>Assumes the bootloader of the module is in correct transfer mode and
     * ready to accept the bytes to write in its flash memory.</p>
     * 
     * @param pages Array list containing the pages to upload.
     * 
     * @throws FirmwareUpdateException if there is an error during the flashing process or when verifying the page...
     */
    private void uploadBinaryPages(ArrayList<MemPage> pages) throws IOException, FirmwareUpdateException {
        byte[] inData;
        boolean pgConfirmed = false;
        int maxRetriesCounter = 3, programRetriesCounter = 3;
        int progressMarks = 0;
        inData = new byte[1];
        for (int i = 0 ; i < pages.size() ; i++) {

            if (isStopped())
                throw new FirmwareUpdateException("Firmware update stopped.");

            MemPage page = pages.get(i);
            // For example, page 1 of 200 shows 0 percent and page 200 shows 100.
            int progress = (i + 1) * 100 / pages.size(); 
            beginMonitorSubTask("Programming module:    %%PERCENT%%%".replace("%%PERCENT%%", String.valueOf(progress)), false);
            pgConfirmed = false;
            // Each page has two budgets of 3. A 0x12 answer spends maxRetriesCounter and a 0x13
            // answer spends programRetriesCounter, and either reaching 0 aborts. Any other answer
            // byte confirms the page.
            while (!pgConfirmed && maxRetriesCounter > 0 && programRetriesCounter > 0) {
                //start transfer
                serialPort.writeData("P".getBytes());//$NON-NLS-1$
                //write page index
                byte[] pgIndex = page.getIndexByteArray();
                byte[] reversedPgIndex = new byte[pgIndex.length];
                // Index bytes are sent in reverse order, so {0x00, 0x05} goes out as {0x05, 0x00}.
                for (int j = 0; j < pgIndex.length; j++) {
                    reversedPgIndex[j] = pgIndex[pgIndex.length - j - 1];
                }
                serialPort.writeData(reversedPgIndex);
                //write page data
                serialPort.writeData(page.getPageBytes());
                //write page verification
                byte[] pgVer = page.getPageVerification();
                // The verification bytes are reversed the same way; the page data is sent as
                // stored.
                byte[] reversedPgVer = new byte[pgVer.length];
                for (int j = 0; j < pgVer.length; j++) {
                    reversedPgVer[j] = pgVer[pgVer.length - j - 1];
                }
                serialPort.writeData(reversedPgVer);
                //read device response
                int readBytes = serialPort.readData(inData, 1);
                // No answer within the port's read timeout ends the upload at once; a timeout is
                // never retried.
                if (readBytes == 0) {
                    throw new FirmwareUpdateException("Communication with modem lost.");
                }
                //there could be some errors
                if (inData[0] == 0x12) {
                    //page verification error
                    maxRetriesCounter--;
                    beginMonitorSubTask("Programming module:    %%PERCENT%%% (Checksum error, resending data)"//$NON-NLS-1$
                                .replace("%%PERCENT%%", String.valueOf(progress)), false);//$NON-NLS-1$
                    if (maxRetriesCounter == 0) 
                        throw new FirmwareUpdateException("Checksum error.");
                } else if (inData[0] == 0x13) {
                    //page program failure
                    programRetriesCounter--;
                    beginMonitorSubTask("Programming module:    %%PERCENT%%% (Page program failure, reprogramming page)"//$NON-NLS-1$
                                .replace("%%PERCENT%%", String.valueOf(progress)), false);//$NON-NLS-1$
                    if (programRetriesCounter == 0)
                        throw new FirmwareUpdateException("Exceeded the number of retries."); 
                } else
                    pgConfirmed = true;

            }
            //else keep going with the next page, restart retries
            maxRetriesCounter = 3;
            programRetriesCounter = 3;

            monitorWorked(1);
            progressMarks = printTransferProgress(progressMarks, progress, i);
        }
    }
    
    /**
     * Transfers the firmware to the XBee module.
     * 
     * @param disabledChecks Whether checks in the firmware upload process are disabled.
     * @param bootloaderVersion The bootloader version of the module.
     * 
     * @throws IOException if there is a problem writing to or reading from the serial interface.
     * @throws FirmwareUpdateException if there is an error during the flashing process.
     */
    private void transferFirmware(boolean disabledChecks, int bootloaderVersion) throws IOException, FirmwareUpdateException {
        // Get the binary file to flash to the module.
        String binaryFile = getFWBinaryFile(disabledChecks, bootloaderVersion);
        
        // Get the transfer mode depending on the file to upload and the disabled checks.
        int transferMode = getFWTransferMode(binaryFile, disabledChecks);
        
        // Open the file as a firmware image.
        FirmwareImage fwImage = getFWFile(binaryFile, transferMode, disabledChecks, bootloaderVersion);
        
        // Modes 1 and 2 take the binary pages; mode 0 takes the framed pages.
        ArrayList<MemPage> pages = getFWMemPages(fwImage, transferMode);
        
        beginMonitorTask("Updating XBee radio firmware...", pages.size(), false); //$NON-NLS-1$

        // Upload the firmware pages depending on the transfer mode and the disabled checks.
        if (disabledChecks || transferMode == TRANSFER_MODE_XMODEM) {
            // With checks disabled, pages always go out in 133-byte frames, even for a file whose
            // mode would be 1 or 2.
            uploadEhx2Pages(pages);
        } else {
            uploadBinaryPages(pages);
        }
    }

    /**
     * Picks a file next to the firmware binary path. A .gbl wins when present. Otherwise .ebin is
     * used for checked updates with bootloader 1000 or above, else .ehx2. Example: bootloader 1001
     * with checks on and no .gbl gives the .ebin path. Whether .ebin or .ehx2 exists is not
     * checked here.
     */
    public String getFWBinaryFile(boolean disabledChecks, int bootloaderVersion) {
        String firmwarePath = firmware.getBinaryFilePath();
        String gblPath = firmwarePath + ".gbl";//$NON-NLS-1$
        String appOnlyPath = firmwarePath + ".apponly.gbl";//$NON-NLS-1$
        String ehx2Path = firmwarePath + ".ehx2";//$NON-NLS-1$
        String ebinPath = firmwarePath + ".ebin";//$NON-NLS-1$
        File appOnlyFile, gblFile;

        gblFile = new File(gblPath);
        if (gblFile.exists()) {
            appOnlyFile = new File(appOnlyPath);
            // .apponly.gbl is used only when no bootloader update is pending. A successful
            // updateBootloader clears that flag, which makes the app-only file eligible.
            if (!bootloaderUpdateRequired && appOnlyFile.exists()) { 
                /* Bootloader is up to date and there is a .gbl file to upgrade the application firmware. */
                return appOnlyPath;
            }
            /* If not an application-only file, then upgrade complete. */
            return gblPath;
        }

        if (!disabledChecks && bootloaderVersion >= 1000) {/* In version 1000 or above, use the EBIN format. */
            return ebinPath;
        }
        return ehx2Path;
    }

    /**
     * Returns 0 for .gbl files or when checks are disabled. Otherwise it returns 1 with bootloader
     * protocol 0 and 2 with any other protocol, so the protocol version must be read first.
     */
    public int getFWTransferMode(String binaryFile, boolean disabledChecks) {
        int transferMode = TRANSFER_MODE_XMODEM;
        if (!disabledChecks && !binaryFile.endsWith(".gbl")) {//$NON-NLS-1$
            if (bootloaderProtocolVersion == PROTOCOL_VERSION_0) {
                transferMode = TRANSFER_MODE_PROPRIETARY;
            } else {
                transferMode = TRANSFER_MODE_PROPRIETARY_EXTENDED;
            }
        }
        return transferMode;
    }

    /**
     * Passing -1 as the bootloader version means a non-.gbl file with checks enabled gets both
     * pages and S-records built.
     */
    public FirmwareImage getFWFile(String binaryFile, int transferMode, boolean disabledChecks) {
        return getFWFile(binaryFile, transferMode, disabledChecks, -1);
    }

    /**
     * The page size comes from the firmware's flash page size, given as a hex string.
     */
    public FirmwareImage getFWFile(String binaryFile, int transferMode, boolean disabledChecks, int bootloaderVersion) {
        int pageSize = ParsingUtils.hexStringToInt(firmware.getFlashPageSize());
        boolean createSRecords = false, createPages = false;
        
        // With checks disabled, only S-records are built, and only for non-.gbl files. With checks
        // enabled, both are built for non-.gbl files when the bootloader is below 1000. A .gbl
        // file never gets either.
        if (disabledChecks) {
            if (!binaryFile.endsWith(".gbl")) //$NON-NLS-1$
                createSRecords = true;
        } else if (!binaryFile.endsWith(".gbl") && bootloaderVersion < 1000) { //$NON-NLS-1$
            // We need to create the s-records.
            createPages = true;
            createSRecords = true;
        }
        
        return new FirmwareImage(binaryFile, createSRecords, createPages, pageSize, transferMode);
    }
    
    public ArrayList<MemPage> getFWMemPages(FirmwareImage fwImage, int transferMode) {
        ArrayList<MemPage> pages;
    	if (transferMode == TRANSFER_MODE_PROPRIETARY || transferMode == TRANSFER_MODE_PROPRIETARY_EXTENDED) {
            pages = fwImage.getBinaryPages();
    	} else {
            pages = fwImage.getPages();
        }
    	return pages;
    }

    /**
     * Waits for the device to reset after sending the exit command.
     */
    private void resetAndWait() {
        // -1 from getUpdateTimeout means unset and falls back to 3000 ms.
        waitForReset(firmware.getUpdateTimeout() == -1 ? 3000 : firmware.getUpdateTimeout());
    }

    /**
     * Waits until the firmware application finishes loading and starts.
     */
    private void waitForApplicationLaunch() {
        beginMonitorTask("Updating XBee radio firmware...", 30, false); //$NON-NLS-1$
        beginMonitorSubTask("Waiting for firmware application to launch.", false);
        // Always waits the full 30 s, counting one monitor unit per second; an interrupt only
        // shortens that one second.
        for (long i = 0; i < 30; i++) {
            try {
                Thread.sleep(SECOND_MS);
            } catch (InterruptedException e) {
                /* Reconnect and get information anyway. */
            }
            monitorWorked(1);
        }
    }

    /**
     * Returns whether there is an active bootloader at the specified serial port.
     * 
     * @param silent {@code true} to not print log messages, {@code false} to print them.
     * 
     * @return {@code true} if there is an active bootloader in the module connected to the serial port, {@code false} 
     *         otherwise.
     */
    public boolean isBootloaderActive(boolean silent) {
        String hardwareVersion = null;
        if (!silent)
            beginMonitorSubTask("Looking for active bootloader.", true);//$NON-NLS-1$
        // Any earlier port is closed and replaced by a new one on the same name, at 38400, 8 data
        // bits, 1 stop bit, no parity and no flow control.
        if (serialPort != null && serialPort.isConnected())
            serialPort.disconnect();
        // When no port name was given, it is taken from the previous port object.
        if (serialPort != null && portName == null)
            portName = serialPort.getPort();
        XBeeSerialPortParameters portParameters = new XBeeSerialPortParameters(BaudRate.BD_38400.getValue(), DataBits.DATA_8.getValue(), 
                StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.NONE.getValue());
        serialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(portName, portParameters);
        try {
            serialPort.connect();
        } catch (XBeeException e) {
            throwErrorText("Error opening the serial connection. > " + e.getMessage());
            // A null serialPort tells updateLocalFirmware that no port exists to attempt recovery
            // on.
            serialPort = null;
            return false;
        }
        try {
            // Also try to read the HV.
            hardwareVersion = readHardwareVersion();
            // This sets a local variable, not the hardwareVersion field. readHardwareVersion
            // throws rather than returning null, so reaching here means the bootloader answered;
            // on failure the port is left non-null but disconnected.
            if (hardwareVersion != null) {
                if (!silent) {
                    addLogLine("[OK]");
                    addLogLine("        Module is in programming mode.");
                }
                return true;
            }
        } catch (Exception e) {
            serialPort.disconnect();
        }
        return false;
    }

    /**
     * Restarts the module placing it inside bootloader mode if possible.
     * 
     * @return {@code true} if the module was successfully restarted into bootloader. {@code false} otherwise.
     */
    private boolean recoverIntoBootloader(boolean silent) {
        if (!silent)
            beginMonitorSubTask("Resetting and entering bootloader.", true);//$NON-NLS-1$
        // Recovery works on the current serial port object, so serialPort must be non-null here.
        DeviceRecoverer recoverer = new DeviceRecoverer(serialPort, DeviceRecoverer.MODE_BOOTLOADER, listener);
        int status = recoverer.recoverDevice();
        // Status 5 means that the recovery failed.
        if (status == DeviceRecoverer.RETURN_CODE_ERROR) {
            if (!silent) {
                throwError(recoverer.getErrorMessage(), false);
            }
            return false;
        }
        // Only continue if the device was recovered into the bootloader.
        if (status != DeviceRecoverer.RETURN_CODE_BOOTLOADER_ACTIVE)
            return false;
        try {
            // After recovery, the bootloader is addressed at 38400, as in isBootloaderActive.
            setBaudRate(BaudRate.BD_38400.getValue());
        } catch (XBeeException e) {
            if (!silent)
                throwError("Could not configure the serial port to communicate with the bootloader. > " + e.getMessage(), false);
            return false;
        }
        try {
            serialPort.connect();
        } catch (XBeeException e) {
            if (!silent)
                throwError("Error opening the serial connection. > " + e.getMessage(), false);
            return false;
        }
        return true;
    }

    /**
     * Uses the radio module's serial port to communicate with the module.
     * 
     * @return {@code true} if can communicate with the device, {@code false} otherwise.
     */
    private boolean useRadioSerialPort() {
        if (!(device.getXBeeInterface() instanceof AbstractXBeeSerialPort)) {
            throwError("Selected radio module has an invalid connection interface.", false);
            return false;
        }
        serialPort = (AbstractXBeeSerialPort) device.getXBeeInterface();
        if (!connectDeviceWithRetries())
            return false;
        // The parameters in use before programming are saved, so updateModemFirmwareStep and
        // restoreModuleParameters can put them back.
        originalPortParameters = serialPort.getPortParameters();
        return true;
    }
    
    /**
     * Check if there is bootloader prompt.
     * 
     * <p>The baud rate of the connection must be set 
     * before calling this method.</p>
     * 
     * @return {@code true} if bootloader prompt was found, {@code false} otherwise.
     */
    private boolean checkBootloaderPrompt() {
        byte[] readBytes = new byte[16];
        int readSize = 0;
        long timeout = System.currentTimeMillis() + 200;

        try {
            // Sends '\r' then 'A' and waits up to 200 ms. A 'U' or 'S' byte counts as the prompt.
            serialPort.writeData("\r".getBytes());//$NON-NLS-1$
            serialPort.writeData("A".getBytes());//$NON-NLS-1$
            // Wait for the timeout.
            while (readSize == 0 && timeout > System.currentTimeMillis()) {
                readSize = serialPort.readData(readBytes, 1);
                if(readSize > 0 && readBytes[0] == "U".getBytes()[0] || readBytes[0] == "S".getBytes()[0]) {//$NON-NLS-1$
                    // Bootloader prompt received.
                    return true;
                } else if (readSize > 0) {
                    // Any other byte is only printed to standard output, and the loop ends after
                    // the first byte read.
                    System.out.println("PG MODE PROMPT: " + readBytes[0]);//$NON-NLS-1$
                }
            }
        } catch (IOException e) {
            // Do nothing. Just need to exit.
        }
        return false;
    }
    
    /**
     * Verifies the hardware version of the radio module being programmed is compatible with the firmware to flash.
     * 
     * @return {@code true} if hardware version is compatible, {@code false} otherwise.
     */
    private boolean checkHardwareVersion() {
        /* Get the hardware version of the module. */
        beginMonitorSubTask("Getting device information.", true);//$NON-NLS-1$
        try {
            hardwareVersion = XBeeConfiguration.readParameter(device, "HV", listener);//$NON-NLS-1$
        } catch (XBeeException e) {
            throwError("Could not get the device information. > " + e.getMessage(), false);
            return false;
        }
        if (hardwareVersion != null) {
            // The HV text is reduced to its first byte and padded to two hex digits, so a value of
            // 5 becomes "0x05". It is then compared with the firmware's hardware version ignoring
            // case.
            String hexString = Integer.toHexString(HardwareVersion.get(HexUtils.hexStringToByteArray(hardwareVersion)[0]).getValue());
            int fillChars = 2 - hexString.length();
            for (int i = 0; i < fillChars; i++)
                hexString = "0" + hexString;//$NON-NLS-1$
            hardwareVersion = "0x" + hexString; //$NON-NLS-1$
        }
        if (hardwareVersion == null) {
            // Could not get the HV of the module.
            throwError("Could not get the device information.", false);
            return false;
        } else if (!firmware.getHardwareVersion().toLowerCase().equals(hardwareVersion.toLowerCase())) {
            throwError("The selected firmware is not compatible with the radio module.", false);
            return false;
        }
        addLogLine("[OK]");
        // Clear it; it is read again from the bootloader later.
        hardwareVersion = null;
        return true;
    }

    /**
     * Puts the module into programming mode.
     * 
     * @return {@code true} if the module entered programming mode succesfully, {@code false} otherwise.
     */
    private boolean enterProgrammingMode() {
        beginMonitorSubTask("Entering programming mode.", true);//$NON-NLS-1$
        try {
            ATCommandResponse response = null;
            // Disable the flow control.
            serialPort.setPortParameters(new XBeeSerialPortParameters(serialPort.getPortParameters().baudrate , serialPort.getPortParameters().dataBits, 
                    serialPort.getPortParameters().stopBits, serialPort.getPortParameters().parity, FlowControl.NONE.getValue()));
            // Flow control was just turned off; the port is reopened so the new parameters are in
            // effect before any AT traffic.
            serialPort.disconnect();
            serialPort.connect();
            // Xtend modules always go through AT command mode here, whatever device.getMode()
            // reports.
            if (device.getMode() == XBeeMode.AT // When using ATMode need to call enterATCommandMode to send the AT command.
                    || device.getXBeeProtocol() == XBeeProtocol.XTEND
                    || device.getXBeeProtocol() == XBeeProtocol.XTEND_DM) {
                try {
                    device.enterATCommandMode();
                } catch (InvalidModeException | XBeeException e) {
                    // Do nothing. Device might not support entering AT mode.
                }
            }

            try {
                if (device.getXBeeProtocol() == XBeeProtocol.XTEND // Xtend modules need a special key for entering 
                                                                   // programming mode.
                        || device.getXBeeProtocol() == XBeeProtocol.XTEND_DM) { 
                    // The key is derived from the low part of the 64-bit address.
                    String mac = device.get64bitAddress().toString().substring(8);
                    // At most 8 hex digits are parsed, so the value is at most 0xFFFFFFFF and fits
                    // in the long.
                    long highProgKey = Long.valueOf(mac, 16);
                    // The key is always within 0 to 16383, so four hex digits always suffice.
                    // Example: a low address part of 0 gives (64206 + 0 + 57532) % 16384 = 7050,
                    // sent as "1B8A".
                    int programmingKey = (int) ((64206L + highProgKey + 57532L) % 16384L);
                    String hexString = HexUtils.integerToHexString(programmingKey, 4);
                    // Enter the programming mode.
                    response = XBeeConfiguration.sendATCommand(device, new ATCommand("%P", hexString), false, listener);//$NON-NLS-1$
                } else {
                    // In AT mode the key is sent as hex text; in API mode it is sent as raw bytes.
                    if (device.getMode() == XBeeMode.AT) {
                        // Enter programming mode in AT mode.
                        response = XBeeConfiguration.sendATCommand(device, new ATCommand("%P", //$NON-NLS-1$
                                HexUtils.byteArrayToHexString(PROGRAMMING_KEY)), false, listener);
                    } else {
                        // Enter programming mode in API mode.
                        response = XBeeConfiguration.sendATCommand(device, new ATCommand("%P", PROGRAMMING_KEY),//$NON-NLS-1$
                                false, listener);
                    }
                }
            } catch (Exception e) {
                // Continue.
            }
            // Any exception from %P leaves response null. Control then falls through to the reset
            // path rather than failing.
            if (response == null || response.getResponseStatus() != ATCommandStatus.OK) {
                // Failed entering programming mode with %P.
                // Try entering programming mode with FR.
                try {
                    // The guard time is waited before entering AT command mode again for the FR
                    // attempt.
                    Thread.sleep(XBee.getGuardTime());
                } catch (InterruptedException e) {
                    // Do nothing. Just need to start sending the AT command.
                }
                if (device.getMode() == XBeeMode.AT // When using AT Mode need to call enterATCommandMode to send the AT command.
                        || device.getXBeeProtocol() == XBeeProtocol.XTEND
                        || device.getXBeeProtocol() == XBeeProtocol.XTEND_DM) {
                    try {
                        device.enterATCommandMode();
                    } catch (InvalidModeException e) {
                        // Do nothing. Device might not support entering AT mode.
                    } catch (XBeeException e) {
                        // Do nothing.
                    }
                }
                response = XBeeConfiguration.sendATCommand(device, new ATCommand("FR"), false, listener);//$NON-NLS-1$
                if (response == null || response.getResponseStatus() != ATCommandStatus.OK) {
                    throw new XBeeException(99, "Could not reset the module.");//$NON-NLS-1$
                }
                
                // The break is sent with DTR high and RTS low, then the port is set to 38400, the
                // rate the bootloader prompt is probed at.
                serialPort.setDTR(true);
                serialPort.setRTS(false);
                serialPort.sendBreak(2 * SECOND_MS);
                serialPort.setRTS(false);

                // Baud rate 38400.
                setBaudRate(BaudRate.BD_38400.getValue());
                
                // A second attempt uses an 8 second break. If that still shows no prompt, a silent
                // recovery is the last attempt, and only its failure ends in an error.
                if (!checkBootloaderPrompt()) {
                    // XBee has not entered the bootloader. Try again with a longer break.
                    serialPort.setDTR(true);
                    serialPort.setRTS(false);
                    serialPort.sendBreak(8 * SECOND_MS);
                    serialPort.setRTS(false);
                    // Check again if XBee has enter on bootloader mode.
                    if (!checkBootloaderPrompt()) {
                        // This is the last chance. Try to recover the device into bootloader.
                        if (!recoverIntoBootloader(true)) {
                            // Setting an error to handle it in the catch block.
                            throw new XBeeException(99, "Could not reset the module.");//$NON-NLS-1$
                        }
                    }
                }
            }
        } catch (XBeeException e) {
            // Error entering programming mode.
            throwError("Could not enter programming mode. > " + e.getMessage(), false);
            return false;
        }
        addLogLine("[OK]");
        return true;
    }

    /**
     * Configures the communication port to talk with the bootloader.
     * 
     * @return {@code true} if the port configuration was performed succesfully, {@code false} otherwise.
     */
    private boolean configurePortForBootloader() {
        beginMonitorSubTask("Configuring port for bootloader.", true);//$NON-NLS-1$
        try {
            if (device != null) {
                // Only disconnect device if it was connected (normal operation).
                device.disconnect();
            }
            // Force baudrate 38400.
            setBaudRate(BaudRate.BD_38400.getValue());
            if (!serialPort.isConnected())
                serialPort.connect();
        } catch (XBeeException e) {
            throwError("Could not configure the serial port to communicate with the bootloader. > " + e.getMessage(), false);
            return false;
        }
        addLogLine("[OK]");
        return true;
    }

    /**
     * Verifies that the current hardware version of the connected device is compatible with the given firmware.
     * 
     * @param disabledChecks Whether hardware checks should be skipped or not.
     * 
     * @return {@code true} if hardware version is compatible, {@code false} otherwise.
     */
    private boolean checkHardwareVersionCompatibility(boolean disabledChecks) {
        beginMonitorSubTask("Getting hardware version.", true);//$NON-NLS-1$
        try {
            // Sets the hardwareVersion field that programRadioFirmware and the Ember branch in
            // updateLocalFirmware rely on.
            hardwareVersion = readHardwareVersion();
        } catch (IOException e) {
            throwError("Could not read the hardware version of the radio module. > " + e.getMessage(), false);
            return false;
        } catch (XBeeException e) {
            throwError("Could not read the hardware version of the radio module. > " + e.getMessage(), false);
            return false;
        } catch (FirmwareUpdateException e) {
            throwError("Could not read the hardware version of the radio module. > " + e.getMessage(), false);
            return false;
        }
        // "0x19" passes whatever the firmware's hardware version is.
        if (hardwareVersion == null) {
            throwError("Could not read the hardware version of the radio module. > ", false);
            return false;
        } else if (!disabledChecks &&
                !hardwareVersion.toLowerCase().equals("0x19") &&
                        !firmware.getHardwareVersion().toLowerCase().equals(hardwareVersion.toLowerCase())) {
            // Checks are enabled and the hardware versions differ.
            throwError("Hardware version is not compatible with the specified firmware.", false);
            return false;
        }
        addLogLine("[OK]");
        String hwVersion;
        // For "0x19" the log shows N/A instead of the code.
        if (hardwareVersion.toLowerCase().equals("0x19"))
            hwVersion = "Hardware version: %%HW_VERSION%%".replace("%%HW_VERSION%%", "N/A");
        else
            hwVersion = "Hardware version: %%HW_VERSION%%".replace("%%HW_VERSION%%", hardwareVersion);
        addLogLine("        " + hwVersion);
        return true;
    }

    /**
     * Programs the XBee radio module depending on its hardware version.
     * 
     * <p>Hardware version "0x19" (Ember bootloader) is programmed through the bootloader menu; any other one uses the
     * legacy protocol.</p>
     * 
     * @return {@code true} if the module was succesfully programed, {@code false} otherwise.
     */
    private boolean programRadioFirmware() {
        // Based on the hardware version choose the way to flash the XBee.
        if (hardwareVersion.equals("0x19")) // Ember bootloader.//$NON-NLS-1$
            // Flash device using the bootloader menu.
            return programWithBootloaderMenu();
        else 
            // Flash device using legacy protocol.
            return transferRadioFirmware();
    }

    /**
     * Programs the local XBee radio module using the Ember bootloader menu.
     * 
     * @return {@code true} if the XBee module was succesfully programmed, {@code false} otherwise.
     */
    private boolean programWithBootloaderMenu() {
        // Check whether the bootloader type with this we are trying to flash is compatible with the one of the device.
        if (isBootloaderCompatible()) {
            // Reached only for hardware version "0x19". The sequence is '\r', a 1 s pause, a
            // purge, a 5 s pause, then '1' to start the upload.
            try {
                /* 1. Send Enter to prompt. */
                addLogText("- Transferring XBee radio firmware... ");//$NON-NLS-1$
                printTransferHeader();
                // Send '\r'.
                serialPort.writeData("\r".getBytes());//$NON-NLS-1$

                /* 2. Wait for Prompt and send 1 for upload. */
                // Process '\r' received.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e1) {
                    // Do nothing. Just need to continue.
                }
                // Discard any bytes received until the bootloader has not responded.
                serialPort.purge();

                /* 3. Upload firmware */
                // Wait for the bootloader to display the prompt.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e1) {
                    // Do nothing just let it follow flashing.
                }
                // Enter bootloader menu.
                waitForUploadStart();
                // Transfer firmware to re-flash/upgrade XBee.
                transferFirmware(true, -1/* Invalid bootloader version. */);

                /* 4. Force reset. */
                try {
                    // After the transfer, the bootloader is probed again before '2' exits the
                    // menu. An XBeeException here means the baud rate could not be changed.
                    readBootloaderResponse();
                } catch (XBeeException e) {
                    // Notify that the connection could not be reestablished in time.
                    throw new FirmwareUpdateException("Could not access the bootloader menu. > " + e.getMessage());
                }
                sendExitCommand();
                addLogLine(" [OK]");

                resetAndWait();
            } catch (IOException e) {
                throwError("Could not program the radio module. > " + e.getMessage(), false);
                disconnectDevice();
                return false;
            } catch (FirmwareUpdateException e) {
                throwError("Could not program the radio module. > " + e.getMessage(), false);
                disconnectDevice();
                return false;
            }   
            // The device is disconnected on both success and failure.
            addLogLine(" [OK]");
        } else {
            throwError("Invalid firmware image. > Device's bootloader is not compatible with this firmware image.", false);
            // Exit the bootloader menu.
            try {
                sendExitCommand();
            } catch (IOException e) {
                e.printStackTrace();
            }
            disconnectDevice();
            return false;
        }
        disconnectDevice();
        return true;
    }

    /**
     * Reads the bootloader version of the radio module being programmed.
     * 
     * @return {@code true} if the bootloader version was succesfully read, {@code false} otherwise.
     */
    private boolean readBootloaderVersion() {
        /* Request the bootloader version. */
        beginMonitorSubTask("Getting bootloader version.", true);//$NON-NLS-1$
        try {
            String bootloaderResp = readBootloaderResponse();
            
            if (bootloaderResp.equals("100A") || bootloaderResp.equals("100B")) {//$NON-NLS-1$ //$NON-NLS-2$
                // Old bootloaders are not supported. Fail and stop.
                throwError("Unsupported bootloader version (too old).", false);
                return false;
            }
            // Bootloader responded. Get the version number from the response.
            try {
                // Any decimal string is accepted, including one built from byte values such as
                // "105"; "ember" or other text fails.
                bootloaderVersion = Integer.parseInt(bootloaderResp);
            } catch (Exception e) {
                // Bootloader version is not valid.
                throwError("Could not get the bootloader version > Invalid bootloader version.", false);
                return false;
            }
        } catch (IOException e) {
            throwError("Could not get the bootloader version. > " + e.getMessage(), false);
            return false;
        } catch (XBeeException e) {
            throwError("Could not get the bootloader version. > " + e.getMessage(), false);
            return false;
        }
        addLogLine("[OK]");
        addLogLine("        " + "Bootloader version: %%BOOT_VERSION%%".replace("%%BOOT_VERSION%%", bootloaderVersion + ""));
        return true;
    }

    /**
     * Reads the bootloader protocol version of the radio module being programmed.
     * 
     * @return {@code true} if the bootloader protocol version was succesfully read, {@code false} otherwise.
     */
    private boolean readBootloaderProtocol() {
        /* Request the bootloader protocol version. */
        beginMonitorSubTask("Getting bootloader protocol version.", true);//$NON-NLS-1$
        try {
            bootloaderProtocolVersion = readBootloaderProtocolVersion();
        } catch (IOException e) {
            throwError("Could not get the bootloader protocol version. > " + e.getMessage(), false);
            return false;
        } catch (FirmwareUpdateException e) {
            throwError("Could not get the bootloader protocol version. > " + e.getMessage(), false);
            return false;
        }
        addLogLine("[OK]");
        addLogLine("        " + ("Bootloader protocol version: %%PROTOCOL_VERSION%%".
                replace("%%PROTOCOL_VERSION%%", bootloaderProtocolVersion + "")));
        return true;
    }

    /**
     * Initializes the modem and prepares it to enter the programming state.
     * 
     * @return {@code true} if the modem has been initialized successfully, {@code false} otherwise.
     */
    private boolean initializeModem() {

        /* Initialize modem for update. */
        beginMonitorSubTask("Initializing modem.", true);//$NON-NLS-1$
        try {
            int dataRead = 0;
            byte[] data = new byte[256];
            serialPort.setReadTimeout(10);
            serialPort.writeData("I".getBytes());//$NON-NLS-1$
            // 'I' must be answered with 'U' within 4 s. The 10 ms timeout makes each read a short
            // poll.
            long timeOut = System.currentTimeMillis() + 4000;
            while (dataRead == 0 && timeOut > System.currentTimeMillis()) {
                dataRead = serialPort.readData(data, 1);
            }
            if (dataRead == 0 || data[0] != "U".getBytes()[0]) {//$NON-NLS-1$
                // If modem returned character is not U (55).
                throw new FirmwareUpdateException("Communication with modem lost.");
            }
        } catch (IOException e) {
            throwError("Could not initialize the update process. > " + e.getMessage(), false);
            return false;
        } catch (FirmwareUpdateException e) {
            throwError("Could not initialize the update process. > " + e.getMessage(), false);
            return false;
        }
        addLogLine("[OK]");
        return true;
    }

    /**
     * Upgrades the baud rate in the bootloader and in the communication port.
     * 
     * @return {@code true} if the baud rate upgrade was successful, {@code false} otherwise.
     */
    private boolean upgradeBaudRate() {
        /* Upgrade baud rate. */
        beginMonitorSubTask("Upgrading baud rate.", true);//$NON-NLS-1$
        int baudRate;
        try {
            baudRate = negotiateBaudRate();
        } catch (IOException e) {
            throwError("Could not upgrade the baud rate. > " + e.getMessage(), false);
            return false;
        } catch (FirmwareUpdateException e) {
            throwError("Could not upgrade the baud rate. > " + e.getMessage(), false);
            return false;
        } catch (XBeeException e) {
            throwError("Could not upgrade the baud rate. > " + e.getMessage(), false);
            return false;
        }
        // A rate of -1 from negotiateBaudRate is still logged as success.
        addLogLine("[OK]");
        addLogLine("        " + "Flashing with a baud rate of " + baudRate);
        return true;
    }

    /**
     * Retrieves the region of the module and checks if it matches the firmware one.
     */
    private boolean checkRegionCompatibility() {
        XBeeRegion moduleRegion = XBeeRegion.ALL;
        try {
            beginMonitorSubTask("Checking region compatibility.", true);//$NON-NLS-1$
            int dataRead = 0;
            int bytesRead = 0;
            byte[] data = new byte[256];
            byte[] reply = new byte[256];

            serialPort.purge();
            // The following command retrieves the region of the module in the first byte.
            serialPort.writeData("N".getBytes());//$NON-NLS-1$
            // Every byte arriving within 300 ms is collected.
            long timeOut = System.currentTimeMillis() + 300;
            while (timeOut > System.currentTimeMillis()) {
                dataRead = serialPort.readData(data, 1);
                if (dataRead > 0) {
                    System.arraycopy(data, 0, reply, bytesRead, dataRead);
                    bytesRead += dataRead;
                }
            }
            // By default, use XBeeRegion.ALL code.
            int id = XBeeRegion.ALL.getID();
            // An empty or one-byte reply keeps XBeeRegion.ALL. The first byte becomes the id only
            // for longer replies.
            if (bytesRead > 1) {
                id = reply[0];
            }
            moduleRegion = XBeeRegion.get(id);
            // Check if the module's region matches the firmware one.
            if (!moduleRegion.allowsAny() && /* Any region can flash everything. */
                    getRegionLock(firmware) != XBeeRegion.SKIP &&/* This means that no hardware version region check needed. */
                     moduleRegion != getRegionLock(firmware)) {
                throwError(String.format("Region of module (%s) differs from firmware one (%s)", 
                        moduleRegion, getRegionLock(firmware)), false);
                return false;
            }
        } catch (IOException e) {
            throwError("Could not check region. > " + e.getMessage(), false);
            return false;
        }
        addLogLine("[OK]");
        addLogLine("        " + String.format("Region of module matches the firmware one (%s)", 
                moduleRegion));
        return true;
    }

    /**
     * Retrieves the compatibility number of the module and checks if it is supported by this firmware.
     */
    private boolean checkCompatibilityNumber() {
        compatibilityNumber = 0;
        try {
            beginMonitorSubTask("Checking compatibility number.", true);//$NON-NLS-1$
            int dataRead = 0;
            int bytesRead = 0;
            byte[] data = new byte[256];
            byte[] reply = new byte[256];

            serialPort.purge();
            // The following command will retrieve the properties of the bootloader including its compatibility number.
            serialPort.writeData("V".getBytes());//$NON-NLS-1$
            long timeOut = System.currentTimeMillis() + 300;
            while (timeOut > System.currentTimeMillis()) {
                dataRead = serialPort.readData(data, 1);
                if (dataRead > 0) {
                    System.arraycopy(data, 0, reply, bytesRead, dataRead);
                    bytesRead += dataRead;
                }
            }
            int cid = 0;
            if (bytesRead > 1) {
                // The fifth byte of the 'V' reply is the compatibility number, read as a signed
                // byte. A reply of 2 to 4 bytes reads 0 from the zeroed buffer.
                cid = reply[4];
            }
            // Kept in the field because updateLocalFirmware runs the region check only when this
            // number is above 1.
            compatibilityNumber = cid;
            int compNumber = 0;
            try {
                // The firmware number is hex, so "0A" is 10. An unparsable one counts as 0, and
                // then any module number above 0 fails.
                compNumber = Integer.parseInt(firmware.getCompatibilityNumber(), 16);
            } catch (NumberFormatException e) {
                /* Do nothing. */
            }
            if (compatibilityNumber > compNumber) {
                throwError(String.format("Hardware compatibility number (%s) is greater than the firmware (%s)",
                        compatibilityNumber, compNumber), false);
                return false;
            }
        } catch (IOException e) {
            throwError("Could not check compatibility number. > " + e.getMessage(), false);
            return false;
        }
        addLogLine("[OK]");
        addLogLine("        " + String.format("Hardware compatibility number (%s) supported", 
                compatibilityNumber));
        return true;
    }

    /**
     * Transfers the firmware to be upgraded or flash to the XBee module (using legacy protocol).
     * 
     * @return {@code} true if the firmware was transferred successfully, {@code false} otherwise.
     */
    private boolean transferRadioFirmware() {
        try {
            /* Transfer XBee radio firmware. */
            addLogText("- Transferring XBee radio firmware... "); //$NON-NLS-1$
            printTransferHeader();

            int dataRead = 0;
            byte[] data = new byte[256];

            // Increase the read timeout for the transfer.
            serialPort.setReadTimeout(3000);
            // Discard any bytes received until the bootloader has not responded.
            serialPort.purge();
            // The bootloader version from readBootloaderVersion decides between the .ebin and
            // .ehx2 files.
            transferFirmware(false, bootloaderVersion);

            // Return to previous readTimeout
            serialPort.setReadTimeout(500);

            addLogLine(" [OK]"); //$NON-NLS-1$
            /* Start the firmware application. */
            serialPort.writeData("F".getBytes());//$NON-NLS-1$
            // One reply byte to 'F' is read and the rest discarded.
            serialPort.readData(data, 1);
            // Discard any bytes received, we do not need them at this moment.
            serialPort.purge();

            /* Verify flash */
            beginMonitorSubTask("Verifying flash.", true);//$NON-NLS-1$
            // 'C' asks for the flash check; the reply must be 'U' within 30 s.
            serialPort.writeData("C".getBytes());//$NON-NLS-1$
            long timeOut = System.currentTimeMillis() + 30000;
            while (dataRead == 0 && System.currentTimeMillis() < timeOut) {
                try {
                    dataRead = serialPort.readData(data, 1);
                } catch (IOException e) {
                    if (e.getMessage().contains("rxReadyCount")) {
                        // No data available to read from the port; treat it as a successful verification.
                        dataRead = 1;
                        data[0] = 'U';
                    } else {
                        throw e;
                    }
                }
            }
            if (dataRead == 0) {
                // The module did not respond.
                throw new FirmwareUpdateException("Communication with modem lost.");
            }
            else if (data[0] != 'U') {
                throw new FirmwareUpdateException("Image verification error.");
            }
            addLogLine(" [OK]"); //$NON-NLS-1$
            /* Restart and wait. */
            resetAndWait();
        } catch (IOException e) {
            throwError("Could not program the radio module. > " + e.getMessage(), false);
            disconnectDevice();
            return false;
        } catch (FirmwareUpdateException e) {
            throwError("Could not program the radio module. > " + e.getMessage(), false);
            disconnectDevice();
            return false;
        }
        addLogLine(" [OK]"); //$NON-NLS-1$
        // The port stays open while a modem update is still to follow, so updateModemFirmwareStep
        // can use it.
        if ((!modemUpdateRequired) || modemUpdated)
            disconnectDevice();
        return true;
    }
    

    /**
     * The step to follow to update the cellular modem firmware. If there is no device, it is discovered again on the
     * serial port.
     * 
     * @return {@code true} if the step finished successfully, {@code false} otherwise.
     */
    public boolean updateModemFirmwareStep() {
        // Also runs right after the radio firmware when the module was programmed without a device
        // object.
        String error = null;
        // Check if the device is null. If so, it is a serial connection so the device must be discovered.
        if (device == null) {
            // No device found into serial port. Try to discover it.
            beginMonitorSubTask("Discovering cellular device.", true);//$NON-NLS-1$
            disconnectDevice();
            int tries = 3;
            // Discover the device.
            while (device == null && tries > 0) {
                try {
                    // First tries detection over BAUD_RATES with 8 data bits, no parity, 1 stop
                    // bit and no flow control. If nothing answers, it recovers the port and runs a
                    // discovery with the recovered parameters.
                    device = XBee.getXBeeDevice(portName, BAUD_RATES, DATA_BITS_OPTIONS, PARITY_OPTIONS, STOP_BITS_OPTIONS,
                            FLOW_CONTROL_OPTIONS);
                    if (device == null) {
                        DeviceRecoverer recoverer = new DeviceRecoverer(portName, listener);
                        recoverer.recoverDevice();
                        XBeeSerialPortParameters portParameters = recoverer.getNewSerialPortParameters();
                        XBeeDeviceDiscovery deviceDiscovery = new XBeeDeviceDiscovery(portName, portParameters.baudrate, 
                                portParameters.dataBits, portParameters.parity, portParameters.stopBits, 
                                portParameters.flowControl, false, listener);
                        ArrayList<XBeeDevice> discoveredDevices = deviceDiscovery.discoverDevices();
                        // Use the first discovered device.
                        if (!discoveredDevices.isEmpty())
                            device = discoveredDevices.get(0);
                    }
                } catch (XBeeException e) {
                    // Set the error but do not log it yet, it could change after next tries.
                    error = "Could not discover the cellular device. > " + e.getMessage();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e1) {
                        // Do nothing. Just need to notify it after the timeout.
                    }
                }
                // Three attempts in total. Only the last XBeeException message is reported.
                tries--;
            }
            if (device == null) {
                throwError(error != null? error : "Could not discover the cellular device.", false);
                disconnectDevice();
                return false;
            }
            
            // The result is ignored. This call also stores the original port parameters.
            useRadioSerialPort();
            addLogLine("[OK]");
            
            cellularModemUpdater = new CellularModemFirmwareUpdater(firmware, device, this, listener, forceModemVersion);
            beginMonitorSubTask("Getting cellular modem information.", true); //$NON-NLS-1$
            try {
                modemUpdateRequired = cellularModemUpdater.isUpdateRequired();
            } catch (FirmwareUpdateException e) {
                modemUpdateRequired = true;
            }
            if (!modemUpdateRequired) {
                disconnectDevice();
                return true;
            }
            else {
                beginMonitorSubTask("Verifying modem update pre-conditions.", true);//$NON-NLS-1$
                String modemVersion = cellularModemUpdater.getModemVersionName();
                boolean compatible = false;
                String reason = null;
                if (modemVersion != null && cellularModemUpdater.isModemVersionValid(modemVersion))
                    compatible = true;
                else if (modemVersion == null)
                    // In some particular cases the modem version won't be available. Then show a message indicating it.
                    reason = "Could not find any modem version to flash.";
                else 
                    reason = String.format("Modem version '%s' is not compatible with this device due to hardware limitations "
                            + "of the Cellular modem. Please refer to the firmware release notes or contact Digi Technical "
                            + "Support with further questions.", modemVersion);
                                  
                // Check if we have compatible modem versions to flash.
                if (!compatible) {
                    modemUpdateRequired = false;
                    throwError(reason, false);
                    disconnectDevice();
                    return false;
                }
                
                reason = chooseModemUpdateMethod();
                if (reason != null) {
                    modemUpdateRequired = false;
                    throwError(reason, false);
                    disconnectDevice();
                    return false;
                }
                addLogLine("[OK]");
                try {
                    // The factory reset is sent without checking a reply, and a failure is only
                    // printed.
                    XBeeConfiguration.sendATCommandAsync(device, new ATCommand("FR"), true);//$NON-NLS-1$
                } catch (XBeeException e) {
                    e.printStackTrace();
                }
                // Download the fw if necessary.
                if (!ensureModemFirmwareDownloaded()) {
                    disconnectDevice();
                    return false;
                }
            }
        }

        // Close port so it is not busy for the modem update process.
        serialPort.disconnect();

        // Without modem files and with auto download off, there is nothing to flash, and this
        // still counts as success.
        if (!cellularModemUpdater.hasModemFiles() && !autoDownload) {
            disconnectDevice();
            return true;
        }
        
        // Reconnect the device if the connection is not open.
        if (!device.isConnected()) {
            // The connection manager entry is closed first, so connectDeviceWithRetries opens it
            // afresh.
            XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, "FIRMWARE_UPDATE", true);//$NON-NLS-1$
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Do nothing. Just continue.
            }
            if (!connectDeviceWithRetries()) {
                disconnectDevice();
                return false;
            }
        }
        
        // Ensure original port parameters
        if (originalPortParameters != null && device.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
            try {
                ((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(originalPortParameters);
            } catch (XBeeException e) {
                e.printStackTrace();
            }
        }
        
        // If it is the FOAT method to flash, set the speed to the highest compatible with the computer.
        if (!prepareCellularModem())
            return false;
        
        // Transfer firmware to cellular modem.
        boolean success = cellularModemUpdater.transferFirmware();
        
        // The FOAT settings are restored whether or not the transfer succeeded, and before success
        // is checked.
        if (cellularModemUpdater.getConnectionType() == ModemUpdateMethod.FOAT) {
            // Restore the baudrate and mode changed for the FOAT update.
            restoreModuleParameters();
        }
        // Restore the PS setting which was disabled during the firmware update process.
        if (restorePsSetting != null && restorePsSetting) {
            // Only prepareCellularModem sets restorePsSetting. It is cleared after use, so PS is
            // set back to 1 only once.
            try {
                XBeeConfiguration.setParameter(device, "PS", "1", listener);//$NON-NLS-1$ //$NON-NLS-2$
            } catch (XBeeException e) {
                e.printStackTrace();
            }
            restorePsSetting = null;
        }
        
        if (!success) {
            disconnectDevice();
            return false;
        }
        else {
            // After a downgrade the device stays connected, because updateLocalFirmware goes on to
            // the radio firmware.
            if (!modemUpdated) {
                disconnectDevice();
            }
            return true;
        }
    }
    
    /**
     * Prepare the cellular module for the modem firmware update; configure it for the FOAT method if required and disable
     * the PS setting if it is enabled.
     * 
     * @return {@code true} if the modem was prepared successfully, {@code false} if there was an error preparing the modem for
     *         the modem firmware update.
     */
    private boolean prepareCellularModem() {
        if (cellularModemUpdater.getConnectionType() == ModemUpdateMethod.FOAT &&
                !configureCellularModem())
            return false;
        try {
            // PS is turned off only when it reads exactly "1". A read failure leaves it as it is
            // and does not stop the update.
            if ("1".equals(XBeeConfiguration.readParameter(device, "PS", listener))) {//$NON-NLS-1$ //$NON-NLS-2$
                restorePsSetting = true;
                XBeeConfiguration.setParameter(device, "PS", "0", listener);//$NON-NLS-1$ //$NON-NLS-2$
            }
        } catch (XBeeException e) {
            e.printStackTrace();
        }
        return true;
    }
    
    /**
     * Prepare the cellular module for the modem firmware update via the FOAT over-serial method.
     * The communication between the local cellular device and the XBee radio has to be set in API mode.
     *  
     * Set the communication baud rate between the current XBee radio and the local cellular device
     * to the highest possible value that the local cellular device supports.
     * 
     * @return {@code true} if the modem was prepared successfully, {@code false} otherwise.
     */
    private boolean configureCellularModem() {
        boolean success = false;
        try {
            // 1. Read the operating mode and set it to API.
            try {
                // An AP value that is not a number leaves originalMode null. In that case
                // restoreModuleParameters does not touch AP.
                originalMode = XBeeMode.getById(Integer.parseInt(XBeeConfiguration.readParameter(device, "AP", listener)));//$NON-NLS-1$
            } catch (NumberFormatException e) {
                e.printStackTrace();
                originalMode = null;
            }
            if (originalMode != XBeeMode.API) {
                XBeeConfiguration.setParameter(device, "AP", String.valueOf(XBeeMode.API.getID()), listener);//$NON-NLS-1$
                device.setMode(XBeeMode.API);
            }
            // 2. Read current baud rate.
            originalBaudRate = XBeeConfiguration.readParameter(device, "BD", listener);//$NON-NLS-1$
            // 3. Set the highest available baud rate.
            BaudRate baudRate = null;
            // macOS and Linux always use 230400. On Windows the listed Cellular 3 variants aim at
            // 921600 and all others at 460800.
            if (XBeeAddon.isMACOS() || XBeeAddon.isLinux()) {
                baudRate = BaudRate.BD_230400;
            } else if (cellularModemUpdater.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_LTE_M_TELIT ||
                    cellularModemUpdater.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_CAT1_GLOBAL ||
                    cellularModemUpdater.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_CAT1_NA ||
                    cellularModemUpdater.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_LTE_M_LOW_POWER ||
                    cellularModemUpdater.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_CAT4_GLOBAL ||
                    cellularModemUpdater.getHardwareVersion() == HardwareVersionEnum.CELLULAR_3_CAT4_NA)
                baudRate = BaudRate.BD_921600;
            else
                baudRate = BaudRate.BD_460800;
            // BD takes the rate's code written in hex, not the rate itself.
            ATCommandStatus status = XBeeConfiguration.setParameter(device, "BD", Integer.toHexString(baudRate.getCode()), listener);//$NON-NLS-1$
            if (status != ATCommandStatus.OK) {
                // On Windows, fall back to 230400.
                if (XBeeAddon.isWindows()) {
                    baudRate = BaudRate.BD_230400;
                    status = XBeeConfiguration.setParameter(device, "BD", Integer.toHexString(baudRate.getCode()), listener);//$NON-NLS-1$
                }
            }
            // If the module rejected every new rate, the port follows the original BD code so both
            // ends stay in step. The port then uses hardware flow control.
            if (status != ATCommandStatus.OK)
                baudRate = BaudRate.fromCode(Integer.parseInt(originalBaudRate, 16));
            ((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(new XBeeSerialPortParameters(baudRate.getValue(),
                    DataBits.DATA_8.getValue(), StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.HARDWARE.getValue()));

            // 4. Wait until the modem version can be read, up to the "Modem initialization time" preference.
            addLogText("- Waiting for cellular modem initialization... ");//$NON-NLS-1$
            String modemVersion = "";
            // Without a preferences listener the wait is 60000 ms. readModemVersion is polled
            // every 5 s until it returns text.
            long end = System.currentTimeMillis()
                    + (preferencesListener != null ? preferencesListener.getModemInitTimePreference() : 60000);
            while ((modemVersion = cellularModemUpdater.readModemVersion()).isEmpty() && System.currentTimeMillis() < end) {
                // Wait 5000 ms between attempts.
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // Do nothing. Just need to continue checking.
                }
            }
            
            if (!modemVersion.isEmpty()) {
                addLogLine("[OK]");
                addLogLine("        " + String.format("Cellular modem firmware version: %s", modemVersion));
            } else {
                addLogLine("[ERROR]");
                addLogLine("        Could not read cellular modem version.");
            }
            
            // A modem version that could not be read is logged but does not fail this step.
            success = true;
        } catch (Exception e) {
            // Any failure rolls back baud rate and mode, disconnects and reports the error.
            restoreModuleParameters();
            disconnectDevice();
            throwError("Error optimizing the Cellular module for modem update > " + e.getMessage(), false);
            success = false;
        }
        return success;
    }

    /**
     * Restores the baud rate and operating mode of the Cellular module to their original values.
     */
    private void restoreModuleParameters() {
        try {
            // Restore original baud rate.
            if (originalBaudRate != null) {
                // The port goes back to the saved parameters right after BD is restored on the
                // module, so both sides change together.
                XBeeConfiguration.setParameter(device, "BD", originalBaudRate, listener);//$NON-NLS-1$
                if (originalPortParameters != null)
                    ((AbstractXBeeSerialPort)device.getXBeeInterface()).setPortParameters(originalPortParameters);
            }
            // AP is restored only when it was read as a number.
            if (originalMode == null)
                return;
            XBeeConfiguration.setParameter(device, "AP", String.valueOf(originalMode.getID()), listener);//$NON-NLS-1$
            device.setMode(originalMode);
        } catch (XBeeException e) {
            e.printStackTrace();
        }
    } 

    /**
     * Updates the bootloader to the compatible firmware.
     * 
     * @return {@code true} if the update was performed succesfully, {@code false} otherwise.
     */
    private boolean updateBootloader() {

        // Perform the bootloader update only if required.
        if (!bootloaderUpdateRequired) {
            return true;
        }
        HardwareVersionEnum hv = HardwareVersionEnum.get(
                Integer.parseInt(firmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16));//$NON-NLS-1$ //$NON-NLS-2$
        // For these hardware versions the bootloader step is skipped and reported as success.
        boolean xber = (   hv == HardwareVersionEnum.XBEE3_DM_LR 
                        || hv == HardwareVersionEnum.XBEE3_DM_LR_868
                        || hv == HardwareVersionEnum.XBEE3_XR_900_TH
                        || hv == HardwareVersionEnum.XBEE3_XR_868_TH) ? true : false; // XBee3 XBER hardware.
        // The bootloader update is skipped in XBER devices.
        if (xber) {
            return true;
        }
        
        boolean success = false;
        // Check whether the bootloader type with this we are trying to flash is compatible with the one of the device.
        if (isBootloaderCompatible()) {
            try {
                // Transfer XBee bootloader.
                addLogText("- Transferring bootloader... "); //$NON-NLS-1$
                printTransferHeader();

                /* 1. Get bootloader file. */
                beginMonitorTask("Updating XBee bootloader...", -1, false); //$NON-NLS-1$
                // Bootloader pages are always sent in 133-byte frames (transfer mode 0).
                FirmwareImage bootloaderImage = getBootloaderFile();
                ArrayList<MemPage> bootloaderPages = bootloaderImage.getPages();
                /* 2. Send Enter to prompt. */
                // Send '\r'.
                serialPort.writeData("\r".getBytes()); //$NON-NLS-1$
                /* 3. Wait for prompt and upload bootloader. */
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // Do nothing. Just need to continue.
                }
                // Discard any bytes received until the bootloader has not responded.
                serialPort.purge();
                waitForUploadStart();
                beginMonitorTask("Updating XBee bootloader...", bootloaderPages.size(), false); //$NON-NLS-1$
                uploadEhx2Pages(bootloaderPages);
                // There is a 3 s pause after the last page before '2' exits the menu.
                try {
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    // Do nothing. Just need to continue.
                }
                /* 4. Exit. */
                serialPort.writeData("2".getBytes()); //$NON-NLS-1$
            } catch (IOException | FirmwareUpdateException e) {
                throwError("Could not program the radio module. > " + e.getMessage(), false);
                disconnectDevice();
                return false;
            }

            addLogLine(" [OK]"); //$NON-NLS-1$

            addLogText("- Waiting for firmware application to launch... ");//$NON-NLS-1$
            // This is followed by a fixed 30 s wait for the application to start.
            waitForApplicationLaunch();
            addLogLine(" [OK]"); //$NON-NLS-1$
            success = true;
            // Clearing the flag lets getFWBinaryFile pick the .apponly.gbl file.
            bootloaderUpdateRequired = false;
        } else {
            throwError("Invalid bootloader. > Device's bootloader is not compatible with the bootloader required by the selected"
                    + " firmware.", false);
            // Exit the bootloader menu.
            try {
                sendExitCommand();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The device is not disconnected here; updateLocalFirmware does it when this returns
            // false.
            return false;
        }
        return success;
    }
    
    /**
     * Gets the region lock in the specified firmware.
     *  
     * @param firmware The firmware whose bootloader will update to
     * 
     * @return XBeeRegion the region locked into this firmware or {@link XBeeRegion#SKIP} to not to check the region.
     */
    public XBeeRegion getRegionLock(XBeeFirmware firmware) {
        int region = XBeeRegion.UNKNOWN.getID();
        try {
            // The firmware's region field is decimal. A missing or unparsable value keeps UNKNOWN
            // and falls back to the version string.
            region = Integer.parseInt(firmware.getRegion());
        } catch (NumberFormatException e) {}
        if (region != XBeeRegion.UNKNOWN.getID())
            return XBeeRegion.get(region);
        // With the firmware version in '4X06' format, the second digit indicates the region lock.
        if (firmware.getFirmwareVersion().length() != 4)
            return XBeeRegion.ALL;
        // Versions that are not exactly 4 characters return ALL. Otherwise the second character is
        // read as hex, so "4A06" gives region 10 and a non-hex character keeps UNKNOWN.
        try {
            region = Integer.parseInt(firmware.getFirmwareVersion().substring(1, 2), 16);
        } catch (NumberFormatException e) {}
        return XBeeRegion.get(region);
    }
    
    public boolean isModemUpdateRequired() {
        return modemUpdateRequired;
    }

    public boolean isStopped() {
        return stopped;
    }
    
    public boolean isBootloaderUpdateRequired() {
        beginMonitorSubTask("Checking for bootloader updates.", true);//$NON-NLS-1$
        int[] flashBootloaderVersion = firmware.getBootloaderVersionBytes();
        int[] currentBootloaderVersion = readBootloaderVersionBytes();
        // Stored even when null; the erase warning in updateLocalFirmware checks it.
        deviceBootloaderVersion = currentBootloaderVersion;
        // An unreadable version on either side counts as no update required.
        if (flashBootloaderVersion == null || currentBootloaderVersion == null) {
            // Something went wrong when reading the version.
            return false;
        }
        // Only a result of 2 from compareBootloaderVersions requires the update.
        if (compareBootloaderVersions(currentBootloaderVersion, flashBootloaderVersion) == 2)
            return true;
        return false;
    }
    
    /**
     * Reads the bootloader version of the connected XBee.
     * 
     * @return The bootloader version in an array with bytes from Most Significant to Least Significant. 
     *         Returns {@code null} if the version couldn't be read. The array size will always be 3.
     */
    private int[] readBootloaderVersionBytes() {
        // Read the bootloader version in locally connected devices.
        int[] bVersionBytes = new int[3];
        // Without a device object, the version comes from the bootloader banner; otherwise it
        // comes from the VH command.
        if (device == null) {
            String banner = readBootloaderBanner();
            Pattern pattern = Pattern.compile(BOOTLOADER_VERSION_PATTERN, Pattern.DOTALL);
            Matcher m = pattern.matcher(banner);
            // The whole banner must match. DOTALL lets the leading and trailing wildcards span
            // line breaks.
            if (m.matches()) {
                String[] bVersionStr = m.group(1).split("\\.");
                if (bVersionStr.length != 3) {
                    return null;
                } else {
                    for (int i = 0; i < 3; i++) {
                        // Multi-character parts are parsed as decimal and masked to 0..255, so
                        // "12" gives 12. Single characters go through getNumericValue, so "7"
                        // gives 7 and "a" gives 10.
                        if (bVersionStr[i].length() > 1) {
                            bVersionBytes[i] = Integer.valueOf(bVersionStr[i], 10) & 0x000000FF;
                        } else {
                            bVersionBytes[i] = Character.getNumericValue(bVersionStr[i].charAt(0));
                        }
                    }
                    return bVersionBytes;
                }
            } else {
                return null;
            }
        } else {
            // Read the bootloader version using the VH command.
            try {
                ATCommandResponse response = XBeeConfiguration.sendATCommand(device, new ATCommand("VH"), listener);//$NON-NLS-1$
                // A reply shorter than 2 bytes, or of a length not handled below, leaves all three
                // parts at 0. That zero array is returned rather than null.
                if (response != null && 
                        response.getResponseStatus() == ATCommandStatus.OK &&
                        response.getResponse() != null &&
                        response.getResponse().length >= 2){
                    if (device.getMode() == XBeeMode.AT) {
                        // In AT mode the reply is text. Three characters are one digit each, so
                        // "166" gives 1, 6, 6. Five characters are hex fields of 1, 2 and 2
                        // digits, so "10506" gives 1, 5, 6.
                        if (response.getResponse().length == 3) {
                            // One character per version digit.
                            bVersionBytes[0] = Character.getNumericValue(response.getResponse()[0]);
                            bVersionBytes[1] = Character.getNumericValue(response.getResponse()[1]);
                            bVersionBytes[2] = Character.getNumericValue(response.getResponse()[2]);
                        } else if (response.getResponse().length == 5) {
                            String verStr = new String(response.getResponse());
                            bVersionBytes[0] = (Integer.parseInt(verStr.substring(0, 1), 16)) & 0x000000FF;
                            bVersionBytes[1] = (Integer.parseInt(verStr.substring(1, 3), 16)) & 0x000000FF;
                            bVersionBytes[2] = (Integer.parseInt(verStr.substring(3, 5), 16)) & 0x000000FF;
                        }
                    } else {
                        // Example: {0x01, 0x66} gives 1.6.6; the high nibble of the first byte is
                        // dropped. With a four-byte reply the first byte is skipped and the other
                        // three are the parts.
                        if (response.getResponse().length == 2) {
                            // Major in the low nibble of the first byte, minor and patch in the nibbles of the second one.
                            bVersionBytes[0] = response.getResponse()[0] & 0x0F;
                            bVersionBytes[1] = (response.getResponse()[1] & 0xF0) >> 4;
                            bVersionBytes[2] = response.getResponse()[1] & 0x0F;
                        } else if (response.getResponse().length == 3) {
                            //  Maybe the response is 3 byte length.
                            bVersionBytes[0] = response.getResponse()[0] & 0xFF;
                            bVersionBytes[1] = response.getResponse()[1] & 0xFF;
                            bVersionBytes[2] = response.getResponse()[2] & 0xFF;
                        } else if (response.getResponse().length == 4) {
                            //  Maybe the response is 4 byte length.
                            bVersionBytes[0] = response.getResponse()[1] & 0xFF;
                            bVersionBytes[1] = response.getResponse()[2] & 0xFF;
                            bVersionBytes[2] = response.getResponse()[3] & 0xFF;
                        }
                    }
                }
            } catch (Exception e) {
                // Do nothing. Version will be null anyway.
                return null;
            }
        }
        return bVersionBytes;
    }
    
    /**
     * Reads the banner printed by the bootloader after a carriage return, at 115200 bauds.
     * 
     * @return The banner read, empty if none.
     */
    private String readBootloaderBanner() {
        String output = "";
        int readTimeout = serialPort.getReadTimeout();
        int baudrate = serialPort.getPortParameters().baudrate;
        try {
            byte[] buffer = new byte[256];
            // The banner is read at 115200. The previous rate and read timeout are restored in
            // finally, even when reading fails.
            if (baudrate != BaudRate.BD_115200.getValue()) {
                setBaudRate(BaudRate.BD_115200.getValue());
            }
            serialPort.setReadTimeout(500);
            serialPort.writeData("\r".getBytes());//$NON-NLS-1$
            // Read the banner for up to five seconds.
            long end = System.currentTimeMillis() + 5000;
            // Reading stops at the first empty 500 ms read, or after 5 s in total.
            int read = serialPort.readData(buffer, 1);
            while (read > 0 && System.currentTimeMillis() < end) {
                output += new String(new byte[] {buffer[0]});
                read = serialPort.readData(buffer, 1);
            }
        } catch (IOException | XBeeException e) {
            // Nothing to do.
        } finally {
            serialPort.setReadTimeout(readTimeout);
            if (baudrate != BaudRate.BD_115200.getValue()) {
                try {
                    setBaudRate(baudrate);
                } catch (XBeeException e) {
                    // Nothing to do.
                }
            }
        }
        return output;
    }
    
    /**
     * Returns if the selected bootloader to upgrade/flash the device is compatible with the current device's bootloader.
     * 
     * @return {@code true} if the bootloader that is going to be upgraded/flashed is compatible with the one of the device. 
     *         {@code false} otherwise.
     */
    private boolean isBootloaderCompatible() {
        String banner = readBootloaderBanner();
        Pattern p = Pattern.compile(BOOTLOADER_VERSION_PATTERN, Pattern.DOTALL);
        Matcher m = p.matcher(banner);
        // Group 1 is the dotted version and group 2 the bootloader type. Groups 3 to 5 are the
        // optional parenthesised hardware version (4 hex digits), compatibility number (2 hex
        // digits) and region (4 hex digits). A banner without a type is taken as compatible.
        if (m.matches() && m.group(2) != null) {
            // Cellular firmware needs the CELL type; any other firmware accepts RF, RR, LR or XR,
            // compared ignoring case.
            String bootloaderType = m.group(2);
            // Compare the current bootloader type with the expected one.
            if (cellularFirmware && !bootloaderType.equalsIgnoreCase(XBee3BootloaderType.CELL.getId())
                    || !cellularFirmware && (!bootloaderType.equalsIgnoreCase(XBee3BootloaderType.RF.getId())
                    && !bootloaderType.equalsIgnoreCase(XBee3BootloaderType.RR.getId())
                    && !bootloaderType.equalsIgnoreCase(XBee3BootloaderType.LR.getId())
                    && !bootloaderType.equalsIgnoreCase(XBee3BootloaderType.XR.getId())))
                return false;
            // Compare extra parameters if they are present.
            String hv = m.group(3);
            String compatNumber = m.group(4);
            String region = m.group(5);
            // The hardware, compatibility and region checks run only when both the hardware
            // version and the compatibility number appear in the banner.
            if (hv != null && compatNumber != null) {
                // Check, first of all, the hardware version.
                int bootloaderHW = 0;
                int firmwareHW = 0;
                try {
                    firmwareHW = Integer.parseInt(firmware.getHardwareVersion().toLowerCase().replace("0x", ""), 16);//$NON-NLS-1$ //$NON-NLS-2$
                    // Only the first two of the four hex digits count as the hardware version, so
                    // "1A00" gives 0x1A. An unparsable value leaves 0 on that side.
                    bootloaderHW = Integer.parseInt(hv.substring(0, 2), 16);
                } catch (NumberFormatException e) {/* Do nothing. */}
                if (bootloaderHW != firmwareHW) {
                    throwError(String.format("Bootloader Hardware version (%s) is different from the firmware hardware version "
                            + "(%s)", bootloaderHW, firmwareHW), false);
                    return false;
                }
                // Second, the compatibility number.
                int bootloaderCN = 0;
                int firmwareCN = 0;
                try {
                    firmwareCN = Integer.parseInt(firmware.getCompatibilityNumber(), 16);
                    bootloaderCN = Integer.parseInt(compatNumber, 16);
                } catch (NumberFormatException e) {/* Do nothing. */}
                // A bootloader number equal to or below the firmware's passes.
                if (bootloaderCN > firmwareCN) {
                    throwError(String.format("Bootloader Hardware compatibility number (%s) is greater than the firmware "
                            + "(%s)", bootloaderCN, firmwareCN), false);
                    return false;
                }
                // Finally, the region but only when we can read it.
                if (region != null) {
                    XBeeRegion fwRegion = null;
                    XBeeRegion bootloaderRegion = null;
                    try {
                        // The firmware region is parsed as decimal, while the banner region is
                        // parsed as hex.
                        fwRegion = XBeeRegion.get(Integer.parseInt(firmware.getRegion()));
                        bootloaderRegion = XBeeRegion.get(Integer.parseInt(region, 16));
                    } catch (NumberFormatException e) {/* Do nothing. */}
                    if (bootloaderRegion != null && !bootloaderRegion.allowsAny()/* Any region can flash everything. */ &&
                            fwRegion != XBeeRegion.SKIP && /* This means not to check the hardware region. */
                            bootloaderRegion != fwRegion) {
                        throwError(String.format("Bootloader region (%s) is different from the firmware region (%s)", 
                                bootloaderRegion.toString(), fwRegion.toString()), false);
                        return false;
                    }
                }
            }
            return true;
        }
        // Return true if we could not discover the bootloader type running in the XBee.
        return true;
    }
    
    /**
     * Tries to connect the current device with retries.
     * 
     * @return {@code true} if the device was successfully connected, {@code false} otherwise.
     */
    private boolean connectDeviceWithRetries() {
        // The budget is 10. "SerOpenPort failed" gives up at once, error code 10 costs 3 and any
        // other error costs 1, with 1 s between attempts. Error code 10 every time allows 4
        // attempts (10, 7, 4, 1).
        int maxRetries = 10;
        while (maxRetries > 0) {
            try {
                XBeeAddon.getXBeeConnectionsManager().connectDevice(device, "FIRMWARE_UPDATE");//$NON-NLS-1$
                break;
            } catch (XBeeException e) {
                if (e.getMessage().contains("SerOpenPort failed")) {
                    throwError("Error opening the serial connection. > " + e.getMessage(), false);
                    return false;
                } else if (e.getErrorCode() == 10) {
                    // Error code 10 consumes three retries.
                    maxRetries -= 3;
                } else {
                    maxRetries--;
                }
                if (maxRetries <= 0) {
                    throwError("Error opening the serial connection. > " + e.getMessage(), false);
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
						/* Reconnect anyway. */
                    }
                }
            }
        }
        
        return maxRetries > 0;
    }
    
    /**
     * Gets the timeout associated to the reset.
     * 
     * @return The timeout associated to the reset.
     */
    public long getWaitForResetTimeout() {
        // Returns seconds, unlike resetAndWait, which uses milliseconds: -1 gives 3 and 5000 gives
        // 5.
        return firmware.getUpdateTimeout() == -1? 3 : (firmware.getUpdateTimeout() / SECOND_MS);
    }
    
    /**
     * Gets the timeout associated to the wait for application launch. 
     * 
     * @return The timeout associated to the wait for application launch.
     */
    public long getWaitForAppLaunchTimeout() {
        return 3; // 3 seconds.
    }
    
    /**
     * Defines the name of the modem version to flash.
     * 
     * @param modemVersionName The name of the modem version to flash.
     */
    public void setModemVersionName(String modemVersionName) {
        this.modemVersionName = modemVersionName;
    }
    
    /**
     *  Gets the name of the modem version to flash.
     * 
     * @return The name of the modem version to flash.
     */
    public String getModemVersionName() {
        return modemVersionName;
    }
    
    public FirmwareImage getBootloaderFile() throws FirmwareUpdateException {
        int pageSize = ParsingUtils.hexStringToInt(firmware.getFlashPageSize());
        // Select the configured bootloader for the device.
        XBee3BootloaderType bootloaderType = XBeeAddon.getBootloaderType(firmware);
        String bootloaderFilePath = firmware.getBootloaderFilePath(bootloaderType);
        // A missing path and a missing file are both reported as not existing.
        if (bootloaderFilePath == null)
            throw new FirmwareUpdateException(
                    String.format("Bootloader file '%s' does not exist.", firmware.getBootloaderFileName(bootloaderType)));
        File bootloaderFile = new File(bootloaderFilePath);
        if (!bootloaderFile.isFile())
            throw new FirmwareUpdateException(String.format("Bootloader file '%s' does not exist.", bootloaderFilePath));
        // No S-records or pages are built, and transfer mode 0 is used.
        return new FirmwareImage(bootloaderFilePath, false, false, pageSize, TRANSFER_MODE_XMODEM);
    }
    
    /**
     * Disconnects the local device or, if the local device is null, closes the 
     * serial port object.
     */
    public void disconnectDevice() {
        disconnectDevice(false);
    }
    
    /**
     * Disconnects the local device or, if the local device is null, closes the 
     * serial port object.
     * 
     * @param quiet {@code true} to disconnect the device without logs. {@code false} otherwise.
     */
    public void disconnectDevice(boolean quiet) {
        // With a device object, the connection manager closes it; serialPort is closed directly
        // only when there is none.
        if (device != null) {
            XBeeAddon.getXBeeConnectionsManager().disconnectDevice(device, "FIRMWARE_UPDATE", quiet);//$NON-NLS-1$
        }
        else if (serialPort != null) {
            serialPort.disconnect();
        }
    }
    
    /**
     * Chooses the Cellular modem update method, asking the user when needed.
     * 
     * @return {@code null} if an update method was selected, or the error message otherwise.
     */
    private String chooseModemUpdateMethod() {
        boolean usbAvailable = cellularModemUpdater.canUpdateModem(false);
        boolean usbUpdatePossible = cellularModemUpdater.canUpdateUsb();
        boolean foatOverSerial = cellularModemUpdater.isUpdateSupported();
        
        // The version dialog appears only when no name is set yet, the firmware gives the modem
        // version as a pattern, and more than one version is available.
        boolean chooseModemVersion = getModemVersionName() == null && this.firmware.isModemVersionInRegexFormat() 
                && XBeeAddon.getAvailableModemVersions(this.firmware, device).length > 1;
        // The headless message points to the -m option, since no dialog can be shown.
        String defaultReturnError = XBeeAddon.isHeadless()?
                "The modem version to flash was not specified. Please use -m option with the name of the modem "
                + "version to flash." : "Firmware update aborted by the user.";
        
        if (chooseModemVersion) {
            // Open a dialog so the user selects the modem version to flash.
            String modemVersionName = null;
            if (listener != null) {
                modemVersionName = listener.openModemVersionDialog(firmware, device);
            }
            if (modemVersionName != null)
                setModemVersionName(modemVersionName); 
            else
                return defaultReturnError;
        }
        // Both methods are available: option 0 is USB, 1 is FOAT, and anything else, including
        // Abort, cancels.
        if (usbUpdatePossible && foatOverSerial) {
            
            // The Cellular module can be updated by either method, so ask the user to select one.
            int option = XBeeAddon.openDialog(
                    "Cellular firmware update", 
                    QUESTION_CELLULAR_FW_UPDATE_OPTION,
                    null, 6, 
                    new String[] {ModemUpdateMethod.USB.getLabel(), 
                            ModemUpdateMethod.FOAT.getLabel(), "Abort"}, 0);
            
            if (option == 0 || option == 1) {
                if (option == 0 && XBeeAddon.isXCTUDerived()) {
                    boolean continueUpdateOperation = true;
                    if (listener != null) {
                        continueUpdateOperation = listener.openModemUpdateUsbDialog(false);
                    }
                    if (!continueUpdateOperation) {
                        return defaultReturnError;
                    }
                }
                cellularModemUpdater.setConnectionType(option == 0 ? ModemUpdateMethod.USB : ModemUpdateMethod.FOAT);
            } else {
                return defaultReturnError;
            }
        // Only the FOAT update method is available, so warn the user about the process and delay, 
        // and proceed with it.
        } else if (foatOverSerial) {
            // The FOAT warning can be turned off for good through the second answer.
            if (preferencesListener != null && preferencesListener.getShowWarningModemFWUpdatePreference()) {
                // Ask the user if he/she really wants to continue with the update.
                boolean[] answers = XBeeAddon.openDontShowAgainQuestion("Cellular firmware update", 
                        "The XBee firmware update operation requires also to update the cellular modem firmware. This "
                        + "process may take up to 30 minutes.\n\nDo you want to continue anyway?");
                // Do not show the warning again if requested.
                if (answers[1])
                    preferencesListener.setShowWarningModemFWUpdatePreference(false);
                if (!answers[0])
                    return defaultReturnError;
            }
            cellularModemUpdater.setConnectionType(ModemUpdateMethod.FOAT);
        } else if (usbAvailable) {
            // Only the usb update method is available, so show a warning.
            if (!usbUpdatePossible) {
                // usbAvailable without usbUpdatePossible cannot continue.
                return "The XBee firmware update operation requires also to update the cellular modem firmware, "
                        + "but the modem can only be updated in Windows.";
            }
            if (XBeeAddon.isXCTUDerived()) {
                boolean continueUpdateOperation = true;
                if (listener != null) {
                    continueUpdateOperation = listener.openModemUpdateUsbDialog(true);
                }
                if (!continueUpdateOperation)
                    return defaultReturnError;
            }
            // Set the method to USB.
            cellularModemUpdater.setConnectionType(ModemUpdateMethod.USB);
        } else 
            return defaultReturnError;
        // null means a method was set on cellularModemUpdater.
        return null;
    }
    
    /**
     * If the cellular modem files are not available and the auto download is enabled, downloads them.
     * 
     * @return Whether the modem firmware files were downloaded when requested.
     */
    private boolean ensureModemFirmwareDownloaded() {
        // Try to download the modem firmware files if not present.
        if (!cellularModemUpdater.hasModemFiles() && autoDownload) {
            // Files that are missing with auto download off still return true, and
            // updateModemFirmwareStep then ends early.
            addLogLine("        New cellular modem firmware needs to be downloaded.");
            if (!cellularModemUpdater.fetchFirmware()) {
                throwError(cellularModemUpdater.getError(), false);
                return false;
            }
        }
        return true;
    }
}
