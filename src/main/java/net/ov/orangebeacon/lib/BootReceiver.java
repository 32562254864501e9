/*
 * Starts the beacon service whenever a broadcast reaches it; the intent's action is not checked.
 */
package net.ov.orangebeacon.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("BootReceiver", "starting service at boot");
        context.startService(new Intent(context, OBGService.class));
    }
}
