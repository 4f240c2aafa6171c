package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.SerialPortInterface;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.models.serial.BaudRate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;

/**
 * Device reset and recovery helper class
 * <p>
 * This class resets the device connected to a serial port and then recovers it,
 * switches it to the bootloader or puts the port into bypass mode.
 * </p>
 */
public class DeviceRecoverer {

	// Operation mode constants
	public final static int MODE_RECOVER = 0;
	public final static int MODE_BOOTLOADER = 1;
	public final static int MODE_BYPASS = 2;

	// Operation return codes
	/** Skip to next step - check for AT mode */
	public final static int RETURN_CODE_RECHECK_AT = 0;
	/** Skip to next step - check for API mode */
	public final static int RETURN_CODE_RECHECK_API = 1;
	/** the module connected to serial port is in the bootloader mode */
	public final static int RETURN_CODE_BOOTLOADER_ACTIVE = 2;
	/** the serial port is now in bypass mode, it is up to the caller to unset it */
	public final static int RETURN_CODE_BYPASS_SET = 3;
	/** The process was cancelled */
	public final static int RETURN_CODE_CANCELED = 4;
	/** Internal error in auto reset process */
	public final static int RETURN_CODE_ERROR = 5;

	public static final String TITLE_FINISHING_RECOVERY = "Finishing module recovery";
	public static final String TASK_FINISHING_RECOVERY = "Finishing module recovery process...";
	public static final String TEXT_RESET_HEADLESS = "\r\n[ACTION_REQUIRED] Reset your radio module within next 10 seconds... ";
	public static final String RESULT_ERROR = "[ERROR]\r\n";
	public static final String RESULT_OK = "[OK]\r\n";

	static final byte[] CARRIAGE_RETURN_BYTES = new byte[] { 0x0D };

	static HashMap<Byte, Integer> baudRateCodes = new HashMap<Byte, Integer>();

	static {
		baudRateCodes.put((byte) 0x4F, BaudRate.BD_38400.getValue());
		baudRateCodes.put((byte) 0xFE, BaudRate.BD_19200.getValue());
		baudRateCodes.put((byte) 0xF8, BaudRate.BD_9600.getValue());
		baudRateCodes.put((byte) 0x7E, BaudRate.BD_38400.getValue());
		baudRateCodes.put((byte) 0x63, BaudRate.BD_115200.getValue());
		baudRateCodes.put((byte) 0x80, BaudRate.BD_9600.getValue());
		baudRateCodes.put((byte) 0x2F, BaudRate.BD_57600.getValue());
	}

	/**
	 * Both values are in milliseconds. The chosen one bounds how long BREAK is held and how long
	 * recoverDevice waits after a reset.
	 */
	public static final int TIMEOUT_RESET_SHORT = 8000;
	public static final int TIMEOUT_RESET_LONG = 21000;

	private XBeeDevice xbeeDevice;
	AbstractXBeeSerialPort serialPort;
	private XBeeSerialPortParameters savedPortParameters;
	XBeeSerialPortParameters newSerialPortParameters;
	IOperationProgressListener progressListener;
	private IPreferencesListener preferencesListener;

	private boolean wasConnected = false;
	boolean running = true;
	private boolean cleanupDone = false;
	private boolean finishing = false;

	private String portName;
	String errorMessage = "";

	private int mode;
	int result;
	int deviceResetTimeout;

	private RecoverThread recoverThread;
	private BootloaderThread bootloaderThread;
	private BypassThread bypassThread;

	/**
	 * This is captured at construction, so restoring puts back the stream that was active when the
	 * object was created.
	 */
	private PrintStream originalOut = System.out;
	private PrintStream silentOut = new PrintStream(new ByteArrayOutputStream());

	/**
	 * resetLock pairs setResetProcessRunning with waitForResetToStart. resetWaitLock is what
	 * recoverDevice waits on after a BREAK reset.
	 */
	private Object resetLock = new Object();
	Object resetWaitLock = new Object();
	
	private boolean wasReset = false;
	private boolean resettable = true;
	private boolean resetProcessRunning = false;
	private boolean breakLineSet = false;
	
	boolean resetSkipped = false;

	Thread resetThread = null;


	/**
	 * Constructor with device parameter, operates in Recover mode
	 *  
	 * @param device The Device to be recovered
	 * @param progressListener
	 */
	public DeviceRecoverer(XBeeDevice device, IOperationProgressListener progressListener) {
		this(device, MODE_RECOVER, progressListener);
	}

	/**
	 * Constructor with device parameter, operates in given mode
	 * 
	 * @param xbeeDevice The Device to be recovered
	 * @param mode recover, bootloader or bypass
	 * @param progressListener
	 */
	public DeviceRecoverer(XBeeDevice xbeeDevice, int mode, IOperationProgressListener progressListener) {
		this.xbeeDevice = xbeeDevice;
		this.mode = mode;
		this.progressListener = progressListener;
		// This may be null, in which case supportsBreakReset returns false.
		preferencesListener = XBeeAddon.getPreferencesListener();
	}

	/**
	 * Constructor with AbstractXBeeSerialPort, operates in Recover mode
	 *  
	 * @param port The serial port of the device to be recovered
	 * @param progressListener
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort port, IOperationProgressListener progressListener) {
		this(port, MODE_RECOVER, null, progressListener);
	}

	/**
	 * Constructor with AbstractXBeeSerialPort, operates in given mode
	 * 
	 * @param port The serial port of the device to be recovered
	 * @param mode recover, bootloader or bypass
	 * @param progressListener
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort port, int mode, IOperationProgressListener progressListener) {
		this(port, mode, null, progressListener);
	}

	/**
	 * Constructor with AbstractXBeeSerialPort, operates in given mode, with saved port parameters
	 * 
	 * @param port The serial port of the device to be recovered
	 * @param mode recover, bootloader or bypass
	 * @param savedPortParameters The port parameters to restore afterwards
	 * @param progressListener
	 */
	public DeviceRecoverer(AbstractXBeeSerialPort port, int mode, XBeeSerialPortParameters savedPortParameters, IOperationProgressListener progressListener) {
		this.serialPort = port;
		this.mode = mode;
		this.savedPortParameters = savedPortParameters;
		this.progressListener = progressListener;
		preferencesListener = XBeeAddon.getPreferencesListener();
	}

	/**
	 * Constructor with serial port's name, operates in Recover mode
	 *  
	 * @param port The name of the serial port of the device to be recovered
	 * @param progressListener
	 */
	public DeviceRecoverer(String port, IOperationProgressListener progressListener) {
		this(port, MODE_RECOVER, null, progressListener);
	}


	/**
	 * Constructor with port's name, operates in given mode
	 * 
	 * @param port The name of the serial port of the device to be recovered
	 * @param mode recover, bootloader or bypass
	 * @param progressListener
	 */
	public DeviceRecoverer(String port, int mode, IOperationProgressListener progressListener) {
		this(port, mode, null, progressListener);
	}

	/**
	 * Constructor with port's name, operates in given mode, with saved port parameters
	 * 
	 * @param port The name of the serial port of the device to be recovered
	 * @param mode recover, bootloader or bypass
	 * @param savedPortParameters The port parameters to restore afterwards
	 * @param progressListener
	 */
	public DeviceRecoverer(String port, int mode, XBeeSerialPortParameters savedPortParameters, IOperationProgressListener progressListener) {
		// Given a port name, savedPortParameters is kept as passed and applied in
		// restoreConnection. Null means the parameters are left as they are.
		this.portName = port;
		this.mode = mode;
		this.savedPortParameters = savedPortParameters;
		this.progressListener = progressListener;
		preferencesListener = XBeeAddon.getPreferencesListener();
	}

	/**
	 * The main method, performing the selected recovery operation.
	 * 
	 * @return Operation result code, one of the RETURN_CODE_ constants
	 */
	public int recoverDevice() {
		errorMessage = "";
		// -1 means no outcome yet. The headless loop and finishRecovery poll for it, and every
		// finished path replaces it with a RETURN_CODE_ value.
		result = -1;
		resetSkipped = false;
		
		// Check if device is remote
		if (xbeeDevice != null && xbeeDevice.isRemote() ) {
			// Remote and XLR devices return before the port is touched, so nothing needs
			// restoring.
			return RETURN_CODE_CANCELED;
		}
		// Check if device is XLR
		if (xbeeDevice != null && (xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR || xbeeDevice.getXBeeProtocol() == XBeeProtocol.XLR_DM)) { 
			return RETURN_CODE_CANCELED;
		}
		
		if (XBeeAddon.isHeadless()) {
			// System.out stays silenced while the port is reconfigured and the worker thread
			// starts. It is restored before the headless prompt is printed or an early return.
			redirectOutput(false);
		}
		
		// Check if we have a device for connection or a serial port
		if (xbeeDevice != null) {
			// If device is connected - disconnect and note 
			if(xbeeDevice.isConnected()) {
				wasConnected = true;
				xbeeDevice.disconnect();
			}
			// This requires the device interface to be a serial port. Any other interface makes
			// the cast throw.
			serialPort = (AbstractXBeeSerialPort) xbeeDevice.getXBeeInterface();
			savedPortParameters = serialPort.getPortParameters();
		}
		else if (serialPort != null) {
			if (serialPort.isConnected()) {
				wasConnected = true;
				serialPort.disconnect();
			}
			// This overwrites any parameters passed to the constructor with the port's current
			// ones.
			savedPortParameters = serialPort.getPortParameters();
		}
		else {
			// When only a name is given, savedPortParameters keeps the constructor value, which
			// may be null, and wasConnected stays false.
			serialPort = (AbstractXBeeSerialPort) XBee.getPortInterface(portName, BaudRate.BD_38400.getValue()); // open the serial port at 38400 baud
		}
		
		// Connect at 38400 baud
		newSerialPortParameters = new XBeeSerialPortParameters(BaudRate.BD_38400.getValue(), DataBits.DATA_8.getValue(), StopBits.SB_1.getValue(), Parity.NONE.getValue(), FlowControl.NONE.getValue());
		try {
			// With JAVAFTD2XX the parameters are applied after connecting. For other interfaces
			// they are applied before.
			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX) {
				serialPort.connect();
				serialPort.setPortParameters(newSerialPortParameters);
			}
			else {
				serialPort.setPortParameters(newSerialPortParameters);
				serialPort.connect(1);
			}
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			// A failure while restoring is ignored so that errorMessage keeps the original connect
			// error.
			if (savedPortParameters != null) {
				try {
					serialPort.setPortParameters(savedPortParameters);
				} catch (XBeeException e1) {
					// Ignore. Just trying to restore port parameters
				}
			}
			if (XBeeAddon.isHeadless())
				redirectOutput(true);
			return RETURN_CODE_ERROR;
		}

		// The devices can be reset, except
		// - remote devices
		// - XB24-BxIx-xxx, XBP24-BxIx-xxx and XBP24B modules
		setResettable(true);
		if ((xbeeDevice != null && xbeeDevice.isRemote())
				|| (xbeeDevice != null && 
						(xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XB24_BXIX_XXX.getValue() 
						|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24_BXIX_XXX.getValue()
						|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24B.getValue()) ) )
		{
			setResettable(false);
		}

		// Use the long reset timeout unless a resettable local device allows the short one
		setDeviceResetTimeout(TIMEOUT_RESET_LONG);
		if (isResettable() && xbeeDevice != null) {
			setDeviceResetTimeout(TIMEOUT_RESET_SHORT);
			// XBee 3 modules whose bootloader is older than the destructive
			// bootloader version need the long timeout
			int[] bootloaderVersion = xbeeDevice.getBootloaderVersion();
			if (		(xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_MICRO_SMT.getValue() 
						|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_TH.getValue()
						|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_RESERVED.getValue()
						|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE3_96K.getValue()
						|| xbeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBEE_RR_TH.getValue())	&&
					bootloaderVersion != null &&
					AbstractFirmwareUpdater.compareBootloaderVersions(AbstractFirmwareUpdater.DESTRUCTIVE_BOOTLOADER_VERSION, bootloaderVersion) < 2) {
				setDeviceResetTimeout(TIMEOUT_RESET_LONG);
			}
		}
		// This short read timeout is used by the worker threads and waitForBypass.
		// restoreConnection sets it back to 0.
		serialPort.setReadTimeout(10);

		// Launch appropriate thread
		switch (mode) {
			case MODE_BOOTLOADER:
				bootloaderThread = new BootloaderThread(this);
				bootloaderThread.start();
				break;
			case MODE_BYPASS:
				// Bypass only operates at 9600, switch immediately and try to
				// enter bypass directly; start the thread only if that did not succeed and
				// did not fail with an error
				if (switchToBypassBaud() && waitForBypass() || result == RETURN_CODE_ERROR) {
					// Here result is RETURN_CODE_BYPASS_SET or RETURN_CODE_ERROR, and the
					// connection has already been restored.
					if (XBeeAddon.isHeadless())
						redirectOutput(true);
					return result;
				}
				bypassThread = new BypassThread(this);
				bypassThread.start();
				break;
			default:
				recoverThread = new RecoverThread(this);
				recoverThread.start();
		}
		
		if (XBeeAddon.isHeadless()) {
			redirectOutput(true);
			// print recovery is starting, waiting for reset for next 10sec
			// and either success or timeout
			System.out.print(TEXT_RESET_HEADLESS);
			// The 10 s window matches the prompt printed above, polled every 200 ms.
			Long timeout = System.currentTimeMillis() + 10000;
			while (result == -1 && timeout > System.currentTimeMillis()) {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
				}
			}
			if (result == -1) {
				try {
					// Allow one more second before the headless run is reported as cancelled.
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
				System.out.print(RESULT_ERROR);
				result = RETURN_CODE_CANCELED;
			}
			else {
				System.out.print(RESULT_OK);
			}
		}
		else {
			// Start progress monitor
			progressListener.startAction(this, IOperationProgressListener.ACTION_RESET_DEVICE_ONLY_CANCEL);
			if (result == -1) {
				progressListener.startProgress(TITLE_FINISHING_RECOVERY, true);
			}
		}
		
		// If BREAK auto reset is supported and the device was reset,
		// the main thread waits for the recovery to finish
		if (supportsBreakReset() && recoverThread != null &&
				wasReset() && !resetSkipped) {
			synchronized (resetWaitLock) {
				try {
					// This returns after deviceResetTimeout at the latest, even if nothing
					// notifies.
					resetWaitLock.wait(deviceResetTimeout);
				} catch (InterruptedException e) {
					// we ignore this, timeout will be handled elsewhere
				}
			}
		}
		return result;
	}

	/**
	 * Waits up to 5 seconds for the operation to finish, otherwise stops the
	 * worker threads, restores the connection and reports cancellation.
	 */
	public void finishRecovery() {
		// Repeated calls return at once, so finishRecovery can be triggered more than once.
		if (finishing) {
			return;
		}
		finishing = true;
		
		progressListener.beginTask(TASK_FINISHING_RECOVERY, IOperationProgressListener.UNKNOWN_WORK);
		// Give the worker thread up to 5 s to set a result by itself.
		Long timeout = System.currentTimeMillis() + 5000;
		while (result == -1 && timeout > System.currentTimeMillis()) {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
			}
		}
		
		// If thread is still waiting, stop it and cleanup
		if (result == -1) {
			// Stopping is cooperative. The loops below wait without a time limit until each thread
			// sees this flag.
			running = false; // tell the threads to stop
			if (recoverThread != null) {
				// wait for the Recover thread to finish
				while (recoverThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			if (bootloaderThread != null) {
				// wait for the Bootloader thread to finish
				while (bootloaderThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			if (bypassThread != null) {
				// wait for the Bypass thread to finish
				while (bypassThread.isAlive()) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
				}
			}
			// This runs only after every worker thread has ended, so none of them touches the port
			// while it is being reconfigured.
			restoreConnection();
			result = RETURN_CODE_CANCELED;
		}
		progressListener.finishProgress();
	}

	/**
	 * Helper method, encapsulating the behavior when BREAK line is reset
	 */
	final void handleBreakReset() {
		// This does nothing unless a reset thread is currently holding BREAK, so extra calls are
		// harmless.
		if (isBreakLineSet() && isResettable() && isResetProcessRunning()) {
			setWasReset(true);
			setResetProcessRunning(false);
			serialPort.setBreak(false);
			// Discard the reference to ensure the reset thread finishes
			resetThread = null;
		}
	}

	/**
	 * Starts the BREAK reset of the device if it is resettable
	 */
	void startReset() {
		if (isResettable()) {
			setWasReset(false);
			// Wait until a previous BREAK is released
			while (isBreakLineSet()) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
				}
			}
			resetThread = new Thread() {
				@Override
				public void run() {
					// Hold the BREAK line until the reset is handled or the timeout expires
					setBreakLine(true);
					serialPort.setBreak(true);
					long end = System.currentTimeMillis() + deviceResetTimeout;
					// The loop ends as soon as handleBreakReset clears resetThread, or once
					// deviceResetTimeout has elapsed. Either way the BREAK line is released and
					// the flag is cleared afterwards.
					while (resetThread == this && System.currentTimeMillis() < end) {
						try {
							Thread.sleep(20);
						} catch (InterruptedException e) {
						}
					}
					serialPort.setBreak(false);
					setBreakLine(false);
				}
			};
			// setWasReset(false) was called just above, so this is true only if handleBreakReset
			// ran in between. The running flag is set before the thread starts so that
			// waitForResetToStart wakes up without waiting for the thread.
			if (!wasReset()) {
				setResetProcessRunning(true);
				resetThread.start();
			}
		}
	}

	/**
	 * Notes that the reset was skipped, so the main thread does not wait for it
	 */
	void skipReset(boolean skipped) {
		resetSkipped = true;
	}


	/**
	 * Determines time out due to loss of connection after device reset
	 * @return <code>int</code> timeout value in milliseconds
	 */
	public int getDeviceResetTimeout() {
		return deviceResetTimeout;
	}

	/**
	 * Sets the time to wait when expecting device reset to time out
	 * @param timeout <code>int</code> in milliseconds
	 */
	public void setDeviceResetTimeout(int timeout) {
		this.deviceResetTimeout = timeout;
	}

	/**
	 * Reports if auto reset worked
	 * @return <code>boolean<code> True if the device was reset
	 */
	public boolean wasReset() {
		return wasReset;
	}

	public void setWasReset(boolean wasReset) {
		this.wasReset = wasReset;
	}

	/**
	 * Checks if the device is expected to be reset by the recoverer.
	 * Remote devices and some hardware versions are not resettable.
	 * @return <code>boolean</code> True if the device is expected to reset 
	 */
	public boolean isResettable() {
		return resettable;
	}

	public void setResettable(boolean resettable) {
		this.resettable = resettable;
	}

	/**
	 * Reports if the reset process is running
	 * @return <code>boolean</code> True if the reset process is running 
	 */
	public boolean isResetProcessRunning() {
		return resetProcessRunning;
	}

	/**
	 * Sets the reset process state
	 * @param resetProcessRunning <code>boolean</code> The running state of the reset process to set
	 */
	public void setResetProcessRunning(boolean resetProcessRunning) {
		this.resetProcessRunning = resetProcessRunning;
		// waitForResetToStart checks this flag under resetLock before it waits, so a notify sent
		// before it starts waiting is not needed. Nothing is notified for a device that is not
		// resettable.
		if (this.resetProcessRunning && resettable) {
			// Notify the waiting thread that the reset has started
			synchronized (resetLock) {
				resetLock.notify();
			}
		}
	}

	/**
	 * Reports if the BREAK line is set
	 * @return <code>boolean</code> True if the BREAK line is set
	 */
	public boolean isBreakLineSet() {
		return breakLineSet;
	}

	/**
	 * Sets the break line state
	 * @param breakLinestate <code>boolean</code> The break line state to set
	 */
	public void setBreakLine(boolean breakLinestate) {
		this.breakLineSet = breakLinestate;
	}

	/**
	 * Waits for the reset to start, returns immediately if one was triggered already.
	 */
	public void waitForResetToStart() {
		synchronized (resetLock) {
			try {
				while (!isResetProcessRunning()) {
					// The loop guards against spurious wakeups. An interrupt leaves the loop
					// entirely because the catch is outside it.
					resetLock.wait();
				}
			} catch (InterruptedException e) {
				// If interrupted, just resume
			}
		}
	}

	/**
	 * Restores connection so serial port can be used elsewhere.
	 * To be used in case of errors, cancel or normal completion.
	 */
	final void restoreConnection() {
		// This runs at most once per instance, although it is called from every exit path of
		// waitForBypass, switchToBypassBaud and finishRecovery.
		if (cleanupDone) return;
		cleanupDone = true;
		
		// restore original port parameters here
		try {
			// This follows the same order as the connect step in recoverDevice. With JAVAFTD2XX
			// the port is opened, reset and given its parameters, then closed last. Other
			// interfaces are closed first and given their parameters while closed.
			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX &&
					!serialPort.isConnected()) {
				serialPort.connect();
			}
			serialPort.setReadTimeout(0);
			serialPort.setBreak(false);
			if (XBee.getDefaultInterface() != SerialPortInterface.JAVAFTD2XX) { 
				serialPort.disconnect();
			}
			if (savedPortParameters != null) {
				serialPort.setPortParameters(savedPortParameters);
			}
			if (XBee.getDefaultInterface() == SerialPortInterface.JAVAFTD2XX) {
				serialPort.disconnect();
			}
		} catch (XBeeException e) {
			e.printStackTrace();
		}
		
		if (xbeeDevice != null) {
			if (result == RETURN_CODE_RECHECK_API) {
				// Use a new port instance with the new port parameters to send an API frame
				AbstractXBeeSerialPort port = (AbstractXBeeSerialPort) XBee.getPortInterface(serialPort.getPort(), newSerialPortParameters);
				try {
					port.connect();
					// AT command frame querying the AP setting
					port.writeData(HexUtils.hexStringToByteArray("7E00040801415065"));
				} catch (XBeeException e) {
					// Ignored
				} catch (IOException e) {
				}
				finally {
					// This runs even when connect or write failed, so the temporary port is never
					// left open.
					port.disconnect();
				}
			}
			try {
				// Reconnect only if recoverDevice found the device connected and disconnected it.
				if (wasConnected) {
					xbeeDevice.connect();
				}
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		}
		else if (portName != null) {
			// The port was opened only for this operation, so it stays closed
		}
		else {
			try {
				if (wasConnected) {
					serialPort.connect();
				}
			} catch (XBeeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sets serial port's baud rate to requested setting
	 */
	void setBaudRate(int baudrate) throws XBeeException {
		// Only the baud rate changes. The other settings are taken from the port as it is.
		XBeeSerialPortParameters parameters = serialPort.getPortParameters();
		parameters.baudrate = baudrate;
		serialPort.setPortParameters(parameters);
	}

	/**
	 * Returns the error message if applicable, an empty string otherwise
	 * @return description of the error that happened during operation
	 */
	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Use this to get XBeeSerialPortParameters (to be) used by the recoverer.
	 * @return <code>XBeeSerialPortParameters</code>, can be null if called before operation started
	 */
	public XBeeSerialPortParameters getNewSerialPortParameters() {
		return newSerialPortParameters;
	}

	/**
	 * Restores <code>System.out</code> to its original stream
	 * if <code>restore=true</code> or redirects <code>System.out</code>
	 * to a discarding stream if <code>restore=false</code>.
	 * @param restore <code>boolean</code>
	 */
	private void redirectOutput(boolean restore) {
		if (restore) {
			// Flush before swapping so that buffered text goes to the stream it was written to.
			System.out.flush();
			System.setOut(originalOut);
		}
		else {
			silentOut.flush();
			System.setOut(silentOut);
		}
	}

	/**
	 * Reports the port used by the recoverer.
	 * @return <code>AbstractXBeeSerialPort</code> The serial port instance
	 */
	public AbstractXBeeSerialPort getSerialPort() {
		return serialPort;
	}

	/**
	 * Reports if auto reset should be performed -
	 * It requires Windows, auto reset preference set, a module that is not
	 * programmable and a mode other than bypass.
	 * @return <code>boolean</code> True if auto reset should be performed. 
	 */
	public boolean supportsBreakReset() {
		// The null check must come before the preference call.
		return 	preferencesListener != null &&
				XBeeAddon.isWindows() && 
				(xbeeDevice == null || !xbeeDevice.isProgrammable()) &&
				mode != MODE_BYPASS &&
				preferencesListener.getXBeeAutoResetPreference();
	}

	/**
	 * Helper method to switch to bypass baud rate. 
	 * @return <code>boolean</code> True on success
	 */
	final boolean switchToBypassBaud() {
		serialPort.setReadTimeout(10);
		// Bypass connects at 9600
		try {
			setBaudRate(BaudRate.BD_9600.getValue());
			return true;
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			restoreConnection();
			result = RETURN_CODE_ERROR;
			return false;
		}
	}

	/**
	 * Helper method to establish bypass. Caller must set up the port
	 * settings for bypass - BD9600 is expected speed
	 * @return <code>boolean</code> True on success
	 */
	final boolean waitForBypass() {
		// This is reset so that a false return leaves result at -1, letting recoverDevice fall
		// back to BypassThread.
		result = -1;
		byte[] buffer = new byte[1024];
		int count = 0;
		try {
			// First write 0x0D three times to get a response from the bootloader
			for (int i = 0; i < 3; i++) {
				serialPort.writeData(CARRIAGE_RETURN_BYTES);
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
				}
			}

			// Next set BREAK line unless a reset is already running or done
			if (!isResetProcessRunning() && !wasReset()) {
				// BREAK is set here only when no reset thread owns the line.
				serialPort.setBreak(true);
			}
			// now wait for the response
			count = serialPort.readDataBlocking(buffer);
		} catch (IOException e) {
			errorMessage = e.getMessage();
			restoreConnection();
			result = RETURN_CODE_ERROR;
			return false;
		}
		String receivedMessage = "";
		// The loop ends when a read returns nothing. Text accumulates across reads, so a marker
		// split between two reads is still found.
		while (count > 0) {
			// Check for the "B-Bypass" message
			for (int i = 0; i < count; i++) {
				// Skip zeroes (they occur from time to time)
				if (buffer[i] != 0) {
					// Each byte is converted on its own with the platform default charset.
					receivedMessage += new String(new byte[] {buffer[i]});
				}
			}
			if (receivedMessage.contains("B-Bypass")) {
				// The bootloader menu was received, finish the BREAK reset
				handleBreakReset();
				try {
					// Release BREAK here as well, because handleBreakReset only does so while a
					// reset process is running.
					serialPort.setBreak(false);
					// Read and discard the rest of the bootloader menu before sending B.
					serialPort.readDataBlocking(buffer);
					// Send B to enter Bypass mode, repeat until CTS is set or retries run out
					serialPort.writeData("B".getBytes());
					// B is sent at most six times, 100 ms apart, stopping as soon as CTS is
					// asserted.
					for (int i=5; !serialPort.isCTS() && i > 0; i--) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
						serialPort.writeData("B".getBytes());
					}
				} catch (IOException e) {
					errorMessage = e.getMessage();
					restoreConnection();
					result = RETURN_CODE_ERROR;
					return false;
				} 
				serialPort.purge();
				
				restoreConnection();
				// restoreConnection has already released BREAK and closed the port. Leaving bypass
				// mode is up to the caller.
				result = RETURN_CODE_BYPASS_SET;
				return true;
			}
			// try again to read something, if not timed out already
			buffer = new byte[256];
			try {
				count = serialPort.readDataBlocking(buffer);
			} catch (IOException e) {
				errorMessage = e.getMessage();
				restoreConnection();
				result = RETURN_CODE_ERROR;
				return false;
			}
		}
		// Time expired
		return false;
	}
    
}
