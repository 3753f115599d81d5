/*
 * Stand-in for the watch maker's cloud server (https://www.sync.example/web), for runs and tests:
 * not the real server. A plain HTTP server on 127.0.0.1 that keeps its accounts (users.properties,
 * id=password) and the synced rows (<user id>/<array key>.json, rows by guid) in a data folder and
 * answers the JSON posts of the app's sync/SyncTemplate subclasses and its login.
 *
 *     java stubs/watch/cloud/SyncServer.java [port] [dataDir]
 *
 * Defaults: port 8080, dataDir target/server-data. A data folder without users.properties is first
 * filled from stubs/watch/cloud/data, where "${day-N}" stands for the date N days before today.
 * Routes are POST JSON in, JSON out; a new one is one more entry in the routes map.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SyncServer {
    public static final File SEED = new File("stubs/watch/cloud/data");
    /** Firmware (firmware/<model>/*.hex) and the ALP file the server hands out under /files/. */
    public static final File FILES = new File("stubs/watch/cloud/files");

    /** URI and array key of each table that sync/Sync*.java uploads and downloads. */
    private static final String[][] TABLES = {
            {"/sync/pedometer", "pedometer"}, {"/sync/pedometerDetail", "pedometer_detail"},
            {"/sync/sleep", "sleep"}, {"/sync/sleepDetail", "sleep_detail"},
            {"/sync/heartRate", "heart_rate"}, {"/sync/hrmInterval", "hrm_interval"},
            {"/sync/hrmDynamic", "hrm_dynamic"}, {"/sync/poi", "poi"}, {"/sync/route", "route"},
            {"/sync/track", "track"}, {"/sync/triathlon", "triathlon"}, {"/sync/lap", "lap"},
            {"/sync/trackToday", "track_today"}};
    private static final Pattern DAY = Pattern.compile("\\$\\{day-(\\d+)\\}");

    interface Route {
        Map<String, Object> answer(Map<String, Object> request) throws IOException;
    }

    interface UserRoute {
        Map<String, Object> answer(String user, Map<String, Object> request) throws IOException;
    }

    private final File dir;
    private final HttpServer http;
    private final Map<String, Route> routes = new HashMap<>();
    private long lastStamp;

    public static void main(String[] args) throws IOException {
        SyncServer server = new SyncServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                new File(args.length > 1 ? args[1] : "target/server-data"));
        System.out.println("Cloud stand-in on http://127.0.0.1:" + server.port() + ", data in " + server.dir);
    }

    /** Port 0 picks a free one. */
    public SyncServer(int port, File dataDir) throws IOException {
        dir = dataDir;
        if (!new File(dir, "users.properties").exists()) {
            seed(SEED, dir);
        }
        routes.put("/user/login", account((user, request) -> result(0)));
        routes.put("/sync/userInfo", account((user, request) -> syncOne(user, request, "user_info")));
        routes.put("/sync/target", account((user, request) -> syncOne(user, request, "target")));
        routes.put("/sync/rank", account((user, request) -> rank()));
        routes.put("/dfu/firmware", this::firmware);
        routes.put("/elevation", this::elevation);
        for (String[] table : TABLES) {
            routes.put(table[0], account((user, request) -> syncTable(user, request, table[1])));
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.createContext("/files/", this::download);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Route route = routes.get(path);
        byte[] out = new byte[0];
        if (route != null) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, Object> answer = route.answer(Json.object(body));
            System.out.println("cloud: " + path + " result " + answer.get("result"));
            out = Json.write(answer).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        exchange.sendResponseHeaders(route != null ? 200 : 404, out.length > 0 ? out.length : -1);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Answers the SyncTemplate codes for a missing or wrong account; otherwise hands on. */
    private Route account(UserRoute route) {
        return request -> {
            String user = text(request.get("user_id"));
            String pwd = text(request.get("user_pwd"));
            String right = users().getProperty(user);
            int code = user.isEmpty() ? -1 : pwd.isEmpty() ? -2 : right == null ? -4 : !right.equals(pwd) ? -5 : 0;
            return code == 0 ? route.answer(user, request) : result(code);
        };
    }

    /** Stores the uploaded rows by guid, answers the rows changed since max_last_modified. */
    private Map<String, Object> syncTable(String user, Map<String, Object> request, String key) throws IOException {
        File file = new File(new File(dir, user), key + ".json");
        Map<String, Object> rows = read(file);
        List<?> up = (List<?>) request.get(key);
        if (up != null && !up.isEmpty()) {
            String stamp = stamp();
            for (Object one : up) {
                Map<String, Object> row = Json.map(one);
                row.put("last_modified", stamp);
                rows.put(text(row.get("guid")), row);
            }
            write(file, rows);
        }
        List<Object> down = new ArrayList<>();
        for (Object one : rows.values()) {
            if (newer(Json.map(one), request)) {
                down.add(one);
            }
        }
        Map<String, Object> answer = result(0);
        answer.put(key, down);
        return answer;
    }

    /** user_info and target: one object per user, sent down when newer than max_last_modified. */
    private Map<String, Object> syncOne(String user, Map<String, Object> request, String key) throws IOException {
        File file = new File(new File(dir, user), key + ".json");
        Map<String, Object> stored = read(file);
        if (request.get(key) != null) {
            stored = Json.map(request.get(key));
            stored.put("last_modified", stamp());
            write(file, stored);
        }
        Map<String, Object> answer = result(0);
        if (newer(stored, request)) {
            answer.put(key, stored);
        }
        return answer;
    }

    /** Every user's steps over the last 7 days (today included), from the pedometer rows. */
    private Map<String, Object> rank() throws IOException {
        String from = day(6);
        String today = day(0);
        List<Object> list = new ArrayList<>();
        for (String user : users().stringPropertyNames()) {
            long steps = 0;
            for (Object one : read(new File(new File(dir, user), "pedometer.json")).values()) {
                Map<String, Object> row = Json.map(one);
                String date = text(row.get("date"));
                if (((Number) row.get("deleted")).intValue() == 0 && date.compareTo(from) >= 0 && date.compareTo(today) <= 0) {
                    steps += ((Number) row.get("step")).longValue();
                }
            }
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("user_id", user);
            one.put("value", steps);
            list.add(one);
        }
        Map<String, Object> answer = result(0);
        answer.put("score_step_week", list);
        return answer;
    }

    /**
     * The elevation (m, to 0.1) of each "lat lon" point of coordinate_array (points joined by
     * commas), from the grid file elevation.grid beside this file: bilinear between the four nodes
     * around a point, the nearest edge outside the grid. No account needed.
     */
    private Map<String, Object> elevation(Map<String, Object> request) throws IOException {
        List<double[]> grid = new ArrayList<>();
        for (String line : Files.readAllLines(new File("stubs/watch/cloud/elevation.grid").toPath())) {
            if (!line.isBlank() && !line.startsWith("#")) {
                String[] words = line.trim().split("\\s+");
                double[] row = new double[words.length];
                for (int k = 0; k < words.length; k++) row[k] = Double.parseDouble(words[k]);
                grid.add(row);
            }
        }
        double north = grid.get(0)[0], west = grid.get(0)[1], step = grid.get(0)[2];
        double[][] g = grid.subList(1, grid.size()).toArray(new double[0][]);
        StringJoiner out = new StringJoiner(",");
        for (String point : text(request.get("coordinate_array")).split(",")) {
            String[] latLon = point.trim().split("\\s+");
            double y = Math.max(0, Math.min(g.length - 1, (north - Double.parseDouble(latLon[0])) / step));
            double x = Math.max(0, Math.min(g[0].length - 1, (Double.parseDouble(latLon[1]) - west) / step));
            int r = Math.min((int) y, g.length - 2), c = Math.min((int) x, g[0].length - 2);
            double fy = y - r, fx = x - c;
            double e = (1 - fy) * ((1 - fx) * g[r][c] + fx * g[r][c + 1]) + fy * ((1 - fx) * g[r + 1][c] + fx * g[r + 1][c + 1]);
            out.add(String.valueOf(Math.round(e * 10) / 10.0));
        }
        Map<String, Object> answer = result(0);
        answer.put("elevations", out.toString());
        return answer;
    }

    /**
     * The newest firmware held for the model (the version after "FW" in the file name), or the
     * watch's own version with no path when there is none.
     */
    private Map<String, Object> firmware(Map<String, Object> request) {
        String model = text(request.get("model"));
        String version = text(request.get("fw_version"));
        String path = "";
        File[] files = new File(FILES, "firmware/" + model).listFiles();
        for (File file : files == null ? new File[0] : files) {
            Matcher fw = Pattern.compile("-FW([^-]+)-").matcher(file.getName());
            if (fw.find() && (path.isEmpty() || compareVersions(fw.group(1), version) > 0)) {
                version = fw.group(1);
                path = "/files/firmware/" + model + "/" + file.getName();
            }
        }
        Map<String, Object> answer = result(0);
        answer.put("version", version);
        answer.put("path", path);
        return answer;
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    /** GET /files/<path>: the file of that path in FILES. */
    private void download(HttpExchange exchange) throws IOException {
        File file = new File(FILES, exchange.getRequestURI().getPath().substring("/files/".length()));
        byte[] out = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
        System.out.println("cloud: " + exchange.getRequestURI().getPath() + (file.isFile() ? " sent" : " not found"));
        exchange.sendResponseHeaders(file.isFile() ? 200 : 404, out.length > 0 ? out.length : -1);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private static boolean newer(Map<String, Object> row, Map<String, Object> request) {
        return text(row.get("last_modified")).compareTo(text(request.get("max_last_modified"))) > 0;
    }

    private static Map<String, Object> result(int code) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("result", code);
        return answer;
    }

    /** Server time of a change, strictly rising, in an order that sorts as text. */
    private String stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(lastStamp));
    }

    private static String day(int daysAgo) {
        return LocalDate.now().minusDays(daysAgo).format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private Properties users() throws IOException {
        Properties users = new Properties();
        try (Reader in = new FileReader(new File(dir, "users.properties"), StandardCharsets.UTF_8)) {
            users.load(in);
        }
        return users;
    }

    private static Map<String, Object> read(File file) throws IOException {
        return file.exists() ? Json.object(Files.readString(file.toPath())) : new LinkedHashMap<>();
    }

    /** One entry a line, so the files are easy to read. */
    private static void write(File file, Map<String, Object> map) throws IOException {
        file.getParentFile().mkdirs();
        StringJoiner out = new StringJoiner(",\n", "{\n", "\n}\n");
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            out.add(Json.quote(entry.getKey()) + ": " + Json.write(entry.getValue()));
        }
        Files.writeString(file.toPath(), out.toString());
    }

    private static void seed(File from, File to) throws IOException {
        to.mkdirs();
        for (File file : from.listFiles()) {
            File target = new File(to, file.getName());
            if (file.isDirectory()) {
                seed(file, target);
                continue;
            }
            Matcher days = DAY.matcher(Files.readString(file.toPath()));
            StringBuilder out = new StringBuilder();
            while (days.find()) {
                days.appendReplacement(out, day(Integer.parseInt(days.group(1))));
            }
            days.appendTail(out);
            Files.writeString(target.toPath(), out.toString());
        }
    }

    /** A small JSON reader and writer: objects are maps, arrays lists, numbers Long or Double. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Map<String, Object> object(String text) {
            return map(new Json(text).value());
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object value) {
            return (Map<String, Object>) value;
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                if (close('}')) return map;
                do {
                    space();
                    String key = string();
                    space();
                    i++; // ':'
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                if (close(']')) return list;
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String number = s.substring(start, i);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : Double.valueOf(number);
        }

        /** Steps over the opening bracket; true (and over the closing one) when it is empty. */
        private boolean close(char end) {
            i++;
            space();
            if (s.charAt(i) != end) return false;
            i++;
            return true;
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            i++;
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("bfnrt".indexOf(c) >= 0) {
                        c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
                    }
                }
                out.append(c);
            }
            return out.toString();
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        static String write(Object value) {
            if (value instanceof String) return quote((String) value);
            if (value instanceof Map) {
                StringJoiner out = new StringJoiner(",", "{", "}");
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                    out.add(quote(entry.getKey().toString()) + ":" + write(entry.getValue()));
                }
                return out.toString();
            }
            if (value instanceof List) {
                StringJoiner out = new StringJoiner(",", "[", "]");
                for (Object one : (List<?>) value) {
                    out.add(write(one));
                }
                return out.toString();
            }
            return String.valueOf(value);
        }

        static String quote(String text) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : text.toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
    }
}
