package net.ov.orangebeacon.lib.utils;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import net.ov.orangebeacon.lib.OBGService;

/**
* Persist and manage an file list of String
*/
public final class PersistedEventHistory {
  public final ConcurrentHashMap<String, Long> history;
  private final File file;
  public final long maxDuration;
  public final Handler handler;
  public final Runnable cronTask;
  public boolean dataChanged = false;

  public PersistedEventHistory(File file, long maxDuration) {
    if (OBGService.MODE_DEBUG)
      Log.i("PersistedEventHistory", "new FilePersistedHistory maxDuration: " + maxDuration + "ms, file: " + file.getAbsolutePath());
    this.history = new ConcurrentHashMap<>();
    this.file = file;
    this.maxDuration = maxDuration;
    this.handler = new Handler();
    this.cronTask = new CronTask(this);
    loadFromDisk();
    if (this.history.size() > 0)
      cron();
  }

  /**
   * Loads the history from the text file, one "key\0timestamp" entry per line.
   */
  private void loadFromDisk() {
    if (this.file.exists()) {
      try {
        FileInputStream in = new FileInputStream(this.file);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        String line;
        while ((line = br.readLine()) != null) {
          int pos = line.indexOf('\u0000');
          if (pos > 0) {
            String key = line.substring(0, pos);
            String tmp = line.substring(pos + 1);
            Long value = null;
            try {
              value = Long.parseLong(tmp, 10);
            } catch (NumberFormatException e) {
              if (OBGService.MODE_DEBUG)
                Log.e("PersistedEventHistory", "error parsing date '" + tmp + "' in line : " + line);
            }
            // Domain datas require to store the most recent date
            if (value != null && (this.history.get(key) == null || this.history.get(key) < value))
              this.history.put(key, value);
          }
          else
            if (OBGService.MODE_DEBUG)
              Log.e("PersistedEventHistory", "error finding separator char in line : " + line);
        }
        br.close();
        in.close();
      } catch (Exception e) {
        Log.e("PersistedEventHistory", e.getMessage(), e);
      }
    }
    if (OBGService.MODE_DEBUG)
      Log.i("PersistedEventHistory", "loaded " + this.history.size() + " elements from disk for " + this.file.getName());
  }

  private void saveToDisk() {
    if (OBGService.MODE_DEBUG)
      Log.i("PersistedEventHistory", "saving " + this.history.size() + " elements for " + this.maxDuration + "ms to disk " + this.file.getName());
    try {
      if (this.history.size() == 0) {
        this.file.delete();
      }
      else {
        FileOutputStream out = new FileOutputStream(this.file, false);
        BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(out));
        Iterator<String> ii = this.history.keySet().iterator();
        while (ii.hasNext()) {
          String key = ii.next();
          bw.write(key.replace('\u0000', ' '));
          bw.write('\u0000');
          bw.write(String.valueOf(this.history.get(key)).replace('\u0000', ' '));
          bw.newLine();
        }
        bw.flush();
        bw.close();
        out.close();
      }
    } catch (Exception e) {
      Log.e("PersistedEventHistory", e.getMessage(), e);
    }
  }

  public final boolean exists(String key) {
    return this.history.containsKey(key);
  }

  public final Long get(String key) {
    return this.history.get(key);
  }

  /**
   * Records the key now and has the handler persist the history.
   */
  public final void put(String key) {
    this.history.put(key, System.currentTimeMillis());
    this.dataChanged = true;
    this.handler.post(this.cronTask);
  }

  final void cron() {
    if (OBGService.MODE_DEBUG)
      Log.v("PersistedEventHistory", "cron() : dataChanged=" + this.dataChanged + " size=" + this.history.size());
    long curTS = System.currentTimeMillis() - this.maxDuration;
    Iterator<String> ii = this.history.keySet().iterator();
    while (ii.hasNext()) {
      String key = ii.next();
      if (this.history.get(key) < curTS) {
        this.history.remove(key);
        this.dataChanged = true;
      }
    }
    if (OBGService.MODE_DEBUG)
      Log.v("PersistedEventHistory", "cron() after clean : dataChanged=" + this.dataChanged + " size=" + this.history.size());
    if (this.dataChanged)
      saveToDisk();
    this.dataChanged = false;
  }
}
