/*
 * Builds a multi-line text report on an ExoPlayer instance for on-screen debugging. The
 * constructor registers player, video and audio listeners, and their callbacks store the latest
 * state event, decoder and format details, a running dropped-frame count and accumulated error
 * text in fields. collect() then combines those stored values with live readings: player position,
 * device and heap memory, buffer allocation and video decoder counters. setFileData replaces only
 * the file description line. The dropped-frame count and error text are never reset, so they cover
 * every source played through the same player.
 */
package media.topaz.core.player;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.view.Surface;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.LoadControl;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.File;
import java.util.LinkedHashMap;

/**
 * Collector for the Exo Player status
 */
public class PlayerTelemetry {
    private Context              context;
    private SimpleExoPlayer      player;
    private LoadControl          loadControl;
    /**
     * Empty until the first state-change callback, so the event part of the report is blank before
     * then.
     */
    private String               playbackStateFromOnPlayerStateChanged = "";
    /**
     * Insertion-ordered. A key keeps the position of its first put while later puts replace its
     * value, so each metric appears once, with its latest value.
     */
    private LinkedHashMap<String, String> metrics = new LinkedHashMap<>();
    /**
     * Summed over every onDroppedFrames callback for the life of this collector, across all files
     * played.
     */
    private int                  droppedFramesCount = 0;
    /**
     * Null until the first error; addError then appends each later message on its own line.
     */
    private String               errors;
    private String               currentFileTelemetry = "";

    /**
     * Listeners are attached immediately, so only events after construction are captured, and they
     * stay registered on this player.
     */
    public PlayerTelemetry(Context context, final SimpleExoPlayer player, LoadControl loadControl) {
        this.context = context;
        this.player = player;
        this.loadControl = loadControl;
        attachEvents();
    }

    public void setFileData(String videoFilePath, String audioFilePath) {
        currentFileTelemetry = "Video File: " + describeFile(videoFilePath) + "\nAudio File: " + describeFile(audioFilePath);
    }

    /**
     * A path starting with http is reduced to its last segment, so a URL ending in /clip.mp4 gives
     * clip.mp4. Any other path is treated as a local file and followed by its formatted size,
     * where File.length() gives 0 for a file that does not exist.
     */
    private String describeFile(String path) {
        if (path == null)
            return "null";

        if (path.startsWith("http")) {
            return path.substring(path.lastIndexOf('/') + 1);
        } else {
            return path + " " + Formatter.formatFileSize(context, new File(path).length());
        }
    }

    /**
     * Returns a fixed message when no player was given; otherwise the whole report is rebuilt from
     * current values on every call.
     */
    public String collect() {
        if (player == null)
            return "Telemetry status: Player is not created";

        // System-wide memory comes from ActivityManager.MemoryInfo and heap figures from this
        // process's Runtime; all are shown as human-readable sizes.
        Runtime runtime = Runtime.getRuntime();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        DecoderCounters decoderCounters = this.player.getVideoDecoderCounters();
        String result = "";
        // The percentage multiplies by 100 in long arithmetic before dividing. For example,
        // position 30000 ms of a 120000 ms duration gives 3000000 / 120000 = 25, where dividing
        // first would truncate to 0.
        result += "Position: " + (int) (100L * player.getCurrentPosition() / player.getDuration()) + "% " + player.getCurrentPosition() + " / " + player.getDuration()
                + " (buffered: " + player.getBufferedPercentage() + "% " + player.getBufferedPosition() + ")"
                + "\n" + currentFileTelemetry
                + "\n\nFree RAM: " + Formatter.formatFileSize(context, memoryInfo.availMem) + " / " + Formatter.formatFileSize(context, memoryInfo.totalMem)
                + ", MC " + activityManager.getMemoryClass() + ", LMC " + activityManager.getLargeMemoryClass()
                + "\nFree heap: " + Formatter.formatFileSize(context, runtime.freeMemory()) + " / " + Formatter.formatFileSize(context, runtime.totalMemory())
                + "\nBuffer Allocation: " + Formatter.formatFileSize(context, loadControl.getAllocator().getTotalBytesAllocated())
                + "\nPlayback State: " + getPlaybackState(player.getPlaybackState()) + " / event: " + playbackStateFromOnPlayerStateChanged
                + "\n\nDropped Frames: " + droppedFramesCount + "\n";
        // The counters can be null, for example when no video renderer is enabled, so a
        // placeholder line keeps the report shape.
        if (decoderCounters != null) {
            result += "DecoderCounters: dec +" + decoderCounters.decoderInitCount + " -" + decoderCounters.decoderReleaseCount
                    + ", input " + decoderCounters.inputBufferCount + ", drop " + decoderCounters.droppedBufferCount + " (max " + decoderCounters.maxConsecutiveDroppedBufferCount + ")"
                    + ", ren " + decoderCounters.renderedOutputBufferCount + ", skip " + decoderCounters.skippedOutputBufferCount + "\n";
        } else {
            result += "DecoderCounters: null\n";
        }
        // Metrics print in the order their keys were first stored, each with its most recent
        // value.
        for (String key : metrics.keySet()) {
            result += key + ": " + metrics.get(key) + "\n";
        }
        if (errors != null) result += "Errors: " + errors;
        // trim() drops the trailing newline left by the last line.
        return result.trim();
    }

    private void attachEvents() {
        // Only onPlayerStateChanged and onPlayerError record anything; the other callbacks are
        // empty bodies the interface requires.
        player.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                // Stores the state as the event reported it, alongside the state collect() polls
                // directly, so the report shows both for comparison.
                playbackStateFromOnPlayerStateChanged = getPlaybackState(playbackState);
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                // Each known error type joins the wrapper message with the message of its
                // underlying cause exception. An unknown type records only its numeric code.
                switch (error.type) {
                    case ExoPlaybackException.TYPE_SOURCE:
                        addError("TYPE_SOURCE: " + error.getMessage() + " " + error.getSourceException().getMessage());
                        break;
                    case ExoPlaybackException.TYPE_RENDERER:
                        addError("TYPE_RENDERER: " + error.getMessage() + " " + error.getRendererException().getMessage());
                        break;
                    case ExoPlaybackException.TYPE_UNEXPECTED:
                        addError("TYPE_UNEXPECTED: " + error.getMessage() + " " + error.getUnexpectedException().getMessage());
                        break;
                    default:
                        addError("Unexpected error " + error.type);
                }
            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onSeekProcessed() {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }
        });
        // Video debug callbacks fill the decoder, format and size metrics and add to the
        // dropped-frame total.
        player.addVideoDebugListener(new VideoRendererEventListener() {
            @Override
            public void onVideoEnabled(DecoderCounters counters) {

            }

            @Override
            public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                // Records the decoder name, its initialization timestamp and how long
                // initialization took, replacing the entry from any earlier decoder.
                metrics.put("Video Decoder", decoderName + " : " + initializedTimestampMs + ", " + initializationDurationMs);
            }

            @Override
            public void onVideoInputFormatChanged(Format format) {
                metrics.put("Video Format", format.id + " " + format.codecs + " " + format.sampleMimeType);
            }

            @Override
            public void onDroppedFrames(int count, long elapsedMs) {
                // Adds the count from each callback to the total, so the total grows with every
                // report of dropped frames.
                droppedFramesCount += count;
            }

            @Override
            public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                // Width and height are followed by the rotation the renderer did not apply and the
                // pixel aspect ratio.
                metrics.put("Video", width + "x" + height + " (urd=" + unappliedRotationDegrees + ", whRatio=" + pixelWidthHeightRatio + ")");
            }

            @Override
            public void onRenderedFirstFrame(Surface surface) {

            }

            @Override
            public void onVideoDisabled(DecoderCounters counters) {

            }
        });

        // Audio callbacks mirror the video ones for decoder and format, under separate keys, so
        // both appear in the report.
        player.addAudioDebugListener(new AudioRendererEventListener() {
            @Override
            public void onAudioEnabled(DecoderCounters counters) {

            }

            @Override
            public void onAudioSessionId(int audioSessionId) {

            }

            @Override
            public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
                metrics.put("Audio Decoder", decoderName + " : " + initializedTimestampMs + ", " + initializationDurationMs);
            }

            @Override
            public void onAudioInputFormatChanged(Format format) {
                metrics.put("Audio Format", format.id + " " + format.codecs + " " + format.sampleMimeType);
            }

            @Override
            public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

            }

            @Override
            public void onAudioDisabled(DecoderCounters counters) {

            }
        });
    }

    /**
     * Maps a state code to its constant name followed by the code. Codes outside the four known
     * states fall back to the bare number.
     */
    private String getPlaybackState(int playbackState) {
        switch (playbackState) {
            case Player.STATE_BUFFERING: return "BUFFERING=" + playbackState;
            case Player.STATE_ENDED: return "ENDED=" + playbackState;
            case Player.STATE_IDLE: return "IDLE=" + playbackState;
            case Player.STATE_READY: return "READY=" + playbackState;
            default: return playbackState + "";
        }
    }

    private void addError(String text) {
        // A newline is added only when earlier errors exist, so the first error has no leading
        // blank line.
        errors = (errors != null ? errors + "\n" : "") + text;
    }
}
