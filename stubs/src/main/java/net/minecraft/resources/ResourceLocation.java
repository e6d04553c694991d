// Stand-in for the game's ResourceLocation: a namespaced id "namespace:path", only the members the mod calls.
package net.minecraft.resources;

import java.util.Objects;

public final class ResourceLocation implements Comparable<ResourceLocation> {
    private final String namespace;
    private final String path;

    private ResourceLocation(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static ResourceLocation fromNamespaceAndPath(String namespace, String path) {
        if (!valid(namespace, "[a-z0-9_.-]+") || !valid(path, "[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid resource location: " + namespace + ":" + path);
        }
        return new ResourceLocation(namespace, path);
    }

    /** Parses "namespace:path" (or a bare path in the minecraft namespace); null when invalid. */
    public static ResourceLocation tryParse(String text) {
        if (text == null) {
            return null;
        }
        int colon = text.indexOf(':');
        String namespace = colon < 0 ? "minecraft" : text.substring(0, colon);
        String path = colon < 0 ? text : text.substring(colon + 1);
        return valid(namespace, "[a-z0-9_.-]+") && valid(path, "[a-z0-9_./-]+") ? new ResourceLocation(namespace, path) : null;
    }

    public static ResourceLocation parse(String text) {
        ResourceLocation location = tryParse(text);
        if (location == null) {
            throw new IllegalArgumentException("Invalid resource location: " + text);
        }
        return location;
    }

    private static boolean valid(String part, String pattern) {
        return part != null && !part.isEmpty() && part.matches(pattern);
    }

    public String getNamespace() {
        return namespace;
    }

    public String getPath() {
        return path;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ResourceLocation location && namespace.equals(location.namespace) && path.equals(location.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(namespace, path);
    }

    @Override
    public int compareTo(ResourceLocation other) {
        // Orders by the whole "namespace:path" text, so namespaces decide first; the game's
        // ResourceLocation compares paths first and looks at namespaces only on a tie.
        return toString().compareTo(other.toString());
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
