// Stand-in for Last.fm's web service (API 2.0), which the app reaches through
// repositories.WebRepository. It is not the real service: it answers artist.getinfo,
// track.getInfo and album.getInfo from the small catalogue in stubs/web/catalogue.json and
// serves the placeholder images in stubs/web/images.
package free.musicplayer.droidx.musicloops.device;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Last.fm's API 2.0: an HTTP server on 127.0.0.1 that answers from
 * stubs/web/catalogue.json in the JSON shapes the app reads, and serves the images the replies
 * point to at /images/&lt;file&gt;.png.
 */
public final class WebStandIn {

    /**
     * Holds the base URL once the server runs, so that a copy of this class loaded by another
     * class loader (each Robolectric sandbox has its own) finds the running server.
     */
    private static final String RUNNING_PROPERTY = "musicloops.webstandin.url";

    private static final String[] IMAGE_SIZES = {"small", "medium", "large", "extralarge", "mega"};

    private static String baseUrl;

    private final JSONObject catalogue;
    private final File imageDir;
    private final String imageUrl;

    private WebStandIn(File webDir, String imageUrl) throws IOException, JSONException {
        catalogue = new JSONObject(new String(Files.readAllBytes(new File(webDir, "catalogue.json").toPath()),
                StandardCharsets.UTF_8));
        imageDir = new File(webDir, "images");
        this.imageUrl = imageUrl;
    }

    /**
     * Starts the server once per JVM, on a free port, and returns its base URL
     * "http://127.0.0.1:&lt;port&gt;/2.0/". Later calls return the same URL.
     */
    public static synchronized String start() {
        if (baseUrl == null) {
            baseUrl = System.getProperty(RUNNING_PROPERTY);
        }
        if (baseUrl == null) {
            try {
                File webDir = new File(System.getProperty("stubs.dir", "stubs"), "web");
                HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                String root = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
                WebStandIn standIn = new WebStandIn(webDir, root + "images/");
                server.createContext("/2.0/", standIn::answerApi);
                server.createContext("/images/", standIn::answerImage);
                startDaemon(server);
                baseUrl = root + "2.0/";
                System.setProperty(RUNNING_PROPERTY, baseUrl);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (JSONException e) {
                throw new IllegalStateException("Bad catalogue.json", e);
            }
        }
        return baseUrl;
    }

    /**
     * The server's own thread takes its daemon flag from the thread that starts it, so it is
     * started from a daemon thread: it then never keeps the JVM alive.
     */
    private static void startDaemon(HttpServer server) {
        Thread starter = new Thread(server::start, "WebStandIn");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void answerApi(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8").trim());
                }
            }
        }
        String reply;
        try {
            reply = reply(params).toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        send(exchange, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    private void answerImage(HttpExchange exchange) throws IOException {
        File file = new File(imageDir, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private JSONObject reply(Map<String, String> params) throws JSONException {
        String method = String.valueOf(params.get("method")).toLowerCase();
        String artist = params.get("artist");
        if (method.equals("artist.getinfo")) {
            JSONObject found = find("artists", params.get("artist"), artist);
            if (found == null) {
                return error(6, "Artist not found");
            }
            JSONObject bio = new JSONObject()
                    .put("summary", found.getString("summary"))
                    .put("content", found.getString("content"));
            return new JSONObject().put("artist", new JSONObject()
                    .put("name", found.getString("name"))
                    .put("image", images(found.getString("image")))
                    .put("bio", bio));
        }
        if (method.equals("track.getinfo")) {
            JSONObject found = find("tracks", params.get("track"), artist);
            if (found == null) {
                return error(6, "Track not found");
            }
            JSONObject album = find("albums", found.getString("album"), found.getString("artist"));
            return new JSONObject().put("track", new JSONObject()
                    .put("name", found.getString("name"))
                    .put("artist", new JSONObject().put("name", found.getString("artist")))
                    .put("album", new JSONObject()
                            .put("artist", album.getString("artist"))
                            .put("title", album.getString("name"))
                            .put("image", images(album.getString("image")))));
        }
        if (method.equals("album.getinfo")) {
            JSONObject found = find("albums", params.get("album"), artist);
            if (found == null) {
                return error(6, "Album not found");
            }
            return new JSONObject()
                    .put("album", new JSONObject()
                            .put("title", found.getString("name"))
                            .put("artist", found.getString("artist"))
                            .put("image", images(found.getString("image"))));
        }
        return error(3, "Invalid Method - No method with that name in this package");
    }

    /**
     * Finds the catalogue entry in the given list whose name and artist match, ignoring case. The
     * artist matches the entry's artist or one of the names it joins with " &amp; ": the app sends
     * '&amp;' unencoded, so "A &amp; B" arrives as "A".
     */
    private JSONObject find(String list, String name, String artist) throws JSONException {
        if (name == null || artist == null) {
            return null;
        }
        JSONArray entries = catalogue.getJSONArray(list);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            String credit = entry.has("artist") ? entry.getString("artist") : entry.getString("name");
            if (entry.getString("name").equalsIgnoreCase(name) && credits(credit, artist)) {
                return entry;
            }
        }
        return null;
    }

    private static boolean credits(String credit, String artist) {
        if (credit.equalsIgnoreCase(artist)) {
            return true;
        }
        for (String part : credit.split("&")) {
            if (part.trim().equalsIgnoreCase(artist)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The image array in Last.fm's shape: one entry per size, smallest first, all pointing at the
     * same placeholder here.
     */
    private JSONArray images(String file) throws JSONException {
        JSONArray array = new JSONArray();
        for (String size : IMAGE_SIZES) {
            array.put(new JSONObject().put("#text", imageUrl + file).put("size", size));
        }
        return array;
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("error", code).put("message", message);
    }
}
