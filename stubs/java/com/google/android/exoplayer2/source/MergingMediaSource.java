// Stand-in for ExoPlayer 2.7's MergingMediaSource, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.source;

import java.util.Arrays;

public final class MergingMediaSource implements MediaSource {

    private final MediaSource[] mediaSources;

    public MergingMediaSource(MediaSource... mediaSources) {
        this.mediaSources = mediaSources;
    }

    @Override
    public String toString() {
        return "MergingMediaSource" + Arrays.toString(mediaSources);
    }
}
