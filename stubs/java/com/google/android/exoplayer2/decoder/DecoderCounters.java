// Stand-in for ExoPlayer 2.7's DecoderCounters, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.decoder;

public class DecoderCounters {

    public int decoderInitCount;
    public int decoderReleaseCount;
    public int inputBufferCount;
    public int droppedBufferCount;
    public int maxConsecutiveDroppedBufferCount;
    public int renderedOutputBufferCount;
    public int skippedOutputBufferCount;
}
