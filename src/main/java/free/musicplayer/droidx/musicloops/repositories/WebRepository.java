package free.musicplayer.droidx.musicloops.repositories;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the music web service (Last.fm's API 2.0) with plain HTTP GET requests. Its base URL and
 * API key are settings, read once in the constructor from the Java system properties
 * "musicloops.web.url" (default "http://ws.audioscrobbler.com/2.0/") and "musicloops.web.key"
 * (default empty), so the start command and the tests can point it at a local stand-in.
 */
public class WebRepository {

    public static final String URL_PROPERTY = "musicloops.web.url";
    public static final String KEY_PROPERTY = "musicloops.web.key";

    private final String baseUrl;
    private final String apiKey;

    public WebRepository() {
        baseUrl = System.getProperty(URL_PROPERTY, "http://ws.audioscrobbler.com/2.0/");
        apiKey = System.getProperty(KEY_PROPERTY, "");
    }

    /**
     * Requests <base>?method=method&param=value&api_key=key&format=json and returns the reply's
     * body, or "" when the request fails (callers then fail to parse it and show their fallback).
     * The value is sent as the callers build it, so it may carry further parameters such as
     * "&track=..."; only characters a URL cannot hold are percent-encoded.
     */
    public String get(String method, String value, String param) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(baseUrl + "?method=" + method + "&" + param + "=" + encode(value)
                    + "&api_key=" + apiKey + "&format=json");
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } catch (IOException e) {
            return "";
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Percent-encodes spaces, '+' (a space in a query), characters outside printable ASCII and
     * the few that would end or break a URL. '&' and '=' are kept, as callers use them to add
     * parameters.
     */
    private static String encode(String text) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (byte b : text.getBytes("UTF-8")) {
            int c = b & 0xff;
            if (c > 0x20 && c < 0x7f && "\"<>#%{}|\\^`[]+".indexOf(c) < 0) {
                sb.append((char) c);
            } else {
                sb.append(String.format("%%%02X", c));
            }
        }
        return sb.toString();
    }
}
