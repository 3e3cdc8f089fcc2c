/*
 * Stand-in for the language server that LanguageManager downloads its texts from. It serves, on
 * 127.0.0.1, the language config at <languagesUrl>/<appKey> (JSON: CDNPath and the languages
 * offered) and the Snappy-compressed language data at that CDNPath, both built from the data file
 * stubs/languages.json (from stubs/data).
 */
package stubs.langserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.iq80.snappy.Snappy;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LanguageServer {
    private final HttpServer server;
    private final String data;

    private LanguageServer() throws IOException {
        data = new String(LanguageServer.class.getResourceAsStream("/stubs/languages.json").readAllBytes(), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/languages/", this::config);
        server.createContext("/cdn/", exchange -> reply(exchange, Snappy.compress(data.getBytes(StandardCharsets.UTF_8))));
        server.start();
    }

    // Starts a server on a free port of 127.0.0.1.
    public static LanguageServer start() throws IOException {
        return new LanguageServer();
    }

    // The value for LanguageManager.languagesUrl.
    public String languagesUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/languages";
    }

    public void stop() {
        server.stop(0);
    }

    // The config offers each language of the data file under its display name.
    private void config(HttpExchange exchange) throws IOException {
        String appKey = exchange.getRequestURI().getPath().substring("/api/languages/".length());
        Map<String, Object> languages = new LinkedHashMap<String, Object>();
        for (Map<String, Object> item : (List<Map<String, Object>>) new Gson().fromJson(data, Map.class).get("Data")) {
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("Language", item.get("Language"));
            entry.put("IOS_Key", item.get("IOS_Key"));
            languages.put((String) item.get("Name"), entry);
        }
        Map<String, Object> config = new LinkedHashMap<String, Object>();
        config.put("Status", 1);
        config.put("CDNPath", "http://127.0.0.1:" + server.getAddress().getPort() + "/cdn/" + appKey + ".langs");
        config.put("Data", languages);
        reply(exchange, new Gson().toJson(config).getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
