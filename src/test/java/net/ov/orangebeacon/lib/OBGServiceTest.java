/*
 * Starts OBGService as a host app would and checks each feature end to end against the mock server
 * of the base class: start and stop, boot start and self-stop without Bluetooth, definition
 * download, enter, leave and notification alerts, timed actions across a restart, stats uploads
 * and retries, the alias, saved settings and the Bluetooth state. Scan records go through the
 * example's scan, which hands them to every registered LE scan callback. Results are awaited on
 * the alert list, the cache files or the shadow managers and alarms.
 */
package net.ov.orangebeacon.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;

import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.time.Duration;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import net.ov.orangebeacon.example.HostAppExample;

/** Each of the library's features, through the service as a host app starts it. */
public class OBGServiceTest extends LibraryTestBase {
    /**
     * Beacon 0001/0002 has one ENTER action whose weekly range runs from 0 to 604800, the whole
     * week in seconds, so it applies at any time; beacon 0003/0004 has an untimed action whose
     * alert shows that a later scan has been processed.
     */
    private static final String TIMED_DEFINITIONS = "[{\"id\":1,\"uuid\":\"" + UUID1 + "\",\"major\":\"0001\",\"minor\":\"0002\",\"actions\":["
            + "{\"direction\":\"ENTER\",\"title\":\"Timed 2\",\"action\":\"http://x.example/t\",\"weekly_start\":0,\"weekly_end\":604800}]},"
            + "{\"id\":2,\"uuid\":\"" + UUID1 + "\",\"major\":\"0003\",\"minor\":\"0004\",\"actions\":["
            + "{\"direction\":\"ENTER\",\"title\":\"Marker\",\"action\":\"http://x.example/m\"}]}]";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    private void scan(String major, String minor) {
        HostAppExample.scan(HostAppExample.scanRecord(UUID1, major, minor));
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private boolean hourlyRefreshSet() {
        // The hourly refresh is found by its repeat interval of 3,600,000 ms.
        return alarms().getScheduledAlarms().stream().anyMatch(a -> a.interval == 60 * 60 * 1000L);
    }

    @Test
    public void startAndStop() {
        startService();
        assertEquals("1.0.0.1", OBGService.getVersion());
        assertNotNull(app.getSharedPreferences("obg", 0).getString("appInstanceID", null));
        assertTrue(hourlyRefreshSet());
        // Exactly one LE scan callback is registered by a started service.
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        stopService();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertFalse(hourlyRefreshSet());
    }

    @Test
    public void bootAndRestartAlarmStartTheServiceWhichStopsWithoutBluetooth() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(OBGService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // Cleared so that stopAll does not destroy this service or quit a monitor it never
        // started.
        controller = null;
        ServiceController<OBGService> service = Robolectric.buildService(OBGService.class).create().startCommand(0, 1); // no Bluetooth admin permission
        // With Bluetooth unsupported the service stops itself during startCommand.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        shadowOf(Looper.getMainLooper()).idle();
        // The restart alarm is the one of type ELAPSED_REALTIME; its saved intent must carry
        // ALARM_RESTART_SERVICE_DIED set to true.
        ShadowAlarmManager.ScheduledAlarm restart = alarms().getScheduledAlarms().stream()
                .filter(a -> a.type == AlarmManager.ELAPSED_REALTIME).findFirst().get();
        assertTrue(shadowOf(restart.operation).getSavedIntent().getBooleanExtra("ALARM_RESTART_SERVICE_DIED", false));
        service.destroy(); // with no receiver registered and no download alarm set
    }

    @Test
    public void downloadsDefinitionsIntoTheCache() throws Exception {
        startWithDefinitions();
        RecordedRequest request = take("/v1/ibeacons/");
        assertEquals("GET", request.getMethod());
        assertEquals("OrangeBeacon_android_1.0.0.1", request.getHeader("User-Agent"));
        // The cache holds exactly the body served by the dispatcher.
        assertEquals(DEFINITIONS, read(cacheFile("obgcache")).trim());
    }

    @Test
    public void enterAlertReachesTheRegisteredCallback() {
        startWithDefinitions();
        scan("0001", "0002");
        await(() -> alerts.contains("ENTER Hello http://x.example/in"));
        // The LEAVE action of the same beacon does not fire here, since the 30 second leave window
        // has not passed.
        assertEquals(1, alerts.size());
    }

    @Test
    public void defaultCallbackNotifiesWithTheLink() {
        OBGConfig.unregisterCallback();
        OBGConfig.notificationTitle = "Shop";
        startWithDefinitions();
        scan("0001", "0002");
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        await(() -> shadowOf(manager).getAllNotifications().size() == 1);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Shop", shadowOf(notification).getContentTitle());
        assertEquals("Hello", shadowOf(notification).getContentText());
        assertEquals("http://x.example/in", shadowOf(notification.contentIntent).getSavedIntent().getDataString());
        // Reset by hand because setUpServers does not reset notificationTitle.
        OBGConfig.notificationTitle = "";
    }

    @Test
    public void leaveAlertAfterTheTimeframe() {
        // A 0.3 second leave window lets the LEAVE alert arrive within await's 10 seconds, after
        // the ENTER alert checked below.
        OBGConfig.leaveBeaconAreaTimeframe = 0.3f;
        startWithDefinitions();
        scan("0001", "0002");
        await(() -> alerts.contains("LEAVE Bye http://x.example/out"));
        assertEquals("ENTER Hello http://x.example/in", alerts.get(0));
    }

    @Test
    public void timedActionIsNotRepeatedAfterARestart() {
        definitions = TIMED_DEFINITIONS;
        startWithDefinitions();
        scan("0001", "0002");
        await(() -> alerts.contains("ENTER Timed 2 http://x.example/t")); // its trigger's hash holds a line-feed byte
        // Waiting for the history file before stopping lets the restarted service read the timed
        // action from it.
        await(() -> cacheFile("eventhistory").exists());

        stopService();
        alerts.clear();
        startService();
        scan("0001", "0002");
        scan("0003", "0004");
        await(() -> alerts.contains("ENTER Marker http://x.example/m"));
        // Only the marker fires, so the timed action was remembered across the restart.
        assertEquals(1, alerts.size());
    }

    @Test
    public void statsAreSentWithAliasAndAppId() throws Exception {
        // Stats are sent every second so that two uploads follow within take's wait.
        OBGConfig.sendStatsTimeframe = 1f;
        startWithDefinitions();
        scan("0001", "0002");
        RecordedRequest first = take("/v1/stats?");
        String query = first.getPath();
        // The uuid is sent in 8-4-4-4-12 dashed form.
        assertTrue(query, query.contains("uuid=3D4F13B4-D1FD-4049-80E5-D3EDCC840B61&major=0001&minor=0002&direction=ENTER&type=move"));
        // The alias is the one the mock alias service returns.
        assertTrue(query, query.contains("&oa=alias-42&app_id=" + OBGConfig.appInstanceID));
        assertEquals(first.getSequenceNumber() + 1, take("/v1/stats?").getSequenceNumber()); // the first upload gave its connection back
        // After a successful upload the stats file holds an empty JSON array.
        await(() -> read(cacheFile("obgstats")).equals("[]"));
    }

    @Test
    public void unsentStatsStayForTheNextTry() throws Exception {
        // With uploads answered 500, the two takes below see two failed tries.
        statsCode = 500;
        definitions = TIMED_DEFINITIONS;
        OBGConfig.sendStatsTimeframe = 1f;
        startWithDefinitions();
        scan("0001", "0002");
        take("/v1/stats?");
        take("/v1/stats?");
        scan("0003", "0004"); // the events are saved again, with the failed upload's parameters
        // Splitting on "ts" gives one piece more than the keys found, so length - 1 counts the
        // "ts" keys; the test waits for four.
        await(() -> read(cacheFile("obgstats")).split("\"ts\"").length - 1 == 4);

        stopService();
        statsCode = 200;
        startService();
        // After the restart with uploads answered 200, the saved events are sent and the file
        // emptied.
        await(() -> read(cacheFile("obgstats")).equals("[]"));
    }

    @Test
    public void aliasIsFetchedAndStored() throws Exception {
        startService();
        // Checked straight after startService returns, with no wait for the fetch.
        assertEquals("alias-42", app.getSharedPreferences("obg", 0).getString("orange_alias", null));
        assertNotNull(take("/alias"));
    }

    @Test
    public void settingsSurviveAndCallbackFallsBackToDefault() {
        OBGConfig.baseAPIURL = "http://127.0.0.1:1/api/";
        OBGConfig.leaveBeaconAreaTimeframe = 12f;
        OBGConfig.useAliases = false;
        OBGService.config.save(app);
        OBGConfig.baseAPIURL = "https://api.beacon.orange.fr/v1/";
        OBGConfig.leaveBeaconAreaTimeframe = 30f;
        OBGConfig.useAliases = true;
        // load brings back each of the three values saved above, undoing the changes made after
        // save.
        OBGService.config.load(app);
        assertEquals("http://127.0.0.1:1/api/", OBGConfig.baseAPIURL);
        assertEquals(12f, OBGConfig.leaveBeaconAreaTimeframe, 0);
        assertFalse(OBGConfig.useAliases);
        OBGConfig.baseAPIURL = "https://api.beacon.orange.fr/v1/";
        OBGService.config.refresh(app);
        // After refresh, the base URL set in code is kept rather than the saved one.
        assertEquals("https://api.beacon.orange.fr/v1/", OBGConfig.baseAPIURL);

        assertTrue(OBGConfig.getCallback() == callback);
        OBGConfig.unregisterCallback();
        // With no callback registered, getCallback gives a DefaultAlertCallback.
        assertTrue(OBGConfig.getCallback() instanceof DefaultAlertCallback);
    }

    @Test
    public void bluetoothOffStopsAndOnRestartsTheScan() {
        startService();
        Set<BluetoothAdapter.LeScanCallback> callbacks = shadowOf(adapter).getLeScanCallbacks();
        BluetoothAdapter.LeScanCallback scanCallback = callbacks.iterator().next();
        // Each broadcast is delivered by idling the main looper; STATE_OFF removes the scan
        // callback and STATE_ON registers one again.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());

        adapter.stopLeScan(scanCallback); // the scan dies: the periodic restart brings it back
        // Sixteen seconds of looper time are enough for the periodic restart to register a scan
        // callback again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }
}
