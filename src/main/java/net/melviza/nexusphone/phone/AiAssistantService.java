package net.melviza.nexusphone.phone;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import net.melviza.nexusphone.Config;
import net.melviza.nexusphone.NexusPhoneMod;

/**
 * Asks Google's Gemini generateContent API one prompt at a time. The call blocks for the request (up
 * to its timeouts); it never throws and always returns text to show in the AI app.
 */
public final class AiAssistantService {
    private static final String DEFAULT_BASE_URL = "https://generativelanguage.googleapis.com";
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private AiAssistantService() {
    }

    public static String ask(String prompt) {
        String key = Config.GEMINI_API_KEY.get().strip();
        if (key.isEmpty()) {
            return "Add a Gemini API key in config to use the AI Assistant.";
        }
        String model = Config.GEMINI_MODEL.get().strip();
        String baseUrl = System.getProperty("nexusphone.gemini.baseUrl", DEFAULT_BASE_URL);
        String url = baseUrl + "/v1beta/models/" + URLEncoder.encode(model, StandardCharsets.UTF_8)
                + ":generateContent?key=" + URLEncoder.encode(key, StandardCharsets.UTF_8);

        // JsonPrimitive.toString() gives the prompt as an escaped JSON string.
        String body = "{\"contents\":[{\"parts\":[{\"text\":" + new JsonPrimitive(prompt) + "}]}]}";

        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body))
                    .build();
            HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200) {
                NexusPhoneMod.LOGGER.warn("Gemini request failed with HTTP {}: {}", response.statusCode(), response.body());
                return "The AI Assistant is unavailable (HTTP " + response.statusCode() + ").";
            }
            return JsonParser.parseString(response.body()).getAsJsonObject()
                    .getAsJsonArray("candidates").get(0).getAsJsonObject()
                    .getAsJsonObject("content").getAsJsonArray("parts").get(0).getAsJsonObject()
                    .get("text").getAsString().strip();
        } catch (InterruptedException exception) {
            Thread.currentThread().interrupt();
            return "The AI Assistant request was interrupted.";
        } catch (IOException | RuntimeException exception) {
            // RuntimeException covers a bad URL and JSON that is malformed or lacks the reply path.
            NexusPhoneMod.LOGGER.warn("Gemini request failed", exception);
            return "The AI Assistant could not get an answer.";
        }
    }
}
