// Stand-in for the loader's IPayloadContext: who a received payload came from (server) or is for (client).
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();
}
