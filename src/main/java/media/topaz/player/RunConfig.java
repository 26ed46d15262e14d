/*
 * Holds the API base URL and the debug flag that the player runs with. getCurrent builds a fresh
 * instance from PRODUCTION_URL with debugging off, so production mode and offline mode are both on
 * unless an instance is built with another URL. The player page address is always the base URL
 * plus "/get-player-static".
 */
package media.topaz.player;

import media.topaz.core.core.Config;

class RunConfig implements Config {
    // The system property points the app at another API server, such as the stub server on this machine.
    private static final String PRODUCTION_URL = System.getProperty("player.apiBaseUrl", "https://api.videoplayer.example/v1");

    private String apiBaseUrl;
    public boolean showDebugInformation;

    public RunConfig(String apiBaseUrl, boolean showDebugInformation) {
        this.apiBaseUrl = apiBaseUrl;
        this.showDebugInformation = showDebugInformation;
    }

    public static RunConfig getCurrent() {
        return new RunConfig(PRODUCTION_URL, false);
    }

    @Override
    public String getApiBaseUrl() {
        return apiBaseUrl;
    }

    public String getPlayerUrl() {
        return apiBaseUrl + "/get-player-static";
    }

    public boolean isInProductionMode() {
        return PRODUCTION_URL.equals(apiBaseUrl);
    }

    public boolean isOfflineModeEnabled() {
        return isInProductionMode();
    }
}
