/*
 * Stand-in for the version server that MainApplication asks, once the texts have loaded, for the
 * newest version of the app. On 127.0.0.1 it answers GET <url()> + AppConfig.VERSION_PATH with the
 * data file stubs/version.json (from stubs/data): {"Status", "Data" (the newest versionName), "Url"}.
 */
package stubs.versionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import config.AppConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public class VersionServer {
    private final HttpServer server;
    private final byte[] version;

    private VersionServer() throws IOException {
        version = VersionServer.class.getResourceAsStream("/stubs/version.json").readAllBytes();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/" + AppConfig.VERSION_PATH, this::version);
        server.start();
    }

    // Starts a server on a free port of 127.0.0.1.
    public static VersionServer start() throws IOException {
        return new VersionServer();
    }

    // The value for MainApplication.versionServerUrl.
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void version(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, version.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(version);
        }
    }
}
