// Stand-in for the game's ServerPlayer: the server's copy of a joined player, and its permission level.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;

import com.mojang.authlib.GameProfile;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
    }

    /** Operators hold every permission level, other players only level 0. */
    public boolean hasPermissions(int level) {
        // The game gives each operator its own level from the ops list, so an op can fail a higher
        // check. Here any op passes every level.
        return level <= 0 || server.getPlayerList().isOp(getUUID());
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public void openMenu(MenuProvider provider) {
        if (containerMenu != null) {
            server.host().closeMenu(this);
        }
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, getInventory(), this);
        server.host().openMenu(this, containerMenu, provider.getDisplayName());
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        server.host().message(this, message, actionBar);
    }
}
