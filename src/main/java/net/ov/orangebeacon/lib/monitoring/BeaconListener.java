/*
 * Receives BeaconMonitor notices when a known beacon appears or is lost.
 */
package net.ov.orangebeacon.lib.monitoring;

import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;

public interface BeaconListener {

	void onBeaconDiscovered(BeaconKey beaconId);

	void onBeaconLost(BeaconKey beaconId);
}
