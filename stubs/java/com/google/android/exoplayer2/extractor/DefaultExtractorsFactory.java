// Stand-in for ExoPlayer 2.7's DefaultExtractorsFactory, for this project's build; it decodes and plays nothing.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
}
