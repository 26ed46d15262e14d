// Stand-in for ExoPlayer 2.7's TrackGroupArray, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.source;

public class TrackGroupArray {
}
