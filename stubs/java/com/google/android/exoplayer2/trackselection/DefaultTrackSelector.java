// Stand-in for ExoPlayer 2.7's DefaultTrackSelector, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {

    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
