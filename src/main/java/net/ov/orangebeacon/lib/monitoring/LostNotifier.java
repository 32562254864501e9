/*
 * Delivers one lost-beacon notice to the monitor's listener from an executor thread; BeaconMonitor
 * submits it only while a listener is set.
 */
package net.ov.orangebeacon.lib.monitoring;

import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;

final class LostNotifier implements Runnable {

	final BeaconMonitor monitor;
	final BeaconKey beacon;

	LostNotifier(final BeaconMonitor monitor, final BeaconKey beacon) {
		super();
		this.monitor = monitor;
		this.beacon = beacon;
	}

	@Override
	public void run() {
		monitor.listenerRef.get().onBeaconLost(beacon);
	}
}
