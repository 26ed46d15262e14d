/*
 * The WebAppInterface operations that other objects such as StartupCodeLoader call: key-value
 * storage, the server API, events to the page, file opening and storage changes.
 */
package media.topaz.core.core;

import java.io.InputStream;

public interface WebAppFeatures {

	void smartLoadPlayerHtml();

	String dbGet(String key, String defaultValue);

	void dbSet(String key, String value);

	void triggerApiEvent(String eventName, Object arg);

	InputStream openFileByUrl(String url);

	void onStorageChanged(boolean inserted, String removedStoragePath);

	ServerApiThreadSafe getServerApi();
}
