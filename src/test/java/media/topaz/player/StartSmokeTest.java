package media.topaz.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartSmokeTest {
    @Test
    public void starts() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof PlayerApplication);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView w = a.findViewById(R.id.webview);
        System.out.println("LAST " + shadowOf(w).getLastLoadedUrl());
        Thread.sleep(2000);
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("LAST " + shadowOf(w).getLastLoadedUrl() + " " + shadowOf(w).getLastLoadDataWithBaseURL());
        assertNotNull(shadowOf(w).getJavascriptInterface("Android"));
    }
}
