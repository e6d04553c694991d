// Stand-in for the game's integrated server: the player list, world folder, a task queue run on the server
// thread, and a 20-per-second tick loop that ticks inventories and menus and posts ServerTickEvent.Post.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import standin.Game;

public class MinecraftServer {
    private final Path worldDir;
    private final Game host;
    private final PlayerList playerList = new PlayerList();
    private final ServerLevel overworld = new ServerLevel(this);
    private final LinkedBlockingQueue<Runnable> tasks = new LinkedBlockingQueue<>();
    private final Thread thread;
    private volatile boolean running = true;

    public MinecraftServer(Path worldDir, Game host) {
        this.worldDir = worldDir;
        this.host = host;
        this.thread = new Thread(this::runServer, "Server thread");
        this.thread.setDaemon(true);
        this.thread.start();
    }

    public Game host() {
        return host;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }

    /** Runs at once on the server thread; from other threads it is queued for it. */
    public void execute(Runnable task) {
        if (isSameThread()) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    public CompletableFuture<Void> submitAsync(Runnable task) {
        return CompletableFuture.runAsync(task, tasks::add);
    }

    /** Runs the task on the server thread after everything queued before it, and waits for it. */
    public void runAndWait(Runnable task) {
        CompletableFuture.runAsync(task, tasks::add).join();
    }

    public void stop() {
        running = false;
        thread.interrupt();
    }

    private void runServer() {
        long nextTick = System.nanoTime();
        while (running) {
            try {
                Runnable task = tasks.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
                if (task != null) {
                    task.run();
                } else {
                    tick();
                    nextTick = System.nanoTime() + 50_000_000L;
                }
            } catch (InterruptedException exception) {
                return;
            } catch (RuntimeException exception) {
                Game.LOGGER.error("Server task failed", exception);
            }
        }
    }

    public void tick() {
        // Day time moves on every tick here, while the game advances it only when the
        // daylight-cycle game rule is on.
        overworld.setDayTime(overworld.getDayTime() + 1);
        for (ServerPlayer player : playerList.getPlayers()) {
            Inventory inventory = player.getInventory();
            for (int slot = 0; slot < inventory.items.size(); slot++) {
                tickStack(player, inventory.items.get(slot), slot, slot == inventory.selected);
            }
            // The game's inventory tick also ticks armor. It gives the offhand stack its index
            // within its own list, 0, and passes selected as true when hotbar slot 0 is chosen.
            // Here the offhand stack gets 40 and false.
            tickStack(player, inventory.offhand.get(0), 40, false);
            host.tickPlayer(player);
        }
        // Only the Post event is posted here, while NeoForge also posts ServerTickEvent.Pre before
        // the game's tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    private void tickStack(ServerPlayer player, ItemStack stack, int slot, boolean selected) {
        if (!stack.isEmpty()) {
            stack.getItem().inventoryTick(stack, overworld, player, slot, selected);
        }
    }
}
