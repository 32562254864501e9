/*
 * Contract for presenting an alert's texts and its optional link; OBGConfig.getCallback supplies
 * the one in use.
 */
package net.ov.orangebeacon.lib;

import android.content.Context;

public interface OBGAlertCallback {
    void onAlert(Context context, String title, String subTitle, String body, String link);
}
