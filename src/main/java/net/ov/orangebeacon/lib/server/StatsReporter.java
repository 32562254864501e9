/*
 * Collects beacon events and persists the whole pending list as JSON in the cache file obgstats
 * after each addition, so events survive restarts. A flag guards a single delayed flush:
 * scheduleSend posts a StatsFlushRunnable, the runnable starts a StatsSender, and the sender
 * removes uploaded events, saves, clears the flag and schedules again if events remain. Events
 * found in the file at construction are sent on the same schedule.
 */
package net.ov.orangebeacon.lib.server;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.OBGService;
import net.ov.orangebeacon.lib.server.model.BeaconEvent;
import net.ov.orangebeacon.lib.server.model.EventType;
import net.ov.orangebeacon.lib.utils.AliasClient;

public final class StatsReporter {
    private final File file;
    private final Gson gson = new Gson();
    List<BeaconEvent> stats = new ArrayList<>();
    boolean scheduled = false;
    /**
     * The no-argument Handler constructor binds to the constructing thread's Looper, so the
     * reporter must be built on a thread that has one, such as the main thread.
     */
    private Handler handler = new Handler();
    String deviceId;

    public StatsReporter(Context context) {
        this.file = new File(context.getApplicationContext().getCacheDir(), "obgstats");
        this.deviceId = AliasClient.getAlias(context);
        synchronized (this.stats) {
            try {
                if (!file.exists()) return;
                FileReader buf = new FileReader(file);
                BeaconEvent[] eventArray = gson.fromJson(buf, BeaconEvent[].class);
                buf.close();
                stats.addAll(Arrays.asList(eventArray));
                if (OBGService.MODE_DEBUG) Log.v("StatsReporter", "loaded " + eventArray.length + " stats from file");
                if (eventArray.length > 0) {
                    // we already have some stat, flush them
                    scheduleSend();
                }
            } catch (IOException e) {
                Log.e("StatsReporter", e.getMessage(), e);
            } catch (Exception e) {
                // An unreadable file is renamed with an .old suffix so the next start begins with
                // an empty list instead of failing again.
                Log.w("StatsReporter", "error in stats file, removing it");
                try {
                    file.renameTo(new File(file.getAbsolutePath() + ".old"));
                } catch (Exception exx) {
                    Log.w("StatsReporter", exx);
                }
            }
        }
    }

    final void saveStats() {
        synchronized (stats) {
            if (OBGService.MODE_DEBUG) Log.v("StatsReporter", ">>> " + gson.toJson(stats));
            try {
                // Overwrites rather than appends, so the file always mirrors the full in-memory
                // list.
                FileWriter buf = new FileWriter(file, false);
                gson.toJson(stats.toArray(new BeaconEvent[stats.size()]), buf);
                buf.close();
                if (OBGService.MODE_DEBUG) Log.v("StatsReporter", "written " + stats.size() + " stats to file");
            } catch (IOException e) {
                Log.e("StatsReporter", e.getMessage(), e);
            }
        }
    }

    public final void addStat(String uuid, String major, String minor, String proximity, String direction, EventType type, String title, String action) {
        BeaconEvent beaconEvent = new BeaconEvent(uuid, major, minor, proximity, direction, type, title, action);
        synchronized (stats) {
            stats.add(beaconEvent);
            saveStats();
        }
        scheduleSend();
    }

    final void scheduleSend() {
        // While a flush is pending, further calls do nothing; events added in the meantime wait
        // for the sender's follow-up call.
        if (!scheduled && stats.size() > 0) {
            scheduled = true;
            // Example: a timeframe of 2.5 seconds gives a delay of 2500 ms.
            int delay = Math.round(OBGConfig.sendStatsTimeframe.floatValue() * 1000);
            handler.postDelayed(new StatsFlushRunnable(this), delay);
        }
    }
}
