/*
 * Exercises the video layer the page drives through the bridge. ExoPlayer is shown in a view
 * placed over the WebView, a debug telemetry overlay follows the video's visibility, and app
 * suspend and resume are sent to the page as events. The player is read from the
 * SimpleExoPlayerView each time, because pausing the activity releases it. Media sources are
 * identified by their toString text.
 */
package media.topaz.player;

import static media.topaz.player.AppHost.android;
import static media.topaz.player.AppHost.lastLoad;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import media.topaz.core.core.WebAppInterface;
import stubhost.PageWebViewShadow;

/** Video over the page, debug overlay, events to the page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class VideoTest {

    private static SimpleExoPlayer player(MainActivity activity) {
        // Null after the activity pauses, as the last test asserts.
        return ((SimpleExoPlayerView) activity.findViewById(R.id.simpleExoPlayerView)).getPlayer();
    }

    @Test
    public void streamShowsAtRectAndHides() {
        MainActivity activity = AppHost.start().get();
        WebAppInterface android = android(activity);

        // After the URL come left, top, width and height in pixels, applied as the layer's
        // FrameLayout margins and size.
        android.layerShowVideoStream("HLS", "http://127.0.0.1/live.m3u8", 10, 20, 640, 360);

        View layer = activity.findViewById(R.id.videoPlayerLayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layer.getLayoutParams();
        assertEquals(View.VISIBLE, layer.getVisibility());
        assertEquals(10, params.leftMargin);
        assertEquals(20, params.topMargin);
        assertEquals(640, params.width);
        assertEquals(360, params.height);
        // The HLS type gives an HLS source for the same URL, and playback is set to start when
        // ready.
        assertEquals("HlsMediaSource(http://127.0.0.1/live.m3u8)", player(activity).getMediaSource().toString());
        assertTrue(player(activity).getPlayWhenReady());

        android.layerShowVideoStream("AUTO", "http://127.0.0.1/a.mp4", 0, 0, 100, 100);
        // AUTO gives an extractor source for a plain mp4 URL; a second show replaces the source on
        // the same player.
        assertEquals("ExtractorMediaSource(http://127.0.0.1/a.mp4)", player(activity).getMediaSource().toString());

        android.layerHideVideo();
        assertEquals(View.GONE, layer.getVisibility());
        // Hiding also stops playback, leaving the player idle.
        assertEquals(Player.STATE_IDLE, player(activity).getPlaybackState());
    }

    @Test
    public void downloadedVideoPlaysWithItsSeparateAudio() throws Exception {
        // The internal files dir is one of the banks, so files written here count as downloaded
        // media.
        File bank = RuntimeEnvironment.getApplication().getFilesDir();
        Files.write(new File(bank, "media-5v").toPath(), new byte[1000]);
        Files.write(new File(bank, "media-5a").toPath(), new byte[100]);
        MainActivity activity = AppHost.start().get();
        WebAppInterface android = android(activity);
        // The served folder has no 5.mp4, so playback comes from the pre-written media-5v and
        // media-5a files.
        android.queueAddFile("5", AppHost.baseUrl + "/files/5.mp4", "");

        // Shows a queue file by id rather than by URL.
        android.layerShowVideo("5", 0, 0, 320, 240);

        // The video and audio files are merged into one source, video first.
        assertEquals("MergingMediaSource[ExtractorMediaSource(" + bank + "/media-5v), ExtractorMediaSource(" + bank + "/media-5a)]",
                player(activity).getMediaSource().toString());
        // Debug info names the path of the video file being played.
        assertTrue(android.systemGetDebugInfo().contains("Video File: " + bank + "/media-5v"));
    }

    @Test
    public void debugOverlayShowsTelemetryWhileVideoShows() {
        MainActivity activity = AppHost.start().get();
        WebAppInterface android = android(activity);
        TextView telemetry = activity.findViewById(R.id.telemetryText);

        // Turning debug on alone shows nothing; the overlay appears only while a video shows.
        android.systemSetShowDebugInformation(true);
        assertEquals(View.GONE, telemetry.getVisibility());
        android.layerShowVideoStream("AUTO", "http://127.0.0.1/a.mp4", 0, 0, 100, 100);
        assertEquals(View.VISIBLE, telemetry.getVisibility());
        // Advances the main looper by 1100 ms so the overlay text is written before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(telemetry.getText().toString(), telemetry.getText().toString().startsWith("Position: 0% 0 / "));
        // Nothing arrives from the unreachable URL, so the player stays in ExoPlayer's
        // STATE_BUFFERING, value 2.
        assertTrue(telemetry.getText().toString().contains("Playback State: BUFFERING=2 / event: BUFFERING=2"));

        android.systemSetShowDebugInformation(false);
        assertEquals(View.GONE, telemetry.getVisibility());
        // With debug back on, hiding the video must still hide the overlay.
        android.systemSetShowDebugInformation(true);
        android.layerHideVideo();
        assertEquals(View.GONE, telemetry.getVisibility());
    }

    @Test
    public void pauseAndResumeReachPageAndReleasePlayer() {
        ActivityController<MainActivity> controller = AppHost.start();
        WebAppInterface android = android(controller.get());
        android.setEventHandler("page.onEvent");
        android.layerShowVideoStream("AUTO", "http://127.0.0.1/a.mp4", 0, 0, 100, 100);

        controller.pause();
        // Pausing the activity sends systemAppSuspend to the page with a null payload.
        assertEquals("javascript page.onEvent(\"systemAppSuspend\",null)", lastLoad());
        // Pausing also releases the player, so the view holds none.
        assertNull(player(controller.get()));
        // The telemetry collector is reset along with the player.
        assertTrue(android.systemGetDebugInfo().startsWith("Telemetry collector is not initialized"));

        controller.resume();
        // Resume sends systemAppResume; whether the player is recreated isn't checked here.
        assertEquals("javascript page.onEvent(\"systemAppResume\",null)", lastLoad());
    }
}
