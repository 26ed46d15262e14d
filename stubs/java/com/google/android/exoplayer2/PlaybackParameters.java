// Stand-in for ExoPlayer 2.7's PlaybackParameters, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2;

public class PlaybackParameters {
}
