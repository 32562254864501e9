/*
 * Sets up the beacon monitor on a worker thread. It creates the monitor, registers the service as
 * its weakly held alert listener, and starts the scan and the restart chain.
 */
package net.ov.orangebeacon.lib;

import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;

import net.ov.orangebeacon.lib.monitoring.ServerBeaconMonitor;

/** Bluetooth BEACON stuff */
final class MonitorStarter implements Runnable {
    final OBGService service;

    MonitorStarter(OBGService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        // Must come before new Handler() below, which binds to this thread's looper; loop() then
        // keeps the thread serving it.
        Looper.prepare();
        service.mMonitor = new ServerBeaconMonitor(service.getApplicationContext(), new Handler());
        service.mMonitor.alertListener = new WeakReference<>(service);

        service.startScan();
        service.scheduleScanRestart();

        Looper.loop();
    }
}
