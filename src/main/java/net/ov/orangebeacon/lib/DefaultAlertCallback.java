/*
 * Turns a beacon alert into a system notification. It uses OBGConfig's icon and title with the
 * alert body, and swaps in a custom RemoteViews layout when all four layout ids are set. It
 * applies the configured sound and light color, and a tap opens either the alert's link or the
 * app's launch activity. The notification id is the body's hash, so an alert with the same body
 * replaces the one already shown.
 */
package net.ov.orangebeacon.lib;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

public class DefaultAlertCallback implements OBGAlertCallback {

    @Override
    public void onAlert(Context context, String title, String subTitle, String body, String link) {

        Notification.Builder mNotification = new Notification.Builder(context)
             .setSmallIcon(OBGConfig.notificationIcon)
             .setContentTitle(OBGConfig.notificationTitle)
             .setContentText(body)
             .setAutoCancel(true);

            // -1 is OBGConfig's unset value for each id; if any one of the four is unset, the
            // stock layout is kept.
            if (OBGConfig.notificationLayout != -1 && OBGConfig.notificationLayoutIcon != -1 && OBGConfig.notificationLayoutText != -1 && OBGConfig.notificationLayoutTitle != -1) {
            try {
                // A failure anywhere in this block, such as a bad resource id, skips setContent,
                // so the stock title and text set above stay in use.
                RemoteViews contentView = new RemoteViews(context.getPackageName(), OBGConfig.notificationLayout);
                contentView.setImageViewResource(OBGConfig.notificationLayoutIcon, OBGConfig.notificationIcon);
                if (OBGConfig.notificationTitle != null && OBGConfig.notificationTitle.length() > 0) {
                    contentView.setTextViewText(OBGConfig.notificationLayoutTitle, OBGConfig.notificationTitle);
                }
                else {
                    // The default title is "", so with default settings the custom layout has no
                    // title row.
                    contentView.setViewVisibility(OBGConfig.notificationLayoutTitle, View.GONE);                    
                }
                contentView.setTextViewText(OBGConfig.notificationLayoutText, body);
                mNotification.setContent(contentView);
            }
            catch (Exception e) {
                // keep the default notification layout
            }
        }

        mNotification.setDefaults(Notification.DEFAULT_ALL);
        if (OBGConfig.notificationSound != null) {
            mNotification.setSound(OBGConfig.notificationSound);
        }

        // -1 means no light color; otherwise the color blinks 500 ms on and 500 ms off.
        if (OBGConfig.notificationColor != -1) {
            mNotification.setLights(OBGConfig.notificationColor, 500, 500);
        }

        // A non-empty link opens through ACTION_VIEW on the parsed URI. A null or empty link opens
        // the app's own launch intent instead.
        if (link != null && link.length() > 0) {

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));

            // Request code 0 with FLAG_UPDATE_CURRENT updates a matching existing PendingIntent
            // instead of creating another one.
            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.setContentIntent(pendingIntent);
        }
        else {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            stackBuilder.addNextIntent(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));

            PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mNotification.setContentIntent(pendingIntent);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = mNotification.build();

        // one notification id per distinct body text
        mNotificationManager.notify(body.hashCode(), n);
    }

}
