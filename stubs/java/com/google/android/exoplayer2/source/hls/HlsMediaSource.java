// Stand-in for ExoPlayer 2.7's HlsMediaSource, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource implements MediaSource {

    private final Uri uri;

    private HlsMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "HlsMediaSource(" + uri + ")";
    }

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        /**
         * Keeps only the uri and ignores the handler and listener, unlike ExoPlayer, which loads
         * the playlist through the given factory and notifies eventListener.
         */
        public HlsMediaSource createMediaSource(Uri uri, Handler eventHandler,
                MediaSourceEventListener eventListener) {
            return new HlsMediaSource(uri);
        }
    }
}
