/*
 * Runs a MockWebServer that answers by path, with one dispatcher for every subclass test: alias
 * requests get a fixed alias, API requests need the expected Authorization header when credentials
 * is set, definitions come back after a delay, stats get statsCode and anything else a 404. Before
 * each test the static OBGConfig is pointed at that server and reset to fixed values, since static
 * settings would otherwise carry from one test to the next. Tests start the service through the
 * example's startService and move time with runFor and await, which advance real time and the main
 * looper together. After each test the service is destroyed, its monitor's looper quit and the
 * server shut down.
 */
package net.ov.orangebeacon.lib;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import net.ov.orangebeacon.example.HostAppExample;
import net.ov.orangebeacon.lib.monitoring.ServerBeaconMonitor;

/** The host app's side of the tests: MockWebServer plays the beacon API and the alias service. */
@RunWith(RobolectricTestRunner.class)
public abstract class LibraryTestBase {
    public static final String UUID1 = "3D4F13B4D1FD404980E5D3EDCC840B61";
    public static final String DEFINITIONS = "[{\"id\":1,\"uuid\":\"" + UUID1 + "\",\"major\":\"0001\",\"minor\":\"0002\","
            + "\"area\":{\"id\":3,\"name\":\"Hall\"},\"actions\":[{\"direction\":\"ENTER\",\"title\":\"Hello\",\"action\":\"http://x.example/in\"},"
            + "{\"direction\":\"LEAVE\",\"title\":\"Bye\",\"action\":\"http://x.example/out\"}]}]";

    protected final Application app = RuntimeEnvironment.getApplication();
    protected final MockWebServer server = new MockWebServer();
    protected final List<String> alerts = new CopyOnWriteArrayList<>();
    protected final OBGAlertCallback callback = (context, title, subTitle, body, link) -> alerts.add(subTitle + " " + body + " " + link);
    /**
     * These three are volatile because MockWebServer reads them on its own threads while tests set
     * them; they must be set before the service makes the request they should affect.
     */
    protected volatile String definitions = DEFINITIONS;
    protected volatile String credentials = null;
    protected volatile int statsCode = 200;
    protected ServiceController<OBGService> controller;
    private ServerBeaconMonitor monitor;

    @Before
    public void setUpServers() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The alias path is checked first, so it answers even when credentials are
                // required.
                if (request.getPath().startsWith("/alias")) {
                    return new MockResponse().setBody("alias-42");
                }
                // When credentials is set, any request whose Authorization header is not exactly
                // that value gets a 401 with a Basic challenge, which the client's authenticator
                // must answer.
                if (credentials != null && !credentials.equals(request.getHeader("Authorization"))) {
                    return new MockResponse().setResponseCode(401).addHeader("WWW-Authenticate", "Basic realm=\"api\"");
                }
                if (request.getPath().startsWith("/v1/ibeacons/")) {
                    // the definitions take network time, as they do for a device: the monitor is up before them
                    return new MockResponse().setBody(definitions).setBodyDelay(300, TimeUnit.MILLISECONDS);
                }
                // Stats uploads get statsCode, so a test can make them fail with 500; every other
                // path gets a 404 with an empty JSON object.
                return new MockResponse().setResponseCode(request.getPath().startsWith("/v1/stats?") ? statsCode : 404).setBody("{}");
            }
        });
        server.start();
        OBGConfig.baseAPIURL = server.url("/v1/").toString();
        OBGConfig.aliasServiceURL = server.url("/alias").toString();
        OBGConfig.remoteUser = null;
        OBGConfig.remotePass = null;
        // A 30 second leave window and a 600 second stats delay keep leave alerts and uploads out
        // of tests that do not lower them.
        OBGConfig.leaveBeaconAreaTimeframe = 30f;
        OBGConfig.sendStatsTimeframe = 600f;
        OBGConfig.minUniqueActionTimeframe = 43200f;
        OBGConfig.useAliases = true;
        OBGConfig.appInstanceID = null;
        OBGConfig.registerCallback(callback);
    }

    @After
    public void stopAll() throws IOException {
        stopService();
        runFor(200); // lets a download under way finish within its own test
        server.shutdown();
    }

    /** starts the service as the host app does, and waits for its scan */
    protected OBGService startService() {
        controller = HostAppExample.startService(app);
        OBGService service = controller.get();
        // The scan callback being registered means the service can take scan records from here on.
        await(() -> service.mMonitor != null && service.isScanning);
        monitor = service.mMonitor;
        return service;
    }

    /** starts the service and waits for the definitions to reach the cache */
    protected OBGService startWithDefinitions() {
        OBGService service = startService();
        // The cache file appears only once the delayed download has been saved.
        await(() -> cacheFile("obgcache").exists());
        return service;
    }

    protected void stopService() {
        if (controller != null) {
            controller.destroy();
            // monitor is set only by startService, so a test that sets controller itself must
            // clear it again before this runs.
            monitor.handler.getLooper().quit();
            controller = null;
        }
    }

    protected File cacheFile(String name) {
        return new File(app.getCacheDir(), name);
    }

    protected static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()));
        } catch (IOException e) {
            // A missing or unreadable file reads as empty, so an await on file content just stays
            // false.
            return "";
        }
    }

    /** runs the loopers until the condition holds, 10 seconds at most */
    public static void await(BooleanSupplier condition) {
        // At most 200 rounds of 50 ms, which is the 10 seconds of the method's comment.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            runFor(50);
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }

    public static void runFor(long millis) {
        try {
            HostAppExample.runFor(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** the next request on the given path */
    protected RecordedRequest take(String pathPrefix) throws InterruptedException {
        RecordedRequest request;
        // Each round waits up to 50 ms for a request and advances 50 ms when none came; requests
        // on other paths are taken off the queue and dropped, so a later take cannot see them.
        for (int i = 0; i < 200; i++) {
            request = server.takeRequest(50, TimeUnit.MILLISECONDS);
            if (request == null) {
                runFor(50);
            } else if (request.getPath().startsWith(pathPrefix)) {
                return request;
            }
        }
        request = null;
        // Reached only after 200 rounds without a matching request, and fails with the path in the
        // message.
        assertTrue("no request on " + pathPrefix, request != null);
        return request;
    }
}
