// Stand-in for the game's Component: literal text, or a translation key resolved from assets/<ns>/lang/en_us.json.
package net.minecraft.network.chat;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

public final class Component {
    private static final Map<String, Map<String, String>> LANGUAGES = new ConcurrentHashMap<>();
    private final String text;
    private final boolean translate;

    private Component(String text, boolean translate) {
        this.text = text;
        this.translate = translate;
    }

    public static Component literal(String text) {
        return new Component(text, false);
    }

    public static Component translatable(String key) {
        return new Component(key, true);
    }

    /** The shown text: a translation key falls back to itself when no language file has it. */
    public String getString() {
        if (!translate) {
            return text;
        }
        String[] parts = text.split("\\.");
        // The game searches all loaded language files; here only the one named by the key's second
        // segment is read, so container.inventory looks under assets/inventory.
        String namespace = parts.length > 1 ? parts[1] : "minecraft";
        return LANGUAGES.computeIfAbsent(namespace, Component::load).getOrDefault(text, text);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> load(String namespace) {
        try (InputStream stream = Component.class.getClassLoader().getResourceAsStream("assets/" + namespace + "/lang/en_us.json")) {
            return stream == null ? Map.of() : new Gson().fromJson(new InputStreamReader(stream, StandardCharsets.UTF_8), HashMap.class);
        } catch (java.io.IOException exception) {
            return Map.of();
        }
    }

    @Override
    public String toString() {
        return getString();
    }
}
