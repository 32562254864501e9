package net.ov.orangebeacon.lib.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.ov.orangebeacon.lib.server.AbstractServerTask;

/**
* Gives the device alias, stored as "orange_alias" in the "obg" preferences, and fetches a new one.
*/
public final class AliasClient {
	private static OkHttpClient client;
	/** the fetch under way, if any */
	private static volatile Future<String> pendingFetch;

	/**
	 * This returns null when no alias has been stored.
	 */
	public static String loadAlias(Context context) {
		return context.getSharedPreferences("obg", Context.MODE_PRIVATE).getString("orange_alias", null);
	}

	/**
	 * Fetches a new alias off the calling thread.
	 */
	public static void createAlias(Context context) {
		// Each call gets its own executor. Calling shutdown after submit lets the fetch finish
		// before the thread ends.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		// A newer call replaces the fetch that getAlias waits on.
		pendingFetch = executor.submit(new AliasFetcher(context.getApplicationContext()));
		executor.shutdown();
	}

	/**
	 * @return the stored alias or, while a fetch is under way, its result
	 */
	public static String getAlias(Context context) {
		String alias = loadAlias(context);
		// The future is read once, so the null check and the get use the same fetch.
		Future<String> fetch = pendingFetch;
		// An empty stored alias counts as none.
		if ((alias == null || alias.length() == 0) && fetch != null) {
			try {
				// This blocks the caller until the fetch ends.
				alias = fetch.get();
			} catch (Exception e) {
				// On failure the loaded value is returned, null or empty.
				Log.w("Alias", e.getMessage(), e);
			}
		}
		return alias;
	}

	/** the app may use the network */
	static boolean hasInternetPermission(Context context) {
		return context.checkCallingOrSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED;
	}

	/** a network is connected */
	static boolean isNetworkConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/** prepares the HTTP client */
	static synchronized void prepareClient() {
		// Being synchronized means only one client is ever built, however many threads call this.
		if (client == null) {
			client = new OkHttpClient();
			client.setConnectTimeout(15, TimeUnit.SECONDS);
			client.setReadTimeout(30, TimeUnit.SECONDS);
		}
	}

	/**
	 * @return the body of a GET on the alias service url
	 */
	static String fetch(String url) throws IOException {
		Request.Builder requestBuilder = new Request.Builder().url(url);
		AbstractServerTask.addUserAgent(requestBuilder);
		// The client must already exist, so prepareClient has to run first.
		Response response = client.newCall(requestBuilder.build()).execute();
		if (!response.isSuccessful()) {
			throw new IOException("HTTP error " + response.code() + " for url '" + url + "'");
		}
		// Surrounding whitespace, such as a trailing line feed, is removed.
		return response.body().string().trim();
	}
}
