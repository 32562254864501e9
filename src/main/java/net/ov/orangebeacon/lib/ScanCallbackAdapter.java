/*
 * Receives Bluetooth LE scan callbacks and posts each result to the service's handler as a
 * ScanResultTask, moving processing onto that handler's thread.
 */
package net.ov.orangebeacon.lib;

import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;

final class ScanCallbackAdapter implements LeScanCallback {

	/** the service for which this adapter works */
	final OBGService service;

	ScanCallbackAdapter(OBGService service) {
		this.service = service;
	}

	@Override
	public final void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
		service.mHandler.post(new ScanResultTask(this, rssi, device, scanRecord));
	}
}
