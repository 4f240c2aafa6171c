/*
 * Holds, as string constants, the user-facing text of a process that updates radio firmware,
 * bootloaders, file systems and cellular modems: dialog titles, error messages, task and subtask
 * progress lines, log messages, confirmation questions and result markers. There is no logic here;
 * callers pick a constant and complete it in one of three ways. Texts with %s or %d are filled
 * through String.format, %%NAME%% tag markers are swapped for real values by literal text
 * replacement, and messages ending in " > " get a cause text appended. All values but one are
 * compile-time constants; one question is built while the interface initializes, from
 * ModemUpdateMethod names.
 */
package com.pelviza.xctung.xbee.models;

/**
 * Interface fields are implicitly public static final, so a class that implements this interface
 * can use the names unqualified. Compile-time constant fields are copied into each class that
 * reads them, so changing a text here takes effect only once those classes are recompiled.
 */
public interface FirmwareUpdaterTexts {
    // Operation title errors.
    String ERROR_TITLE_UPDATE_FIRMWARE = "Error updating the radio firmware";
    String ERROR_TITLE_UPDATE_FILESYSTEM = "Error updating the file system";

    // Operation error messages.
    String ERROR_INVALID_SERIAL_INTERFACE = "Selected radio module has an invalid connection interface.";
    String ERROR_DEVICE_NOT_FOUND = "Could not find a radio module to recover from the specified COM port.";
    String ERROR_COULD_NOT_GET_INFO = "Could not get the device information.";
    /**
     * The _EXTENDED messages end with " > " and are completed by appending a cause. For example,
     * appending an exception message "timeout" gives "Could not get the device information. >
     * timeout", whereas the plain variant above it stands alone.
     */
    String ERROR_COULD_NOT_GET_INFO_EXTENDED = "Could not get the device information. > ";

    String ERROR_COULD_NOT_GET_CELL_INFO_EXTENDED = "Could not get the cellular modem information. > ";
    String ERROR_XBEE_NOT_COMPATIBLE = "The selected firmware is not compatible with the radio module.";
    String ERROR_COULD_NOT_ENTER_PROG_MODE_EXTENDED = "Could not enter programming mode. > ";
    String ERROR_COULD_NOT_CONFIGURE_PORT_EXTENDED = "Could not configure the serial port to communicate with the bootloader. > ";
    String ERROR_COULD_NOT_GET_HW_VERSION_EXTENDED = "Could not read the hardware version of the radio module. > ";
    String ERROR_COULD_NOT_GET_HW_VERSION = "Could not read the hardware version of the radio module. > ";
    String ERROR_HW_VERSION_NOT_COMPATIBLE = "Hardware version is not compatible with the specified firmware.";
    /**
     * This text already has the two-part "summary > detail" form with a fixed detail, so nothing
     * is appended to it; the same holds for the other messages here with " > " in the middle.
     */
    String ERROR_COULD_NOT_GET_BOOT_VERSION = "Could not get the bootloader version > Invalid bootloader version.";
    String ERROR_COULD_NOT_GET_BOOT_VERSION_EXTENDED = "Could not get the bootloader version. > ";
    String ERROR_COULD_NOT_GET_PROTOCOL_VERSION_EXTENDED = "Could not get the bootloader protocol version. > ";
    String ERROR_COULD_NOT_INITIALIZE_MODEM_EXTENDED = "Could not initialize the update process. > ";
    String ERROR_COULD_NOT_CHANGE_BAUD_RATE_EXTENDED = "Could not upgrade the baud rate. > ";
    String ERROR_COULD_NOT_CHECK_REGION_EXTENDED = "Could not check region. > ";
    String ERROR_COULD_NOT_CHECK_COMPATIBILITY_NUMBER_EXTENDED = "Could not check compatibility number. > ";
    String ERROR_COULD_NOT_PROGRAM_MODULE_EXTENDED = "Could not program the radio module. > ";
    /**
     * The part before " > " names the failed step and the part after names the incompatible item,
     * the same shape the _EXTENDED messages take once a cause is appended.
     */
    String ERROR_FW_NOT_COMPATIBLE_WITH_BOOTLOADER = "Invalid firmware image. > Device's bootloader is not compatible with this firmware image.";
    String ERROR_BOOTLOADER_NOT_COMPATIBLE = "Invalid bootloader. > Device's bootloader is not compatible with the bootloader required by the selected firmware.";
    String ERROR_USUPPORTED_BOOT_VERSION = "Unsupported bootloader version (too old).";
    String ERROR_COMMUNICATION_LOST = "Communication with modem lost.";
    String ERROR_BOOTLOADER_NOT_RESPONDING = "Bootloader not responding.";
    String ERROR_INCOMPLETE_HW_VERSION = "Incomplete hardware version string.";
    String ERROR_COULD_NOT_START_UPLOAD = "Could not start the upload process.";
    String ERROR_COULD_NOT_ACCESS_BOOT_EXTENDED = "Could not access the bootloader menu. > ";
    String ERROR_IMAGE_VERIFICATION = "Image verification error.";
    String ERROR_IMAGE_VERIFICATION_EXTENDED = "Error verifying the transferred image. > ";
    String ERROR_PAGE_VERIFICATION = "Error verifying the page written.";
    /**
     * This is a fixed sentence with no placeholder, so the text gives no retry count or page
     * number; any such detail has to be added by the caller.
     */
    String ERROR_PAGE_EXCEEDED_RETRIES = "Exceeded the number of retries.";
    String ERROR_ACK_NOT_RECEIVED = "Page programming error; ACK not received.";
    String ERROR_XMODEM_UPDATE = "Error uploading image. > Invalid firmware.";
    String ERROR_ACTIVE_BOOT_NOT_FOUND = "There is not an active bootloader in the module.";
    String ERROR_SEARCHING_DEVICES_EXTENDED = "Error searching for radio modules. > ";
    String ERROR_OPEN_PORT_EXTENDED = "Error opening the serial connection. > ";
    String ERROR_CHECKSUM = "Checksum error.";
    String ERROR_RESET_MODULE = "Could not reset the module.";
    /**
     * The second sentence suggests a likely reason for the failure. The whole text is a single
     * literal, so it can be shown as is without formatting.
     */
    String ERROR_BLOCK_SIZE = "Block size error. Maybe the firmware to flash is not compatible with the module.";
    String ERROR_READING_FIRMWARE_BINARY_EXTENDED = "Could not read the firmware binary. > ";
    String ERROR_GPM_GET_PLATFORM_INFO_EXTENDED = "Error getting platform information. > ";
    String ERROR_GPM_WRITE_DATA_EXTENDED = "Could not write page data. > ";
    String ERROR_GPM_ERASE_FLASH_EXTENDED = "Could not erase flash. > ";
    /**
     * The %d takes the chunk size that is used instead, and the embedded \n followed by two spaces
     * puts the consequence on an indented second line. For example, String.format with 64 gives
     * "Could not properly calculate chunk size, using 64." and then "  This may cause the process
     * to be slower."
     */
    String ERROR_GPM_CALCULATE_CHUNK_SIZE = "Could not properly calculate chunk size, using %d.\n  This may cause the process to be slower.";
    String ERROR_OTA_GET_UPDATER_NODE_EXTENDED = "Could not find an updater node. > ";
    /**
     * This message has no placeholders, so it does not say which node was picked; it is a fixed
     * rejection text for the case where both roles point at one node.
     */
    String ERROR_OTA_UPDATER_EQUAL_REMOTE = "Updater node and remote node cannot be the same.";
    String ERROR_OTA_CONFIGURE_UPDATER_NODE_EXTENDED = "Could not configure the updater node. > ";
    String ERROR_OTA_TEST_COMMUNICATION_EXTENDED = "Communication test with the remote module failed. > ";
    String ERROR_OTA_INITIALIZATION_EXTENDED = "Could not initialize the transfer process. > ";
    String ERROR_OTA_RESTORE_UPDATER_CONFIG_EXTENDED = "Could not restore the updater node configuration. > ";
    String ERROR_OTA_TRANSFER_EXTENDED = "Could not transfer the OTA file. > ";
    String ERROR_OTA_ENTER_RECOVERY_EXTENDED = "Could not put the module in recovery mode. > ";
    String ERROR_OTA_CLEAR_RECOVERY_EXTENDED = "Could not clear the recovery mode. > ";
    String ERROR_OTA_RECOVER = "Could not recover the module.";
    String ERROR_OTA_FINISH_EXTENDED = "Could not Send the finish commands. > ";
    String ERROR_REMOTE_FW_NOT_SUPPORTED = "Make sure your device supports remote firmware update.";
    String ERROR_FW_UPDATE_NOT_SUPPORTED = "Make sure your device supports firmware update.";
    String ERROR_FW_UPDATE_ABORTED = "Firmware update aborted by the user.";
    String ERROR_FW_UPDATE_STOPPED = "Firmware update stopped.";
    String ERROR_XB3_START_PROCESS_EXTENDED = "Error starting the update process. > ";
    /**
     * The packet names are quoted literally and there is no placeholder, so the caller cannot add
     * the timeout length without concatenation.
     */
    String ERROR_XB3_TRANSFER_TIMEOUT = "Timeout waiting for next 'Image Block Request' packet.";
    /**
     * The %s takes the requested offset as text. For example, String.format with "4096" yields
     * "Requested offset '4096' is greater than the image size."
     */
    String ERROR_XB3_TRANSFER_INVALID_OFFSET = "Requested offset '%s' is greater than the image size.";
    String ERROR_XB3_UPGRADE_TIMEOUT = "Timeout waiting for 'Upgrade End Request' packet.";
    String ERROR_XB3_FINISH_PROCESS_EXTENDED = "Error finishing the update process. > ";
    String ERROR_DISCOVER_CELL_DEVICE = "Could not discover the cellular device.";
    String ERROR_DISCOVER_CELL_DEVICE_EXTENDED = "Could not discover the cellular device. > ";
    String ERROR_OPTIMIZE_CELL_EXTENDED = "Error optimizing the Cellular module for modem update > ";
    /**
     * The %s sits inside single quotes, so a path containing spaces still reads as one item once
     * formatted.
     */
    String ERROR_BOOTLOADER_FILE_NOT_EXIST = "Bootloader file '%s' does not exist.";
    String ERROR_PROFILE_MISSING_FW = "Profile does not contain a valid XBee firmware.";
    /**
     * The two %s are filled in order: first the target version, then the version that must be
     * installed before it. Swapping the arguments would reverse the meaning of the sentence.
     */
    String ERROR_GATING_VERSION = "Updating to version %s requires to update to version %s first.";
    String ERROR_COULD_NOT_FIND_DEVICE = "Could not find the XBee device.";
    /**
     * The two literals are joined at compile time, and the second starts with a space so the
     * sentences stay separated. The single %s is the modem version, shown in quotes.
     */
    String ERROR_MODEM_NOT_COMPATIBLE = "Modem version '%s' is not compatible with this device due to hardware limitations of the Cellular modem."
            + " Please refer to the firmware release notes or contact Acme Technical Support with further questions.";
    String ERROR_MODEM_NOT_FOUND = "Could not find any modem version to flash.";
    /**
     * The line break is only in the source; the second sentence, which starts with a space,
     * directly follows the first in the resulting text.
     */
    String ERROR_HEADLESS_MODEM_INVALID = "The modem version to flash was not specified."
            + " Please use -m option with the name of the modem version to flash.";
    String ERROR_MODEM_USB_OS_NOT_SUPPORTED = "The XBee firmware update operation requires also to update the cellular modem firmware,"
            + " but the modem can only be updated in Windows.";

    // Warning dialog messages.
    String WARNING_SKIP_BOOTLOADER_TITLE = "Skip bootloader update?";
    /**
     * Five literals are joined into one dialog body. The single %s is the bootloader version named
     * in the release-notes sentence, and the "\n\n" pairs split the text into paragraphs,
     * including a trailing blank line after the question.
     */
    String WARNING_SKIP_BOOTLOADER = "In some cases, the bootloader update is required in order to update the firmware of the module."
            + " Skipping this step could result in errors during the firmware update process leaving the module in an inconsistent state."
            + "\n\nHowever, after a bootloader upgrade, a downgrade of the bootloader will not be possible."
            + " For further information please see Bootloader v%s Release Notes in the Acme website."
            + "\n\nAre you sure you want to skip the bootloader update step?\n\n";

    // Common text tags.
    String TAG_PORT = "%%PORT%%";
    /**
     * Java string literals give % no special meaning, so each tag really contains two percent
     * signs on each side. Sending a tagged message through String.format would collapse each "%%"
     * to "%", after which the tag no longer matches these constants; tags must therefore be filled
     * by literal replacement.
     */
    String TAG_PORT_CONFIG = "%%PORT_CONFIG%%";
    String TAG_DEVICE = "%%DEVICE%%";
    String TAG_NODE_ID = "%%NODE_ID%%";
    String TAG_HW_VERSION = "%%HW_VERSION%%";
    String TAG_BOOT_VERSION = "%%BOOT_VERSION%%";
    String TAG_PROTOCOL_VERSION = "%%PROTOCOL_VERSION%%";
    /**
     * This is the marker that the programming-progress subtasks below carry in place of a number.
     */
    String TAG_PERCENT = "%%PERCENT%%";

    // Common text tasks.
    String TASK_BOOTLOADER_NOT_FOUND = "Could not find an active bootloader.";
    String TASK_UPDATING_FIRMWARE = "Updating XBee radio firmware...";
    String TASK_UPDATING_BOOTLOADER = "Updating XBee bootloader...";
    String TASK_UPDATING_FILESYSTEM = "Updating XBee filesystem...";
    /**
     * The success task lines have no trailing period, unlike the MSG_ sentences that report the
     * same outcomes.
     */
    String TASK_UPDATE_SUCCESS = "Firmware updated successfully";
    String TASK_FILESYSTEM_SUCCESS = "File system updated successfully";
    String TASK_RESYNC_DEVICE = "Re-synchronizing radio module...";
    String TASK_LOADING_FIRMWARE = "Loading radio firmware...";
    String TASK_WRITING_SETTINGS = "Writing radio settings...";
    String TASK_READING_SETTINGS = "Reading radio settings...";
    String TASK_GETTING_UPDATER_NODE = "Getting updater node...";
    String TASK_TESTING_COMMUNICATION = "Testing communication with remote node...";
    String TASK_ENTER_PROGRAMMING_MODE = "Entering programming mode...";
    String TASK_DISCOVERING_DEVICE = "Discovering XBee device...";
    String TASK_WRITING_PROFILE_SETTINGS = "Writing profile settings...";

    // Common text subTasks.
    String SUBTASK_SEARCHING_BOOTLOADER = "Looking for active bootloader.";
    String SUBTASK_RESETING_AND_SEARCHING_BOOTLOADER = "Resetting and entering bootloader.";
    /**
     * The constant is built from TAG_PORT at compile time. Replacing the tag with "COM3" gives
     * "Looking for radio modules connected to the port COM3."
     */
    String SUBTASK_SEARCHING_DEVICES = "Looking for radio modules connected to the port " + TAG_PORT + ".";
    String SUBTASK_GETTING_DEVICE_INFO = "Getting device information.";
    String SUBTASK_GETTING_CELL_DEVICE_INFO = "Getting cellular modem information.";
    String SUBTASK_ENTERING_PROGRAMMING_MODE = "Entering programming mode.";
    String SUBTASK_CONFIGURING_PORT = "Configuring port for bootloader.";
    String SUBTASK_GETTING_HW_VERSION = "Getting hardware version.";
    String SUBTASK_GETTING_BOOT_VERSION = "Getting bootloader version.";
    String SUBTASK_GETTING_PROTOCOL_VERSION = "Getting bootloader protocol version.";
    String SUBTASK_INITIALIZING_MODEM = "Initializing modem.";
    String SUBTASK_CHANGE_BAUDRATE = "Upgrading baud rate.";
    String SUBTASK_CHECKING_REGION = "Checking region compatibility.";
    String SUBTASK_CHECKING_COMPATIBILITY_NUMBER = "Checking compatibility number.";
    String SUBTASK_VERIFYING_FLASH = "Verifying flash.";
    String SUBTASK_WAITING_RESET = "Waiting for module to reset.";
    String SUBTASK_WAITING_APP_TO_LAUNCH = "Waiting for firmware application to launch.";
    /**
     * The tag is followed by a lone literal "%". Replacing the tag with "42" yields "Programming
     * module:    42%". Because a lone trailing % is not a valid format specifier, String.format
     * would throw on this text, so it must only ever be filled by replacement.
     */
    String SUBTASK_PROGRAMMING_MODULE = "Programming module:    " + TAG_PERCENT + "%";
    /**
     * This and the next constant extend SUBTASK_PROGRAMMING_MODULE, so they hold the same tag and
     * an edit to the base text changes all three. The suffix explains why the same percentage is
     * being shown again.
     */
    String SUBTASK_PROGRAMMING_MODULE_CHECKSUM_ERROR = SUBTASK_PROGRAMMING_MODULE + " (Checksum error, resending data)";
    String SUBTASK_PROGRAMMING_MODULE_PROGRAM_FAILURE = SUBTASK_PROGRAMMING_MODULE + " (Page program failure, reprogramming page)";
    String SUBTASK_VERIFYING_FIRMWARE_EXISTS = "Verifying that the firmware binary exists.";
    String SUBTASK_VERIFYING_FILESYSTEM_EXISTS = "Verifying that the file system image exists.";
    String SUBTASK_GPM_CALCULATING_CHUNK_SIZE = "Calculating chunk size.";
    String SUBTASK_GPM_GET_PLATFORM_INFO = "Getting platform information.";
    String SUBTASK_GPM_ERASE_FLASH = "Erasing flash.";
    String SUBTASK_GPM_VERIFY_IMAGE = "Verifying transferred image.";
    String SUBTASK_GPM_INSTALL_IMAGE = "Installing new firmware.";
    String SUBTASK_OTA_FINDING_NEIGHBOR = "Finding a good updater neighbor.";
    String SUBTASK_OTA_TESTING_COMMUNICATION = "Executing a loopback communication test with remote node.";
    String SUBTASK_OTA_CONFIGURING_UPDATER_NODE = "Configuring the updater node.";
    String SUBTASK_OTA_CLEARING_RECOVERY_MODE = "Clearing recovery mode in the updater node.";
    String SUBTASK_OTA_ENTERING_RECOVERY_MODE = "Setting updater node in recovery mode.";
    String SUBTASK_OTA_BOOTLOADER_RESET = "Waiting for remote module to reset.";
    String SUBTASK_OTA_RESETING_REMOTE_NODE = "Resetting remote node.";
    String SUBTASK_OTA_SENDING_TRANSFER_INIT_CMD = "Getting bootloader query response.";
    String SUBTASK_OTA_FINISHING = "Sending finish commands.";
    String SUBTASK_XB3_VERIFY_FILE = "Verifying that the OTA file is valid.";
    String SUBTASK_XB3_STARTING_PROCESS = "Starting the update process.";
    String SUBTASK_XB3_FINISHING_PROCESS = "Finishing the update process.";
    String SUBTASK_DISCOVERING_CELL_DEVICE = "Discovering cellular device.";
    String SUBTASK_CHECKING_BOOTLOADER_UPDATES = "Checking for bootloader updates.";
    /**
     * This subtask ends with "..." where the other subtasks end with a period, so it reads like
     * the task lines above.
     */
    String SUBTASK_FORMATTING_FILESYSTEM = "Formatting XBee filesystem...";
    String SUBTASK_VERIFYING_MODEM_UPDATE = "Verifying modem update pre-conditions.";

    // Common text messages.
    String MSG_MODULE_IN_PROG_MODE = "Module is in programming mode.";
    /**
     * The marker is typed out rather than taken from TAG_DEVICE, but the text is identical, so
     * replacing TAG_DEVICE still fills it.
     */
    String MSG_FOUND_DEVICE = "Found '%%DEVICE%%' radio module.";
    /**
     * The tag is appended at compile time. Replacing TAG_HW_VERSION with the read value completes
     * the line, and the boot and protocol version lines below work the same way.
     */
    String MSG_HW_VERSION = "Hardware version: " + TAG_HW_VERSION;
    String MSG_BOOT_VERSION = "Bootloader version: " + TAG_BOOT_VERSION;
    String MSG_PROTOCOL_VERSION = "Bootloader protocol version: " + TAG_PROTOCOL_VERSION;
    /**
     * There is no placeholder; the text ends in "of ", so the caller appends the rate directly.
     * For example, adding "115200" gives "Flashing with a baud rate of 115200".
     */
    String MSG_CHANGE_BD = "Flashing with a baud rate of ";
    String MSG_CHECK_REGION_OK = "Region of module matches the firmware one (%s)";
    /**
     * Both %s are filled in order: the module's region first, then the firmware's region. The OK
     * variant above takes only the shared region.
     */
    String MSG_CHECK_REGION_ERROR = "Region of module (%s) differs from firmware one (%s)";
    String MSG_CHECK_COMPATIBILITY_NUMBER_OK = "Hardware compatibility number (%s) supported";
    /**
     * The first %s is the module's compatibility number and the second is the firmware's, matching
     * the order in the wording "module greater than firmware".
     */
    String MSG_CHECK_COMPATIBILITY_NUMBER_ERROR = "Hardware compatibility number (%s) is greater than the firmware (%s)";
    String MSG_CHECK_BL_COMPATIBILITY_ERROR = "Bootloader Hardware compatibility number (%s) is greater than the firmware (%s)";
    String MSG_CHECK_BL_HW_VERSION_ERROR = "Bootloader Hardware version (%s) is different from the firmware hardware version (%s)";
    String MSG_CHECK_BL_REGION_ERROR = "Bootloader region (%s) is different from the firmware region (%s)";
    String MSG_UPDATED_SUCCESSFULLY = "Radio firmware has been updated successfully.";
    String MSG_FILESYSTEM_UPDATED_SUCCESSFULLY = "File system has been updated successfully.";
    /**
     * Progress lines start with "- " and end with a space, so that status text appended by the
     * caller stays on the same line, separated from the message.
     */
    String MSG_TRANSFERRING_FIRMWARE = "- Transferring XBee radio firmware... ";
    String MSG_TRANSFERRING_OTA_FILE = "- Transferring OTA file...";
    String MSG_TRANSFERRING_BOOTLOADER = "- Transferring bootloader... ";
    String MSG_WAITING_FOR_APP_TO_LAUNCH = "- Waiting for firmware application to launch... ";
    String MSG_TRANSFERRING_MODEM_BOOTLOADER = "- Transferring cellular modem bootloader... ";
    String MSG_TRANSFERRING_MODEM_FIRMWARE = "- Transferring cellular modem firmware... ";
    /**
     * This is the modem firmware transfer line with "(retry #%s) " added at compile time. For
     * example, String.format with 2 gives "- Transferring cellular modem firmware... (retry #2) ".
     */
    String MSG_TRANSFERRING_MODEM_FIRMWARE_RETRY = MSG_TRANSFERRING_MODEM_FIRMWARE + "(retry #%s) ";
    String MSG_RESYNC_DEVICE = "- Re-synchronizing radio module information... ";
    String MSG_REDISCOVER_DEVICE = "- Re-discovering radio module... ";
    String MSG_LOAD_FIRMWARE = "- Loading radio firmware... ";
    String MSG_WRITE_SETTINGS = "- Writing old firmware settings... ";
    String MSG_READ_SETTINGS = "- Reading firmware settings... ";
    String MSG_RECONFIGURING_PORT = "- Reconfiguring serial port... ";
    String MSG_RESTORE_PORT = "- Restoring serial port configuration... ";
    /**
     * The tag sits between single quotes, so the replaced device text appears quoted in the
     * result.
     */
    String MSG_UPDATER_NODE = "Using node '" + TAG_DEVICE + "' as updater.";
    String MSG_RESTORING_UPDATER_NODE = "- Restoring updater node configuration... ";
    /**
     * The leading "\n" starts this notice on a new line instead of continuing an open progress
     * line that ends in a space.
     */
    String MSG_RECOVER_NODE = "\n- Remote update failed, attempting to recover the node.";
    String MSG_ENTERING_BOOTLOADER = "- Entering bootloader... ";
    String MSG_NEW_MODEM_FW_REQUIRED = "New cellular modem firmware needs to be downloaded.";
    String MSG_COULD_NOT_READ_MODEM_VERSION = "Could not read cellular modem version.";
    String MSG_MODEM_FIRMWARE_VERSION = "Cellular modem firmware version: %s";
    String MSG_MODEM_UPDATE_REQUIRED = "Cellular modem firmware update required (AI=24).";
    String MSG_WAITING_MODEM_INITIALIZATION = "Waiting for cellular modem initialization...";
    String MSG_FORMATTING_FILESYSTEM = "- Formatting XBee filesystem... ";
    String MSG_FLASHING_FILESYSTEM = "- Flashing XBee filesystem... ";
    String MSG_WRITE_PROFILE_SETTINGS = "- Writing profile settings... ";

    // Common text questions.
    String QUESTION_TITLE_COMMUNICATION_ISSUES = "Communication issues";
    /**
     * The text starts with a space, so it can be appended straight after a sentence describing the
     * detected problem and still read correctly.
     */
    String QUESTION_COMMUNICATION_ISSUES = " This may cause the firmware update process to be slower"
            + " because more retries will be required for each packet.\n\nDo you want to continue?";
    String QUESTION_TITLE_DEVICE_FOUND = "Radio module found";
    /**
     * Four tags appear here, each to be replaced literally: TAG_PORT in the opening sentence,
     * TAG_NODE_ID and TAG_DEVICE on the module line, and TAG_PORT_CONFIG on the configuration
     * line. Any tag left unreplaced shows up as its raw %%NAME%% marker.
     */
    String QUESTION_DEVICE_FOUND = "A working radio module has been found in the port " + TAG_PORT + " where the recovery process will take place.\n\n"
            + "  - Radio module: " + TAG_NODE_ID + " - " + TAG_DEVICE + "\n"
            + "  - Port configuration: " + TAG_PORT_CONFIG + "\n\n"
            + "If you continue with the recovery process the radio firmware will be overwritten. Are you sure you want to continue?";
    String QUESTION_TITLE_XLR_FW_UPDATE_LONG_OPERATION = "Firmware update";
    String QUESTION_XLR_FW_UPDATE_LONG_OPERATION = "The XLR PRO firmware update operation may take a long time.\n\nDo you want to continue anyway?";
    String QUESTION_TITLE_CELLULAR_FW_UPDATE = "Cellular firmware update";
    String QUESTION_CELLULAR_FW_UPDATE_LONG_OPERATION = "The XBee firmware update operation requires also to update the cellular modem firmware. This process may take up to 30 minutes."
            + "\n\nDo you want to continue anyway?";
    /**
     * This is the one value here that is not a compile-time constant, because it calls
     * ModemUpdateMethod getName. It is computed when the interface initializes, and reading it
     * triggers that initialization. If getName throws, initialization fails with
     * ExceptionInInitializerError.
     */
    String QUESTION_CELLULAR_FW_UPDATE_OPTION = "The XBee firmware update operation requires also to update the cellular modem firmware."
            + " This module supports two ways of updating that firmware:"
            + "\n\n" + "- " + ModemUpdateMethod.USB.getName() + ": this is the preferred way since it is faster,"
            + " but requires you to have a Acme XBIB-CU-TH development board or your own hardware that makes a USB port available to a PC."
            + "\n\n" + "- " + ModemUpdateMethod.FOAT.getName() + ": this option is slower (up to 30 minutes) but it does not require any special development board."
            + "\n\n" + "Please, choose the option that suits you best.";
    String QUESTION_TITLE_BOOTLOADER_UPDATE = "Bootloader update available";
    /**
     * The trailing %s after a blank line takes a follow-up sentence when the text is formatted.
     * Formatting without an argument throws MissingFormatArgumentException, and showing it
     * unformatted leaves a literal "%s". The remote variant below follows the same rule.
     */
    String QUESTION_BOOTLOADER_UPDATE = "The target firmware selected is associated to a different bootloader version than the one running in the device."
            + " It is highly recommended to update the bootloader to the one required by the target firmware for a better stability in the module."
            + "\n\n%s";
    String QUESTION_TITLE_REMOTE_BOOTLOADER_UPDATE = "Remote bootloader update available";
    String QUESTION_REMOTE_BOOTLOADER_UPDATE = "The target firmware selected is associated to a different bootloader version than the one running in the remote device."
            + " It is highly recommended to update the bootloader to the one required by the target firmware for a better stability in the module."
            + "\n\n%s";
    /**
     * The two questions differ only in whether they warn that the device configuration will be
     * erased; neither has a placeholder.
     */
    String QUESTION_BOOTLOADER_UPDATE_DESTRUCTIVE = "Notice that updating the bootloader will erase the configuration of your device. Do you want to update the bootloader?";
    String QUESTION_BOOTLOADER_UPDATE_NO_DESTRUCTIVE = "Do you want to update the bootloader?";

    // Common results strings.
    String RESULT_OK = "[OK]";
    String RESULT_WARNING = "[WARNING]";
    /**
     * The bracketed result markers carry no leading or trailing whitespace, so the caller adds any
     * spacing or newline around them.
     */
    String RESULT_ERROR = "[ERROR]";

    // Common useful symbols.
    String TAB = "        ";

    // Exception messages.
    String EXCEPTION_SEROPENPORT = "SerOpenPort failed";
}
