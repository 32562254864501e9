/*
 * Checks DataCache, DownloadTask, the authenticator, BeaconEvent URLs and AliasClient against the
 * base's mock server or a second server with queued responses. download runs a DownloadTask,
 * blocks for its result, then forces a collection and idles the main looper so the save step runs
 * after its context wrapper may be gone. The file and request counts show what each step kept or
 * sent.
 */
package net.ov.orangebeacon.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;

import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

import net.ov.orangebeacon.lib.LibraryTestBase;
import net.ov.orangebeacon.lib.OBGConfig;
import net.ov.orangebeacon.lib.server.model.BeaconDefinition;
import net.ov.orangebeacon.lib.server.model.BeaconEvent;
import net.ov.orangebeacon.lib.server.model.EventType;
import net.ov.orangebeacon.lib.utils.AliasClient;

/** The rules of the cache, the downloads, the authentication, the stats events and the alias. */
public class ServerRulesTest extends LibraryTestBase {
    /**
     * Differs only by id 7, so getId tells which copy of the definitions is live.
     */
    private static final String OTHER = DEFINITIONS.replace("\"id\":1", "\"id\":7");

    private DownloadResult download(URL url) throws Exception {
        // the context is a short-lived wrapper, as a receiver's is, collected before the result is saved
        DownloadResult result = (DownloadResult) new DownloadTask(new ContextWrapper(app)).execute(new URL[]{url}).get();
        System.gc();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    @Test
    public void cacheKeepsItsRegionsWhenTheBodyDoesNotParseAndServesThemOffline() throws Exception {
        DataCache.saveToFile(app, DEFINITIONS, System.currentTimeMillis());
        // A body that does not parse, even with a newer time, leaves both the regions and the file
        // as they were.
        DataCache.saveToFile(app, "{not json", System.currentTimeMillis() + 1000);
        assertEquals(1, DataCache.getCachedRegions(app)[0].getId());
        assertEquals(DEFINITIONS, read(cacheFile("obgcache")));

        Files.write(cacheFile("obgcache").toPath(), OTHER.getBytes());
        cacheFile("obgcache").setLastModified(System.currentTimeMillis() + 1000); // newer than what was loaded
        BeaconDefinition[][] received = new BeaconDefinition[1][];
        CacheListener listener = regions -> received[0] = regions;
        DataCache.addListener(listener);
        // With no active network, refreshData serves the newer file to the listener and sends no
        // request.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ServerUpdaterReceiver.refreshData(app);
        assertEquals(7, received[0][0].getId());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void downloadIgnoresHttpErrorsAndDataOlderThanTheCache() throws Exception {
        MockWebServer api = new MockWebServer();
        // Served in order: the 500 gives a null result, the age of 3600 seconds makes the second
        // body older than the cache saved just now so it is not kept, and the third replaces the
        // cache.
        api.enqueue(new MockResponse().setResponseCode(500).setBody(OTHER));
        api.enqueue(new MockResponse().setBody(OTHER).addHeader("age", "3600"));
        api.enqueue(new MockResponse().setBody(OTHER));
        api.start();
        URL url = api.url("/ibeacons/").url();
        DataCache.saveToFile(app, DEFINITIONS, System.currentTimeMillis());

        assertNull(download(url));
        download(url);
        assertEquals(DEFINITIONS, read(cacheFile("obgcache")));
        download(url);
        assertEquals(OTHER, read(cacheFile("obgcache")));
        api.shutdown();
    }

    @Test
    public void authenticatorAnswersTheChallengeOnceAndGivesUpWhenRefused() throws Exception {
        credentials = Credentials.basic("obg", "secret");
        OBGConfig.remoteUser = "obg";
        OBGConfig.remotePass = "secret";
        URL url = new URL(OBGConfig.baseAPIURL + "ibeacons/");
        assertEquals(DEFINITIONS, download(url).body);
        // Two requests: the first without credentials gets the 401 challenge, the second answers
        // it.
        assertEquals(2, server.getRequestCount());

        OBGConfig.remotePass = "wrong";
        assertNull(download(url));
        // With the wrong password the answer is refused again and the download stops after two
        // more requests, four in all.
        assertEquals(4, server.getRequestCount());
    }

    @Test
    public void eventUrlDashesTheUuidAndSkipsReservedNames() throws Exception {
        String url = new BeaconEvent(UUID1, "0001", "0002", "FAR", "ENTER", EventType.NOTIFICATION, "Hi there", "http://x.example/in")
                .withParam("title", "other").withParam("oa", "a b").toUrlString();
        // The title passed to withParam is skipped while oa is added; title and action are
        // form-encoded, a space as + and : and / as %3A and %2F.
        assertTrue(url, url.endsWith("&uuid=3D4F13B4-D1FD-4049-80E5-D3EDCC840B61&major=0001&minor=0002&direction=ENTER&type=notification"
                + "&title=Hi+there&action=http%3A%2F%2Fx.example%2Fin&proximity=FAR&oa=a+b"));
    }

    @Test
    public void aliasIsNoneWhenOffAndNotMadeUpWhenTheServiceFails() throws Exception {
        OBGConfig.useAliases = false;
        AliasClient.createAlias(app);
        // With aliases off the alias is "NONE".
        assertEquals("NONE", AliasClient.getAlias(app));

        OBGConfig.useAliases = true;
        AliasClient.createAlias(app); // no INTERNET permission: no fetch
        assertNull(AliasClient.getAlias(app));
        assertEquals(0, server.getRequestCount());

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // This path is not under /alias, so the server answers 404 and no alias is stored.
        OBGConfig.aliasServiceURL = server.url("/none").toString();
        AliasClient.createAlias(app);
        assertNull(AliasClient.getAlias(app));
        assertEquals(1, server.getRequestCount());
        assertFalse(app.getSharedPreferences("obg", 0).contains("orange_alias"));
    }
}
