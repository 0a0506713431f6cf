// The replacement of the app's content API server, which can't be had: a small server on the JDK's own HTTP server
// (com.sun.net.httpserver) that answers the app's requests (api/v2/app, the events feed, collection items, coupons,
// tour packages, map tiles) from data files, computing each answer from them and from the request.
//
// Its data is a list of folders, each laid over the ones before it: by default the app's packaged content
// (src/main/assets) and then this server's own data (stubs/contentserver/data), so the server has what the app was
// packaged with and what changed since. A JSON file of the same name in a later folder is merged into the earlier
// one: objects member by member, arrays of objects with an "id" element by element (new ids appended), anything else
// replaced. The files:
//   app.json, app-{language}.json  the app data (its "id" and "token" are the Basic credentials the app must send)
//   events.json                    the events feed, served at the path of the app data's events_feed_url
//   collection_{id}*.json          a collection ({collection, items}); all of a folder's files for it are merged
//   coupons.json                   [{id, code, tour_id, tour_version_group_id, created_at, updated_at, cancelled_at,
//                                  redeemed_at, email_address}], the last two for a coupon redeemed before
//   tours/{tourId}/                a tour package's files (tour, point, attachment and polyline XML with their
//                                  media), served as a ZIP; the last folder that has the tour's folder serves it
//   tiles/{z}/{x}/{y}.png          an online map tile, served as it is (404 where no folder has it) and without
//                                  authorisation, as a tile server does; this server's data has a solid-colour tile
//                                  of the packaged tours' area (-41.287, 174.778) at the home map's zoom 16
//                                  (16/64585/41034) and at 15 (15/32292/20517)
// Redemptions made are kept in memory for the life of the server.
package contentserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MYTContentServer {

    /**
     * Items on a page of a collection when the request names no per_page: small, so a few changed items already
     * make several pages.
     */
    private static final int DEFAULT_PER_PAGE = 2;

    private static final String COLLECTION_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private static final Pattern COLLECTION_ITEMS = Pattern.compile("/api/v2/collections/(\\d+)/items");
    private static final Pattern COUPON_REDEEM = Pattern.compile("/api/v2/coupons/([^/]+)/redeem");
    private static final Pattern TOUR_COUPON_REDEEM = Pattern.compile("/api/v2/tours/(\\d+)/coupons/([^/]+)/redeem");
    private static final Pattern TOUR_PACKAGE = Pattern.compile("/api/v2/tours/(\\d+)/v1_package");
    private static final Pattern TILE = Pattern.compile("/tiles/\\d+/\\d+/\\d+\\.png");
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    private final List<File> mDataFolders;
    /** Redemptions by coupon code, in the order they were made. */
    private final Map<String, JsonObject> mRedemptions = new LinkedHashMap<>();
    private final List<String> mRequestLog = Collections.synchronizedList(new ArrayList<String>());
    private volatile long mHoldNextPackageAfter = -1;
    private volatile CountDownLatch mHeldPackage;
    private volatile boolean mDropHeldPackage;
    private HttpServer mServer;
    private ExecutorService mExecutor;

    /**
     * Starts a server on 127.0.0.1 with the port given (default 8080), serving the app's packaged content, this
     * server's data and any further data folders given after the port. Run from the project folder.
     */
    public static void main(String[] args) throws IOException {
        List<File> folders = new ArrayList<>(Arrays.asList(defaultDataFolders(new File("."))));
        for (int i = 1; i < args.length; i++) {
            folders.add(new File(args[i]));
        }
        MYTContentServer server = new MYTContentServer(folders.toArray(new File[0]));
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Content server at " + server.getUrl() + " (run the app with -Dmyt.server=" + server.getUrl() + ")");
    }

    /**
     * The app's packaged content, then this server's own data, in the project folder given.
     */
    public static File[] defaultDataFolders(File projectFolder) {
        return new File[]{new File(projectFolder, "src/main/assets"), new File(projectFolder, "stubs/contentserver/data")};
    }

    public MYTContentServer(File... dataFolders) {
        mDataFolders = Arrays.asList(dataFolders);
    }

    /**
     * Starts serving on 127.0.0.1 at the port (0 takes a free one); returns the server's URL.
     */
    public synchronized String start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // each request on its own thread, so a held package answer holds up no other
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                MYTContentServer.this.handle(exchange);
            }
        });
        mServer.start();
        return getUrl();
    }

    public synchronized void stop() {
        if (mServer != null) {
            dropPackage();
            mServer.stop(0);
            mExecutor.shutdown();
            mServer = null;
        }
    }

    /**
     * The base URL, e.g. "http://127.0.0.1:8080".
     */
    public synchronized String getUrl() {
        InetSocketAddress address = mServer.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    /**
     * One line a request, e.g. "GET /api/v2/tours/13/v1_package Range: bytes=1000- 206".
     */
    public List<String> getRequestLog() {
        synchronized (mRequestLog) {
            return new ArrayList<>(mRequestLog);
        }
    }

    /**
     * The next tour package answer stops after this many bytes until releasePackage() sends the rest or dropPackage()
     * drops its connection, as a network failure would do it.
     */
    public void holdNextPackageAfter(long bytes) {
        mHeldPackage = new CountDownLatch(1);
        mHoldNextPackageAfter = bytes;
    }

    public void releasePackage() {
        mDropHeldPackage = false;
        release();
    }

    public void dropPackage() {
        mDropHeldPackage = true;
        release();
    }

    private void release() {
        CountDownLatch heldPackage = mHeldPackage;
        if (heldPackage != null) {
            heldPackage.countDown();
        }
    }

    // =============================================================================================
    // Requests
    // =============================================================================================

    private void handle(HttpExchange exchange) {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String range = exchange.getRequestHeaders().getFirst("Range");
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            JsonObject app = readJson("app.json").getAsJsonObject();
            String email = query.get("email_address");
            Matcher matcher;

            if (method.equals("GET") && TILE.matcher(path).matches()) {
                answerTile(exchange, path);
            } else if (!isAuthorised(exchange, app)) {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"api\"");
                send(exchange, 401, null);
            } else if (method.equals("GET") && path.equals("/api/v2/app")) {
                answerAppData(exchange, app, query.get("language"));
            } else if (method.equals("GET") && path.equals(eventsFeedPath(app))) {
                sendJson(exchange, readJson("events.json"));
            } else if (method.equals("GET") && (matcher = COLLECTION_ITEMS.matcher(path)).matches()) {
                answerCollectionItems(exchange, matcher.group(1), query);
            } else if (method.equals("POST") && (matcher = COUPON_REDEEM.matcher(path)).matches()) {
                answerRedeem(exchange, app, null, matcher.group(1), email);
            } else if (method.equals("POST") && (matcher = TOUR_COUPON_REDEEM.matcher(path)).matches()) {
                answerRedeem(exchange, app, Integer.valueOf(matcher.group(1)), matcher.group(2), email);
            } else if (method.equals("GET") && path.equals("/api/v2/coupon_redemptions")) {
                answerRedemptions(exchange, app, email);
            } else if (method.equals("GET") && (matcher = TOUR_PACKAGE.matcher(path)).matches()) {
                answerTourPackage(exchange, matcher.group(1), range);
            } else {
                send(exchange, 404, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (exchange.getResponseCode() == -1) {
                try {
                    send(exchange, 500, null);
                } catch (IOException ignored) {
                    // the connection is gone
                }
            }
        } finally {
            exchange.close();
            String line = method + " " + exchange.getRequestURI() + (range != null ? " Range: " + range : "") + " " + exchange.getResponseCode();
            mRequestLog.add(line);
            System.out.println("MYTContentServer: " + line);
        }
    }

    private static boolean isAuthorised(HttpExchange exchange, JsonObject app) {
        if (!app.has("id") || !app.has("token")) {
            return false;
        }
        String credentials = app.get("id").getAsString() + ":" + app.get("token").getAsString();
        String expected = "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    /**
     * The app data, or a language's app data; the events feed is named at this server's address.
     */
    private void answerAppData(HttpExchange exchange, JsonObject app, String language) throws IOException {
        if (language != null) {
            sendJson(exchange, readJson("app-" + language + ".json"));
            return;
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String feedPath = eventsFeedPath(app);
        if (host != null && feedPath != null) {
            app.addProperty("events_feed_url", "http://" + host + feedPath);
        }
        sendJson(exchange, app);
    }

    private static String eventsFeedPath(JsonObject app) {
        JsonElement url = app.get("events_feed_url");
        return url == null || url.isJsonNull() ? null : URI.create(url.getAsString()).getPath();
    }

    /**
     * A page of the collection's items updated after "since" (all of them without it), with the meta of the pages.
     */
    private void answerCollectionItems(HttpExchange exchange, String collectionId, Map<String, String> query) throws IOException {
        JsonObject collection = readCollection(collectionId);
        if (collection == null) {
            send(exchange, 404, null);
            return;
        }
        List<JsonElement> items = new ArrayList<>();
        try {
            Date since = query.containsKey("since") ? parseCollectionTime(query.get("since")) : null;
            for (JsonElement item : collection.getAsJsonArray("items")) {
                if (since == null || parseCollectionTime(item.getAsJsonObject().get("updated_at").getAsString()).after(since)) {
                    items.add(item);
                }
            }
        } catch (ParseException e) {
            send(exchange, 400, null);
            return;
        }
        int page = query.containsKey("page") ? Integer.parseInt(query.get("page")) : 1;
        int perPage = query.containsKey("per_page") ? Integer.parseInt(query.get("per_page")) : DEFAULT_PER_PAGE;
        int totalPages = Math.max(1, (items.size() + perPage - 1) / perPage);

        JsonArray pageItems = new JsonArray();
        for (int i = (page - 1) * perPage; i >= 0 && i < Math.min(items.size(), page * perPage); i++) {
            pageItems.add(items.get(i));
        }
        JsonObject meta = new JsonObject();
        meta.addProperty("total", items.size());
        meta.addProperty("per_page", perPage);
        meta.addProperty("page", page);
        meta.addProperty("total_pages", totalPages);

        JsonObject answer = new JsonObject();
        answer.add("collection", collection.get("collection"));
        answer.add("items", pageItems);
        answer.add("meta", meta);
        sendJson(exchange, answer);
    }

    private static Date parseCollectionTime(String time) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(COLLECTION_TIME_FORMAT, Locale.US);
        return format.parse(time);
    }

    /**
     * Redeems a coupon once: 404 for a code it doesn't know (or, on a tour's path, one for another tour), 410 for a
     * cancelled one, 403 once redeemed (here or in the data); else 200 with the redemption.
     */
    private void answerRedeem(HttpExchange exchange, JsonObject app, Integer tourVersionGroupId, String code, String email) throws IOException {
        if (email == null || email.isEmpty()) {
            send(exchange, 400, null);
            return;
        }
        JsonObject coupon = null;
        JsonElement coupons = readJson("coupons.json");
        for (JsonElement element : coupons == null ? new JsonArray() : coupons.getAsJsonArray()) {
            if (element.getAsJsonObject().get("code").getAsString().equals(code)) {
                coupon = element.getAsJsonObject();
            }
        }
        if (coupon == null || (tourVersionGroupId != null && !String.valueOf(tourVersionGroupId).equals(string(coupon, "tour_version_group_id")))) {
            send(exchange, 404, null);
            return;
        }
        if (string(coupon, "cancelled_at") != null) {
            send(exchange, 410, null);
            return;
        }
        JsonObject redemption;
        synchronized (mRedemptions) {
            if (mRedemptions.containsKey(code) || string(coupon, "redeemed_at") != null) {
                send(exchange, 403, null);
                return;
            }
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            redemption = redemption(app, coupon, format.format(new Date()), email);
            mRedemptions.put(code, redemption);
        }
        sendJson(exchange, redemption);
    }

    private void answerRedemptions(HttpExchange exchange, JsonObject app, String email) throws IOException {
        List<JsonObject> redemptions = new ArrayList<>();
        JsonElement coupons = readJson("coupons.json");
        for (JsonElement coupon : coupons == null ? new JsonArray() : coupons.getAsJsonArray()) {
            if (string(coupon.getAsJsonObject(), "redeemed_at") != null) {
                redemptions.add(redemption(app, coupon.getAsJsonObject(), string(coupon.getAsJsonObject(), "redeemed_at"), string(coupon.getAsJsonObject(), "email_address")));
            }
        }
        synchronized (mRedemptions) {
            redemptions.addAll(mRedemptions.values());
        }
        JsonArray answer = new JsonArray();
        for (JsonObject redemption : redemptions) {
            if (email != null && email.equals(string(redemption, "email_address"))) {
                answer.add(redemption);
            }
        }
        sendJson(exchange, answer);
    }

    private static JsonObject redemption(JsonObject app, JsonObject coupon, String redeemedAt, String email) {
        JsonObject redemption = new JsonObject();
        redemption.addProperty("success", true);
        redemption.add("id", coupon.get("id"));
        redemption.add("code", coupon.get("code"));
        redemption.add("app_id", app.get("id"));
        redemption.add("tour_id", coupon.get("tour_id"));
        redemption.add("tour_version_group_id", coupon.get("tour_version_group_id"));
        redemption.add("created_at", coupon.get("created_at"));
        redemption.add("updated_at", coupon.get("updated_at"));
        redemption.addProperty("redeemed_at", redeemedAt);
        redemption.addProperty("email_address", email);
        return redemption;
    }

    /**
     * The tour's folder as a ZIP; a Range of "bytes=from-" or "bytes=from-to" is answered 206 with its
     * Content-Range, one past the end 416.
     */
    private void answerTourPackage(HttpExchange exchange, String tourId, String range) throws IOException {
        File tourFolder = lastDataFile("tours/" + tourId);
        if (tourFolder == null) {
            send(exchange, 404, null);
            return;
        }
        byte[] zip = zip(tourFolder);
        int from = 0;
        int to = zip.length - 1;
        int status = 200;
        if (range != null) {
            Matcher matcher = RANGE.matcher(range);
            if (!matcher.matches() || Long.parseLong(matcher.group(1)) >= zip.length) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + zip.length);
                send(exchange, 416, null);
                return;
            }
            from = Integer.parseInt(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                to = (int) Math.min(to, Long.parseLong(matcher.group(2)));
            }
            status = 206;
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + zip.length);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/zip");
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        int length = to - from + 1;
        exchange.sendResponseHeaders(status, length);

        OutputStream body = exchange.getResponseBody();
        int held = (int) Math.min(mHoldNextPackageAfter, length);
        mHoldNextPackageAfter = -1;
        if (held >= 0) {
            body.write(zip, from, held);
            body.flush();
            try {
                mHeldPackage.await();
            } catch (InterruptedException e) {
                mDropHeldPackage = true;
            }
            if (mDropHeldPackage) {
                // closing the exchange with bytes still owed drops its connection
                return;
            }
        }
        body.write(zip, from + Math.max(held, 0), length - Math.max(held, 0));
    }

    /**
     * The tile's file from the last data folder that has it.
     */
    private void answerTile(HttpExchange exchange, String path) throws IOException {
        File tile = lastDataFile(path.substring(1));
        if (tile == null) {
            send(exchange, 404, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        send(exchange, 200, Files.readAllBytes(tile.toPath()));
    }

    /**
     * The file or folder at this path in the last data folder that has it, or null.
     */
    private File lastDataFile(String path) {
        File found = null;
        for (File folder : mDataFolders) {
            File candidate = new File(folder, path);
            if (candidate.exists()) {
                found = candidate;
            }
        }
        return found;
    }

    /**
     * The same bytes for the same files, so a download can be resumed: entries in name order, each with its file's
     * time.
     */
    private static byte[] zip(File folder) throws IOException {
        List<File> files = new ArrayList<>();
        listFiles(folder, files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        String root = folder.getPath() + File.separator;
        for (File file : files) {
            ZipEntry entry = new ZipEntry(file.getPath().substring(root.length()).replace(File.separatorChar, '/'));
            entry.setTime(file.lastModified());
            zip.putNextEntry(entry);
            zip.write(Files.readAllBytes(file.toPath()));
            zip.closeEntry();
        }
        zip.close();
        return bytes.toByteArray();
    }

    private static void listFiles(File folder, List<File> files) {
        File[] children = folder.listFiles();
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                listFiles(child, files);
            } else {
                files.add(child);
            }
        }
    }

    // =============================================================================================
    // Data
    // =============================================================================================

    /**
     * The file of that name in every data folder, each merged over the ones before; null if none has it.
     */
    private JsonElement readJson(String name) throws IOException {
        JsonElement result = null;
        for (File folder : mDataFolders) {
            File file = new File(folder, name);
            if (file.isFile()) {
                result = merge(result, parse(file));
            }
        }
        return result;
    }

    /**
     * Every data folder's files for the collection (collection_{id}.json, collection_{id}_page_{n}.json) merged.
     */
    private JsonObject readCollection(String collectionId) throws IOException {
        JsonElement result = null;
        for (File folder : mDataFolders) {
            File[] files = folder.listFiles();
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                String name = file.getName();
                if (name.equals("collection_" + collectionId + ".json") || (name.startsWith("collection_" + collectionId + "_") && name.endsWith(".json"))) {
                    result = merge(result, parse(file));
                }
            }
        }
        return result == null ? null : result.getAsJsonObject();
    }

    private static JsonElement parse(File file) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file.toPath()), StandardCharsets.UTF_8)) {
            return new JsonParser().parse(reader);
        }
    }

    /**
     * Objects merge member by member, arrays of objects with an "id" element by element (new ids appended); anything
     * else is replaced by the later value.
     */
    private static JsonElement merge(JsonElement base, JsonElement later) {
        if (base != null && base.isJsonObject() && later.isJsonObject()) {
            for (Map.Entry<String, JsonElement> member : later.getAsJsonObject().entrySet()) {
                base.getAsJsonObject().add(member.getKey(), merge(base.getAsJsonObject().get(member.getKey()), member.getValue()));
            }
            return base;
        }
        if (base != null && base.isJsonArray() && later.isJsonArray() && hasIds(later.getAsJsonArray())) {
            for (JsonElement element : later.getAsJsonArray()) {
                JsonElement same = null;
                for (JsonElement baseElement : base.getAsJsonArray()) {
                    if (baseElement.isJsonObject() && element.getAsJsonObject().get("id").equals(baseElement.getAsJsonObject().get("id"))) {
                        same = baseElement;
                    }
                }
                if (same != null) {
                    merge(same, element);
                } else {
                    base.getAsJsonArray().add(element);
                }
            }
            return base;
        }
        return later;
    }

    private static boolean hasIds(JsonArray array) {
        for (JsonElement element : array) {
            if (!element.isJsonObject() || !element.getAsJsonObject().has("id")) {
                return false;
            }
        }
        return array.size() > 0;
    }

    private static String string(JsonObject object, String member) {
        JsonElement value = object.get(member);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    // =============================================================================================
    // HTTP
    // =============================================================================================

    private static Map<String, String> parseQuery(String rawQuery) throws UnsupportedEncodingException {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String parameter : rawQuery.split("&")) {
                int equals = parameter.indexOf('=');
                if (equals > 0) {
                    query.put(URLDecoder.decode(parameter.substring(0, equals), "UTF-8"), URLDecoder.decode(parameter.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static void sendJson(HttpExchange exchange, JsonElement json) throws IOException {
        if (json == null) {
            send(exchange, 404, null);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            exchange.getResponseBody().write(body);
        }
    }
}
