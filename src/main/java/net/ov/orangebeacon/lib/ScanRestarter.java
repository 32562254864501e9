/*
 * Runs on the service's main handler: it turns the LE scan off and on again, then schedules its
 * own next run while the scan is active.
 */
package net.ov.orangebeacon.lib;

final class ScanRestarter implements Runnable {
    final OBGService service;

    ScanRestarter(OBGService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        service.stopScan();
        service.startScan();
        service.scheduleScanRestart();
    }
}
