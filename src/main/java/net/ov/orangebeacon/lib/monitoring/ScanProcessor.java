package net.ov.orangebeacon.lib.monitoring;

import java.util.Arrays;

import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;
import net.ov.orangebeacon.lib.utils.ByteEncoder;

/**
 * A runnable sent by the service to a dedicated handler to process scan records
 */
public final class ScanProcessor implements Runnable {

	/** associated beacon monitor */
	final BeaconMonitor monitor;
	/** the scanned record */
	final byte[] scanRecord;

	/**
	 * Create a processor for a given monitor and scan record
	 *
	 * @param monitor the associated monitor
	 * @param scanRecord the scanned bytes
	 */
	public ScanProcessor(final BeaconMonitor monitor, final byte[] scanRecord) {
		this.monitor = monitor;
		this.scanRecord = scanRecord;
	}

	@Override
	public final void run() {
		// Records whose bytes from offset 3 differ from beaconPrefix are ignored.
		if (!Arrays.equals(BeaconMonitor.beaconPrefix, Arrays.copyOfRange(scanRecord, 3, BeaconMonitor.beaconPrefix.length + 3))) {
			return;
		}
		// Byte 24 follows the compared prefix and only its second hex digit enters the key; major
		// is bytes 25-26, minor 27-28.
		final BeaconKey beacon = new BeaconKey(
				ByteEncoder.byteToHexChars(scanRecord[24])[1],
				Arrays.copyOfRange(scanRecord, 25, 27),
				Arrays.copyOfRange(scanRecord, 27, 29));

		// Unknown beacons are ignored; a beacon absent from lastSeen counts as new, and every
		// sighting refreshes its time.
		if (monitor.knownBeacons.contains(beacon)) {
			if (!monitor.lastSeen.containsKey(beacon)) {
				monitor.onBeaconAdded(beacon);
			} else {
				BeaconMonitor.logSeen(beacon);
			}
			monitor.lastSeen.put(beacon, System.currentTimeMillis());
		}
	}
}
