// Stand-in for the game's TextureManager: registered dynamic textures, else PNGs read from assets/ on the classpath.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.imageio.ImageIO;
import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    private final Map<ResourceLocation, BufferedImage> images = new HashMap<>();
    private int counter;

    public ResourceLocation register(String name, DynamicTexture texture) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("minecraft", "dynamic/" + name + "_" + ++counter);
        images.put(id, texture.image());
        return id;
    }

    public void release(ResourceLocation id) {
        images.remove(id);
    }

    /** The texture's pixels, or null when nothing is registered or found under that id. */
    public BufferedImage lookup(ResourceLocation id) {
        return images.computeIfAbsent(id, TextureManager::readAsset);
    }

    private static BufferedImage readAsset(ResourceLocation id) {
        try (InputStream stream = TextureManager.class.getClassLoader().getResourceAsStream("assets/" + id.getNamespace() + "/" + id.getPath())) {
            return stream == null ? null : ImageIO.read(stream);
        } catch (IOException exception) {
            return null;
        }
    }
}
