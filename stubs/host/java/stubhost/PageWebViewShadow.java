/*
 * Host stand-in, not part of the app: Robolectric's WebView keeps only its last load and runs no
 * JavaScript. This shadow also hands every load (pages and the JavaScript the app sends to the page)
 * to the page stand-in or a test, in order.
 */
package stubhost;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

@Implements(WebView.class)
public class PageWebViewShadow extends ShadowWebView {

    /** Every load since the last clear: "url <url>", "javascript <code>" or "data <base URL> <html>". */
    public static final List<String> loads = new ArrayList<>();
    /** Set by the page stand-in to print each load as it comes. */
    public static boolean print = false;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        record(url.startsWith("javascript:") ? "javascript " + url.substring("javascript:".length()) : "url " + url);
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        record("data " + baseUrl + " " + data);
    }

    private static void record(String load) {
        synchronized (loads) {
            loads.add(load);
        }
        if (print) {
            System.out.println("[webview] " + load.replace("\n", "\\n"));
        }
    }
}
