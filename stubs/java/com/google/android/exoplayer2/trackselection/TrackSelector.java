// Stand-in for ExoPlayer 2.7's TrackSelector, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
