package net.ov.orangebeacon.lib.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.concurrent.Callable;

import net.ov.orangebeacon.lib.OBGConfig;

/**
* Fetches an alias from the web service and stores it in the shared preferences.
*/
final class AliasFetcher implements Callable {
	final Context context;

	AliasFetcher(Context context) {
		this.context = context;
	}

	private String fetchAlias() {
    	if (! OBGConfig.useAliases)
        	return "NONE";
        String ret = null;
	    if (AliasClient.access$600(this.context) && AliasClient.access$700(this.context)) {
	      AliasClient.access$800();
	      try {
	        ret = AliasClient.access$900(OBGConfig.aliasServiceURL);
	        SharedPreferences.Editor editor = this.context.getSharedPreferences("obg", 0).edit();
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
	public final Object call() {
		return fetchAlias();
	}
}
