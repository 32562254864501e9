/*
 * Callable that fetches an alias from the configured alias service and saves it in the private
 * "obg" preferences under "orange_alias".
 */
package net.ov.orangebeacon.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.Callable;

import net.ov.orangebeacon.lib.OBGConfig;

/**
* Fetches an alias from the web service and stores it in the shared preferences.
*/
final class AliasFetcher implements Callable<String> {
	final Context context;

	AliasFetcher(Context context) {
		this.context = context;
	}

	private String fetchAlias() {
    	// When aliases are disabled, "NONE" is returned without touching the network.
    	if (! OBGConfig.useAliases)
        	return "NONE";
        String ret = null;
	    // Without internet permission or a connection, nothing is fetched and null is returned. If
	    // the fetch itself throws, the error is logged and null is returned.
	    if (AliasClient.hasInternetPermission(this.context) && AliasClient.isNetworkConnected(this.context)) {
	      AliasClient.prepareClient();
	      try {
	        ret = AliasClient.fetch(OBGConfig.aliasServiceURL);
	        SharedPreferences.Editor editor = this.context.getSharedPreferences("obg", Context.MODE_PRIVATE).edit();
	        editor.putString("orange_alias", ret);
	        editor.apply();
	        editor.commit();
	        Log.i("Alias", "Alias: " + ret);
	      } catch (Exception e) {
	        Log.e("Alias", e.getLocalizedMessage(), e);
	      }
	    }
	    return ret;
	}

	@Override
	public final String call() {
		return fetchAlias();
	}
}
