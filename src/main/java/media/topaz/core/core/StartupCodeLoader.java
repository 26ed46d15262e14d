/*
 * Gets the player HTML into the web view at startup. It shows a local loader page, fetches fresh
 * HTML off the main thread, and otherwise falls back to the copy cached under core/playerHtml. If
 * neither is available, it asks the loader page to request internet. Later calls from the page can
 * update the cache or reload from it.
 */
package media.topaz.core.core;

import android.os.AsyncTask;

class StartupCodeLoader {

	private static final String PLAYER_CODE_KEY = "core/playerHtml";

	private WebAppFeatures webAppFeatures;
	private UiController ui;

	StartupCodeLoader(WebAppFeatures webAppFeatures, UiController ui) {
		this.webAppFeatures = webAppFeatures;
		this.ui = ui;
	}

	void run() {

		showLoading();

		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				return webAppFeatures.getServerApi().getPlayerHtml();
			}

			@Override
			protected void onPostExecute(String playerHtml) {
				dispatchNewCode(playerHtml);
			}

		}.execute();
	}

	private void showLoading() {
		ui.webViewLoadAsset("loaderScreens.html");
	}

	private void dispatchNewCode(String playerHtml) {
		if (playerHtml != null) {
			// A successful fetch refreshes the cache before the HTML is displayed.
			webAppFeatures.dbSet(PLAYER_CODE_KEY, playerHtml);
			ui.webViewLoadSaved(playerHtml);
			return;
		}

		String savedPlayerHtml = webAppFeatures.dbGet(PLAYER_CODE_KEY, null);
		if (savedPlayerHtml != null) {
			ui.webViewLoadSaved(savedPlayerHtml);
			return;
		}

		ui.webViewEvaluateJavaScript("app.loaderScreens.askForInternet()");
	}

	void freshPlayerHtml(String playerHtml) {
		webAppFeatures.dbSet(PLAYER_CODE_KEY, playerHtml);
	}

	void reloadPlayerToNewerVersion() {
		String playerHtml = webAppFeatures.dbGet(PLAYER_CODE_KEY, null);
		if (playerHtml == null) {
			return;
		}
		ui.webViewLoadSaved(playerHtml);
	}

}
