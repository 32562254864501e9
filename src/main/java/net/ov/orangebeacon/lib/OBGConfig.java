/*
 * Holds the SDK settings as static fields seeded from the DEFAULT_ values, and persists them in
 * the private "obg" SharedPreferences file. load overwrites a field only when the stored value
 * differs from its default. save removes the listed keys and writes back only non-default values,
 * so the file holds overrides only. The fields are static, so every OBGConfig instance shares them
 * and an instance only carries load, save and refresh. getCallback picks the alert presenter: the
 * registered callback, or a shared DefaultAlertCallback.
 */
package net.ov.orangebeacon.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.lang.ref.WeakReference;

public class OBGConfig {

    private static final String OBG_SP_NAME = "obg";

    // default values
    private static String DEFAULT_baseAPIURL = "https://api.beacon.orange.fr/v1/";
    private static String DEFAULT_aliasServiceURL = "https://api.alias-service.example/s/alias";
    private static String DEFAULT_remoteUser = null;
    private static String DEFAULT_remotePass = null;
    private static Integer DEFAULT_notificationIcon = android.R.drawable.ic_dialog_info;
    /**
     * -1 means no light color; DefaultAlertCallback then skips setLights.
     */
    private static Integer DEFAULT_notificationColor = -1;
    private static String DEFAULT_notificationTitle = "";
    /**
     * 3600 * 12 gives 43200.
     */
    private static Float DEFAULT_minUniqueActionTimeframe = 3600 * 12f;
    /**
     * OBGService reads this in seconds and restarts the scan every half of it: 30 gives 15000 ms.
     */
    private static Float DEFAULT_leaveBeaconAreaTimeframe = 30f;
    private static Float DEFAULT_minimumTimeInZone = 3f;
    private static Float DEFAULT_sendStatsTimeframe = 600f;
    /**
     * -1 marks each of the four layout ids as unset.
     */
    private static Integer DEFAULT_notificationLayout = -1;
    private static Integer DEFAULT_notificationLayoutIcon = -1;
    private static Integer DEFAULT_notificationLayoutTitle = -1;
    private static Integer DEFAULT_notificationLayoutText = -1;

    // members
    public static String baseAPIURL = DEFAULT_baseAPIURL;
    public static String aliasServiceURL = DEFAULT_aliasServiceURL;
    public static String remoteUser = DEFAULT_remoteUser;
    public static String remotePass = DEFAULT_remotePass;
    /**
     * Held weakly, so the registering code must keep its own reference. Once the callback is
     * collected, getCallback returns null, not the default.
     */
    private static WeakReference<OBGAlertCallback> callback = null;
    private static OBGAlertCallback DEFAULT_callback = new DefaultAlertCallback();
    public static Integer notificationIcon = DEFAULT_notificationIcon;
    public static Integer notificationColor = DEFAULT_notificationColor;
    public static Uri notificationSound = null;
    public static String notificationTitle = DEFAULT_notificationTitle;
    public static Float minUniqueActionTimeframe = DEFAULT_minUniqueActionTimeframe;
    public static Float leaveBeaconAreaTimeframe = DEFAULT_leaveBeaconAreaTimeframe;
    public static Float minimumTimeInZone = DEFAULT_minimumTimeInZone;
    public static Float sendStatsTimeframe = DEFAULT_sendStatsTimeframe;
    public static Integer notificationLayout = DEFAULT_notificationLayout;
    public static Integer notificationLayoutIcon = DEFAULT_notificationLayoutIcon;
    public static Integer notificationLayoutTitle = DEFAULT_notificationLayoutTitle;
    public static Integer notificationLayoutText = DEFAULT_notificationLayoutText;

    /**
     * Has no default. OBGService generates it once, and save writes it whenever it is non-null.
     */
    public static String appInstanceID = null;
    public static Boolean useAliases = true;

    /**
     * The default is returned only when nothing is registered or unregisterCallback was called.
     */
    protected static OBGAlertCallback getCallback() {
        if (callback == null) {
            return DEFAULT_callback;
        }
        else {
            return callback.get();
        }
    }

    /**
     * Replaces any earlier registration.
     */
    public static void registerCallback(OBGAlertCallback cb) {
        callback = new WeakReference<>(cb);
    }

    public static void unregisterCallback() {
        callback = null;
    }

    /**
     * Copies stored overrides into the static fields. A missing key reads back as its default, and
     * the comparisons treat that as no change. So load never resets a field that was already
     * changed in memory back to its default.
     */
    public void load(Context ctx) {

        SharedPreferences sp = ctx.getSharedPreferences(OBG_SP_NAME, Context.MODE_PRIVATE);

        String tmpString = sp.getString("baseAPIURL", DEFAULT_baseAPIURL);
        // The comparison ignores case, so a stored URL that differs from the default only in
        // letter case is not taken.
        if (!tmpString.equalsIgnoreCase(DEFAULT_baseAPIURL)) {
            baseAPIURL = tmpString;
        }

        tmpString = sp.getString("remoteUser", DEFAULT_remoteUser);
        // An empty stored string counts as unset, so the in-memory value stays.
        if (tmpString != null && tmpString.length() > 0) {
            remoteUser = tmpString;
        }

        tmpString = sp.getString("remotePass", DEFAULT_remotePass);
        if (tmpString != null && tmpString.length() > 0) {
            remotePass = tmpString;
        }

        Integer tmpInt = sp.getInt("notificationIcon", DEFAULT_notificationIcon);
        if (tmpInt != DEFAULT_notificationIcon)
        {
            notificationIcon = tmpInt;
        }

        tmpInt = sp.getInt("notificationColor", DEFAULT_notificationColor);
        // compareTo compares the int values, so a stored -1 leaves the field unchanged.
        if (tmpInt != null && tmpInt.compareTo(DEFAULT_notificationColor) != 0) {
            notificationColor = tmpInt;
        }

        tmpString = sp.getString("notificationTitle", DEFAULT_notificationTitle);
        // equalsIgnoreCase against the default "" means only a non-empty stored title is taken.
        if (tmpString != null && !tmpString.equalsIgnoreCase(DEFAULT_notificationTitle)) {
            notificationTitle = tmpString;
        }

        // Float compareTo is exact: a stored 43200.0 equals the default and is skipped, while
        // 43200.5 is taken.
        Float tmpFloat = sp.getFloat("minUniqueActionTimeframe", DEFAULT_minUniqueActionTimeframe);
        if (tmpFloat != null && tmpFloat.compareTo(DEFAULT_minUniqueActionTimeframe) != 0) {
            minUniqueActionTimeframe = tmpFloat;
        }

        tmpFloat = sp.getFloat("leaveBeaconAreaTimeframe", DEFAULT_leaveBeaconAreaTimeframe);
        if (tmpFloat != null && tmpFloat.compareTo(DEFAULT_leaveBeaconAreaTimeframe) != 0) {
            leaveBeaconAreaTimeframe = tmpFloat;
        }

        tmpFloat = sp.getFloat("minimumTimeInZone", DEFAULT_minimumTimeInZone);
        if (tmpFloat != null && tmpFloat.compareTo(DEFAULT_minimumTimeInZone) != 0) {
            minimumTimeInZone = tmpFloat;
        }

        tmpFloat = sp.getFloat("sendStatsTimeframe", DEFAULT_sendStatsTimeframe);
        if (tmpFloat != null && tmpFloat.compareTo(DEFAULT_sendStatsTimeframe) != 0) {
            sendStatsTimeframe = tmpFloat;
        }

        tmpInt = sp.getInt("notificationLayout", DEFAULT_notificationLayout);
        if (tmpInt != null && tmpInt.compareTo(DEFAULT_notificationLayout) != 0) {
            notificationLayout = tmpInt;
        }

        tmpInt = sp.getInt("notificationLayoutIcon", DEFAULT_notificationLayoutIcon);
        if (tmpInt != null && tmpInt.compareTo(DEFAULT_notificationLayoutIcon) != 0) {
            notificationLayoutIcon = tmpInt;
        }

        tmpInt = sp.getInt("notificationLayoutTitle", DEFAULT_notificationLayoutTitle);
        if (tmpInt != null && tmpInt.compareTo(DEFAULT_notificationLayoutTitle) != 0) {
            notificationLayoutTitle = tmpInt;
        }

        tmpInt = sp.getInt("notificationLayoutText", DEFAULT_notificationLayoutText);
        if (tmpInt != null && tmpInt.compareTo(DEFAULT_notificationLayoutText) != 0) {
            notificationLayoutText = tmpInt;
        }

        // Any non-empty stored ID is taken; it is not compared with a default.
        tmpString = sp.getString("appInstanceID", null);
        if (tmpString != null && tmpString.length() > 0) {
            appInstanceID = tmpString;
        }

        // Without the contains check, the fallback true would overwrite a false set in code
        // whenever the key was never saved.
        if (sp.contains("useAliases")) {
            useAliases = sp.getBoolean("useAliases", true);
        }
    }

    /**
     * Rewrites the file from the current static fields. For a field back at its default, the key
     * stays removed, so the next load keeps the default.
     */
    public void save(Context ctx) {

        SharedPreferences sp = ctx.getSharedPreferences(OBG_SP_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // a setting back at its default is removed (removals are done before the puts below)
        for (String key : new String[]{"baseAPIURL", "remoteUser", "remotePass", "notificationIcon", "notificationColor", "notificationTitle",
                "minUniqueActionTimeframe", "leaveBeaconAreaTimeframe", "minimumTimeInZone", "sendStatsTimeframe",
                "notificationLayout", "notificationLayoutIcon", "notificationLayoutTitle", "notificationLayoutText"}) {
            editor.remove(key);
        }

        // Compared ignoring case, as in load.
        if (baseAPIURL != null && !baseAPIURL.equalsIgnoreCase(DEFAULT_baseAPIURL)) {
            editor.putString("baseAPIURL", baseAPIURL);
        }
        // DEFAULT_remoteUser is null and equalsIgnoreCase(null) is false, so any non-null user,
        // even "", is written; the same holds for remotePass.
        if (remoteUser != null && !remoteUser.equalsIgnoreCase(DEFAULT_remoteUser)) {
            editor.putString("remoteUser", remoteUser);
        }
        if (remotePass != null && !remotePass.equalsIgnoreCase(DEFAULT_remotePass)) {
            editor.putString("remotePass", remotePass);
        }
        if (notificationIcon != null && notificationIcon.compareTo(DEFAULT_notificationIcon) != 0) {
            editor.putInt("notificationIcon", notificationIcon);
        }
        if (notificationColor != null && notificationColor.compareTo(DEFAULT_notificationColor) != 0) {
            editor.putInt("notificationColor", notificationColor);
        }
        if (notificationTitle != null && !notificationTitle.equalsIgnoreCase(DEFAULT_notificationTitle)) {
            editor.putString("notificationTitle", notificationTitle);
        }
        if (minUniqueActionTimeframe != null && minUniqueActionTimeframe.compareTo(DEFAULT_minUniqueActionTimeframe) != 0) {
            editor.putFloat("minUniqueActionTimeframe", minUniqueActionTimeframe);
        }
        if (leaveBeaconAreaTimeframe != null && leaveBeaconAreaTimeframe.compareTo(DEFAULT_leaveBeaconAreaTimeframe) != 0) {
            editor.putFloat("leaveBeaconAreaTimeframe", leaveBeaconAreaTimeframe);
        }
        if (minimumTimeInZone != null && minimumTimeInZone.compareTo(DEFAULT_minimumTimeInZone) != 0) {
            editor.putFloat("minimumTimeInZone", minimumTimeInZone);
        }
        if (sendStatsTimeframe != null && sendStatsTimeframe.compareTo(DEFAULT_sendStatsTimeframe) != 0) {
            editor.putFloat("sendStatsTimeframe", sendStatsTimeframe);
        }
        if (notificationLayout != null && notificationLayout.compareTo(DEFAULT_notificationLayout) != 0) {
            editor.putInt("notificationLayout", notificationLayout);
        }
        if (notificationLayoutIcon != null && notificationLayoutIcon.compareTo(DEFAULT_notificationLayoutIcon) != 0) {
            editor.putInt("notificationLayoutIcon", notificationLayoutIcon);
        }
        if (notificationLayoutTitle != null && notificationLayoutTitle.compareTo(DEFAULT_notificationLayoutTitle) != 0) {
            editor.putInt("notificationLayoutTitle", notificationLayoutTitle);
        }
        if (notificationLayoutText != null && notificationLayoutText.compareTo(DEFAULT_notificationLayoutText) != 0) {
            editor.putInt("notificationLayoutText", notificationLayoutText);
        }
        // appInstanceID is not in the removal list, so a null field leaves the stored ID
        // untouched.
        if (appInstanceID != null) {
            editor.putString("appInstanceID", appInstanceID);
        }
        // sp still shows the file before this editor's changes. The fallback !useAliases makes a
        // missing key read as different, so the first save always writes the value, and later
        // saves write it only when it changed.
        if (useAliases != sp.getBoolean("useAliases", !useAliases)) { // only save a modified boolean
            editor.putBoolean("useAliases", useAliases);
        }

        editor.apply();
        editor.commit();
    }


    /**
     * save runs first, so the file is rebuilt from the in-memory fields before load reads it back;
     * the in-memory values decide what remains stored.
     */
    public void refresh(Context ctx) {
        save(ctx);
        load(ctx);
    }
}
