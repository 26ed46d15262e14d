/*
 * Puts an activity into full-screen, title-less, keep-screen-on mode and hides the system bars,
 * using the UI visibility flags that the running Android version supports.
 */
package media.topaz.core.core;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@SuppressWarnings("FieldCanBeLocal")
public class FullScreenMode {

	@SuppressWarnings("unused")
	private static final String TAG = "FullScreenMode";

	/**
	 * This must run before the activity sets its content view, because Android rejects
	 * requestWindowFeature after that.
	 */
	public static void enable(Activity activity) {
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = activity.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Starts from the current flags so that bits already set are kept, then ORs in each flag
		// only on API levels that define it.
		int uiOptions = window.getDecorView().getSystemUiVisibility();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		window.getDecorView().setSystemUiVisibility(uiOptions);
	}

}
