/*
 * Uploads pending beacon events one at a time as PUT requests to the stats endpoint, with the
 * event data in the query string and an empty JSON body. It returns the events the server accepted
 * so that onPostExecute can drop them from the reporter's list, save the rest and schedule the
 * next flush. Failed events stay queued.
 */
package net.ov.orangebeacon.lib.server;

import android.util.Log;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.OBGService;
import net.ov.orangebeacon.lib.server.model.BeaconEvent;

final class StatsSender extends AbstractServerTask {
    final StatsReporter reporter;

    StatsSender(StatsReporter reporter) {
        super();
        this.reporter = reporter;
    }


    @Override
    protected final void onPreExecute() {
        super.onPreExecute();
        if (OBGService.MODE_DEBUG) {
            Log.i("StatsSender", "sending " + reporter.stats.size() + " stats to server");
        }
    }

    private List<BeaconEvent> uploadStats(BeaconEvent... params) {
        List<BeaconEvent> successfullySent = new ArrayList<>();
        for (BeaconEvent beaconEvent : params) {
            try {
                if (reporter.deviceId != null) {
                    // Device alias and app instance ID are attached only when present.
                    beaconEvent = beaconEvent.withParam("oa", reporter.deviceId);
                }
                if (OBGConfig.appInstanceID != null) {
                    beaconEvent = beaconEvent.withParam("app_id", OBGConfig.appInstanceID);
                }
                URL url = new URL(OBGConfig.baseAPIURL + "stats?" + beaconEvent.toUrlString());
                Request.Builder requestBuilder = new Request.Builder().url(url);
                addUserAgent(requestBuilder);
                requestBuilder.put(RequestBody.create(jsonMediaType, "{}"));
                Request request = requestBuilder.build();
                Response response = client.newCall(request).execute();
                // Each event is handled on its own: an HTTP error or an exception is logged and
                // the loop moves on, leaving that event unsent.
                if (!response.isSuccessful()) {
                    Log.e("StatsSender", "HTTP error " + response.code() + " on " + url + " (" + response.body().string() + ") ");
                } else {
                    // Closing the body on success releases the connection for the next request.
                    response.body().close();
                    successfullySent.add(beaconEvent);
                }
            } catch (Exception e) {
                Log.e("StatsSender", e.getMessage(), e);
            }
        }
        return successfullySent;
    }

    @Override
    protected final void onPostExecute(Object result) {
        final List sent = (List) result;
        // When nothing was sent, the flag is cleared without rescheduling, so the remaining events
        // wait for the next addStat or a new reporter.
        if (sent == null || sent.size() <= 0) {
            this.reporter.scheduled = false;
            return;
        }
        if (OBGService.MODE_DEBUG) Log.i("StatsSender", "uploaded " + sent.size() + " stats");
        this.reporter.stats.removeAll(sent);
        this.reporter.saveStats();
        this.reporter.scheduled = false;
        // Posts another flush only if events are still pending after the removal.
        this.reporter.scheduleSend();
    }

    // AsyncTask task implementation
    protected final Object doInBackground(Object[] params) {
        return uploadStats((BeaconEvent[]) params);
    }
}
