/*
 * Sends POST requests with JSON bodies to the server API and parses the JSON replies. Each call
 * opens a new HttpURLConnection to baseUrl joined with a relative path and adds deviceId to the
 * body. Any status other than 200 raises ServerErrorException. The instance holds only two final
 * strings, so calls share no mutable state.
 */
package media.topaz.core.core;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import media.topaz.core.data.GetMediaFileUrlsResponse;

public class ServerApiThreadSafe {

    private final String baseUrl;
    private final String deviceId;

    public ServerApiThreadSafe(String baseUrl, String deviceId) {
        this.baseUrl = baseUrl;
        this.deviceId = deviceId;
    }

    /**
     * Sends {fileId} and reads url, which the reply must contain because Gson's get returns null
     * for a missing key and getAsString then throws. audioUrl is optional and becomes null when
     * the reply lacks it.
     */
    public GetMediaFileUrlsResponse getMediaFileUrls(String fileId) throws IOException {
        Map<String, String> postParams = new HashMap<>();
        postParams.put("fileId", fileId);

        JsonObject root = request("get-media-file-urls", postParams);
        GetMediaFileUrlsResponse result = new GetMediaFileUrlsResponse();
        result.url = root.get("url").getAsString();
        result.audioUrl = root.has("audioUrl") ? root.get("audioUrl").getAsString() : null;
        return result;
    }

    /**
     * Network and server failures are swallowed and turned into null, which StartupCodeLoader
     * treats as the signal to fall back to cached HTML.
     */
    public String getPlayerHtml() {
        JsonObject root;
        try {
            root = request("get-player");
        } catch (IOException e) {
            return null;
        }
        return root.get("html").getAsString();
    }

    private JsonObject request(String relativeUrl) throws IOException {
        return request(relativeUrl, null);
    }

    private JsonObject request(String relativeUrl, Map<String, String> postParams) throws IOException {

        // A baseUrl of X and relativeUrl get-player give X/get-player, so a baseUrl ending in a
        // slash would produce a double slash.
        URL url = new URL(baseUrl + "/" + relativeUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        JsonObject jsonParams;
        Gson gson = new Gson();
        // With no params the body is just {"deviceId": ...}. deviceId is added after conversion,
        // so a caller param named deviceId is overwritten.
        if (postParams != null) {
            jsonParams = gson.toJsonTree(postParams).getAsJsonObject();
        } else {
            jsonParams = new JsonObject();
        }

        jsonParams.addProperty("deviceId", deviceId);

        // Url Connection Settings
        conn.setRequestMethod("POST");
        conn.setDoInput(true);
        conn.setDoOutput(true);

        // Send
        OutputStream os = conn.getOutputStream();
        // The body is written as UTF-8 JSON. Getting the output stream already opens the
        // connection, so the connect() call below adds nothing.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(gson.toJson(jsonParams));
        writer.flush();
        writer.close();
        os.close();

        // Receive
        conn.connect();
        try {
            // Only status 200 passes; even other 2xx codes fail. The finally block disconnects on
            // both the success and the error path.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new ServerErrorException();
            }
            JsonParser jsonParser = new JsonParser();
            // Reads the body with the platform default charset. A reply that is not a JSON object
            // makes getAsJsonObject throw IllegalStateException.
            return jsonParser.parse(new InputStreamReader((InputStream) conn.getContent())).getAsJsonObject();
        } finally {
            conn.disconnect();
        }
    }

}
