package com.pelviza.xctung.xbee.operations.modem;

import com.pelviza.xctung.xbee.models.CellularModemFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.firmware.CellularFirmwareUpdate;
import com.pelviza.xctung.xbee.operations.firmware.FirmwareOperation;
import java.io.File;

/**
 * USB update of the Cat 1 and Cat 4 (global, North America) cellular modems from a {@code .usf} file, done by {@link CellularFirmwareUpdate}.
 */
public class CellularUsfUpdate extends FirmwareOperation {

	/**
	 * Class constructor.
	 *
	 * @param firmwareUpdater The firmware updater that reports the progress.
	 * @param modemControl The modem updater that controls the modem.
	 */
	public CellularUsfUpdate(FirmwareUpdater firmwareUpdater, CellularModemFirmwareUpdater modemControl) {
		super(firmwareUpdater, modemControl);
	}

	@Override
	public boolean transfer(File file) {
		CellularFirmwareUpdate operation = new CellularFirmwareUpdate(firmwareUpdater, modemControl);
		boolean success = operation.transfer(file);
		errorMessage = operation.getErrorMessage();
		return success;
	}
}
