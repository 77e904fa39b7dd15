/*
 * Stand-in for the two servers the app talks to and that can't be had here:
 *  - the map server (utils/DB.java): db/lookup_values.php, db/user_info.php, db/location_info.php,
 *    db/crash_log.php, and the PNG files under maps/ and ic/;
 *  - the location provider's web page that WiFiDebugger reads: position.txt.
 * Users, POIs, lookup lists and images come from the data folder (stubs/data by default) and are
 * kept in memory; crash reports are written one file each into the crash folder.
 *
 * Run: java stubs/StubServer.java <port> [dataDir] [crashDir]   (listens on 127.0.0.1 only)
 *
 * Requests are read as a PHP server reads its query: GET <path>?key="value"&key="value"..., split at
 * each '&' and the first '=', percent-decoded, then the quotes DB.java puts around each value are
 * taken off. Answers are plain text: rows joined by "&&", fields by "&", each field Name=value.
 */

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class StubServer {
    // lookup IDs with a meaning for the server (see data/lookup_*.txt)
    static final String VISIBLE_EVERYONE = "3", VISIBLE_FRIENDS = "2";
    static final String ANONYMOUS = "1";

    static class User {
        String name, pass, visibility, anonymous, location, map, image, category, creator, details, link, start, end, mac;
        Set<String> friends = new HashSet<>();
    }

    static final List<User> users = new ArrayList<>();
    static final List<Map<String, String>> pois = new ArrayList<>();
    static final Map<String, List<String[]>> lookups = new HashMap<>();
    static String entranceLocation, entranceMap;
    static Path data, crashes;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
        crashes = Paths.get(args.length > 2 ? args[2] : "target/crash-reports");
        load();
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("StubServer listening on http://127.0.0.1:" + port + "/");
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static List<String[]> rows(String file) throws IOException {
        List<String[]> res = new ArrayList<>();
        for (String line : Files.readAllLines(data.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) res.add(line.split("\\|", -1));
        }
        return res;
    }

    static void load() throws IOException {
        for (String list : new String[]{"visibility", "anonymous"}) lookups.put(list, rows("lookup_" + list + ".txt"));
        String[] entrance = rows("entrance.txt").get(0);
        entranceLocation = entrance[0];
        entranceMap = entrance[1];
        for (String[] r : rows("users.txt")) {
            User u = new User();
            u.name = r[0]; u.pass = r[1]; u.visibility = r[2]; u.anonymous = r[3];
            if (!r[4].isEmpty()) u.friends.addAll(Arrays.asList(r[4].toLowerCase().split(":")));
            u.location = r[5]; u.map = r[6]; u.image = r[7]; u.category = r[8]; u.creator = r[9];
            u.details = r[10]; u.link = r[11]; u.start = r[12]; u.end = r[13]; u.mac = r[14];
            users.add(u);
        }
        String[] poiFields = {"Name", "Type", "Category", "Location", "Image", "Creator", "Details", "Hyperlink", "StartTime", "EndTime"};
        for (String[] r : rows("pois.txt")) {
            Map<String, String> poi = new LinkedHashMap<>();
            for (int i = 0; i < poiFields.length; i++) poi.put(poiFields[i], r[i]);
            pois.add(poi);
        }
    }

    static void serve(Socket socket) {
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String requestLine = in.readLine();
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) { }
            if (requestLine == null) return;
            // "GET <target> HTTP/1.1": the target holds no raw spaces, but quotes, <, > and : are raw
            String target = requestLine.substring(requestLine.indexOf(' ') + 1, requestLine.lastIndexOf(' '));
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = parseQuery(q < 0 ? "" : target.substring(q + 1));
            byte[] body;
            String type = "text/plain; charset=utf-8";
            int status = 200;
            synchronized (users) {
                if (path.startsWith("/maps/") || path.startsWith("/ic/")) {
                    Path file = data.resolve(path.substring(1)).normalize();
                    if (file.startsWith(data) && Files.isRegularFile(file)) {
                        body = Files.readAllBytes(file);
                        type = "image/png";
                    } else {
                        status = 404;
                        body = "not found".getBytes(StandardCharsets.UTF_8);
                    }
                } else {
                    body = answer(path, params).getBytes(StandardCharsets.UTF_8);
                }
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Not Found") + "\r\nContent-Type: " + type
                    + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
        } catch (IOException e) {
            System.err.println("StubServer: " + e);
        }
    }

    /** key="value"&key="value": split as PHP splits a query, each value percent-decoded and unquoted */
    static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            // A pair with no '=' is dropped here, while PHP keeps it as a key with an empty value,
            // so a bare key such as "getpoi" or "newUser" sent without '=' is absent from this map
            // and fails the containsKey checks below.
            if (kv.length < 2) continue;
            // Only the value is percent-decoded. PHP also decodes the key, turns dots and spaces
            // in a key into underscores, and builds arrays from keys ending in "[]", none of which
            // this map does. A malformed escape such as "%zz" makes URLDecoder throw
            // IllegalArgumentException, which serve does not catch, so the connection gets no
            // answer; PHP instead keeps such a sequence as it stands.
            params.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8).replaceAll("^\"|\"$", ""));
        }
        return params;
    }

    static String answer(String path, Map<String, String> p) throws IOException {
        switch (path) {
            case "/db/lookup_values.php":
                return lookup(p.getOrDefault("list", ""));
            case "/db/user_info.php":
                return "add".equals(p.get("action")) ? addUser(p) : editUser(p);
            case "/db/location_info.php": {
                User asker = signedIn(p);
                if (asker == null) return "0";
                return p.containsKey("getpoi") ? findPOIs(p) : findUsers(asker, p);
            }
            case "/db/crash_log.php":
                return crashLog(p);
            case "/position.txt":
                return positions();
            default:
                return "0";
        }
    }

    static String lookup(String list) {
        List<String> res = new ArrayList<>();
        String label = list.isEmpty() ? "" : Character.toUpperCase(list.charAt(0)) + list.substring(1);
        for (String[] r : lookups.getOrDefault(list, List.of())) res.add("ID=" + r[0] + "&" + label + "=" + r[1]);
        return String.join("&&", res);
    }

    static User find(String name) {
        for (User u : users) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    static User signedIn(Map<String, String> p) {
        User u = find(p.getOrDefault("user", ""));
        return u != null && u.pass.equals(p.get("pass")) ? u : null;
    }

    /** a device that signs up or in without a position is placed at the entrance */
    static void place(User u) {
        if (u.location.isEmpty()) {
            u.location = entranceLocation;
            u.map = entranceMap;
        }
    }

    static String addUser(Map<String, String> p) {
        String name = p.getOrDefault("user", ""), mac = p.getOrDefault("mac", "");
        if (name.isEmpty() || find(name) != null) return "0";
        for (User other : users) if (!mac.isEmpty() && mac.equalsIgnoreCase(other.mac)) return "0";
        User u = new User();
        u.name = name; u.pass = p.getOrDefault("pass", ""); u.mac = mac;
        u.visibility = p.getOrDefault("visibility", VISIBLE_EVERYONE);
        u.anonymous = p.getOrDefault("anonymous", "");
        u.location = u.map = u.image = u.category = u.details = u.link = u.start = u.end = "";
        u.creator = name;
        place(u);
        users.add(u);
        return "1";
    }

    static String editUser(Map<String, String> p) {
        User u = signedIn(p);
        if (u == null) return "0";
        if (p.containsKey("newUser")) {
            User taken = find(p.get("newUser"));
            if (p.get("newUser").isEmpty() || (taken != null && taken != u)) return "0";
        }
        if (p.containsKey("mac")) {
            u.mac = "NULL".equals(p.get("mac")) ? "" : p.get("mac");
            if (!u.mac.isEmpty()) place(u);
        }
        if (p.containsKey("newPass")) u.pass = p.get("newPass");
        if (p.containsKey("visibility")) u.visibility = p.get("visibility");
        if (p.containsKey("anonymous")) u.anonymous = p.get("anonymous");
        if (p.containsKey("newUser")) {
            String old = u.name.toLowerCase();
            u.name = p.get("newUser");
            for (User other : users) if (other.friends.remove(old)) other.friends.add(u.name.toLowerCase());
        }
        return "1";
    }

    static boolean friends(User a, User b) {
        return a.friends.contains(b.name.toLowerCase()) || b.friends.contains(a.name.toLowerCase());
    }

    static boolean canSee(User asker, User u) {
        return u == asker || VISIBLE_EVERYONE.equals(u.visibility)
                || (VISIBLE_FRIENDS.equals(u.visibility) && friends(asker, u));
    }

    static String findUsers(User asker, Map<String, String> p) {
        String which = p.getOrDefault("getuser", "");
        boolean anon = "true".equalsIgnoreCase(p.get("anon"));
        Set<String> named = new HashSet<>(Arrays.asList(which.toLowerCase().split(":")));
        List<String> res = new ArrayList<>();
        List<User> ordered = new ArrayList<>(users);
        ordered.remove(asker);
        ordered.add(0, asker);
        for (User u : ordered) {
            boolean wanted;
            if (which.isEmpty()) wanted = u == asker;
            else if (which.equalsIgnoreCase("all")) wanted = true;
            else if (which.equalsIgnoreCase("friends")) wanted = u == asker || friends(asker, u);
            else wanted = named.contains(u.name.toLowerCase());
            if (!wanted || !canSee(asker, u) || u.location.isEmpty()) continue;
            boolean hidden = u != asker && ANONYMOUS.equals(u.anonymous);
            if (hidden && !anon) continue;
            res.add(hidden
                    ? row("Username", "Anonymous", "Location", u.location, "Map", u.map, "Image", "", "Category", "",
                          "Creator", "", "Details", "", "Hyperlink", "", "StartTime", "", "EndTime", "")
                    : row("Username", u.name, "Location", u.location, "Map", u.map, "Image", u.image, "Category", u.category,
                          "Creator", u.creator, "Details", u.details, "Hyperlink", u.link, "StartTime", u.start, "EndTime", u.end));
        }
        return String.join("&&", res);
    }

    static String findPOIs(Map<String, String> p) {
        String which = p.getOrDefault("getpoi", "");
        String category = p.getOrDefault("poicategory", ""), type = p.getOrDefault("poitype", "");
        Set<String> named = new HashSet<>(Arrays.asList(which.toLowerCase().split(":")));
        List<String> res = new ArrayList<>();
        for (Map<String, String> poi : pois) {
            boolean wanted = !which.isEmpty() && (which.equalsIgnoreCase("all") || named.contains(poi.get("Name").toLowerCase()));
            if (!category.isEmpty()) wanted &= Arrays.asList(poi.get("Category").split(":")).contains(category);
            if (!type.isEmpty()) wanted &= poi.get("Type").equals(type);
            if (!wanted) continue;
            List<String> fields = new ArrayList<>();
            poi.forEach((k, v) -> fields.add(k + "=" + v));
            res.add(String.join("&", fields));
        }
        return String.join("&&", res);
    }

    static String row(String... namedValues) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < namedValues.length; i += 2) fields.add(namedValues[i] + "=" + namedValues[i + 1]);
        return String.join("&", fields);
    }

    static String crashLog(Map<String, String> p) throws IOException {
        Files.createDirectories(crashes);
        Path report = crashes.resolve("crash-" + System.currentTimeMillis() + "-" + System.nanoTime() + ".txt");
        Files.writeString(report, "user: " + p.getOrDefault("user", "") + "\nappversion: " + p.getOrDefault("appversion", "")
                + "\n\ntraceback:\n" + p.getOrDefault("traceback", "") + "\n\nlog:\n" + p.getOrDefault("log", "") + "\n");
        return "1";
    }

    static String positions() {
        StringBuilder res = new StringBuilder();
        for (User u : users) {
            if (!u.mac.isEmpty()) res.append(u.mac).append(' ').append(u.name).append(' ').append(u.location).append(' ').append(u.map).append('\n');
        }
        return res.toString();
    }
}
