/*
 * Broadcast entry point that refreshes region data. With an active connection it starts a
 * DownloadTask against the ibeacons endpoint under the configured base URL; otherwise it falls
 * back to the cached file.
 */
package net.ov.orangebeacon.lib.server;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.OBGService;

public class ServerUpdaterReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        refreshData(context);
    }

    public static void refreshData(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            // get updated data
            try {
                // The path is appended directly, so the base URL has to end with a slash for the
                // endpoint to resolve.
                new DownloadTask(context).execute(new URL[]{new URL(OBGConfig.baseAPIURL + "ibeacons/")});
            } catch (MalformedURLException e) {
                Log.e("ServerUpdaterReceiver", e.getMessage(), e);
            }
        } else {
            if (OBGService.MODE_DEBUG)
                Log.w("ServerUpdaterReceiver", "network not connected");
            // data not refreshed, but triggers current data
            DataCache.getRegions(context.getApplicationContext());
        }
    }
}
