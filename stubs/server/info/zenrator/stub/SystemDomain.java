// Stand-in for the system domain's server, which is not to be had: a small HTTPS server on this
// machine (localhost:8443, the app's R.string.system_domain) that does the work of the paths the
// app calls, from the data beside it: the account, its login code and the missions in
// account.properties, the places and tasks in remote.sql. Tokens and sessions live in memory, and
// what is uploaded is kept here. It runs in the JVM of the tests and of the start, inside
// Robolectric, whose SQLite builds the database that it serves.
package info.zenrator.stub;

import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SystemDomain {
    public static final int PORT = 8443;
    private static final File DATA = new File("stubs/server");
    private static SystemDomain running;

    public final Properties account = new Properties();
    public final Set<String> tokens = Collections.synchronizedSet(new HashSet<>());
    public final Set<String> sessions = Collections.synchronizedSet(new HashSet<>());
    public final Set<Long> members = Collections.synchronizedSet(new HashSet<>());
    /**
     * What was uploaded, in arrival order: "photo <hash> <bytes>", "report <json>" or "sync <json>".
     */
    public final List<String> uploads = Collections.synchronizedList(new ArrayList<>());
    /**
     * While set, every connection is dropped unanswered, as by a network that is down.
     */
    public volatile boolean down;

    /**
     * Starts the server once for this JVM, or gives the running one back as its data file has it.
     */
    public static synchronized SystemDomain start() throws Exception {
        if (running == null) {
            running = new SystemDomain();
            HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
            server.createContext("/", exchange -> {
                if (running.down) {
                    exchange.close();
                    return;
                }
                try {
                    running.handle(exchange);
                } catch (Exception e) {
                    send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
                }
            });
            server.start();
        }
        running.reset();
        return running;
    }

    /**
     * The key made by build/prepare.sh, which the JVM also trusts (javax.net.ssl.trustStore).
     */
    private static SSLContext sslContext() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private void reset() throws IOException {
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(DATA, "account.properties")), StandardCharsets.UTF_8)) {
            account.clear();
            account.load(in);
        }
        tokens.clear();
        sessions.clear();
        uploads.clear();
        members.clear();
        down = false;
        for (String id : account.getProperty("member", "").split(",")) {
            if (!id.trim().isEmpty()) members.add(Long.parseLong(id.trim()));
        }
    }

    private void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("/user/login/device")) {
            Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
            boolean right = form.containsKey("code") ? account.getProperty("code").equals(form.get("code"))
                    : account.getProperty("login").equals(form.get("login"))
                    && account.getProperty("password").equals(form.get("password"));
            if (!right) {
                send(exchange, 406, "wrong".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(exchange, 202, token.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/user/login/token")) {
            if (!tokens.contains(query(new String(body, StandardCharsets.UTF_8)).get("token"))) {
                send(exchange, 403, "неизвестный токен".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + session + "; Path=/");
            send(exchange, 203, new byte[0]);
        } else if (path.startsWith("/img/thumbup.")) {
            // Place images are public: the app's image loader sends no session.
            String[] size = path.split("/")[2].split("\\.");
            int width = Integer.parseInt(size[1]);
            int height = Integer.parseInt(size[2]);
            send(exchange, 200, jpeg(width, height > 0 ? height : width));
        } else if (!sessions.contains(cookie(exchange))) {
            send(exchange, 401, "нет сессии".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/my/sync/db")) {
            send(exchange, 201, remoteDatabase());
        } else if (path.equals("/mission.json")) {
            send(exchange, 200, missions().getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/mission/join/")) {
            long id = Long.parseLong(path.substring("/mission/join/".length()));
            boolean known = account.containsKey("mission." + id);
            if (known) members.add(id);
            send(exchange, known ? 200 : 404, new byte[0]);
        } else if (path.equals("/my/sync/hash")) {
            uploads.add("photo " + query(exchange.getRequestURI().getRawQuery()).get("hash") + " " + body.length);
            send(exchange, 201, new byte[0]);
        } else if (path.equals("/my/sync")) {
            uploads.add("sync " + new String(body, StandardCharsets.UTF_8));
            send(exchange, 201, new byte[0]);
        } else if (path.equals("/my/sync/report")) {
            uploads.add("report " + new String(body, StandardCharsets.UTF_8));
            send(exchange, 201, new byte[0]);
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static Map<String, String> query(String text) {
        Map<String, String> result = new HashMap<>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] parts = pair.split("=", 2);
            if (parts.length == 2) {
                result.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String cookie(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.emptyList())) {
            for (String part : header.split(";")) {
                if (part.trim().startsWith("session=")) return part.trim().substring("session=".length());
            }
        }
        return null;
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * A fresh SQLite file from remote.sql, one statement a line ending with ";".
     */
    private static byte[] remoteDatabase() throws IOException {
        File file = File.createTempFile("remote", ".db");
        file.delete();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        for (String line : Files.readAllLines(new File(DATA, "remote.sql").toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().endsWith(";")) db.execSQL(line);
        }
        db.close();
        byte[] bytes = Files.readAllBytes(file.toPath());
        file.delete();
        return bytes;
    }

    /**
     * {"items": [{"id", "title", "text"}], "meta": {"member": [ids]}}
     */
    private String missions() {
        StringBuilder items = new StringBuilder();
        for (Map.Entry<Long, String> mission : missionsById().entrySet()) {
            String[] parts = mission.getValue().split("\\|", 2);
            items.append(items.length() == 0 ? "" : ",").append("{\"id\":").append(mission.getKey())
                    .append(",\"title\":\"").append(escape(parts[0])).append("\",\"text\":\"").append(escape(parts[1])).append("\"}");
        }
        StringBuilder member = new StringBuilder();
        synchronized (members) {
            for (Long id : members) member.append(member.length() == 0 ? "" : ",").append(id);
        }
        return "{\"items\":[" + items + "],\"meta\":{\"member\":[" + member + "]}}";
    }

    private Map<Long, String> missionsById() {
        Map<Long, String> result = new TreeMap<>();
        for (String name : account.stringPropertyNames()) {
            if (name.startsWith("mission.")) result.put(Long.parseLong(name.substring(8)), account.getProperty(name));
        }
        return result;
    }

    private static String escape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * A plain solid JPEG of the asked size.
     */
    private static byte[] jpeg(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = image.getGraphics();
        graphics.setColor(new Color(0x78, 0x90, 0x9c));
        graphics.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }
}
