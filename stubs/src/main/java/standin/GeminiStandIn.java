// Stand-in for Google's Gemini generateContent endpoint: a local HTTP server that echoes what it heard.
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Imitates Gemini's generateContent on a local port, but rather than generating text it echoes the
 * first text part of the first content with its word and character counts.
 */
public final class GeminiStandIn {
    private static final String PREFIX = "/v1beta/models/";
    private static final String SUFFIX = ":generateContent";
    private final String apiKey;

    private GeminiStandIn(String apiKey) {
        this.apiKey = apiKey;
    }

    /** Serves on a free local port and points the mod at it through nexusphone.gemini.baseUrl. */
    public static void start(String apiKey) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new GeminiStandIn(apiKey)::handle);
        server.start();
        System.setProperty("nexusphone.gemini.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String model = path.startsWith(PREFIX) && path.endsWith(SUFFIX)
                    ? path.substring(PREFIX.length(), path.length() - SUFFIX.length()) : "";
            // Only the key query parameter is read, whereas the real API also accepts the key in
            // an x-goog-api-key header.
            String key = queryParam(exchange.getRequestURI().getRawQuery(), "key");
            if (!"POST".equals(exchange.getRequestMethod()) || model.isBlank()) {
                send(exchange, 404, error(404, "Not found: " + path, "NOT_FOUND"));
            } else if (!apiKey.equals(key)) {
                send(exchange, 400, error(400, "API key not valid. Please pass a valid API key.", "INVALID_ARGUMENT"));
            } else {
                String prompt = promptOf(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                if (prompt == null) {
                    send(exchange, 400, error(400, "Invalid JSON payload received.", "INVALID_ARGUMENT"));
                    return;
                }
                int words = prompt.isBlank() ? 0 : prompt.strip().split("\\s+").length;
                send(exchange, 200, reply("Gemini stand-in (model " + model + ") heard: " + prompt
                        + " (" + words + " words, " + prompt.length() + " characters)"));
            }
        }
    }

    private static String promptOf(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject()
                    .getAsJsonArray("contents").get(0).getAsJsonObject()
                    .getAsJsonArray("parts").get(0).getAsJsonObject().get("text").getAsString();
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static String queryParam(String query, String name) {
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] parts = pair.split("=", 2);
                if (parts[0].equals(name)) {
                    return parts.length == 2 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "";
                }
            }
        }
        return null;
    }

    private static String reply(String text) {
        // Real replies also carry finishReason and usageMetadata, which are left out here.
        return "{\"candidates\":[{\"content\":{\"parts\":[{\"text\":" + new JsonPrimitive(text) + "}],\"role\":\"model\"}}]}";
    }

    private static String error(int code, String message, String status) {
        return "{\"error\":{\"code\":" + code + ",\"message\":" + new JsonPrimitive(message) + ",\"status\":\"" + status + "\"}}";
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
