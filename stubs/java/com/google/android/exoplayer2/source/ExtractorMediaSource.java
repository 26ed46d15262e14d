// Stand-in for ExoPlayer 2.7's ExtractorMediaSource, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {

    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    @Override
    public String toString() {
        return "ExtractorMediaSource(" + uri + ")";
    }

    public static final class Factory {

        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public Factory setExtractorsFactory(ExtractorsFactory extractorsFactory) {
            return this;
        }

        /**
         * Keeps only the uri and ignores the other arguments, unlike ExoPlayer, which loads media
         * through the given factories and notifies eventListener.
         */
        public ExtractorMediaSource createMediaSource(Uri uri, Handler eventHandler,
                MediaSourceEventListener eventListener) {
            return new ExtractorMediaSource(uri);
        }
    }
}
