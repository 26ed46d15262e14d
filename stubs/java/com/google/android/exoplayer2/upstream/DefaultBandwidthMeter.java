// Stand-in for ExoPlayer 2.7's DefaultBandwidthMeter, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter implements BandwidthMeter, TransferListener<Object> {
}
