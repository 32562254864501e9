/*
 * Follows Bluetooth adapter state broadcasts: it stops the service's LE scan when the adapter
 * turns off, and it restarts the scan and its restart chain when the adapter turns on.
 */
package net.ov.orangebeacon.lib;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/** receive Bluetooth state */
final class BluetoothStateReceiver extends BroadcastReceiver {
    final OBGService service;


    BluetoothStateReceiver(OBGService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, which matches neither branch, so it is ignored like the
        // turning-on and turning-off states.
        int bluetoothState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
        if (bluetoothState == BluetoothAdapter.STATE_OFF) {
            if (OBGService.MODE_DEBUG) Log.i(OBGService.TAG, "Bluetooth OFF");
            service.stopScan();
        } else if (bluetoothState == BluetoothAdapter.STATE_ON) {
            if (OBGService.MODE_DEBUG) Log.i(OBGService.TAG, "Bluetooth ON");
            // When a scan is already running, no second restart chain is started.
            if (service.isScanning == false) {
                service.startScan();
                service.scheduleScanRestart();
            }
        }
    }
}
