/*
 * Flashes cellular modem firmware by putting the modem in direct USB mode, waiting for its new USB
 * serial ports and drivers, then running an external flashing tool on a copy of the file and
 * reading its output. updateFirmware makes up to three attempts under a static lock, so only one
 * update runs at a time across all instances. Each attempt's finally block leaves USB mode,
 * removes the copy and deletes or archives the tool's logs. A ProgressTicker thread moves the
 * progress monitor forward, paced by the shared averageProcessSeconds, which each reported process
 * time refines.
 */
package com.pelviza.xctung.xbee.operations.firmware;

import com.pelviza.xbee.XBeePureJavaSerialPort;
import com.pelviza.xbee.models.CellularAssociationIndication;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.models.CellularModemFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class CellularModemUpdater extends FirmwareOperation {
    /**
     * Fair, so waiting callers acquire it in the order they asked; static, so it serializes
     * updates across every instance.
     */
    private static final ReentrantLock updateLock = new ReentrantLock(true);

    /**
     * Folder of the flashing tool, resolved once in the static initializer; stays null when the
     * bundle is absent or resolving it throws IOException.
     */
    private static String easyFlashDir;
    /**
     * Running average of the tool's reported process time in seconds, shared by all instances and
     * read by ProgressTicker to pace progress; 120 until a first sample arrives.
     */
    static int averageProcessSeconds = 120;
    /**
     * Samples folded into averageProcessSeconds; starting at 0 means the first sample replaces the
     * default outright.
     */
    private static int processSampleCount = 0;
    /**
     * Written both here and by the ProgressTicker thread during a run; volatile so each sees the
     * other's writes.
     */
    volatile int workedUnits = 0;
    int progressPercent = 0;

    /**
     * Set when the tool prints exactly "Done!"; counts as success even with a non-zero exit code,
     * and decides whether archiveLogFiles deletes or keeps the logs.
     */
    private boolean doneReceived = false;

    public CellularModemUpdater(FirmwareUpdater firmwareUpdater, CellularModemFirmwareUpdater modemControl) {
        super(firmwareUpdater, modemControl);
    }

    static {
        Bundle bundle;
        if ((bundle = Platform.getBundle("com.pelviza.ubloxeasyflash")) != null) {
            URL url = FileLocator.find(bundle, new Path("EasyFlash"), null);
            try {
                easyFlashDir = FileLocator.toFileURL(url).getFile();
            } catch (IOException e) {
            }
        }
    }

    @Override
    public final boolean updateFirmware(File xmodemFile) {
        // Shown before taking the lock, so a caller queued behind another update sees that it is
        // waiting.
        firmwareUpdater.beginMonitorTask("Waiting to update modem...", IProgressMonitor.UNKNOWN, false);
        firmwareUpdater.beginMonitorSubTask("", false);

        updateLock.lock();

        try {
            int maxRetries = 3;
            boolean success = false;
            int attempt = 0;

            // At most three attempts; a stop request is checked before each one and makes the
            // method return false.
            while (maxRetries > 0 && !firmwareUpdater.isStopped()) {
                maxRetries--;
                attempt++;
                if (attempt > 1) {
                    firmwareUpdater.addLogLine("[ERROR]");
                    firmwareUpdater.addLogText(String.format("- Transferring cellular modem firmware... (retry #%s) ", attempt));
                }
                workedUnits = 0;
                progressPercent = 0;
                doneReceived = false;

                // The copy goes in the process working directory under the same name. The finally
                // block deletes it after every attempt, unless it is the given file itself.
                File easyFlashFile = new File(xmodemFile.getName());

                Process easyFlash = null;

                try {
                    firmwareUpdater.beginMonitorTask("Configuring USB mode...", IProgressMonitor.UNKNOWN, false);
                    // USB mode is turned off and given two seconds before the port snapshot, so
                    // the modem's ports are absent from it and show up as new after the reset
                    // below.
                    modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, false);

                    sleep(2000);

                    // Get initial list of ports set
                    List<String> initialPorts = Arrays.asList(XBeePureJavaSerialPort.listSerialPorts());

                    // Put in USB mode
                    modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, true);
                    modemControl.resetModem();

                    // Wait for serial ports to appear
                    firmwareUpdater.beginMonitorTask("Waiting for modem port...", IProgressMonitor.UNKNOWN, false);
                    // Treated as milliseconds by waitForModemPorts.
                    boolean found = waitForModemPorts(initialPorts, XBeeAddon.getPreferencesListener().getModemUsbDriversTimeout());
                    if (!found) {
                        // Keeps any message already set; continue still runs the finally block but
                        // skips the progress clearing at the end of the loop.
                        if (errorMessage == null) {
                            errorMessage = XBeeAddon.isXCTUDerived()
                                    ? "Could not communicate with the Cellular modem over USB. Please make " +
                                    "sure the latest USB drivers are installed and you are using either a Digi XBIB-CU-TH " +
                                    "development board with the switches set to OFF or your own hardware that makes a USB port " +
                                    "available to your PC."
                                    : "Timeout waiting for modem USB ports.";
                            firmwareUpdater.addLogLine("");
                        }
                        continue; // attempt again
                    }

                    Files.copy(xmodemFile.toPath(), easyFlashFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    easyFlash = new ProcessBuilder(easyFlashDir + File.separator + "shell_EasyFlash.exe",
                            "-pSARA-R4", "-cu1", "-f1", "-dc").start();
                    // Progress units are KiB plus one, e.g. 2048 bytes gives 3 and an empty file
                    // gives 1, so the total is never zero for ProgressTicker's division.
                    int fileSize = (int) (xmodemFile.length() / 1024) + 1;
                    firmwareUpdater.beginMonitorTask("Updating cellular modem firmware over USB...", fileSize, false);
                    firmwareUpdater.addLogLine("\n");

                    BufferedReader stdInput = new BufferedReader(new InputStreamReader(easyFlash.getInputStream()));

                    Pattern elapsedPattern = Pattern.compile("Process time was (.*) min (.*) sec\\.");

                    // Start the progress ticker
                    new Thread(new ProgressTicker(this, fileSize, easyFlash)).start();

                    String easyFlashOutput;
                    // readLine blocks until a line or end of stream, so the inner loop drains all
                    // output and ends once the tool closes it; the outer loop then re-checks for
                    // exit.
                    while (easyFlash.isAlive()) {
                        while ((easyFlashOutput = stdInput.readLine()) != null) {
                            // Blank lines and lines ending in % are kept out of the log but still
                            // go through the checks below.
                            if (!easyFlashOutput.isEmpty() && !easyFlashOutput.endsWith("%"))
                                firmwareUpdater.addLogLine(easyFlashOutput);

                            // Parse program time
                            Matcher elapsedMatcher;
                            if ((elapsedMatcher = elapsedPattern.matcher(easyFlashOutput)).matches()) {
                                try {
                                    int minutes = Integer.parseInt(elapsedMatcher.group(1));
                                    int seconds = Integer.parseInt(elapsedMatcher.group(2));
                                    // Incremental mean: with average 120 over 1 sample, a reported
                                    // 2 min 30 sec gives (120*1 + 150) / 2 = 135, truncated by
                                    // integer division.
                                    averageProcessSeconds = (averageProcessSeconds * processSampleCount + (minutes * 60 + seconds)) / (processSampleCount + 1);
                                    processSampleCount++;
                                } catch (NumberFormatException e) { /* ignore */ }
                            }

                            // Case-insensitive match; the modem is reset while the tool keeps
                            // running.
                            if (easyFlashOutput.toLowerCase().contains("WARNING! DEVICE NOT FOUND!".toLowerCase())) {
                                modemControl.resetModem();
                            }

                            if (easyFlashOutput.equals("Done!"))
                                doneReceived = true;
                        }
                        sleep(100);
                    }

                    // Treat the run as successful if it exited cleanly or reported "Done!"
                    if (easyFlash.exitValue() == 0 || doneReceived) { /* success */
                        firmwareUpdater.beginMonitorSubTask(String.format("Programming cellular modem:    %s%%", 100), false);
                        // Adds the units the ticker did not report so the monitor reaches its
                        // total; break then skips the progress clearing at the loop's end.
                        firmwareUpdater.monitorWorked(fileSize - workedUnits);
                        success = true;
                        break; /* leave retry while loop */
                    } else {
                        // The message points to the logs folder because doneReceived is false on
                        // this branch, so archiveLogFiles moves the tool's logs there.
                        errorMessage = String.format("%s\n\n%s",
                                XBeeAddon.isXCTUDerived()
                                        ? "Could not communicate with the Cellular modem over USB. Please make " +
                                        "sure the latest USB drivers are installed and you are using either a Digi XBIB-CU-TH " +
                                        "development board with the switches set to OFF or your own hardware that makes a USB port " +
                                        "available to your PC."
                                        : "Could not program the cellular modem firmware.",
                                String.format("Find the log file located at '%s' for more details.",
                                        new File(getWorkingDirectory(), "logs").getAbsolutePath()));
                    }

                } catch (Exception e) {
                    // Any failure, including a copy or launch error, is recorded and the loop goes
                    // on to the next attempt.
                    errorMessage = e.getMessage();
                    e.printStackTrace();
                } finally {
                    // Destroying the tool ends a run left behind by an error; its streams are closed too.
                    if (easyFlash != null) {
                        easyFlash.destroy();
                        try {
                            easyFlash.getInputStream().close();
                            easyFlash.getErrorStream().close();
                            easyFlash.getOutputStream().close();
                        } catch (IOException e) {
                        }
                    }

                    // Switched off after every attempt, successful or not, before any retry.
                    modemControl.setAssociationIndication(CellularAssociationIndication.DIRECT_USB_MODE, false);

                    if (easyFlashFile.exists() && !easyFlashFile.getAbsoluteFile().toPath().normalize()
                            .equals(xmodemFile.getAbsoluteFile().toPath().normalize()))
                        easyFlashFile.delete();

                    archiveLogFiles();

                    sleep(1000);
                }

                // Reached only after a non-zero exit without "Done!" or an exception, since break
                // and continue skip it; it takes back the ticker's units so the next attempt
                // starts from zero.
                firmwareUpdater.monitorWorked(Math.negateExact(workedUnits));  /* clear the progress monitor */
            }

            return success;
        } finally {
            // Released on every exit, also when an exception leaves the retry loop.
            updateLock.unlock();
        }
    }

    /**
     * Polls every 500 ms for a port absent from initialPorts whose USB instance id matches
     * interface 00, then for registry values of the other interfaces; both phases share one
     * deadline.
     */
    private boolean waitForModemPorts(List<String> initialPorts, long timeout) {
        long startTime = System.currentTimeMillis();
        long endTime = startTime + timeout;

        while (System.currentTimeMillis() < endTime) {
            String deviceId = null;
            for (String port : XBeePureJavaSerialPort.listSerialPorts()) {
                if (!initialPorts.contains(port) && (deviceId = findUsbInstanceId(port, "VID_05C6&PID_90B2&MI_00")) != null) {
                    // Drops the last four characters, e.g. an id ending in ABC0000 gives ABC, so
                    // the suffixes 0000 to 0003 for each interface can be appended below.
                    deviceId = deviceId.substring(0, deviceId.length() - 4);
                    break;
                }
            }
            if (deviceId != null) { // The modem is now listed in the serial ports
                String regKey3FriendlyName = String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\",
                        String.format("VID_05C6&PID_90B2&MI_00\\%s0000", deviceId));
                String regKey1Service = String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\",
                        String.format("VID_05C6&PID_90B2&MI_01\\%s0001", deviceId));
                String regKey2Service = String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\",
                        String.format("VID_05C6&PID_90B2&MI_02\\%s0002", deviceId));
                String regKey4Service = String.format("SYSTEM\\CurrentControlSet\\Enum\\USB\\%s\\",
                        String.format("VID_05C6&PID_90B2&MI_03\\%s0003", deviceId));
                boolean driversDelayed = false;
                while (System.currentTimeMillis() < endTime) {
                    if (readRegistryValue(regKey1Service, "Service") != null &&
                            readRegistryValue(regKey2Service, "Service") != null &&
                            readRegistryValue(regKey4Service, "Service") != null &&
                            readRegistryValue(regKey2Service, "FriendlyName") != null &&
                            readRegistryValue(regKey3FriendlyName, "FriendlyName") != null) {
                        // Wait longer if the keys were not all present on the first check
                        if (driversDelayed) sleep(10000);
                        return true;
                    } else {
                        driversDelayed = true;
                    }
                    sleep(500);
                }
                return false;
            } else {
                sleep(500);
            }
        }
        return false;
    }

    /**
     * Acts on tool logs named EASYFLASH_trace_*.log or EASYFLASH_output_*.log in the working
     * directory: deleted when "Done!" was seen this attempt, otherwise moved into the logs folder
     * named in the failure message.
     */
    private void archiveLogFiles() {
        // Archive EasyFlash log files
        for (File fileInXCTU : getWorkingDirectory().listFiles()) {
            if (fileInXCTU.isFile() && Pattern.matches("EASYFLASH_(?:trace|output)_.*\\.log", fileInXCTU.getName())) {
                if (doneReceived) {
                    fileInXCTU.delete();
                } else { /* Archive the logs for debugging failures */
                    File logsDir;
                    if (!(logsDir = new File(getWorkingDirectory().getAbsolutePath(), "logs")).isDirectory())
                        logsDir.mkdirs();
                    fileInXCTU.renameTo(new File(logsDir, fileInXCTU.getName()));
                }
            }
        }
    }
}
