// Stand-in for the app's backend, which can't be had: a small working server on
// http://localhost:3001 (JDK HttpServer, org.json). It serves the app's /v2 and /v3 calls from an
// in-memory store seeded from stubs/server/seed.json (Store, Api), the geocoder at
// /maps/api/geocode/json and uploaded headshots at /uploads/{id}.
package com.norsalia.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class StandInServer {

    static final String BASE = "http://localhost:3001";
    private static HttpServer server;

    /** Starts the server once per JVM; later calls, also from other class loaders (Robolectric sandboxes), do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            Store.load();
            HttpServer created = HttpServer.create(new InetSocketAddress("localhost", 3001), 0);
            created.createContext("/", StandInServer::handle);
            created.start();
            server = created;
        } catch (BindException e) {
            // Already serving in this JVM.
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts the server if needed and reloads its store from seed.json, which also ends every session
     * (older tokens get 401) and drops uploads. It goes through HTTP to reach whichever class loader serves.
     */
    public static synchronized void reset() {
        start();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/stand-in/reset").openConnection();
            connection.setRequestMethod("POST");
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Req req = new Req(exchange);
        Object reply;
        int code = 200;
        synchronized (Store.class) {
            try {
                req.read();
                reply = Api.route(req);
            } catch (Api.Fail f) {
                code = f.code;
                reply = f.body();
            } catch (Exception e) {
                e.printStackTrace();
                code = e instanceof org.json.JSONException ? 400 : 500;
                reply = new Api.Fail(code, e.toString()).body();
            }
        }
        byte[] out = reply instanceof byte[] ? (byte[]) reply : reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply instanceof byte[] ? "image/jpeg" : "application/json; charset=utf-8");
        if (req.token != null) { // the app keeps these from every reply
            exchange.getResponseHeaders().set("Access-Token", req.token);
            exchange.getResponseHeaders().set("Uid", req.user.optString("email"));
            exchange.getResponseHeaders().set("Client", req.client);
        }
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** One request: method, path, query, JSON body or multipart parts, and the signed-in user. */
    static class Req {
        final HttpExchange exchange;
        final String method;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final Map<String, byte[]> parts = new HashMap<>();
        JSONObject body = new JSONObject();
        JSONObject user;
        String token;
        String client;

        Req(HttpExchange exchange) {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getRawPath();
        }

        void read() throws Exception {
            // The app's queries may hold "&&", "?&", brackets and unencoded search text.
            for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            byte[] bytes = exchange.getRequestBody().readAllBytes();
            String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
                for (String part : new String(bytes, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
                    int split = part.indexOf("\r\n\r\n");
                    Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, Math.max(0, split)));
                    if (name.find()) parts.put(name.group(1), part.substring(split + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
                }
            } else if (bytes.length > 0) {
                body = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            }
            String[] session = Store.sessions.get(exchange.getRequestHeaders().getFirst("access-token"));
            JSONObject sessionUser = session == null ? null : Store.row("users", Integer.parseInt(session[0]));
            if (sessionUser != null && sessionUser.optString("email").equals(exchange.getRequestHeaders().getFirst("uid"))) {
                user = sessionUser;
                token = exchange.getRequestHeaders().getFirst("access-token");
                client = session[1];
            }
        }

        String field(String name) {
            return parts.containsKey(name) ? new String(parts.get(name), StandardCharsets.UTF_8) : null;
        }

        void signIn(JSONObject user) {
            this.user = user;
            token = UUID.randomUUID().toString();
            client = UUID.randomUUID().toString();
            Store.sessions.put(token, new String[] {user.optString("id"), client});
        }
    }
}
