/*
 * Abstracts the host screen: orientation, the debug overlay, display metrics, a video layer placed
 * by left, top, width and height, and a web view that loads assets, saved player HTML or
 * JavaScript.
 */
package media.topaz.core.core;

import media.topaz.core.data.Orientation;
import media.topaz.core.data.VideoSource;

public interface UiController {

	void setScreenOrientation(Orientation orientation);

	void setShowDebugInformation(boolean show);

	boolean getShowDebugInformation();

	String getDisplayViewportSize();

	String getDisplayPhysicalResolution();

	Orientation getDisplayOrientation();

	String getPlayerTelemetry();

	void layerHideVideo();

	void layerShowVideo(VideoSource videoSource, int left, int top, int width, int height);

	void webViewEvaluateJavaScript(String jsCode);

	void webViewLoadAsset(String assetName);

	void webViewLoadSaved(String playerHtml);
}
