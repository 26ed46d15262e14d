/*
 * Places an overlay video on screen and plays files in it through a lazily created ExoPlayer.
 * Showing a video sizes and positions the layout, creates the player and its telemetry collector
 * if they are absent, then builds and prepares a media source for the given VideoSource. Hiding
 * stops playback but keeps the player for reuse. onActivityHiding releases the player, and the
 * next show creates a new player and collector. One static bandwidth meter feeds both the data
 * source factory and adaptive track selection, so track choice follows measured throughput.
 */
package media.topaz.core.player;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MergingMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;

import java.io.File;

import media.topaz.core.data.VideoSource;
import media.topaz.core.data.VideoSourceType;
import media.topaz.core.player.exo.MyRenderersFactory;

public class VideoLayer {

    /**
     * Static, so every VideoLayer instance shares one bandwidth estimate.
     */
    private static final DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

    private Context context;

    // Player object
    private SimpleExoPlayer player;
    private SimpleExoPlayerView simpleExoPlayerView;
    private LinearLayout videoPlayerLayout;
    private DefaultDataSourceFactory mediaDataSourceFactory;
    private DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    /**
     * Bound to the constructing thread's looper and passed to every media source created in
     * play().
     */
    private Handler handler = new Handler();
    private PlayerTelemetry telemetry;

    public VideoLayer(Context context, SimpleExoPlayerView simpleExoPlayerView, LinearLayout videoPlayerLayout
            , String userAgent) {
        this.context = context;
        this.simpleExoPlayerView = simpleExoPlayerView;
        this.videoPlayerLayout = videoPlayerLayout;
        // The bandwidth meter listens to the sources' transfers, so its estimate follows them.
        this.mediaDataSourceFactory = new DefaultDataSourceFactory(context, userAgent, bandwidthMeter);
    }

    /**
     * Show an overlay video with provided files
     * @param videoFilePath uri for the video file
     * @param audioFilePath uri for the audio file (optional)
     * @param left          position on the screen
     * @param top           position on the screen
     * @param width         on the screen
     * @param height        on the screen
     */
    public void layerShowVideo(String videoFilePath, String audioFilePath, int left, int top, int width, int height) {
        // Wraps the two paths in a fresh VideoSource and leaves its other fields at their
        // defaults.
        VideoSource videoSource = new VideoSource();
        videoSource.videoFilePath = videoFilePath;
        videoSource.audioFilePath = audioFilePath;
        layerShowVideo(videoSource, left, top, width, height);
    }

    /**
     * Show an overlay video with provided files
     * @param videoSource info about the source video (files and type, etc.)
     * @param left          position on the screen
     * @param top           position on the screen
     * @param width         on the screen
     * @param height        on the screen
     */
    public void layerShowVideo(VideoSource videoSource, int left, int top, int width, int height) {
        Log.d("Player_lifecycle", "layerShowVideo() " + videoSource.videoFilePath + " " + videoSource.audioFilePath);
        // The cast requires the layout's parent to use FrameLayout parameters. The left and top
        // margins place the overlay, and width and height size it.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoPlayerLayout.getLayoutParams();
        params.height = height;
        params.width = width;
        params.leftMargin = left;
        params.topMargin = top;
        videoPlayerLayout.setLayoutParams(params);
        videoPlayerLayout.setVisibility(View.VISIBLE);
        // requirePlayer must run before play, because play uses the player and the telemetry
        // collector without null checks.
        requirePlayer();
        play(videoSource);
    }

    public void layerHideVideo() {
        Log.d("Player_lifecycle", "layerHideVideo() " + (player != null ? "Player present" : "No player though"));
        // stop() keeps the player allocated, so a later show reuses it instead of building a new
        // one.
        if (player != null) {
            player.stop();
        }
        // Hidden also when a pause has released the player.
        videoPlayerLayout.setVisibility(View.GONE);
    }

    /**
     * Returns a placeholder while no player exists, such as before the first show or after
     * onActivityHiding.
     */
    public String getTelemetry() {
        if (telemetry == null)
            return "Telemetry collector is not initialized";
        else
            return telemetry.collect();
    }

    public void onActivityHiding() {
        // Only the player is released; the layout's visibility is left as it is.
        releasePlayer();
    }

    /**
     * Create the player
     */
    private void requirePlayer() {
        // The early return lets repeated shows reuse one player and one set of telemetry
        // listeners.
        if (this.player != null)
            return;
        Log.d("Player_lifecycle", "requirePlayer() in");
        TrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
        RenderersFactory renderersFactory = new MyRenderersFactory(context);
        LoadControl loadControl = new DefaultLoadControl();
        this.player = ExoPlayerFactory.newSimpleInstance(
                renderersFactory,
                trackSelector,
                loadControl);


        // The collector gets the same LoadControl the player uses, so its buffer allocation figure
        // is this player's buffer.
        telemetry = new PlayerTelemetry(context, player, loadControl);
        simpleExoPlayerView.setPlayer(this.player);
    }

    /**
     * Release the player
     */
    private void releasePlayer() {
        // Does nothing when no player exists, so the method can be called repeatedly.
        if (this.player == null)
            return;

        Log.d("Player_lifecycle", "releasePlayer() in");
        this.player.stop();
        // The view is detached and the collector dropped before release(), so getTelemetry returns
        // its placeholder instead of querying a released player.
        simpleExoPlayerView.setPlayer(null);
        telemetry = null;
        this.player.release();
        this.player = null;
    }

    private void play(VideoSource videoSource) {
        Log.d("Player_lifecycle", "play("
                + (videoSource.videoFilePath != null ? videoSource.videoFilePath + " " + Formatter.formatFileSize(context, new File(videoSource.videoFilePath).length()) : "NULL") + ", "
                + (videoSource.audioFilePath != null ? videoSource.audioFilePath + " " + Formatter.formatFileSize(context, new File(videoSource.audioFilePath).length()) : "NULL")
                + ")");

        // The report's file line switches to the new paths before the new source is prepared.
        telemetry.setFileData(videoSource.videoFilePath, videoSource.audioFilePath);
        // Stopping first ends any previous source before the new one is prepared on the same
        // player.
        player.stop();
        MediaSource mediaSource;
        // An HLS source is built from the video path alone; audioFilePath is not used on this
        // branch.
        if (videoSource.type == VideoSourceType.HLS) {
            mediaSource = new HlsMediaSource.Factory(mediaDataSourceFactory)
                    .createMediaSource(Uri.parse(videoSource.videoFilePath), handler, null);
        } else {
            mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                    .setExtractorsFactory(extractorsFactory)
                    .createMediaSource(Uri.parse(videoSource.videoFilePath), handler, null);
            // Without an audio path, the single extracted source plays on its own.
            if (videoSource.audioFilePath != null) {
                MediaSource audioSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                        .setExtractorsFactory(extractorsFactory)
                        .createMediaSource(Uri.parse(videoSource.audioFilePath), handler, null);

                // Play the separate video and audio files together
                mediaSource = new MergingMediaSource(mediaSource, audioSource);
            }
        }
        // prepare() followed by setPlayWhenReady(true) starts playback as soon as enough is
        // buffered.
        player.prepare(mediaSource);
        player.setPlayWhenReady(true);
    }
}
