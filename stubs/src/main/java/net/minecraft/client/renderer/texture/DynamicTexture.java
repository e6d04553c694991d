// Stand-in for the game's DynamicTexture: a texture made from a NativeImage in memory.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.awt.image.BufferedImage;

public class DynamicTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
    }

    BufferedImage image() {
        return pixels.image();
    }
}
