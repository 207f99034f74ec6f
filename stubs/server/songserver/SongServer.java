// Stand-in for the app's song server, which can't be had here.
// Answers are computed from each request and the files in the data folder.
package songserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SongServer {
    public static final int PORT = 8717;
    // song columns, in catalogue order
    public static final String[] FIELDS = {"title", "description", "album", "year", "path", "favsequence",
            "lyric", "imageid", "isadmob", "lyricenglish", "songduration"};

    public File dataDir;
    public HttpServer server;
    public ExecutorService executor;

    public SongServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) server.stop(0);
        if (executor != null) executor.shutdownNow();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            boolean post = "POST".equals(ex.getRequestMethod());
            if (path.equals("/seventeen/InitialMusicSeventeen")) {
                sendJson(ex, 200, wrap("getinitial", post ? initial(readBody(ex)) : invalid("use POST")));
            } else if (path.equals("/seventeen/SeventeenGetUpdateSongs")) {
                sendJson(ex, 200, wrap("getupdatesongs", post ? updateSongs(readBody(ex)) : invalid("use POST")));
            } else if (path.equals("/seventeen/GetAppFeedBack")) {
                sendJson(ex, 200, post ? feedback(readBody(ex)) : invalid("use POST"));
            } else if (path.startsWith("/songs/") && "GET".equals(ex.getRequestMethod())) {
                sendSong(ex, path.substring("/songs/".length()));
            } else {
                sendJson(ex, 404, message("Not found"));
            }
        } catch (Exception e) {
            try {
                sendJson(ex, 500, message("Server error: " + e));
            } catch (IOException | RuntimeException ignored) {
                // headers were already sent
            }
        } finally {
            ex.close();
        }
    }

    JsonObject initial(JsonObject req) throws IOException {
        if (req == null) return invalid("body is not a JSON object");
        Long a = whole(req, "a");
        Long b = whole(req, "b");
        if (a == null) return invalid("\"a\" (app version) is missing or not a whole number");
        if (b == null) return invalid("\"b\" (song count) is missing or not a whole number");
        Properties s = settings();
        long latest = parseLong(s.getProperty("latestversion"), 0);
        JsonObject o = message(s.getProperty("status", "sukses"));
        if (a < latest) {
            o.addProperty("isshownotification", true);
            o.addProperty("messagetitle", "New App Version Available");
            o.addProperty("messagebody", "Version " + latest + " is available");
        } else {
            o.addProperty("isshownotification", flag(s, "isshownotification"));
            o.addProperty("messagetitle", s.getProperty("messagetitle", ""));
            o.addProperty("messagebody", s.getProperty("messagebody", ""));
        }
        o.addProperty("isvisible", flag(s, "isvisible"));
        o.addProperty("isinmobibanner1", String.valueOf(flag(s, "isinmobibanner1")));
        o.addProperty("isinmobibanner2", String.valueOf(flag(s, "isinmobibanner2")));
        o.addProperty("isinmobiinters", String.valueOf(flag(s, "isinmobiinters")));
        addSongs(o, b);
        return o;
    }

    JsonObject updateSongs(JsonObject req) throws IOException {
        if (req == null) return invalid("body is not a JSON object");
        Long a = whole(req, "a");
        if (a == null) return invalid("\"a\" (song count) is missing or not a whole number");
        JsonObject o = message(settings().getProperty("status", "sukses"));
        addSongs(o, a);
        return o;
    }

    // the songs the app lacks, given how many it holds
    void addSongs(JsonObject o, long held) throws IOException {
        List<String[]> songs = catalogue();
        boolean delete = held == 0 || held > songs.size();
        List<String[]> sent = delete ? songs : songs.subList((int) held, songs.size());
        o.addProperty("isupdatedata", !sent.isEmpty());
        o.addProperty("isdeletedata", delete);
        for (int i = 0; i < FIELDS.length; i++) {
            List<String> values = new ArrayList<>();
            for (String[] song : sent) values.add(song[i]);
            o.addProperty(FIELDS[i], String.join("|", values));
        }
    }

    synchronized JsonObject feedback(JsonObject req) throws IOException {
        if (req == null) return invalid("body is not a JSON object");
        String app = text(req, "appname");
        String fb = text(req, "feedback");
        if (fb == null || fb.trim().isEmpty()) return message("Feedback is empty");
        String line = (app == null ? "" : app) + "\t" + fb.replaceAll("\r\n|\r|\n", " ") + "\n";
        Files.write(new File(dataDir, "feedback.txt").toPath(), line.getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return message("sukses");
    }

    void sendSong(HttpExchange ex, String name) throws IOException {
        File dir = new File(dataDir, "songs").getCanonicalFile();
        File f = new File(dir, name).getCanonicalFile();
        if (name.isEmpty() || !f.getPath().startsWith(dir.getPath() + File.separator) || !f.isFile()) {
            sendJson(ex, 404, message("Not found"));
            return;
        }
        String type = URLConnection.guessContentTypeFromName(f.getName());
        ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
        ex.sendResponseHeaders(200, f.length() == 0 ? -1 : f.length());
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(f.toPath(), out);
        }
    }

    // catalogue rows after the header, with \n turned into line breaks
    List<String[]> catalogue() throws IOException {
        List<String> lines = Files.readAllLines(new File(dataDir, "catalogue.tsv").toPath(), StandardCharsets.UTF_8);
        List<String[]> songs = new ArrayList<>();
        for (int i = 1; i < lines.size(); i++) {
            if (lines.get(i).trim().isEmpty()) continue;
            String[] cols = lines.get(i).split("\t", -1);
            String[] row = new String[FIELDS.length];
            for (int c = 0; c < FIELDS.length; c++) {
                row[c] = c < cols.length ? cols[c].replace("\\n", "\n") : "";
            }
            songs.add(row);
        }
        return songs;
    }

    Properties settings() throws IOException {
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(new File(dataDir, "settings.properties").toPath(), StandardCharsets.UTF_8)) {
            p.load(r);
        }
        return p;
    }

    static boolean flag(Properties p, String key) {
        return "true".equalsIgnoreCase(p.getProperty(key, "false").trim());
    }

    static long parseLong(String s, long dflt) {
        try {
            return s == null ? dflt : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    // a non-negative whole number sent as digits or as a JSON number, else null
    static Long whole(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || !e.isJsonPrimitive()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return null;
        String s = p.getAsString().trim();
        if (p.isNumber()) s = s.replaceAll("\\.0+$", ""); // 5.0 counts as 5
        return s.matches("\\d{1,18}") ? Long.parseLong(s) : null;
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static JsonObject readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            JsonElement e = new JsonParser().parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static JsonObject message(String text) {
        JsonObject o = new JsonObject();
        o.addProperty("message", text);
        return o;
    }

    static JsonObject invalid(String why) {
        return message("Invalid request: " + why);
    }

    static JsonObject wrap(String key, JsonObject item) {
        JsonArray arr = new JsonArray();
        arr.add(item);
        JsonObject o = new JsonObject();
        o.add(key, arr);
        return o;
    }

    static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
