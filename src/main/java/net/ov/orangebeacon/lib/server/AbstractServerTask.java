/*
 * Base for background tasks that call the remote server through one OkHttpClient shared by all
 * subclasses. Each construction reconfigures that shared client's timeouts. When remote
 * credentials are set in OBGConfig, it also installs a basic-auth authenticator, and addUserAgent
 * tags requests with the service version.
 */
package net.ov.orangebeacon.lib.server;

import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.util.concurrent.TimeUnit;

import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.OBGService;

/**
 * Generic implementation for tasks that need to interact with the remote server.
 * Manages authentication when needed.
 */
public abstract class AbstractServerTask extends AsyncTask {
    public static final MediaType jsonMediaType = MediaType.parse("application/json; charset=utf-8");
    protected static OkHttpClient client = new OkHttpClient();

    public AbstractServerTask() {
        super();
        // Because the client is static, settings made here apply to the requests of every task,
        // including tasks created earlier; a failure is only logged.
        try {
            if (OBGConfig.remoteUser != null && OBGConfig.remotePass != null) {
                client.setAuthenticator(new ServerAuthenticator(this));
            }
            client.setConnectTimeout(15, TimeUnit.SECONDS);
            client.setReadTimeout(30, TimeUnit.SECONDS);
            client.setWriteTimeout(30, TimeUnit.SECONDS);
        } catch (Exception ex) {
            Log.e("AbstractServerTask", ex.getMessage(), ex);
        }
    }

    public static void addUserAgent(Request.Builder builder) { 
	    	builder.addHeader("User-Agent", "OrangeBeacon_android_" + OBGService.getVersion());
    }
}
