/*
 * Periodic sweep that drops beacons unseen for longer than leaveTimeoutMillis, firing
 * onBeaconRemoved for each, then reposts itself through scheduleCleanup.
 */
package net.ov.orangebeacon.lib.monitoring;

import java.util.ArrayList;
import java.util.List;

import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;

final class StaleBeaconSweep implements Runnable {

	final BeaconMonitor monitor;

	StaleBeaconSweep(final BeaconMonitor monitor) {
		this.monitor = monitor;
	}

	@Override
	public final void run() {
		final long currentReferenceTime = System.currentTimeMillis();
		// Stale keys are collected first and removed afterwards, so removal stays outside the
		// key-set iteration.
		final List<BeaconKey> staleBeacons = new ArrayList<BeaconKey>();
		for (BeaconKey bk : monitor.lastSeen.keySet()) {
			if (currentReferenceTime - monitor.lastSeen.get(bk) > monitor.leaveTimeoutMillis) {
				staleBeacons.add(bk);
			}
		}
		for (BeaconKey bk : staleBeacons) {
			monitor.lastSeen.remove(bk);
			monitor.onBeaconRemoved(bk);
		}
		monitor.scheduleCleanup();
	}
}
