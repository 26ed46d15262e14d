// Stand-in for ExoPlayer 2.7's Allocator, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.upstream;

public class Allocator {

    /** Always 0, since nothing buffers. */
    public int getTotalBytesAllocated() {
        return 0;
    }
}
