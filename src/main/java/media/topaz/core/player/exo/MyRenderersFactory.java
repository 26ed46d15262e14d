package media.topaz.core.player.exo;

import android.content.Context;

import com.google.android.exoplayer2.RenderersFactory;

/**
 * The renderers factory that VideoLayer gives the player.
 */
public class MyRenderersFactory implements RenderersFactory {

    public MyRenderersFactory(Context context) {
    }
}
