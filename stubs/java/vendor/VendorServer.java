// Stand-in for the vendor's server, on this machine: it serves the files of the clients' folders
// kept under its root (stubs/server), checks logins against the user list there (users.txt,
// "username password" a line) and keeps the device registrations that it takes.
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class VendorServer {

    /** The port that the stand-in's home.plist names in its loginUrl. */
    public static final int PORT = 8570;

    public final List<Map<String, String>> registrations = new CopyOnWriteArrayList<>();

    private final Path root;

    private final HttpServer server;

    public VendorServer(Path root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/clients/", this::serveFile);
        server.createContext("/login", this::login);
        server.createContext("/register", this::register);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    public void stop() {
        server.stop(0);
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (file.startsWith(root.resolve("clients")) && Files.isRegularFile(file)) {
            answer(exchange, 200, Files.readAllBytes(file));
        } else {
            answer(exchange, 404, "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        String body = "<p class=\"errortext\"><b>Incorrect username or password</b></p>";
        for (String line : Files.readAllLines(root.resolve("users.txt"))) {
            String[] user = line.split(" ", 2);
            if (user[0].equals(query.get("username")) && md5(user[1]).equals(query.get("password"))) {
                body = "<p>Welcome, " + user[0] + "</p>";
            }
        }
        answer(exchange, 200, body.getBytes(StandardCharsets.UTF_8));
    }

    private void register(HttpExchange exchange) throws IOException {
        registrations.add(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        answer(exchange, 200, "OK".getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> values = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                values.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
