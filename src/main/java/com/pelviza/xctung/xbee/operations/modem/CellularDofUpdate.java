package com.pelviza.xctung.xbee.operations.modem;

import com.pelviza.xctung.xbee.models.CellularModemFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.firmware.CellularModemUpdater;
import com.pelviza.xctung.xbee.operations.firmware.FirmwareOperation;
import java.io.File;

/**
 * USB update of the LTE-M AT&amp;T cellular modems from a {@code .dof} file, done by {@link CellularModemUpdater}.
 */
public class CellularDofUpdate extends FirmwareOperation {

	/**
	 * Class constructor.
	 *
	 * @param firmwareUpdater The firmware updater that reports the progress.
	 * @param modemControl The modem updater that controls the modem.
	 */
	public CellularDofUpdate(FirmwareUpdater firmwareUpdater, CellularModemFirmwareUpdater modemControl) {
		super(firmwareUpdater, modemControl);
	}

	@Override
	public boolean transfer(File file) {
		CellularModemUpdater operation = new CellularModemUpdater(firmwareUpdater, modemControl);
		boolean success = operation.transfer(file);
		errorMessage = operation.getErrorMessage();
		return success;
	}
}
