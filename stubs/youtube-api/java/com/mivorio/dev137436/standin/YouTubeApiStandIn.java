// Stand-in for the YouTube Data API, which cannot be reached here: serves the feed calls of the YouTube screen on 127.0.0.1.
package com.mivorio.dev137436.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

/**
 * A stand-in for the parts of the YouTube Data API v3 that the app's FeedLoader calls, on
 * http://127.0.0.1:47615, built from the channel and videos in videos.tsv:
 * <ul>
 * <li>GET /youtube/v3/channels?part=…&amp;id=…: the channel, with its uploads
 * playlist in contentDetails.relatedPlaylists;</li>
 * <li>GET /youtube/v3/playlistItems?part=snippet[,contentDetails]&amp;playlistId=…: the uploads,
 * newest first;</li>
 * <li>GET /youtube/v3/search?part=snippet[&amp;channelId=…][&amp;q=…]: the videos whose title or
 * description has every word of q, newest first.</li>
 * </ul>
 * Lists come in pages of maxResults (5 unless given, 0 to 50) with nextPageToken,
 * and a request without a key, with a bad parameter or an unknown playlist gets the API's error
 * body. The thumbnails are plain placeholder PNGs, a colour for each video with a play sign, at
 * /vi/ID/default.png (120x90), mqdefault.png (320x180) and hqdefault.png (480x360).
 * <p>
 * Controls for tests: /standin/ping answers "youtube-api-stand-in"; /standin/fail?count=N makes the
 * next N API requests fail with a 503 backendError; /standin/requests?path=P counts the API
 * requests made to P so far.
 * <p>
 * Run it alone with {@code java stubs/youtube-api/java/com/mivorio/dev137436/standin/YouTubeApiStandIn.java [port]}
 * from the project's folder; the start and the tests call {@link #ensureRunning()}.
 */
public final class YouTubeApiStandIn {
    public static final int PORT = 47615;
    static final String PING_ANSWER = "youtube-api-stand-in";
    /** The data file; the system property youtube.standin.data names another. */
    static final String DATA_FILE = "stubs/youtube-api/videos.tsv";

    private static HttpServer running;

    private final String channelId;
    private final String uploadsId;
    private final String channelTitle;
    private final String channelDescription;
    private final List<String[]> videos = new ArrayList<String[]>();
    private final AtomicInteger failuresToServe = new AtomicInteger();
    private final Map<String, AtomicInteger> requestCounts = new ConcurrentHashMap<String, AtomicInteger>();

    private YouTubeApiStandIn(Path data) throws IOException {
        String[] channel = null;
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\t");
            if (line.startsWith("channel\t") && (fields.length == 5)) {
                channel = fields;
            } else if (line.startsWith("video\t") && (fields.length == 5)) {
                videos.add(fields);
            }
        }
        if (channel == null) {
            throw new IOException(data + " names no channel");
        }
        channelId = channel[1];
        uploadsId = channel[2];
        channelTitle = channel[3];
        channelDescription = channel[4];
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        start(port);
        System.out.println("YouTube API stand-in on http://127.0.0.1:" + port + "/youtube/v3/ (Ctrl-C stops it)");
    }

    /**
     * Starts the stand-in on {@link #PORT} unless it runs already, here or in another process.
     *
     * @throws IOException when the port is taken by something else
     */
    public static synchronized void ensureRunning() throws IOException {
        if (running != null) {
            return;
        }
        try {
            running = start(PORT);
        } catch (BindException e) {
            if (!PING_ANSWER.equals(get("/standin/ping"))) {
                throw new IOException("Port " + PORT + " is taken by something other than the YouTube API stand-in", e);
            }
        }
    }

    /** Makes the next count API requests fail with a 503 backendError. */
    public static void failNextRequests(int count) throws IOException {
        get("/standin/fail?count=" + count);
    }

    /** How many API requests were made to the path ("/youtube/v3/playlistItems") so far. */
    public static int requestCount(String path) throws IOException {
        return Integer.parseInt(get("/standin/requests?path=" + path));
    }

    private static HttpServer start(int port) throws IOException {
        final YouTubeApiStandIn api = new YouTubeApiStandIn(Paths.get(System.getProperty("youtube.standin.data", DATA_FILE)));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "youtube-api-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (RuntimeException e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String get(String pathAndQuery) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + PORT + pathAndQuery).openConnection();
        connection.setConnectTimeout(2000);
        connection.setReadTimeout(5000);
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } finally {
            connection.disconnect();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");

        // The /standin control paths exist only here, and /vi/ thumbnails are drawn here as PNGs,
        // whereas the real service serves JPEG thumbnails from a separate image host.
        if (path.equals("/standin/ping")) {
            sendText(exchange, PING_ANSWER);
        } else if (path.equals("/standin/fail")) {
            failuresToServe.set(Integer.parseInt(query.getOrDefault("count", "1")));
            sendText(exchange, "ok");
        } else if (path.equals("/standin/requests")) {
            AtomicInteger count = requestCounts.get(query.getOrDefault("path", ""));
            sendText(exchange, String.valueOf(count == null ? 0 : count.get()));
        } else if (path.startsWith("/vi/")) {
            thumbnail(exchange, path);
        } else if (path.startsWith("/youtube/v3/")) {
            requestCounts.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            api(exchange, path.substring("/youtube/v3/".length()), query, base);
        } else {
            error(exchange, 404, "notFound", "Not Found");
        }
    }

    private void api(HttpExchange exchange, String method, Map<String, String> query, String base) throws IOException {
        if (failuresToServe.getAndUpdate(n -> Math.max(0, n - 1)) > 0) {
            error(exchange, 503, "backendError", "Backend Error");
            return;
        }
        // Any non-empty key passes, whereas the real API checks that the key is valid and also
        // accepts an OAuth token in its place.
        if (query.getOrDefault("key", "").isEmpty()) {
            error(exchange, 403, "forbidden", "The request is missing a valid API key.");
            return;
        }
        if (!query.containsKey("part")) {
            error(exchange, 400, "required", "No filter selected. Expected one of: part");
            return;
        }
        int maxResults;
        try {
            maxResults = Integer.parseInt(query.getOrDefault("maxResults", "5"));
        } catch (NumberFormatException e) {
            maxResults = -1;
        }
        if ((maxResults < 0) || (maxResults > 50)) {
            error(exchange, 400, "invalidParameter", "Invalid value for parameter maxResults.");
            return;
        }
        List<String> parts = List.of(query.get("part").split(","));

        switch (method) {
            case "channels":
                channels(exchange, query, parts);
                break;
            case "playlistItems":
                // Only the channel's own uploads playlist is known here, whereas the real API
                // lists any public playlist.
                if (!uploadsId.equals(query.get("playlistId"))) {
                    error(exchange, 404, "playlistNotFound",
                            "The playlist identified with the request's <code>playlistId</code> parameter cannot be found.");
                    return;
                }
                page(exchange, "youtube#playlistItemListResponse", videos, query, maxResults, base, parts, false);
                break;
            case "search":
                List<String[]> found = new ArrayList<String[]>();
                // Matching is plain word containment over title and description, in file order,
                // whereas the real API ranks by relevance by default and honours order, type and
                // other filters that are ignored here.
                String[] words = query.getOrDefault("q", "").toLowerCase(Locale.ROOT).split("\\s+");
                // Without channelId this still searches only the one channel, whereas the real API
                // searches all public videos.
                boolean ofChannel = !query.containsKey("channelId") || channelId.equals(query.get("channelId"));
                for (String[] video : videos) {
                    String text = (video[3] + " " + video[4]).toLowerCase(Locale.ROOT);
                    boolean matches = ofChannel;
                    for (String word : words) {
                        matches &= text.contains(word);
                    }
                    if (matches) {
                        found.add(video);
                    }
                }
                page(exchange, "youtube#searchListResponse", found, query, maxResults, base, parts, true);
                break;
            default:
                error(exchange, 404, "notFound", "Not Found");
        }
    }

    private void channels(HttpExchange exchange, Map<String, String> query, List<String> parts) throws IOException {
        List<Object> items = new ArrayList<Object>();
        // A missing id gives an empty list here, whereas the real API answers 400 when no filter
        // such as id is given.
        if (List.of(query.getOrDefault("id", "").split(",")).contains(channelId)) {
            Map<String, Object> channel = object("kind", "youtube#channel", "etag", etag(channelId), "id", channelId);
            if (parts.contains("snippet")) {
                // publishedAt comes from the last video in the file, whereas the real API gives
                // the channel's creation time.
                channel.put("snippet", object("title", channelTitle, "description", channelDescription, "publishedAt", videos.get(videos.size() - 1)[2]));
            }
            if (parts.contains("contentDetails")) {
                channel.put("contentDetails", object("relatedPlaylists", object("likes", "", "uploads", uploadsId)));
            }
            items.add(channel);
        }
        sendJson(exchange, object("kind", "youtube#channelListResponse", "etag", etag("channels" + items.size()),
                "pageInfo", object("totalResults", items.size(), "resultsPerPage", 5), "items", items));
    }

    private void page(HttpExchange exchange, String kind, List<String[]> all, Map<String, String> query, int maxResults, String base,
            List<String> parts, boolean search) throws IOException {
        int offset = 0;
        if (query.containsKey("pageToken")) {
            offset = decodePageToken(query.get("pageToken"));
            if ((offset < 0) || (offset > all.size())) {
                error(exchange, 400, "invalidPageToken", "The request specifies an invalid page token.");
                return;
            }
        }
        int end = Math.min(all.size(), offset + maxResults);
        List<Object> items = new ArrayList<Object>();
        for (int i = offset; i < end; i++) {
            items.add(search ? searchResult(all.get(i), base) : playlistItem(all.get(i), i, base, parts));
        }
        Map<String, Object> response = object("kind", kind, "etag", etag(kind + offset + "/" + end));
        // Only a next token is given, whereas the real API also returns prevPageToken on every
        // page after the first.
        if ((end < all.size()) && (maxResults > 0)) {
            response.put("nextPageToken", encodePageToken(end));
        }
        response.put("pageInfo", object("totalResults", all.size(), "resultsPerPage", maxResults));
        response.put("items", items);
        sendJson(exchange, response);
    }

    private Map<String, Object> playlistItem(String[] video, int position, String base, List<String> parts) {
        Map<String, Object> item = object("kind", "youtube#playlistItem", "etag", etag("item" + video[1]),
                "id", Base64.getEncoder().encodeToString((uploadsId + "." + video[1]).getBytes(StandardCharsets.UTF_8)));
        if (parts.contains("snippet")) {
            Map<String, Object> snippet = snippet(video, base);
            snippet.put("playlistId", uploadsId);
            snippet.put("position", position);
            snippet.put("resourceId", object("kind", "youtube#video", "videoId", video[1]));
            item.put("snippet", snippet);
        }
        if (parts.contains("contentDetails")) {
            item.put("contentDetails", object("videoId", video[1], "videoPublishedAt", video[2]));
        }
        return item;
    }

    private Map<String, Object> searchResult(String[] video, String base) {
        Map<String, Object> snippet = snippet(video, base);
        snippet.put("liveBroadcastContent", "none");
        snippet.put("publishTime", video[2]);
        return object("kind", "youtube#searchResult", "etag", etag("search" + video[1]), "id", object("kind", "youtube#video", "videoId", video[1]),
                "snippet", snippet);
    }

    private Map<String, Object> snippet(String[] video, String base) {
        String thumbs = base + "/vi/" + video[1] + "/";
        return object("publishedAt", video[2], "channelId", channelId, "title", video[3], "description", video[4],
                "thumbnails", object("default", object("url", thumbs + "default.png", "width", 120, "height", 90),
                        "medium", object("url", thumbs + "mqdefault.png", "width", 320, "height", 180),
                        "high", object("url", thumbs + "hqdefault.png", "width", 480, "height", 360)),
                "channelTitle", channelTitle);
    }

    /** A placeholder PNG: the video's own colour, with a play sign. */
    private static void thumbnail(HttpExchange exchange, String path) throws IOException {
        String[] segments = path.split("/");
        Map<String, int[]> sizes = Map.of("default.png", new int[] { 120, 90 }, "mqdefault.png", new int[] { 320, 180 },
                "hqdefault.png", new int[] { 480, 360 });
        int[] size = segments.length == 4 ? sizes.get(segments[3]) : null;
        if (size == null) {
            send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Fibonacci hashing spreads neighbouring ids over the colour wheel.
        g.setColor(Color.getHSBColor((((segments[2].hashCode() * 2654435761L) >>> 16) & 0xFFFF) / 65536f, 0.55f, 0.8f));
        g.fillRect(0, 0, size[0], size[1]);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        int cx = size[0] / 2, cy = size[1] / 2, r = size[1] / 5;
        g.fillPolygon(new int[] { cx - r * 2 / 3, cx - r * 2 / 3, cx + r }, new int[] { cy - r, cy + r, cy }, 3);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static void error(HttpExchange exchange, int code, String reason, String message) throws IOException {
        sendJson(exchange, code, object("error", object("code", code, "message", message,
                "errors", List.of(object("message", message, "domain", "youtube.api", "reason", reason)))));
    }

    private static String encodePageToken(int offset) {
        return "CA" + Base64.getUrlEncoder().withoutPadding().encodeToString(("offset:" + offset).getBytes(StandardCharsets.UTF_8));
    }

    /** The offset a page token stands for, or -1. */
    private static int decodePageToken(String token) {
        try {
            String text = new String(Base64.getUrlDecoder().decode(token.substring(2)), StandardCharsets.UTF_8);
            return text.startsWith("offset:") && token.startsWith("CA") ? Integer.parseInt(text.substring(7)) : -1;
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return -1;
        }
    }

    private static String etag(String seed) {
        return Integer.toHexString(seed.hashCode());
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static Map<String, Object> object(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static void sendJson(HttpExchange exchange, Object value) throws IOException {
        sendJson(exchange, 200, value);
    }

    private static void sendJson(HttpExchange exchange, int code, Object value) throws IOException {
        StringBuilder json = new StringBuilder();
        writeJson(json, value);
        send(exchange, code, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void sendText(HttpExchange exchange, String text) throws IOException {
        send(exchange, 200, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void writeJson(StringBuilder out, Object value) {
        if (value instanceof Map) {
            out.append('{');
            for (Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry<?, ?> entry = it.next();
                writeJson(out, String.valueOf(entry.getKey()));
                out.append(':');
                writeJson(out, entry.getValue());
                out.append(it.hasNext() ? "," : "");
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            for (Iterator<?> it = ((List<?>) value).iterator(); it.hasNext();) {
                writeJson(out, it.next());
                out.append(it.hasNext() ? "," : "");
            }
            out.append(']');
        } else if (value instanceof Number || value instanceof Boolean) {
            out.append(value);
        } else {
            out.append('"');
            for (char c : String.valueOf(value).toCharArray()) {
                if ((c == '"') || (c == '\\')) {
                    out.append('\\').append(c);
                } else if (c < 0x20) {
                    out.append(String.format("\\u%04x", (int) c));
                } else {
                    out.append(c);
                }
            }
            out.append('"');
        }
    }
}
