package com.pelviza.xctung.xbee.operations.modem;

import com.pelviza.xctung.xbee.models.CellularModemFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.firmware.FirmwareOperation;

/**
 * USB update of the Cat 1 LTE (AT&amp;T, Verizon) cellular modems from a {@code .bin} file. There is no USB
 * programming procedure for these modems: {@link #transfer(java.io.File)} fails with an error
 * message, and their modem firmware is updated through the XBee API (FOAT).
 */
public class CellularBinUpdate extends FirmwareOperation {

	/**
	 * Class constructor.
	 *
	 * @param firmwareUpdater The firmware updater that reports the progress.
	 * @param modemControl The modem updater that controls the modem.
	 */
	public CellularBinUpdate(FirmwareUpdater firmwareUpdater, CellularModemFirmwareUpdater modemControl) {
		super(firmwareUpdater, modemControl);
	}
}
