// Stand-in for the game's Minecraft client: the player, screen, font, options, textures, sounds and a task queue.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;

public class Minecraft {
    private static Minecraft instance;
    public final Font font = new Font();
    public final Options options = new Options();
    public final Gui gui = new Gui();
    public final File gameDirectory;
    /**
     * This is never null here; in the game, the level is null while no world is loaded.
     */
    public final ClientLevel level = new ClientLevel();
    public LocalPlayer player;
    public Screen screen;
    private final User user;
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final RenderTarget mainRenderTarget;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread thread = Thread.currentThread();

    public Minecraft(File gameDirectory, User user, int width, int height) {
        this.gameDirectory = gameDirectory;
        this.user = user;
        this.mainRenderTarget = new RenderTarget(width, height);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /**
     * Here a null screen only clears the current one; the game can open a title or death screen
     * instead.
     */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, mainRenderTarget.width, mainRenderTarget.height);
        }
    }

    /** Runs at once on the client thread; from other threads it waits for the next runTasks. */
    public void execute(Runnable task) {
        if (Thread.currentThread() == thread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    public User getUser() {
        return user;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public RenderTarget getMainRenderTarget() {
        return mainRenderTarget;
    }
}
