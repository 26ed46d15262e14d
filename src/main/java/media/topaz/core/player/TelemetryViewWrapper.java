/*
 * Refreshes a TextView with the VideoLayer's telemetry report once a second. The constructor shows
 * the view and posts the first update. Each run sets the text and then posts the next one, forming
 * a chain. release() hides the view and clears the references, so the next pending run finds no
 * view and ends the chain.
 */
package media.topaz.core.player;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

/**
 * Periodically collect telemetry from the VideoLayer and sets to the TextView
 */
public class TelemetryViewWrapper {
    /**
     * Created without a Looper argument, so updates run on the looper of the constructing thread,
     * which must have one.
     */
    private Handler      handler = new Handler();
    private Context      context;
    private TextView     textView;
    private VideoLayer   videoLayer;

    private final Runnable updateProgressAction = new Runnable() {
        @Override
        public void run() {
            if (textView != null) {
                textView.setText(videoLayer.getTelemetry());
                runProgressAction();
            }
        }
    };

    public TelemetryViewWrapper(Context context, TextView textView, VideoLayer videoLayer) {
        this.context = context;
        this.textView = textView;
        this.videoLayer = videoLayer;
        this.textView.setVisibility(View.VISIBLE);
        runProgressAction();
    }

    public void release() {
        this.textView.setVisibility(View.GONE);
        this.context = null;
        this.textView = null;
        this.videoLayer = null;
    }

    private void runProgressAction() {
        handler.postDelayed(updateProgressAction, 1000);
    }

}
