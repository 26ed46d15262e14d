// Stand-in for ExoPlayer 2.7's BandwidthMeter, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
