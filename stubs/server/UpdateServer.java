package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the plugin update server, on this machine at 127.0.0.1:80 (the stubs/hosts file
 * points the release check URL's host here). It holds a catalogue of plugin packages and answers
 * UpdateChecker's check request with the newer versions it holds, and GET {url}full/{name}.plugin
 * with the package.
 */
public final class UpdateServer implements HttpHandler {

    private final Map<String, Object[]> catalogue = new HashMap<>();

    private final List<JSONObject> requests = new ArrayList<>();

    private final HttpServer server;

    public UpdateServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/", this);
        server.start();
    }

    /** Holds the package of this plugin at this version. */
    public synchronized void put(String name, int versionCode, String versionName, byte[] pkg) {
        catalogue.put(name, new Object[] {versionCode, versionName, pkg});
    }

    /** The check requests received so far. */
    public synchronized List<JSONObject> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = "POST".equals(exchange.getRequestMethod()) ? check(exchange) : download(exchange);
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] check(HttpExchange exchange) throws IOException, JSONException {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        requests.add(request);
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        JSONArray newer = new JSONArray();
        JSONArray components = request.getJSONArray("components");
        for (int i = 0; i < components.length(); i++) {
            JSONObject component = components.getJSONObject(i);
            String name = component.getString("PackageName");
            Object[] held = catalogue.get(name);
            if (held != null && (Integer) held[0] > Integer.parseInt(component.getString("PackageVersionCode"))) {
                newer.put(new JSONObject().put("name", name).put("version", held[0])
                        .put("versionName", held[1]).put("url", url));
            }
        }
        return new JSONObject().put("status", 0).put("components", newer).toString()
                .getBytes(StandardCharsets.UTF_8);
    }

    private synchronized byte[] download(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        if (!path.startsWith("/full/") || !path.endsWith(".plugin")) {
            return null;
        }
        Object[] held = catalogue.get(path.substring("/full/".length(), path.length() - ".plugin".length()));
        return held == null ? null : (byte[]) held[2];
    }
}
