// Stand-in for ExoPlayer 2.7's Format, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2;

public class Format {

    public String id;
    public String codecs;
    public String sampleMimeType;
}
