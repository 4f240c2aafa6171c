/*
 * Searches one or more serial ports for XBee modules and collects the devices found. The
 * constructors turn string or int settings into int arrays. search() reorders those arrays so
 * common defaults come first, then runs one PortSearchTask per port on a thread pool. The tasks
 * add devices to a shared list, and search() blocks until every task ends. discoverDevices() with
 * no arguments runs this on the calling thread and returns the list. The listener overload runs it
 * on a SearchThread and reports only through callbacks. stopProcess() clears the volatile running
 * flag, which the tasks check before recording a device or reporting an error.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IDeviceDiscoveryListener;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.models.serial.BaudRate;
import com.pelviza.xctung.xbee.models.serial.DataBits;
import com.pelviza.xctung.xbee.models.serial.FlowControl;
import com.pelviza.xctung.xbee.models.serial.Parity;
import com.pelviza.xctung.xbee.models.serial.StopBits;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class XBeeDeviceDiscovery {
	
	public static final int SECOND = 1000;
	public static final String ND_TIMEOUT_SETTNG = "NT";
	
	private ArrayList portList;
	private int[] baudRates;
	private int[] dataBits;
	private int[] parities;
	private int[] stopBits;
	private int[] flowControls;
		
	private IOperationProgressListener listener;
	private boolean finished = false;
	/**
	 * Read by pool threads inside PortSearchTask and written by stopProcess() from any thread, so
	 * it is volatile to make a stop visible to running tasks.
	 */
	volatile boolean running = false;
	private boolean programmable = false;
	
	/**
	 * Wraps each string in a one-element list and delegates to the parsing constructor. A value
	 * that fails to parse or match a name is dropped, which can leave that settings array empty.
	 * programmable is set afterwards because the list constructors do not take it.
	 */
	public XBeeDeviceDiscovery(String portName, String baudRate, String dataBits, String parity, String stopBits, String flowControl, boolean programmable, IOperationProgressListener listener) {
		this(new ArrayList(Collections.singletonList(portName)), 
				new ArrayList(Collections.singletonList(baudRate)), 
				new ArrayList(Collections.singletonList(dataBits)), 
				new ArrayList(Collections.singletonList(parity)), 
				new ArrayList(Collections.singletonList(stopBits)), 
				new ArrayList(Collections.singletonList(flowControl)), listener);
		this.programmable = programmable;
	}
	
	/**
	 * Ints are wrapped into one-element arrays and stored unchecked.
	 */
	public XBeeDeviceDiscovery(String portName, int baudRate, int dataBits, int parity, int stopBits, int flowControl, boolean programmable, IOperationProgressListener listener) {
		this(new ArrayList(Collections.singletonList(portName)), 
				new int[]{baudRate}, 
				new int[]{dataBits}, 
				new int[]{parity}, 
				new int[]{stopBits}, 
				new int[]{flowControl}, listener);
		this.programmable = programmable;
	}
	
	/**
	 * Baud rates and data bits are parsed as decimal numbers. Parity, stop bits and flow control
	 * are matched against the enum names.
	 */
	public XBeeDeviceDiscovery(ArrayList portList, ArrayList baudRates, ArrayList dataBits, ArrayList parities, ArrayList stopBits, ArrayList flowControls, IOperationProgressListener listener) {
		this(portList, baudRatesOf(baudRates), dataBitsOf(dataBits), parityValues(parities), stopBitValues(stopBits), flowControlValues(flowControls), listener);
	}
	
	/**
	 * Stores the list and arrays by reference, and the getters hand out the same references, so
	 * outside changes affect later searches.
	 */
	public XBeeDeviceDiscovery(ArrayList portList, int[] baudRates, int[] dataBits, int[] parities, int[] stopBits, int[] flowControls, IOperationProgressListener listener) {
		this.portList = portList;
		this.baudRates = baudRates;
		this.dataBits = dataBits;
		this.parities = parities;
		this.stopBits = stopBits;
		this.flowControls = flowControls;
		this.listener = listener;
	}
	
	/**
	 * Blocks until every port task ends and passes no listener, so the returned list is the only
	 * result.
	 */
	public ArrayList discoverDevices() {
		return search(null);
	}
	
	/**
	 * Returns at once, and the list built by search() is discarded, so devices and the end of the
	 * search arrive only through the listener.
	 */
	public void discoverDevices(final IDeviceDiscoveryListener listener) {
		new SearchThread(this, listener).start();
	}
	
	ArrayList search(final IDeviceDiscoveryListener listener) {
		this.finished = false;
		// Set before any task starts, so tasks never see a stale false from a previous stop.
		this.running = true;
		
		final ArrayList devices = new ArrayList();
		
		// Assign each of the received values to temporal variables
		int[] tmpBaudRates = this.baudRates;
		// Order matters: 115200 is moved first and then 9600 is moved in front of it. For example,
		// {57600, 9600, 115200} becomes {115200, 57600, 9600} and then {9600, 115200, 57600}.
		if(contains(tmpBaudRates, BaudRate.BD_115200.getValue()))
			tmpBaudRates = moveToFront(tmpBaudRates, BaudRate.BD_115200.getValue());
		if(contains(tmpBaudRates, BaudRate.BD_9600.getValue()))
			tmpBaudRates = moveToFront(tmpBaudRates, BaudRate.BD_9600.getValue());
		
		int[] tmpDataBits = this.dataBits;
		if(contains(tmpDataBits, DataBits.DATA_8.getValue()))
			tmpDataBits = moveToFront(tmpDataBits, DataBits.DATA_8.getValue());
		
		int[] tmpParities = this.parities;
		if(contains(tmpParities, Parity.NONE.getValue()))
			tmpParities = moveToFront(tmpParities, Parity.NONE.getValue());
		int[] tmpStopBits = this.stopBits;
		if(contains(tmpStopBits, StopBits.SB_1.getValue()))
			tmpStopBits = moveToFront(tmpStopBits, StopBits.SB_1.getValue());
		
		int[] tmpFlowControls = this.flowControls;
		if(contains(tmpFlowControls, FlowControl.NONE.getValue()))
			tmpFlowControls = moveToFront(tmpFlowControls, FlowControl.NONE.getValue());
		
		// Create the executor with the search threads.
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(portList.size());
		// Each port gets its own thread. All tasks share the same reordered arrays and the same
		// devices list.
		for(String portName : (ArrayList<String>) portList)
			executor.execute(new PortSearchTask(this, portName, tmpBaudRates, tmpDataBits, tmpParities, tmpStopBits, tmpFlowControls, devices, listener));
		// shutdown() lets the submitted tasks finish but accepts no more, which is what allows
		// isTerminated() to become true.
		executor.shutdown();
		
		// Wait for the search to finish.
		while(!executor.isTerminated()) {
			// Polls every 100 ms. Interrupts are swallowed, so the wait always continues until
			// every task has ended.
			try {Thread.sleep(100);} catch (InterruptedException e) {}
		}
		
		// Reached after a stop as well as after a full search, so hasFinished() does not tell the
		// two apart.
		this.finished = true;
		this.running = false;
		
		if(listener != null)
			listener.discoveryFinished();
		
		return devices;
	}
	
	public boolean checkBypass() {
		return checkBypass(null);
	}
	
	public boolean checkBypass(final IDeviceDiscoveryListener listener) {
		// Uses only the first port and the constructor's progress listener, not the discovery
		// listener passed in. An empty portList makes get(0) throw IndexOutOfBoundsException.
		DeviceRecoverer recoverer = new DeviceRecoverer((String) portList.get(0), DeviceRecoverer.MODE_BYPASS, this.listener);
		
		int recoverResult;
		// Only RETURN_CODE_BYPASS_SET counts as success.
		if((recoverResult = recoverer.recoverDevice()) == DeviceRecoverer.RETURN_CODE_BYPASS_SET)
			return true;
		
		// Only RETURN_CODE_ERROR is reported. Every other failure returns false without notice.
		if (recoverResult == DeviceRecoverer.RETURN_CODE_ERROR && listener != null)
			listener.discoveryError(new StringBuilder("Could not find any device in port %%PORT%% > ".replace("%%PORT%%", (CharSequence) portList.get(0))).append(recoverer.getErrorMessage()).toString());
		
		return false;
	}
	
	/**
	 * After this, tasks that still find a device discard it and skip error reports.
	 */
	public void stopProcess() {
		running = false;
		XBee.cancelSearchProcess();
	}
	
	public boolean isRunning() {
		return this.running;
	}
	
	public boolean hasFinished() {
		return this.finished;
	}
	
	public boolean isProgrammable() {
		return this.programmable;
	}
	
	// Utilities
	
	private static int[] baudRatesOf(ArrayList baudRates) {
		// Entries that Integer.parseInt rejects, null included, are skipped. For example, {"9600",
		// "abc"} gives {9600}.
		ArrayList values = new ArrayList();
		for(String rate : (ArrayList<String>) baudRates)
			try { values.add(Integer.parseInt(rate)); } catch(Exception e) {}
		// Unboxes the collected Integers into a primitive array of exactly the accepted count.
		int[] res = new int[values.size()];
		for(int index=0; index<res.length; index++)
			res[index] = (Integer) values.get(index);
		return res;
	}
	
	private static int[] dataBitsOf(ArrayList dataBits) {
		ArrayList values = new ArrayList();
		for(String bit : (ArrayList<String>) dataBits)
			try { values.add(Integer.parseInt(bit)); } catch(Exception e) {}
		int[] res = new int[values.size()];
		for(int index=0; index<res.length; index++)
			res[index] = (Integer) values.get(index);
		return res;
	}
	
	private static int[] parityValues(ArrayList parities) {
		ArrayList values = new ArrayList();
		for(String strParity : (ArrayList<String>) parities) {
			// Names are compared exactly and case-sensitively, and a string matching none of the
			// five is dropped.
			if(strParity.equals(Parity.EVEN.getName()))
				values.add(Parity.EVEN.getValue());
			else if(strParity.equals(Parity.MARK.getName()))
				values.add(Parity.MARK.getValue());
			else if(strParity.equals(Parity.ODD.getName()))
				values.add(Parity.ODD.getValue());
			else if(strParity.equals(Parity.SPACE.getName()))
				values.add(Parity.SPACE.getValue());
			else if(strParity.equals(Parity.NONE.getName()))
				values.add(Parity.NONE.getValue());
		}
		int[] res = new int[values.size()];
		for(int index=0; index<res.length; index++)
			res[index] = (Integer) values.get(index);
		return res;
	}
	
	private static int[] stopBitValues(ArrayList stopBits) {
		ArrayList values = new ArrayList();
		for(String strStopBit : (ArrayList<String>) stopBits) {
			// Only the three known stop-bit names are kept, and anything else is dropped.
			if(strStopBit.equals(StopBits.SB_1.getName()))
				values.add(StopBits.SB_1.getValue());
			else if(strStopBit.equals(StopBits.SB_1_5.getName()))
				values.add(StopBits.SB_1_5.getValue());
			else if(strStopBit.equals(StopBits.SB_2.getName()))
				values.add(StopBits.SB_2.getValue());
		}
		int[] res = new int[values.size()];
		for(int index=0; index<res.length; index++)
			res[index] = (Integer) values.get(index);
		return res;
	}
	
	private static int[] flowControlValues(ArrayList flowControls) {
		ArrayList values = new ArrayList();
		for(String strFlowControl : (ArrayList<String>) flowControls) {
			// Unrecognised flow-control names are dropped, so the result can be shorter than the
			// input.
			if(strFlowControl.equals(FlowControl.HARDWARE.getName()))
				values.add(FlowControl.HARDWARE.getValue());
			else if(strFlowControl.equals(FlowControl.SOFTWARE.getName()))
				values.add(FlowControl.SOFTWARE.getValue());
			else if(strFlowControl.equals(FlowControl.NONE.getName()))
				values.add(FlowControl.NONE.getValue());
		}
		int[] res = new int[values.size()];
		for(int index=0; index<res.length; index++)
			res[index] = (Integer) values.get(index);
		return res;
	}
	
	private static boolean contains(int[] values, int value) {
		for(int index=0; index<values.length; index++)
			if(values[index] == value)
				return true;
		return false;
	}
	
	// Returns a copy of the array with the given value placed first.
	private static int[] moveToFront(int[] values, int value) {
		// The value must be present in values, which search() checks first with contains(). If it
		// were absent, copying every entry after res[0] would run one past the end of res.
		int[] res = new int[values.length];
		res[0] = value;
		int position = 1;
		for(int current : values)
			if(current != value)
				res[position++] = current;
		return res;
	}
	
	/**
	 * Returns the internal list, not a copy.
	 */
	public ArrayList getPortList() {
		return portList;
	}
	
	public int[] getBaudRates() {
		return baudRates;
	}
	
	public int[] getDataBits() {
		return dataBits;
	}
	
	public int[] getStopBits() {
		return stopBits;
	}
	
	public int[] getParities() {
		return parities;
	}
	
	public int[] getFlowControls() {
		return flowControls;
	}
	
	/**
	 * Runs search() off the caller's thread for the listener form of discoverDevices().
	 */
	private static class SearchThread extends Thread {
		private XBeeDeviceDiscovery discovery;
		private final IDeviceDiscoveryListener listener;
	
		SearchThread(XBeeDeviceDiscovery discovery, IDeviceDiscoveryListener listener) {
			this.discovery = discovery;
			this.listener = listener;
		}
	
		@Override
		public void run() {
			discovery.search(listener);
		}
	}
	
	/**
	 * Probes a single port with the full settings arrays and records any device found into the
	 * list shared with the other tasks.
	 */
	private static class PortSearchTask implements Runnable {
	
		private XBeeDeviceDiscovery discovery;
		private final String portName;
		private final int[] baudRates;
		private final int[] dataBits;
		private final int[] parities;
		private final int[] stopBits;
		private final int[] flowControls;
		private final ArrayList devices;
		private final IDeviceDiscoveryListener listener;

		PortSearchTask(XBeeDeviceDiscovery discovery, String portName, int[] baudRates, int[] dataBits, int[] parities, int[] stopBits, int[] flowControls, ArrayList devices, IDeviceDiscoveryListener listener) {
			this.discovery = discovery;
			this.portName = portName;
			this.baudRates = baudRates;
			this.dataBits = dataBits;
			this.parities = parities;
			this.stopBits = stopBits;
			this.flowControls = flowControls;
			this.devices = devices;
			this.listener = listener;
		}
	
		@Override
		public void run() {
			XBeeAddon.debugPrint("Search Thread for "+portName+" STARTED.");
			XBeeDevice device = null;
			try {
				String tmpPortName = portName;
				// Everything from the first '<' onward is cut and the rest is trimmed, so "COM3
				// <x>" becomes "COM3".
				if(tmpPortName.contains("<"))
					tmpPortName = tmpPortName.substring(0, tmpPortName.indexOf("<"));
				// The arrays arrive already reordered by search(), so the preferred defaults are
				// first in each.
				if ((device = XBee.getXBeeDevice(tmpPortName.trim(), baudRates, dataBits, parities, stopBits, flowControls)) != null) {
					// Stop the thread if an XBee module was discovered and the process is not running anymore.
					if(!discovery.running)
						return;
				
					// Several port tasks can add at the same time, and ArrayList is not
					// synchronized, so the shared list is locked for each add.
					synchronized (devices) {
						devices.add(device);
					}
				
					if(listener != null)
						listener.deviceDiscovered(device);
				}
			} catch (XBeeException e) {
				// Errors are reported only while the search is still running, so a stop does not
				// trigger error callbacks from tasks that are winding down.
				if(listener != null && discovery.running) {
					StringBuilder msg = new StringBuilder("Could not find any device in port %%PORT%% > ".replace("%%PORT%%", portName)).append(e.getMessage());
					listener.discoveryError(msg.toString());
				}
			}
			finally {
				// Runs on every exit path, including the early return after a stop. A connected
				// device is disconnected here even when it was added to the list.
				if(device != null && device.isConnected())
					device.disconnect();
				XBeeAddon.debugPrint("Search Thread for "+portName+" STOPPED.");
			}
		}
	}
}
