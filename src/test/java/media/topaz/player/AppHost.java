/*
 * Sets up a temp folder of served files and a StubApiServer when the class is first loaded, then
 * publishes the server's base URL through a system property. Tests use it to launch MainActivity
 * and to inspect what the page WebView loaded. PageWebViewShadow records those loads in a shared
 * list, which launch clears and loads copies under the list's own lock. waitUntil polls a
 * condition while driving the Robolectric main looper. serverUp can take the server down and bring
 * it back on the same port, so baseUrl stays valid.
 */
package media.topaz.player;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import media.topaz.core.core.WebAppInterface;
import stubhost.DownloadServiceHost;
import stubhost.PageWebViewShadow;
import stubhost.StubApiServer;

/** Starts the app as Android does, against the stub server on this machine, for the tests. */
final class AppHost {
    static final String PLAYER_HTML = "<html><body>player v1</body></html>";
    static final File folder;
    static final String baseUrl;
    private static final int port;
    private static StubApiServer server;

    static {
        try {
            folder = Files.createTempDirectory("www").toFile();
            // The page content equals PLAYER_HTML, so tests can compare what the app loads against
            // it.
            Files.writeString(new File(folder, "player.html").toPath(), PLAYER_HTML);
            writeRandom("1.mp4", 300_000);
            writeRandom("2.mp4", 200_000);
            writeRandom("2-audio.m4a", 50_000);
            // Sparse: larger than any disk here, so it has no disk to go to.
            try (RandomAccessFile huge = new RandomAccessFile(new File(folder, "4.mp4"), "rw")) {
                huge.setLength(1L << 42);
            }
            // Port 0 picks a free port, and that port is kept so serverUp can restart on it.
            server = StubApiServer.start(folder, 0);
            port = server.getPort();
            baseUrl = "http://127.0.0.1:" + port + "/v1";
            // Read once, when RunConfig is first loaded.
            System.setProperty("player.apiBaseUrl", baseUrl);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private static void writeRandom(String name, int size) throws IOException {
        byte[] bytes = new byte[size];
        // The size is used as the seed, so each file has the same bytes on every run.
        new Random(size).nextBytes(bytes);
        Files.write(new File(folder, name).toPath(), bytes);
    }

    /** Tests that stop the server start it again when they end. */
    static void serverUp(boolean up) throws IOException {
        // Starting a server that is already up, or stopping one that is already down, does
        // nothing.
        if (up && server == null) {
            server = StubApiServer.start(folder, port);
        } else if (!up && server != null) {
            server.stop();
            server = null;
        }
    }

    static String lastDeviceId() {
        // Throws NullPointerException while the server is down.
        return server.getLastDeviceId();
    }

    static ActivityController<MainActivity> start() {
        DownloadServiceHost.install(RuntimeEnvironment.getApplication());
        return launch();
    }

    /** Launches MainActivity and waits until its start has loaded the player or asked for internet. */
    static ActivityController<MainActivity> launch() {
        // Cleared under the same lock that loads uses, so loads from earlier launches don't count
        // toward the wait below.
        synchronized (PageWebViewShadow.loads) {
            PageWebViewShadow.loads.clear();
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Two loads means the loader screen and then either the player page or the
        // ask-for-internet call, as StartTest checks.
        waitUntil(() -> loads().size() >= 2);
        return controller;
    }

    static WebAppInterface android(MainActivity activity) {
        // "Android" is the name under which the page reaches the bridge object.
        return (WebAppInterface) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
    }

    static List<String> loads() {
        synchronized (PageWebViewShadow.loads) {
            // Returns a copy, so callers can iterate while the shadow keeps appending.
            return new ArrayList<>(PageWebViewShadow.loads);
        }
    }

    static String lastLoad() {
        List<String> loads = loads();
        // Throws if nothing has loaded yet.
        return loads.get(loads.size() - 1);
    }

    /** Runs the main looper, its clock following real time, until done. */
    static void waitUntil(BooleanSupplier done) {
        // Real-time cap of 30 seconds; on timeout the error lists every load so far.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; loads: " + loads());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Each pass sleeps 20 ms of real time so background threads can progress, then runs
            // the main-looper tasks due within the next 100 ms of the looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
