// Stand-in for ExoPlayer 2.7's DefaultLoadControl, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.Allocator;

public class DefaultLoadControl implements LoadControl {

    private final Allocator allocator = new Allocator();

    @Override
    public Allocator getAllocator() {
        return allocator;
    }
}
