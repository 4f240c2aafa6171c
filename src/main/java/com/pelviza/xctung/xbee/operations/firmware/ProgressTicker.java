/*
 * Paces a firmware run's progress by elapsed time rather than tool output: once a second it
 * reports the owner's percentage and adds an equal share of units, until the process exits or the
 * average process time has passed.
 */
package com.pelviza.xctung.xbee.operations.firmware;

final class ProgressTicker implements Runnable {
    private CellularModemUpdater owner;
    private final int totalUnits;
    private final Process process;

    ProgressTicker(CellularModemUpdater owner, int fileSize, Process easyFlash) {
        this.owner = owner;
        this.totalUnits = fileSize;
        this.process = easyFlash;
    }

    @Override
    public final void run() {
        long endTime = System.currentTimeMillis() + CellularModemUpdater.averageProcessSeconds * 1000;
        // E.g. 600 units over 120 seconds gives 5 per tick.
        int incUnits = this.totalUnits / CellularModemUpdater.averageProcessSeconds;
        while (process.isAlive() && System.currentTimeMillis() < endTime) {
            owner.progressPercent = owner.workedUnits * 100 / this.totalUnits;
            owner.firmwareUpdater.beginMonitorSubTask(String.format("Programming cellular modem:    %s%%", owner.progressPercent), false);
            owner.workedUnits += incUnits;
            owner.firmwareUpdater.monitorWorked(incUnits);
            CellularModemUpdater.sleep(1000);
        }
    }
}
