package net.ov.orangebeacon.lib;

import android.bluetooth.BluetoothDevice;

import net.ov.orangebeacon.lib.monitoring.ScanProcessor;

/**
 * Relays a scan result from the service handler to the monitor's own handler.
 */
final class ScanResultTask implements Runnable {

	/** the listener to notify */
	private final ScanCallbackAdapter listener;
	/** the current received signal strength */
	private final int rssi;
	/** the bluetooth objects having emitted the signal */
	private final BluetoothDevice device;
	/** the record of the scan operation */
	private final byte[] scanRecord;

	ScanResultTask(final ScanCallbackAdapter listener, final int rssi, final BluetoothDevice device, final byte[] scanRecord) {
		this.listener = listener;
		this.rssi = rssi;
		this.device = device;
		this.scanRecord = scanRecord;
	}

	@Override
	public final void run() {
		// send to the specialized monitor task for processing
		if (listener.service.mMonitor != null) {
			// Scans that arrive while no monitor is set are dropped; only the scan record is
			// passed on.
			listener.service.mMonitor.handler.post(new ScanProcessor(listener.service.mMonitor, scanRecord));
		}
	}
}
