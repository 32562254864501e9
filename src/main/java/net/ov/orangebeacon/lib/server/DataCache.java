/*
 * Keeps the beacon region definitions in process-wide static state, backed by a JSON file named
 * obgcache in the app cache directory. Downloads hand JSON to saveToFile, which parses it, writes
 * the file and notifies listeners. Reads go through loadFromFile, which reparses the file only
 * when nothing is held or the file is newer than the last update. Listeners are held weakly, so
 * one that is no longer referenced elsewhere is skipped, and a new listener receives the current
 * regions at once if any exist.
 */
package net.ov.orangebeacon.lib.server;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.ov.orangebeacon.lib.OBGService;
import net.ov.orangebeacon.lib.server.model.BeaconDefinition;

public final class DataCache {
    private static BeaconDefinition[] regions = new BeaconDefinition[0];
    /**
     * Wall-clock time of the last successful load or save, compared against the file's
     * modification time to decide whether to reread.
     */
    private static long lastUpdated = 0;
    /**
     * Weak references let listeners be collected without unregistering; cleared entries are
     * skipped during notification but remain in the list.
     */
    private static List<WeakReference<CacheListener>> listeners = new ArrayList<>();

    public static synchronized void addListener(CacheListener listener) {
        if (OBGService.MODE_DEBUG) Log.i("DataCache", "adding callback " + listener);
        // Duplicates are detected with equals against live references only.
        for (WeakReference<CacheListener> ref : listeners) {
            CacheListener existing = ref.get();
            if (existing != null) {
                // already exists
                if (existing.equals(listener)) return;
            }
        }
        listeners.add(new WeakReference<CacheListener>(listener));
        if (regions != null && regions.length > 0) {
            // send existing region data to the new listener, because it will get it only later
            // otherwise
            listener.onRegionsUpdated(DataCache.regions);
        } else {
            if (OBGService.MODE_DEBUG) Log.v("DataCache", "data is empty");
        }
    }

    public static BeaconDefinition[] getRegions(Context context) {
        // Passes the stored timestamp, so the file is reread only if it changed after the last
        // load or save.
        return loadFromFile(context, lastUpdated);
    }

    /**
     * Same as {@link #getRegions(Context)}.
     */
    public static BeaconDefinition[] getCachedRegions(Context context) {
        return loadFromFile(context, lastUpdated);
    }

    /**
     * Loads the data from the cache file if no data is loaded yet or if the file is newer
     * than the given timestamp
     *
     * @return the current regions
     */
    private static synchronized BeaconDefinition[] loadFromFile(Context context, long lastUpdated) {
        if (OBGService.MODE_DEBUG) Log.d("DataCache", "loading from file");
        File f = new File(context.getCacheDir(), "obgcache");
        // Example: with lastUpdated at 1000 and the file modified at 1500, the file is reread; if
        // it was modified at 900 and regions are already held, the held array is returned
        // unchanged. A missing file always returns the current array.
        if (f.exists() && (regions == null || regions.length == 0 || f.lastModified() > lastUpdated)) {
            // read
            try {
                BufferedReader buf = new BufferedReader(new FileReader(f));
                try {
                    StringBuilder builder = new StringBuilder();
                    String line = buf.readLine();
                    while (line != null) {
                        // Newlines are restored because readLine strips them; the content is then
                        // parsed as one JSON string.
                        builder.append(line).append('\n');
                        line = buf.readLine();
                    }
                    DataCache.regions = parseRegions(builder.toString());
                    // The stamp is the read time, not the file time, so the file is not reread
                    // until it is modified again afterwards.
                    DataCache.lastUpdated = System.currentTimeMillis();
                    if (OBGService.MODE_DEBUG) Log.d("DataCache", "file loaded");
                    notifyListeners();
                } catch (IOException e) {
                    if (OBGService.MODE_DEBUG) Log.e("DataCache", e.getMessage(), e);
                } finally {
                    try {
                        buf.close();
                    } catch (Exception ex) {
                    }
                }
            } catch (CacheParseException e) {
                // On a parse error the previously held regions are kept and returned.
                Log.e("DataCache", e.getMessage(), e.getCause());
            } catch (FileNotFoundException fnf) {
            }
        }
        return regions;
    }

    public static synchronized void saveToFile(Context context, String data, long timestamp) {
        // write
        File f = new File(context.getCacheDir(), "obgcache");
        // Keeps a file that is newer than the incoming data: if the file was modified after the
        // given timestamp, nothing is parsed, written or announced.
        if (f.exists() && f.lastModified() > timestamp) return;
        try {
            // Parsing happens before writing, so malformed content throws before the file is
            // touched and the old file and regions survive.
            DataCache.regions = parseRegions(data);
            FileWriter wr = new FileWriter(f);
            wr.write(data);
            wr.close();
            if (OBGService.MODE_DEBUG) Log.i("DataCache", "new regions : " + Arrays.toString(DataCache.regions));
            lastUpdated = System.currentTimeMillis();
            notifyListeners();
        } catch (IOException e) {
            Log.e("DataCache", e.getMessage(), e);
        } catch (CacheParseException e) {
            Log.e("DataCache", e.getMessage(), e.getCause());
        }
    }

    private static void notifyListeners() {
        Log.v("DataCache", "updating listeners with new data");
        // Every caller holds the class lock, so callbacks run on the caller's thread while that
        // lock is held.
        for (WeakReference<CacheListener> ref : listeners) {
            CacheListener cl = ref.get();
            if (cl != null) {
                cl.onRegionsUpdated(regions);
                if (OBGService.MODE_DEBUG) Log.v("DataCache", "updating class " + cl);
            }
        }
    }

    private static BeaconDefinition[] parseRegions(String data) throws CacheParseException {
        try {
            Log.v("DataCache", "parsing " + data);
            Gson gson = new Gson();
            // Gson maps the JSON array to BeaconDefinition objects; any failure, runtime errors
            // included, becomes a CacheParseException after the raw content is logged.
            return gson.fromJson(data, BeaconDefinition[].class);
        } catch (Exception ex) {
            Log.e("DataCache", "error parsing JSON content :\n" + data);
            throw new CacheParseException("can't parse content", ex);
        }
    }
}
