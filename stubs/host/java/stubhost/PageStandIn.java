/*
 * Host stand-in, not part of the app: starts the app under Robolectric as Android would
 * (PlayerApplication, then MainActivity through its whole start, the main looper running) and stands
 * in for the web player page, whose JavaScript Robolectric's WebView doesn't run.
 *
 * It reads lines from standard input. A line is either a page call on the WebView's "Android"
 * object, a method name and its arguments ("dbSet a 1", quotes for spaces, "" for an empty string;
 * the last argument takes the rest of the line), or a host event:
 *   pause | resume | restart          the activity paused, resumed, or destroyed and launched again
 *   request <url>                     a WebView request, through the app's WebViewClient
 *   mount <path> | unmount <path>     a media volume mounted or removed (its folder moved aside)
 *   screen                            what the screen shows
 *   wait <seconds>                    the looper runs that long
 *   quit
 * It prints what each call returns, each page the WebView loads and each JavaScript sent to the page.
 */
package stubhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import media.topaz.player.MainActivity;
import media.topaz.player.R;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageWebViewShadow.class)
public class PageStandIn {

    private static final String END = "\u0000end";
    private static final long TICK_MS = 50;

    private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
    private ActivityController<MainActivity> controller;

    public static void main(String[] args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        if (System.getProperty("robolectric.logging") == null) {
            System.setProperty("robolectric.logging", new File("target/device.log").getAbsolutePath());
        }
        Result result = JUnitCore.runClasses(PageStandIn.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        readStandardInput();
        PageWebViewShadow.print = true;
        System.out.println("[host] application " + RuntimeEnvironment.getApplication().getClass().getName());
        DownloadServiceHost.install(RuntimeEnvironment.getApplication());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("[host] started " + controller.get().getClass().getName() + "; type page calls or host events");
        while (true) {
            String line = input.poll(TICK_MS, TimeUnit.MILLISECONDS);
            if (line == null) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
                continue;
            }
            if (line.equals(END) || line.trim().equals("quit")) {
                break;
            }
            if (!line.trim().isEmpty()) {
                System.out.println("> " + line);
                try {
                    handle(line.trim());
                } catch (Throwable e) {
                    System.out.println("! " + (e.getCause() != null ? e.getCause() : e));
                }
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        System.out.println("[host] end");
    }

    private void readStandardInput() {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    input.add(line);
                }
            } catch (Exception ignored) {
            }
            input.add(END);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
    }

    private void handle(String line) throws Exception {
        String[] word = line.split("\\s+", 2);
        String rest = word.length > 1 ? word[1] : "";
        Activity activity = controller.get();
        switch (word[0]) {
            case "pause":
                controller.pause();
                return;
            case "resume":
                controller.resume();
                return;
            case "restart":
                controller.pause().stop().destroy();
                controller = Robolectric.buildActivity(MainActivity.class).setup();
                return;
            case "request":
                WebView webView = activity.findViewById(R.id.webview);
                WebResourceResponse response = shadowOf(webView).getWebViewClient().shouldInterceptRequest(webView, rest);
                if (response == null) {
                    System.out.println("= not answered by the app (normal network load)");
                } else {
                    try (InputStream data = response.getData()) {
                        byte[] bytes = data.readAllBytes();
                        System.out.println("= answered by the app: " + response.getMimeType() + ", " + bytes.length + " bytes");
                    }
                }
                return;
            case "mount":
            case "unmount":
                // A removed volume's folder moves aside, as its files are gone, and comes back on mount.
                File volume = new File(rest);
                File removed = new File(rest + ".removed");
                if (word[0].equals("mount")) {
                    removed.renameTo(volume);
                    File appFiles = new File(volume, "Android/data/media.topaz.player/files");
                    appFiles.mkdirs();
                    DownloadServiceHost.registerFreeSpace(appFiles);
                } else {
                    volume.renameTo(removed);
                }
                String action = word[0].equals("mount") ? Intent.ACTION_MEDIA_MOUNTED : Intent.ACTION_MEDIA_REMOVED;
                activity.sendBroadcast(new Intent(action, Uri.fromFile(volume)));
                return;
            case "screen":
                printScreen(activity);
                return;
            case "wait":
                long end = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(TICK_MS);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
                }
                return;
            default:
                callPage(activity, word[0], rest);
        }
    }

    /** Calls a method of the "Android" object as the page's JavaScript would. */
    private void callPage(Activity activity, String name, String arguments) throws Exception {
        Object android = shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Android");
        for (Method method : android.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(JavascriptInterface.class)) {
                Class<?>[] types = method.getParameterTypes();
                List<String> words = split(arguments, types.length);
                if (words.size() != types.length) {
                    System.out.println("! " + name + " takes " + types.length + " arguments");
                    return;
                }
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    String w = words.get(i);
                    values[i] = types[i] == int.class ? Integer.parseInt(w) : types[i] == boolean.class ? Boolean.parseBoolean(w) : w;
                }
                Object result = method.invoke(android, values);
                System.out.println("= " + (method.getReturnType() == void.class ? "(no value)" : result));
                return;
            }
        }
        System.out.println("! no page call or host event named " + name);
    }

    /** Splits into at most count words, quotes keeping spaces; the last word takes the rest of the line. */
    private static List<String> split(String text, int count) {
        List<String> words = new ArrayList<>();
        String rest = text.trim();
        while (!rest.isEmpty() && words.size() < count) {
            if (words.size() == count - 1) {
                boolean quoted = rest.length() > 1 && rest.startsWith("\"") && rest.endsWith("\"");
                words.add(quoted ? rest.substring(1, rest.length() - 1) : rest);
                break;
            }
            int end = rest.startsWith("\"") ? rest.indexOf('"', 1) : rest.indexOf(' ');
            if (end < 0) {
                end = rest.length();
            }
            words.add(rest.startsWith("\"") ? rest.substring(1, end) : rest.substring(0, end));
            rest = rest.substring(Math.min(rest.length(), end + (rest.startsWith("\"") ? 1 : 0))).trim();
        }
        return words;
    }

    private static void printScreen(Activity activity) {
        View layer = activity.findViewById(R.id.videoPlayerLayout);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) layer.getLayoutParams();
        System.out.println("video layer: " + (layer.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                + " at left " + params.leftMargin + ", top " + params.topMargin
                + ", width " + params.width + ", height " + params.height);
        SimpleExoPlayer player = ((SimpleExoPlayerView) activity.findViewById(R.id.simpleExoPlayerView)).getPlayer();
        System.out.println("player: " + (player == null ? "none"
                : "state " + player.getPlaybackState() + ", playWhenReady " + player.getPlayWhenReady() + ", source " + player.getMediaSource()));
        TextView telemetry = activity.findViewById(R.id.telemetryText);
        System.out.println("telemetry text: " + (telemetry.getVisibility() == View.VISIBLE ? "shown\n" + telemetry.getText() : "hidden"));
        int orientation = activity.getRequestedOrientation();
        System.out.println("requested orientation: " + (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait"
                : orientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT ? "reverse portrait"
                : orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? "landscape" : "unspecified (" + orientation + ")"));
    }
}
