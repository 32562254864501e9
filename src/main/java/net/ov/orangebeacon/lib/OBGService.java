/*
 * Long-running Android service that scans for Bluetooth LE beacons and passes monitor alerts on.
 * onCreate loads and saves the config and creates the app instance ID once. onStartCommand arms
 * the alarm watchdog, runs init and registers the Bluetooth state receiver. init checks for an
 * adapter, reads version properties, schedules server refreshes, ensures an alias, and then hands
 * monitor creation and the first scan to a worker thread through MonitorStarter. The scan then
 * cycles through ScanRestarter on the main-thread handler, and alerts are posted to that handler
 * as AlertDispatchTask.
 */
package net.ov.orangebeacon.lib;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.ov.orangebeacon.lib.model.Zone;
import net.ov.orangebeacon.lib.monitoring.AlertListener;
import net.ov.orangebeacon.lib.monitoring.BeaconListener;
import net.ov.orangebeacon.lib.monitoring.ServerBeaconMonitor;
import net.ov.orangebeacon.lib.monitoring.alerts.TriggerDirection;
import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;
import net.ov.orangebeacon.lib.server.ServerUpdaterReceiver;
import net.ov.orangebeacon.lib.utils.AliasClient;

/**
 *
 * OBGService is the base SDK class of OrangeBeacon. It can be started from your main Application like so:
 *
 *   OBGService.start(this);
 *
 *   Then, it will warn you with OBGAlertCallback as soon as a beacon is matched.
 *
 */
public class OBGService extends Service implements AlertListener, BeaconListener {
    public static final String TAG = "Orange Beacon Service";
    /**
     * Enables the debug logs and shortens the server refresh interval from 60 to 15 minutes.
     */
    public static Boolean MODE_DEBUG = false;

    /**
     * Both version parts stay "?" until init reads the raw properties resource.
     */
    private static String VERSION_NAME = "?";
    private static String VERSION_CODE = "?";
    public static OBGConfig config = new OBGConfig();


    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and is used only through start requests.
        return null;
    }

    /**
     * When the service is already running, startService delivers another onStartCommand, which
     * runs init again.
     */
    public static void start(Context ctx) {
        ctx.startService(new Intent(ctx, OBGService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = new WeakReference(this);
        // While this instance lives, init has set isServiceRunning, so a watchdog start only
        // re-arms the watchdog. A new instance after the process died has the flag false and goes
        // through a full init.
        if (intent != null && intent.getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false)) {
            if (MODE_DEBUG) Log.d(TAG, "onStartCommand after ALARM_RESTART_SERVICE_DIED");
            if (isServiceRunning) {
                if (MODE_DEBUG) Log.d(TAG, "Service already running - return immediately...");
                //Service is already running, return immediately:
                this.ensureServiceStaysRunning();
                return Service.START_STICKY;
            }
        }

        if (MODE_DEBUG) Log.v(TAG, "onStartCommand");

        this.ensureServiceStaysRunning();

        init();

        // The state receiver is registered only when BLUETOOTH_ADMIN is granted. onDestroy catches
        // the IllegalArgumentException that unregistering throws when it was never registered.
        if (getApplicationContext().checkCallingOrSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) == PackageManager.PERMISSION_GRANTED) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(bluetoothReceiver, filter);
        }

        return Service.START_STICKY;
    }

    private static WeakReference instance;
    /**
     * Set in init, before the adapter check, and never cleared.
     */
    private Boolean isServiceRunning = false;

    private void ensureServiceStaysRunning() {

        // from KITKAT on, a repeated alarm restarts the service if it died
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Intent i = new Intent(this, OBGService.class);
            // This extra lets onStartCommand tell a watchdog restart apart from a normal start.
            i.putExtra("ALARM_RESTART_SERVICE_DIED", true);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            Handler restartHandler = new AlarmRestartHandler(this, i, alarmManager);
            // With a delay of 0, the first alarm is armed on the next pass of this thread's
            // looper.
            restartHandler.sendEmptyMessageDelayed(0, 0);
        }
    }

    // Bluetooth Beacon
    final Handler mHandler = new Handler();

    /**
     * Written only by startScan and stopScan. scheduleScanRestart posts the next ScanRestarter
     * only while it is true.
     */
    boolean isScanning = false;
    /**
     * Created on the MonitorStarter thread and dropped in onDestroy.
     */
    ServerBeaconMonitor mMonitor;

    private BluetoothAdapter mBtAdapter;
    /**
     * Kept so that onDestroy can cancel the repeating download alarm.
     */
    PendingIntent recurringDownload;
    public void init() {
        if (MODE_DEBUG) Log.i(TAG, "service is creating...");


        isServiceRunning = true;

        // stop if the device has no Bluetooth adapter
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Log.e(TAG, "This device does not support Bluetooth ! => stopping service...");
            stopSelf();
            return;
        }

        // load version
        try {
            // R.raw.obeacon is read as a Java properties file; a missing key keeps the current
            // "?".
            InputStream rawResource = getApplicationContext().getResources().openRawResource(R.raw.obeacon);
            Properties properties = new Properties();
            properties.load(rawResource);
            VERSION_NAME = properties.getProperty("versionName", VERSION_NAME);
            VERSION_CODE = properties.getProperty("versionCode", VERSION_CODE);
            if (MODE_DEBUG) Log.i(TAG, "OrangeBeacon v" + VERSION_NAME + '.' + VERSION_CODE);
        }
        catch (IOException e) {
            Log.w(TAG, "can't load OB version "+e.getMessage(), e);
        }

        // first refresh of server data
        ServerUpdaterReceiver.refreshData(getApplicationContext());

        // watch each hour to download new triggers data
        Intent downloader = new Intent(getApplicationContext(), ServerUpdaterReceiver.class);
        // FLAG_CANCEL_CURRENT cancels any earlier PendingIntent for this broadcast before a new
        // one is made.
        recurringDownload = PendingIntent.getBroadcast(getApplicationContext(), 0, downloader, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
        // The first trigger is now. After that it repeats every 3600000 ms, or 900000 ms in debug
        // mode. RTC_WAKEUP may wake the device, and inexact timing lets the system batch the
        // alarm.
        alarms.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), MODE_DEBUG ? (15 * 60 * 1000L) : (60 * 60 * 1000L), recurringDownload);


        // load Bluetooth adapter
        if (mBtAdapter == null) {
            // Looked up only once per service instance.
            BluetoothManager mBluetoothManager = (BluetoothManager) getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
            mBtAdapter = mBluetoothManager.getAdapter();
        }

        // load or generate alias
        String alias = AliasClient.loadAlias(getApplicationContext());
        // A null or empty stored alias leads to createAlias.
        if (alias == null || alias.length() == 0) {
            // generate one
            AliasClient.createAlias(getApplicationContext());
        }

        // run the monitor and the first scan on a dedicated looper thread
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The executor's single thread stays inside MonitorStarter's Looper.loop, so from then on
        // it belongs to the monitor.
        executor.submit(new MonitorStarter(this));

        if (MODE_DEBUG) Log.i(TAG, "...service is started");
    }

    public static String getVersion() {
        // For example, versionName 1.2 and versionCode 5 give "1.2.5"; before init loads them the
        // result is "?.?".
        return VERSION_NAME +'.'+VERSION_CODE;
    }

    final void scheduleScanRestart() {
        if (isScanning) {
            // Half of the leave-area timeframe, in ms, but at least 4 s. The default 30 gives
            // 15000 ms, while 6 would give 3000, which is raised to 4000.
            long restartDelay = Math.max(4 * 1000, Math.round(OBGConfig.leaveBeaconAreaTimeframe * 1000 / 2));
            mHandler.postDelayed(new ScanRestarter(this), restartDelay);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        instance = new WeakReference(this);

        // load config
        OBGConfig config = new OBGConfig();
        config.refresh(getApplicationContext());

        // An ID is created only when none was loaded: a random UUID with its dashes removed, 32
        // hex characters. It is saved at once so later runs reuse it.
        if (config.appInstanceID == null) {
            config.appInstanceID = UUID.randomUUID().toString().replaceAll("-", "");
            config.save(getApplicationContext());
        }

    }

    /**
     * Scan results go through ScanCallbackAdapter; stopLeScan must get this same callback object
     * to stop the scan.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback = new ScanCallbackAdapter(this);
    @Override
    public void onDestroy() {
        if (MODE_DEBUG) Log.i(TAG, "service is stopping (on destroy)");
        stopScan();
        mMonitor = null;
        try {
            unregisterReceiver(bluetoothReceiver);
        }
        catch (IllegalArgumentException e) {
            Log.w(TAG, e.getMessage(), e);
        }
        AlarmManager alarms = (AlarmManager)getSystemService(ALARM_SERVICE);
        // recurringDownload is null when init returned early because there was no Bluetooth
        // adapter.
        if (recurringDownload != null) alarms.cancel(recurringDownload);
        OBGConfig config = new OBGConfig();
        // Persists the current static settings before the service ends.
        config.save(getApplicationContext());
        super.onDestroy();
    }

    public BroadcastReceiver bluetoothReceiver = new BluetoothStateReceiver(this);

    /**
     * isScanning becomes true only when an adapter exists, so without one scheduleScanRestart
     * schedules nothing.
     */
    final void startScan() {
        if (mBtAdapter != null) {
            mBtAdapter.startLeScan(leScanCallback);
            isScanning = true;
        }
    }

    final void stopScan() {
        // Cleared before the adapter call, so the flag is false even if stopping throws.
        isScanning = false;
        if (mBtAdapter != null) {
            try {
                mBtAdapter.stopLeScan(leScanCallback);
            }
            catch (NullPointerException e) {
                Log.w(TAG, e.getMessage(), e);
            }
        }
    }

    @Override
    public void onBeaconDiscovered(BeaconKey mBeaconKey) {
    }

    @Override
    public void onBeaconLost(BeaconKey mBeaconKey) {
    }

    @Override
    public void onAlert(final Zone zone, final TriggerDirection direction, final String title, final String action) {
        // Alerts come from the monitor's thread. Posting hands them to the main-thread handler,
        // where AlertDispatchTask runs.
        mHandler.post(new AlertDispatchTask(this, zone, direction, title, action));
    }
}
