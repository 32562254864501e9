/*
 * Drives AlertMonitor, ScanProcessor and PersistedEventHistory directly on the main looper, with
 * no service running. monitor saves the given JSON into the cache with DataCache before building
 * an AlertMonitor, so each new monitor reads those definitions. Alerts reach the listener through
 * a WeakReference, which the listener field keeps reachable, and are recorded as direction and
 * title.
 */
package net.ov.orangebeacon.lib.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;

import net.ov.orangebeacon.example.HostAppExample;
import net.ov.orangebeacon.lib.LibraryTestBase;
import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.monitoring.beacon.BeaconKey;
import net.ov.orangebeacon.lib.server.DataCache;
import net.ov.orangebeacon.lib.utils.ByteEncoder;
import net.ov.orangebeacon.lib.utils.PersistedEventHistory;

/** The rules of scan records, triggers, weekly ranges and the event history. */
public class AlertRulesTest extends LibraryTestBase {
    private static final BeaconKey BEACON_A = new BeaconKey('1', ByteEncoder.hexToBytes("0001"), ByteEncoder.hexToBytes("0002"));
    private static final BeaconKey BEACON_B = new BeaconKey('1', ByteEncoder.hexToBytes("0003"), ByteEncoder.hexToBytes("0004"));

    private final List<String> fired = new ArrayList<>();
    private final AlertListener listener = (zone, direction, title, action) -> fired.add(direction + " " + title);

    private AlertMonitor monitor(String json) {
        DataCache.saveToFile(app, json, System.currentTimeMillis());
        AlertMonitor monitor = new AlertMonitor(app, new Handler(Looper.getMainLooper()));
        monitor.alertListener = new WeakReference<>(listener);
        return monitor;
    }

    private static String beacon(String major, String minor, String actions) {
        return "{\"id\":1,\"uuid\":\"" + UUID1 + "\",\"major\":\"" + major + "\",\"minor\":\"" + minor + "\",\"actions\":[" + actions + "]}";
    }

    private static String action(String direction, String title, long... weekly) {
        // The weekly range is added only when exactly two numbers are given.
        return "{\"direction\":\"" + direction + "\",\"title\":\"" + title + "\",\"action\":\"a\""
                + (weekly.length == 2 ? ",\"weekly_start\":" + weekly[0] + ",\"weekly_end\":" + weekly[1] : "") + "}";
    }

    @Test
    public void scanRecordsOfAnotherPrefixOrOfUnknownBeaconsAreIgnored() {
        AlertMonitor monitor = monitor(DEFINITIONS);
        // The first uuid differs at its start, the second at its last byte and the third record
        // has an undefined major, so none of them matches a definition.
        new ScanProcessor(monitor, HostAppExample.scanRecord("AAAA13B4D1FD404980E5D3EDCC840B61", "0001", "0002")).run();
        new ScanProcessor(monitor, HostAppExample.scanRecord("3D4F13B4D1FD404980E5D3EDCC840B62", "0001", "0002")).run();
        new ScanProcessor(monitor, HostAppExample.scanRecord(UUID1, "0009", "0002")).run();
        assertTrue(fired.isEmpty());
        new ScanProcessor(monitor, HostAppExample.scanRecord(UUID1, "0001", "0002")).run();
        // A second record of a beacon already seen fires nothing more.
        new ScanProcessor(monitor, HostAppExample.scanRecord(UUID1, "0001", "0002")).run();
        assertEquals(List.of("ENTER Hello"), fired);
    }

    @Test
    public void triggersMatchByBeaconDirectionAndWeeklyRange() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.clear(Calendar.MINUTE);
        cal.clear(Calendar.SECOND);
        cal.clear(Calendar.MILLISECOND);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        // Seconds since the start of the week plus one hour, wrapped at 604800: e.g. with weeks
        // starting Monday, Tuesday 10:00 gives 86400 + 36000 + 3600 = 126000, so the Closed range
        // begins an hour from now and its action does not fire.
        long closedFrom = ((System.currentTimeMillis() - cal.getTimeInMillis()) / 1000 + 3600) % 604800;
        AlertMonitor monitor = monitor("[{\"id\":5,\"uuid\":\"" + UUID1 + "\",\"major\":\"0009\",\"minor\":\"0009\"}," // a region with no actions
                + beacon("0001", "0002", action("ENTER", "Default") + "," + action("ENTER", "Closed", closedFrom, closedFrom + 60)
                + "," + action("LEAVE", "Bye")) + "," + beacon("0003", "0004", action("ENTER", "Open", 0, 604800)) + "]");
        monitor.onBeaconAdded(BEACON_A);
        monitor.onBeaconAdded(BEACON_B);
        monitor.onBeaconRemoved(BEACON_A);
        // Default fires for A while Closed is out of its range, Open fires for B and Bye when A is
        // removed.
        assertEquals(List.of("ENTER Default", "ENTER Open", "LEAVE Bye"), fired);
    }

    @Test
    public void timedActionWaitsForTheTimeframeAlsoAfterReload() throws Exception {
        // A one second timeframe lets the timed action become due again within the test.
        OBGConfig.minUniqueActionTimeframe = 1f;
        String json = "[" + beacon("0001", "0002", action("ENTER", "Open", 0, 604800) + "," + action("ENTER", "Default")) + "]";
        AlertMonitor monitor = monitor(json);
        monitor.onBeaconAdded(BEACON_A);
        monitor.onBeaconAdded(BEACON_A);
        shadowOf(Looper.getMainLooper()).idle(); // the history reaches its file
        monitor(json).onBeaconAdded(BEACON_A);
        Thread.sleep(1100);
        monitor(json).onBeaconAdded(BEACON_A);
        // First add fires the timed Open, the second falls back to Default, the reloaded monitor
        // still finds Open in the history file and gives Default, and after 1.1 seconds Open fires
        // again.
        assertEquals(List.of("ENTER Open", "ENTER Default", "ENTER Default", "ENTER Open"), fired);
    }

    @Test
    public void historySkipsUnreadableLinesAndDropsExpiredEntries() throws Exception {
        File file = cacheFile("history");
        // Two lines of key, NUL and time: "never" is no number, so that line is skipped, while
        // "key" carries the current time.
        Files.write(file.toPath(), ("old\0never\nkey\0" + System.currentTimeMillis() + "\n").getBytes());
        assertTrue(new PersistedEventHistory(file, 1000).exists("key"));
        new PersistedEventHistory(file, 1000).put("key");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new PersistedEventHistory(file, 1000).exists("key"));
        Thread.sleep(1100);
        // After 1.1 seconds the entry is older than the 1000 ms window and expires, and the
        // emptied file is deleted.
        assertFalse(new PersistedEventHistory(file, 1000).exists("key"));
        assertFalse(file.exists());
    }
}
