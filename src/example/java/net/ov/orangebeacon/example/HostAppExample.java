package net.ov.orangebeacon.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.ov.orangebeacon.lib.OBGAlertCallback;
import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.OBGService;
import net.ov.orangebeacon.lib.utils.ByteEncoder;

/**
 * A start of the library, not a test: Robolectric plays the host app and the Bluetooth radio, no more.
 * It needs the stand-in of stubs/ running; README, "Run", gives the command and its options.
 */
@RunWith(RobolectricTestRunner.class)
public class HostAppExample {

    /** prints each alert that reaches the app */
    private final OBGAlertCallback printer = new OBGAlertCallback() {
        @Override
        public void onAlert(Context context, String title, String subTitle, String body, String link) {
            System.out.println("ALERT " + subTitle + " | " + body + " | " + link);
        }
    };

    @Test
    public void run() throws Exception {
        // The server property sets both URLs below, so both services are expected on one host.
        String server = System.getProperty("server", "http://127.0.0.1:8088");
        OBGConfig.baseAPIURL = server + "/v1/";
        OBGConfig.aliasServiceURL = server + "/s/alias";
        OBGConfig.remoteUser = System.getProperty("remoteUser");
        OBGConfig.remotePass = System.getProperty("remotePass");
        // A property that is not a number fails here with NumberFormatException, before the
        // service starts.
        OBGConfig.leaveBeaconAreaTimeframe = Float.valueOf(System.getProperty("leave", "2"));
        OBGConfig.sendStatsTimeframe = Float.valueOf(System.getProperty("statsDelay", "3"));
        // Without this registration the library's default callback handles alerts, so nothing
        // would be printed.
        OBGConfig.registerCallback(printer);

        ServiceController<OBGService> service = startService(RuntimeEnvironment.getApplication());
        System.out.println("OrangeBeacon " + OBGService.getVersion() + " started");
        runFor(1000); // the definitions arrive
        // Each entry is uuid:major:minor, and entries are separated by commas. An entry with fewer
        // than three parts throws ArrayIndexOutOfBoundsException.
        for (String beacon : System.getProperty("beacons", "3D4F13B4D1FD404980E5D3EDCC840B61:0001:0001").split(",")) {
            String[] parts = beacon.split(":");
            System.out.println("beacon seen: " + beacon);
            scan(scanRecord(parts[0], parts[1], parts[2]));
        }
        // The run lasts twice the leave timeframe plus the stats delay, plus one more second. With
        // the defaults this is (2 * 2 + 3) * 1000 + 1000 = 8000 ms.
        runFor(Math.round((OBGConfig.leaveBeaconAreaTimeframe * 2 + OBGConfig.sendStatsTimeframe) * 1000) + 1000);
        service.destroy();
        System.out.println("OrangeBeacon stopped");
    }

    /** grants what the manifest declares, as the installer does, and starts the service as the app does */
    public static ServiceController<OBGService> startService(Application app) {
        // Permissions are granted before the start. Without the Bluetooth admin permission the
        // service stops itself.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.RECEIVE_BOOT_COMPLETED);
        OBGService.start(app);
        // This takes the intent that OBGService.start sent, so the built service receives the same
        // extras.
        Intent started = shadowOf(app).getNextStartedService();
        // The arguments are flags 0 and start id 1.
        return Robolectric.buildService(OBGService.class, started).create().startCommand(0, 1);
    }

    /** the advertising record of an iBeacon, as the radio hands it on */
    public static byte[] scanRecord(String uuid, String major, String minor) {
        // Dashes are removed so the uuid is 32 hex digits, and major and minor are 4 digits each.
        // That makes 9 + 16 + 2 + 2 + 1 = 30 bytes.
        return ByteEncoder.hexToBytes("0201061AFF4C000215" + uuid.replace("-", "") + major + minor + "C5");
    }

    /** hands a scan record to the LE scan callbacks, as the radio does */
    public static void scan(byte[] scanRecord) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
            // Every registered callback gets the same record, from a fixed device address at RSSI
            // -60.
            callback.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -60, scanRecord);
        }
    }

    /** lets real time and the looper clock pass together, running what falls due */
    public static void runFor(long millis) throws InterruptedException {
        // Time advances in 50 ms steps, so the total rounds up to a multiple of 50: 120 gives 150
        // ms. Zero or a negative value returns at once.
        for (long step = 50; millis > 0; millis -= step) {
            // Sleeping lets background threads such as HTTP calls and executors progress while the
            // looper clock moves by the same amount.
            Thread.sleep(step);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
        }
    }
}
