package media.topaz.player.utils;

import android.app.Activity;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;
import android.view.Surface;

import media.topaz.core.data.Orientation;

public class DisplayStats {

    /**
     * The resolution of the display's physical mode, e.g. "1920x1080". Before API 23 the real size
     * of the display stands for it.
     */
    public static String getDisplayPhysicalResolution(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display.Mode mode = display.getMode();
            return mode.getPhysicalWidth() + "x" + mode.getPhysicalHeight();
        }
        Point size = new Point();
        display.getRealSize(size);
        return size.x + "x" + size.y;
    }

    /**
     * A display wider than high is horizontal. Otherwise rotations 0 and 90 give vertical, and 180
     * and 270 give reverseVertical.
     */
    public static Orientation getDisplayOrientation(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getRealSize(size);
        if (size.x >= size.y) {
            return Orientation.horizontal;
        }
        int rotation = display.getRotation();
        return rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90 ? Orientation.vertical : Orientation.reverseVertical;
    }
}
