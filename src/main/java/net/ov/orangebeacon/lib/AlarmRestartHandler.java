/*
 * Keeps a watchdog alarm for the service. Each handled message arms a one-shot alarm two minutes
 * ahead that would start the service with the restart intent, then handles itself again a minute
 * later.
 */
package net.ov.orangebeacon.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

/** service restarts */
final class AlarmRestartHandler extends Handler {
    final OBGService service;
    final Intent restartIntent;
    final AlarmManager alarmManager;

    AlarmRestartHandler(OBGService service, Intent restartIntent, AlarmManager alarmManager) {
        this.service = service;
        this.restartIntent = restartIntent;
        this.alarmManager = alarmManager;
    }

    @Override
    public final void handleMessage(Message msg) {
        PendingIntent restart = PendingIntent.getService(service.getApplicationContext(), 0, restartIntent, 0);

        // An alarm set for an equal PendingIntent replaces the earlier one, so the alarm keeps
        // moving forward and fires only once the rescheduling stops, 60 to 120 s after the last
        // run.
        this.alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + (120 * 1000), restart);
        this.sendEmptyMessageDelayed(0, 60 * 1000);
    }
}
