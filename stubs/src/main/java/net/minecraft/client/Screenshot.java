// Stand-in for the game's Screenshot: the stand-in renders no world, so a capture is plain sky over grass.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class Screenshot {
    private Screenshot() {
    }

    public static NativeImage takeScreenshot(RenderTarget target) {
        BufferedImage image = new BufferedImage(target.width, target.height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0x87CEEB));
        graphics.fillRect(0, 0, target.width, target.height / 2);
        graphics.setColor(new Color(0x5B9E3A));
        graphics.fillRect(0, target.height / 2, target.width, target.height - target.height / 2);
        graphics.dispose();
        return new NativeImage(image);
    }
}
