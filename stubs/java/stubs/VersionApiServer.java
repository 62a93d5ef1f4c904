package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the portal's version API (api/check_app_version.php), which can't be reached here:
 * a plain HTTP server on this machine that answers GET ?type=T with the newest release of type T
 * in a data file of releases (stubs/releases.json), read anew at each request.
 */
public final class VersionApiServer {

    private VersionApiServer() {}

    /** Starts the server on a free port of this machine; its base URL is http://localhost:PORT/. */
    public static HttpServer start(Path releases) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/check_app_version.php", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String type = query != null && query.startsWith("type=") ? query.substring(5) : "";
            byte[] body;
            try {
                body = answer(new JSONArray(Files.readString(releases)), type).toString()
                        .getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("Bad releases file " + releases, e);
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    private static JSONObject answer(JSONArray releases, String type) throws JSONException {
        JSONObject newest = null;
        for (int i = 0; i < releases.length(); i++) {
            JSONObject release = releases.getJSONObject(i);
            if (type.equals(release.getString("type"))
                    && (newest == null || release.getInt("version_code") > newest.getInt("version_code"))) {
                newest = release;
            }
        }
        JSONObject reply = new JSONObject().put("success", newest != null);
        if (newest != null) {
            JSONObject data = new JSONObject(newest.toString());
            data.remove("type");
            reply.put("data", data);
        }
        return reply;
    }
}
