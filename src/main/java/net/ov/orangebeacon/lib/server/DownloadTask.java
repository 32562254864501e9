/*
 * Fetches the region JSON from the first URL passed to execute, off the main thread. In
 * onPostExecute it hands the body and a freshness timestamp to DataCache.saveToFile. Failures of
 * any kind are logged and produce a null result, which leaves the cache untouched. Only the
 * application context is kept, and only weakly.
 */
package net.ov.orangebeacon.lib.server;

import android.content.Context;
import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;

import net.ov.orangebeacon.lib.OBGService;

public final class DownloadTask extends AbstractServerTask {
    private long startTime = 0;
    WeakReference<Context> contextRef;

    public DownloadTask(Context context) {
        super();
        this.contextRef = new WeakReference<Context>(context.getApplicationContext());
    }

    private static DownloadResult download(URL... urls) {
        // urls comes from the execute() call: urls[0] is the url.
        DownloadResult result = null;
        if (urls.length == 0) {
            Log.e("DownloadTask", "no url specified");
        } else {
            URL url = urls[0];
            try {
                Request.Builder requestBuilder = new Request.Builder().url(url);
                addUserAgent(requestBuilder);
                Request request = requestBuilder.build();
                Response response = client.newCall(request).execute();
                // Non-success responses are logged with their body and yield no result.
                if (!response.isSuccessful()) {
                    Log.e("DownloadTask", "HTTP error " + response.code() + " for url '" + url + "' : " + response.body().string());
                    return null;
                }
                // if there is an "age" header (in seconds) we subtract it from the current time
                // because it is the age of the retrieved data
                long timestamp = System.currentTimeMillis();
                // Example: an age header of 120 at current time T gives T minus 120000 ms, so
                // saveToFile treats the data as two minutes old. A non-numeric age is logged in
                // debug mode and the current time is kept.
                try {
                    String age = response.header("age");
                    if (age != null && !age.isEmpty())
                        timestamp -= Integer.parseInt(age) * 1000L;
                } catch (Exception ex) {
                    if (OBGService.MODE_DEBUG) Log.e("DownloadTask", ex.getMessage(), ex);
                }
                result = new DownloadResult(response.body().string(), timestamp);
            } catch (SocketTimeoutException ste) {
                Log.e("DownloadTask", "Download error : " + ste.getLocalizedMessage());
            } catch (Exception e) {
                Log.e("DownloadTask", "can't download '" + url + "' : " + e.getMessage(), e);
            }
        }
        return result;
    }

    @Override
    protected final void onPreExecute() {
        if (OBGService.MODE_DEBUG) {
            // startTime is set only in debug mode, which is also the only mode that reports the
            // elapsed time.
            startTime = System.currentTimeMillis();
            Log.w("DownloadTask", "updating data...");
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        DownloadResult downloadResult = (DownloadResult) result;
        if (OBGService.MODE_DEBUG) {
            Log.w("DownloadTask", "...data updated in " + (System.currentTimeMillis() - startTime) + "ms");
            Log.i("DownloadTask", "result: " + (downloadResult == null ? "none" : downloadResult.body));
        }
        if (downloadResult != null) {
            Context context = contextRef.get();
            DataCache.saveToFile(context, downloadResult.body, downloadResult.timestamp);
        }
    }

    // AsyncTask task implementation
    protected final Object doInBackground(Object[] params) {
        // AsyncTask passes execute's arguments here; the cast requires that execute was given a
        // URL array, as ServerUpdaterReceiver does.
        return download((URL[]) params);
    }
}
