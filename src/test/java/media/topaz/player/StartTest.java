/*
 * Checks app start against AppHost's stub server. The loader screen loads first, then the player
 * HTML fetched from the server, and that HTML is saved under core/playerHtml so a later start with
 * the server down can still show it. Page key-value storage and the device id are checked across
 * an activity restart, as is replacing the saved player with a newer one. Some tests stop the
 * server, so it is brought back up after each test.
 */
package media.topaz.player;

import static media.topaz.player.AppHost.android;
import static media.topaz.player.AppHost.lastLoad;
import static media.topaz.player.AppHost.loads;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import media.topaz.core.core.WebAppInterface;
import stubhost.PageWebViewShadow;

/** Start and load the player, page storage and device id, player update. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class StartTest {

    @After
    public void serverBackUp() throws Exception {
        AppHost.serverUp(true);
    }

    @Test
    public void startShowsLoaderThenPlayerFromServer() throws Exception {
        MainActivity activity = AppHost.start().get();

        assertTrue(RuntimeEnvironment.getApplication() instanceof PlayerApplication);
        // The shadow records loadUrl as "url <address>" and loads of data with a base URL as "data
        // <base> <html>"; the player is loaded with the get-player-static address as its base.
        assertEquals("url file:///android_asset/loaderScreens.html", loads().get(0));
        assertEquals("data " + AppHost.baseUrl + "/get-player-static " + AppHost.PLAYER_HTML, loads().get(1));
        assertEquals(AppHost.PLAYER_HTML, android(activity).dbGet("core/playerHtml", null));
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.GONE, activity.findViewById(R.id.videoPlayerLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.telemetryText).getVisibility());
    }

    @Test
    public void serverDownShowsSavedPlayer() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        // Taken down before the activity is destroyed, so the relaunch can't fetch a fresh player.
        AppHost.serverUp(false);
        controller.pause().stop().destroy();

        // launch instead of start, so DownloadServiceHost isn't installed a second time.
        AppHost.launch();

        // The player saved during the first start is shown.
        assertEquals("data " + AppHost.baseUrl + "/get-player-static " + AppHost.PLAYER_HTML, lastLoad());
    }

    @Test
    public void serverDownWithoutSavedPlayerAsksForInternet() throws Exception {
        AppHost.serverUp(false);
        AppHost.start();

        assertEquals("url file:///android_asset/loaderScreens.html", loads().get(0));
        // With no saved player, the loader screen is told to ask for internet.
        assertEquals("javascript app.loaderScreens.askForInternet()", lastLoad());
    }

    @Test
    public void valuesAndDeviceIdLastAcrossRestarts() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start();
        android(controller.get()).dbSet("a", "1");
        String deviceId = android(controller.get()).dbGet("core/deviceId", null);
        controller.pause().stop().destroy();

        WebAppInterface android = android(AppHost.launch().get());

        assertEquals("1", android.dbGet("a", "x"));
        // A key that was never set returns the given default.
        assertEquals("x", android.dbGet("b", "x"));
        assertNotNull(deviceId);
        assertEquals(deviceId, android.dbGet("core/deviceId", null));
        // dbGet returns the id as a quoted JSON string, while the server recorded it bare, hence
        // the added quotes.
        assertEquals(deviceId, "\"" + AppHost.lastDeviceId() + "\"");
    }

    @Test
    public void newerPlayerIsSavedAndShown() throws Exception {
        WebAppInterface android = android(AppHost.start().get());

        android.cacheFreshPlayerHtml("<html>v2</html>");
        // The cached HTML is shown with the same base URL and replaces the saved player.
        android.cacheReloadPlayerToNewerVersion();

        assertEquals("data " + AppHost.baseUrl + "/get-player-static <html>v2</html>", lastLoad());
        assertEquals("<html>v2</html>", android.dbGet("core/playerHtml", null));
    }
}
