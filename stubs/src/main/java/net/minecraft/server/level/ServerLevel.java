// Stand-in for the game's ServerLevel: the overworld's players and day time.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private long dayTime;

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    /**
     * Lists every player on the server, where the game lists only the players in this level.
     */
    public List<ServerPlayer> players() {
        return server.getPlayerList().getPlayers();
    }

    public long getDayTime() {
        return dayTime;
    }

    public void setDayTime(long dayTime) {
        this.dayTime = dayTime;
    }
}
