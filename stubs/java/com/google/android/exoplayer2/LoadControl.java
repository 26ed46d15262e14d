// Stand-in for ExoPlayer 2.7's LoadControl, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.upstream.Allocator;

public interface LoadControl {

    Allocator getAllocator();
}
