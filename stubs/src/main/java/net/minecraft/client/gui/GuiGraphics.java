// Stand-in for the game's GuiGraphics: draws into a BufferedImage with Java2D and records each drawn string.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    // A 10 px monospaced font advances 6 px per character (integer metrics), matching Font.width.
    private static final java.awt.Font TEXT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);

    private final TextureManager textures;
    private final BufferedImage target;
    private final java.awt.Graphics2D graphics;
    private final PoseStack pose = new PoseStack();
    private final List<String> strings = new ArrayList<>();
    private Rectangle scissor;

    public GuiGraphics(Font font, TextureManager textures, BufferedImage target) {
        this.textures = textures;
        this.target = target;
        this.graphics = target.createGraphics();
        this.graphics.setFont(TEXT_FONT);
    }

    public PoseStack pose() {
        return pose;
    }

    /** Clips to the rectangle in device pixels, whatever the pose. */
    public void enableScissor(int x1, int y1, int x2, int y2) {
        scissor = new Rectangle(x1, y1, x2 - x1, y2 - y1);
    }

    public void disableScissor() {
        scissor = null;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        if (color >>> 24 != 0) {
            prepare(color);
            graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
        }
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null || text.isEmpty() || color >>> 24 == 0) {
            return x;
        }
        if (shadow) {
            prepare(color & 0xFF000000 | (color & 0xFCFCFC) >> 2);
            graphics.drawString(text, x + 1, y + 9);
        }
        prepare(color);
        graphics.drawString(text, x, y + 8);
        Rectangle area = pose.transform().createTransformedShape(new Rectangle(x, y, font.width(text), font.lineHeight)).getBounds();
        if (scissor == null || scissor.intersects(area)) {
            strings.add("  (" + area.x + "," + area.y + " " + area.width + "x" + area.height + ") " + text);
        }
        return x + font.width(text);
    }

    public void drawCenteredString(Font font, String text, int centerX, int y, int color) {
        drawString(font, text, centerX - font.width(text) / 2, y, color, true);
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        blit(texture, x, y, width, height, u, v, width, height, textureWidth, textureHeight);
    }

    /** Draws the (u, v, uWidth, vHeight) part of a textureWidth x textureHeight texture stretched to width x height. */
    public void blit(ResourceLocation texture, int x, int y, int width, int height, float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        BufferedImage image = textures.lookup(texture);
        if (image == null) {
            return;
        }
        float scaleX = (float) image.getWidth() / textureWidth;
        float scaleY = (float) image.getHeight() / textureHeight;
        prepare(0);
        graphics.drawImage(image, x, y, x + width, y + height, Math.round(u * scaleX), Math.round(v * scaleY),
                Math.round((u + uWidth) * scaleX), Math.round((v + vHeight) * scaleY), null);
    }

    /** Every string drawn so far as "  (x,y WxH) text": its box's top-left corner and size in device pixels. */
    public List<String> drawnStrings() {
        return strings;
    }

    public BufferedImage image() {
        return target;
    }

    private void prepare(int color) {
        // The clip is set under the identity transform so it stays in device pixels.
        graphics.setTransform(new AffineTransform());
        graphics.setClip(scissor);
        graphics.setTransform(pose.transform());
        graphics.setColor(new Color(color, true));
    }
}
