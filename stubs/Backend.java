// Stand-in for the app's PHP backend, for runs and tests on this machine: the three endpoints that
// AddSubUserActivity calls, under /backend/ on the loopback address. Sub-users are kept in memory
// for as long as it runs, and each one stored is printed as "stored ID SubUser[...]". Start it on
// its own with `java stubs/Backend.java [PORT]` (0 picks a free port); it prints "listening on PORT"
// once it answers.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class Backend {

    record SubUser(int parentUserId, String username, int commissionRate) {}

    private static final Map<Integer, SubUser> subUsers = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/backend/", Backend::handle);
        server.start();
        System.out.println("listening on " + server.getAddress().getPort());
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = form(exchange.getRequestURI().getRawQuery());
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        int status = 200;
        String reply;
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/backend/get_next_sub_user_id.php" -> {
                    int parent = number(params, "parent_user_id");
                    long count = subUsers.values().stream().filter(u -> u.parentUserId() == parent).count();
                    reply = "{\"status\":\"success\",\"next_id\":" + (count + 1) + "}";
                }
                case "/backend/add_sub_user.php" -> {
                    SubUser user = new SubUser(number(params, "parent_user_id"), text(params, "username"),
                            number(params, "commission_rate"));
                    int id = subUsers.size() + 1;
                    subUsers.put(id, user);
                    System.out.println("stored " + id + " " + user);
                    reply = "{\"status\":\"success\",\"id\":" + id + "}";
                }
                case "/backend/update_sub_user.php" -> {
                    int id = number(params, "id");
                    SubUser old = subUsers.get(id);
                    if (old == null) throw new IllegalArgumentException("Sub-user " + id + " not found");
                    subUsers.put(id, new SubUser(old.parentUserId(), text(params, "username"),
                            number(params, "commission_rate")));
                    System.out.println("stored " + id + " " + subUsers.get(id));
                    reply = "{\"status\":\"success\"}";
                }
                default -> {
                    status = 404;
                    reply = error("No such endpoint");
                }
            }
        } catch (IllegalArgumentException e) {
            reply = error(e.getMessage());
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String error(String message) {
        return "{\"status\":\"error\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> params = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) return params;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }

    private static String text(Map<String, String> params, String name) {
        String value = params.get(name);
        if (value == null || value.isEmpty()) throw new IllegalArgumentException("Missing " + name);
        return value;
    }

    private static int number(Map<String, String> params, String name) {
        try {
            return Integer.parseInt(text(params, name));
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(name + " must be a whole number");
        }
    }
}
