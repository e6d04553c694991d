// Stand-in for the game's NativeImage: an ARGB BufferedImage.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage decoded = ImageIO.read(stream);
        if (decoded == null) {
            throw new IOException("Not a readable image");
        }
        BufferedImage argb = new BufferedImage(decoded.getWidth(), decoded.getHeight(), BufferedImage.TYPE_INT_ARGB);
        argb.createGraphics().drawImage(decoded, 0, 0, null);
        return new NativeImage(argb);
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public void writeToFile(Path path) throws IOException {
        ImageIO.write(image, "png", path.toFile());
    }

    /** The pixels, for the texture and screenshot stand-ins. */
    public BufferedImage image() {
        return image;
    }

    /**
     * This does nothing here, whereas the game's NativeImage frees its native pixel memory on
     * close.
     */
    @Override
    public void close() {
    }
}
