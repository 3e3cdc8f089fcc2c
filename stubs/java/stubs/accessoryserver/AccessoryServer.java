/*
 * Stand-in for the accessory-info server that ApiClient asks about a scanned "!" code (ManageFragment
 * adds an HD camera with the answer). On 127.0.0.1 it answers GET <url()>accessory?code=<code> from
 * the data file stubs/accessories.json (from stubs/data; HD camera records by code) with JSON whose
 * "Result" is the record, AES-encrypted and in Base64 as util.CipherUtil decrypts it under the
 * app's result key. An unknown code gets 404 with a JSON error.
 */
package stubs.accessoryserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AccessoryServer {
    // The key ManageFragment decrypts "Result" with.
    private static final String RESULT_KEY = "YOUR_RESULT_DECRYPTION_KEY";
    private final HttpServer server;
    private final Map<String, Object> cameras;

    private AccessoryServer() throws IOException {
        cameras = new Gson().fromJson(new String(AccessoryServer.class.getResourceAsStream("/stubs/accessories.json")
                .readAllBytes(), StandardCharsets.UTF_8), Map.class);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/accessory", this::accessory);
        server.start();
    }

    // Starts a server on a free port of 127.0.0.1.
    public static AccessoryServer start() throws IOException {
        return new AccessoryServer();
    }

    // The value for ApiClient.baseUrl.
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void accessory(HttpExchange exchange) throws IOException {
        String code = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("code=")) {
                code = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
            }
        }
        Object camera = code == null ? null : cameras.get(code);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        if (camera == null) {
            reply.put("Status", 0);
            reply.put("Message", "unknown code");
        } else {
            reply.put("Status", 1);
            reply.put("Result", encrypt(new Gson().toJson(camera)));
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(camera == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // AES/ECB/PKCS5 under the first 16 bytes of the key's SHA-256, as CipherUtil.
    private static String encrypt(String text) {
        try {
            byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(RESULT_KEY.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
