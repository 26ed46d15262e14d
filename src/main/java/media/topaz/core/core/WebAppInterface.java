/*
 * Bridges the player page's JavaScript to the device. Methods marked @JavascriptInterface are
 * callable from the page. They delegate to UiController, MediaPackageThreadSafe or
 * SharedPreferences and return structured results as Gson-built JSON strings. Construction loads
 * or creates a persistent device id before building the server API client, which sends that id
 * with each request. Events reach the page through triggerApiEvent, which does nothing until
 * setEventHandler registers a function name. StartupCodeLoader exists only after
 * smartLoadPlayerHtml, so the cache methods do nothing before then.
 */
package media.topaz.core.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.UUID;

import media.topaz.core.data.CodecDescription;
import media.topaz.core.data.Orientation;
import media.topaz.core.data.PlayerCapabilities;
import media.topaz.core.data.SystemInfo;
import media.topaz.core.data.VideoSource;
import media.topaz.core.data.VideoSourceType;
import media.topaz.core.media.MediaPackageThreadSafe;

public class WebAppInterface implements WebAppFeatures {

	private static final String TAG = "WebAppInterface";
	private static final String DEVICE_ID_DB_KEY = "core/deviceId";

	private Context context;
	private UiController ui;
	private SharedPreferences sharedPreferences;

	/**
	 * Static, so the codec scan runs once and its result is shared by every instance in the
	 * process.
	 */
	private static PlayerCapabilities playerCapabilities;

	private String deviceId;
	/**
	 * Name of the page function that receives events; it stays null until setEventHandler is
	 * called.
	 */
	private String eventFunction;
	private ServerApiThreadSafe serverApi;
    private MediaPackageThreadSafe mediaPackage;
	private StartupCodeLoader startupCodeLoader = null;

	public WebAppInterface(Context appContext, UiController ui, Config config) {
		this.context = appContext;
		// Every dbGet and dbSet, including the device id, goes through this one preferences file.
		this.sharedPreferences = context.getSharedPreferences("prefs", Context.MODE_MULTI_PROCESS);
		this.ui = ui;

		// This must precede the server API construction, which receives deviceId as a constructor
		// argument. It also relies on sharedPreferences being assigned above.
		this.requireDeviceId();
		this.serverApi = new ServerApiThreadSafe(config.getApiBaseUrl(), deviceId);
		this.mediaPackage = new MediaPackageThreadSafe(context, this);
	}

	private void requireDeviceId() {
		Gson gson = new Gson();
		// The id is stored JSON-encoded, that is with surrounding quotes, and is decoded with Gson
		// on later launches.
		String deviceIdJson = this.dbGet(DEVICE_ID_DB_KEY, null);
		if (deviceIdJson == null) {
			// A UUID without hyphens has 32 hex characters, and substring(12) keeps the last 20 of
			// them. The two halves together give a 40-character id.
			this.deviceId = UUID.randomUUID().toString().replace("-", "").substring(12) +
                            UUID.randomUUID().toString().replace("-", "").substring(12);
			this.dbSet(DEVICE_ID_DB_KEY, gson.toJson(deviceId));
		} else {
			this.deviceId = gson.fromJson(deviceIdJson, String.class);
		}
	}

	public void smartLoadPlayerHtml() {
		// Each call replaces the loader, so the cache callbacks below act on the most recent one.
		startupCodeLoader = new StartupCodeLoader(this, ui);
		startupCodeLoader.run();
	}

	@Override
	@JavascriptInterface
	public void dbSet(String key, String value) {
		// apply writes to disk asynchronously, but a following dbGet in this process already sees
		// the new value.
		sharedPreferences.edit().putString(key, value).apply();
	}

	@Override
	@JavascriptInterface
	public String dbGet(String key, String defaultValue) {
		return sharedPreferences.getString(key, defaultValue);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void cacheFreshPlayerHtml(String playerHtml) {
		// Called from the code loader
		if (startupCodeLoader != null) {
			// Only stores the HTML. It is shown later by cacheReloadPlayerToNewerVersion or as the
			// offline fallback.
			startupCodeLoader.freshPlayerHtml(playerHtml);
		}
	}

	@JavascriptInterface
	public void cacheReloadPlayerToNewerVersion() {
		// Called from the code loader
		if (startupCodeLoader != null) {
			startupCodeLoader.reloadPlayerToNewerVersion();
		}
	}

	@JavascriptInterface
	public void layerShowVideoStream(String type, String url, int left, int top, int width, int height) {
		VideoSource videoSource = new VideoSource();
		// valueOf throws IllegalArgumentException unless the string exactly matches a
		// VideoSourceType constant name.
		videoSource.type = VideoSourceType.valueOf(type);
		videoSource.videoFilePath = url;
		ui.layerShowVideo(videoSource, left, top, width, height);
	}

	@JavascriptInterface
	public void layerShowVideo(String mediaFileId, int left, int top, int width, int height) {

		// Resolves the media file id to local video and audio paths. Unlike layerShowVideoStream,
		// this leaves the source type unset.
		MediaPackageThreadSafe.MediaFilePaths paths = mediaPackage.getMediaFilePaths(mediaFileId);

		VideoSource videoSource = new VideoSource();
		videoSource.videoFilePath = paths.videoPath;
		videoSource.audioFilePath = paths.audioPath;
		ui.layerShowVideo(videoSource, left, top, width, height);
	}

	@JavascriptInterface
	public void layerHideVideo() {
		ui.layerHideVideo();
	}

	private PlayerCapabilities getCapabilities() {
		if (playerCapabilities != null) {
			return playerCapabilities;
		}

		// Lists every codec the device reports, encoders included, and records each one's name and
		// supported MIME types.
		int codecCount = MediaCodecList.getCodecCount();
		CodecDescription[] codecs = new CodecDescription[codecCount];

		for (int i = 0; i < codecCount; i++) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			codecs[i] = new CodecDescription();
			codecs[i].name = codecInfo.getName();
			codecs[i].supportedTypes = codecInfo.getSupportedTypes();
		}

		playerCapabilities = new PlayerCapabilities();
		playerCapabilities.codecs = codecs;

		return playerCapabilities;
	}

	@JavascriptInterface
	public String systemGetInfo() {

		String versionName;
		try {
			// Flags 0 asks only for basic package info, which is enough for versionName. If the
			// lookup fails, the fixed text Not found is reported instead.
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			versionName = "Not found";
		}

		Gson gson = new Gson();
		return gson.toJson(new SystemInfo(
				ui.getShowDebugInformation(),
				versionName,
				"Android",
				Build.VERSION.RELEASE,
				Build.MODEL,
				ui.getDisplayViewportSize(),
				ui.getDisplayPhysicalResolution(),
				getCapabilities(),
				ui.getDisplayOrientation()));
	}

	@JavascriptInterface
	public String systemGetDebugInfo() {
		try {

			StringBuilder log = new StringBuilder();

			// Telemetry comes first, followed by a blank line and then the dumped log.
			log.append(ui.getPlayerTelemetry());
			log.append("\n\n");

			// logcat -d dumps the current buffer and exits, so the read loop ends at end of
			// stream.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {
				log.append(line);
				log.append("\n");
			}
			bufferedReader.close();
			process.destroy();

			return log.toString();

		} catch (IOException e) {
			// I/O errors come back as text in the returned string instead of being thrown to the
			// page.
			return "Exception caught on logs. " + e.getClass() + ": " + e.getMessage();
		}

	}

	@JavascriptInterface
	public void systemSetOrientation(String value) {
		// An unknown orientation name makes valueOf throw IllegalArgumentException.
		ui.setScreenOrientation(Orientation.valueOf(value));
	}

	@JavascriptInterface
	public void systemSetShowDebugInformation(boolean value) {
		ui.setShowDebugInformation(value);
	}

	@JavascriptInterface
	public String queueGetBanks() {
		Gson gson = new Gson();
        // Each queue getter serializes the media package's answer to a JSON string for the page.
        return gson.toJson(mediaPackage.queueGetBanks());
	}

	@JavascriptInterface
	public String queueGetList() {
		Gson gson = new Gson();
        return gson.toJson(mediaPackage.queueGetList());
	}

	@JavascriptInterface
	public String queueGetFile(String id) {
		Gson gson = new Gson();
        return gson.toJson(mediaPackage.queueGetFile(id));
	}

	@JavascriptInterface
	public void setEventHandler(final String functionName) {
		// Only the name is stored; triggerApiEvent later builds a call expression from it.
		this.eventFunction = functionName;
		Log.d(TAG, "setEventHandler " + functionName);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void queueAddFile(String id, final String sourceUrl, String sourceAudioUrl) {
        // Empty strings from the page mean absent and are turned into null before they reach the
        // media package.
        mediaPackage.queueAddFile(id,
                "".equals(sourceUrl) ? null : sourceUrl,
                "".equals(sourceAudioUrl) ? null : sourceAudioUrl);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void queueRemoveFile(String id) {
        mediaPackage.queueRemoveFile(id);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public void queueWipeDiskBanks() {
        mediaPackage.queueWipeDiskBanks();
	}

	@Override
	public void triggerApiEvent(String eventName, Object arg) {
		if (this.eventFunction == null) {
			return;
		}
		Gson gson = new Gson();
		// Handler onEvent with event queueStorageChanged and a null arg produces
		// onEvent("queueStorageChanged",null), because Gson writes null as the literal null.
		ui.webViewEvaluateJavaScript(this.eventFunction + "(" + gson.toJson(eventName) + "," + gson.toJson(arg) + ")");
	}

	@Override
	public InputStream openFileByUrl(String src) {
		return mediaPackage.openFileByUrl(src);
    }

	@Override
	public void onStorageChanged(boolean inserted, String removedStoragePath) {
		// The page is notified only when the media package reports that something actually
		// changed.
		boolean changed = mediaPackage.onStorageChanged(inserted, removedStoragePath);
		if (changed) {
			this.triggerApiEvent("queueStorageChanged", null);
		}
	}

	@Override
	public ServerApiThreadSafe getServerApi() {
		return serverApi;
	}

}
