/*
 * Supplies the server API base URL that WebAppInterface hands to ServerApiThreadSafe.
 */
package media.topaz.core.core;

public interface Config {
    String getApiBaseUrl();
}
