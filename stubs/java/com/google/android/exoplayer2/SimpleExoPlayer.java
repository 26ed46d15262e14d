// Stand-in for ExoPlayer 2.7's SimpleExoPlayer, for this project's build; it decodes and plays nothing.
// It only keeps the state the app reads and reports state changes to its EventListeners.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SimpleExoPlayer implements Player {

    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private MediaSource mediaSource;

    SimpleExoPlayer() {
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Accepted and never called, since nothing decodes. */
    public void addVideoDebugListener(VideoRendererEventListener listener) {
    }

    /** Accepted and never called, since nothing decodes. */
    public void addAudioDebugListener(AudioRendererEventListener listener) {
    }

    /** Keeps the source and stays BUFFERING, since nothing loads. */
    public void prepare(MediaSource mediaSource) {
        this.mediaSource = mediaSource;
        update(playWhenReady, STATE_BUFFERING);
    }

    public void stop() {
        mediaSource = null;
        update(playWhenReady, STATE_IDLE);
    }

    public void release() {
        stop();
        listeners.clear();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        update(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** The prepared source, or null after stop() or release(). */
    public MediaSource getMediaSource() {
        return mediaSource;
    }

    public long getCurrentPosition() {
        return 0;
    }

    public long getBufferedPosition() {
        return 0;
    }

    public int getBufferedPercentage() {
        return 0;
    }

    public long getDuration() {
        return C.TIME_UNSET;
    }

    public DecoderCounters getVideoDecoderCounters() {
        return null;
    }

    private void update(boolean playWhenReady, int playbackState) {
        if (playWhenReady == this.playWhenReady && playbackState == this.playbackState)
            return;
        this.playWhenReady = playWhenReady;
        this.playbackState = playbackState;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }
}
