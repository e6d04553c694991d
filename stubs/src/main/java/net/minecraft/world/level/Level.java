// Stand-in for the game's Level: one per side; the stand-in renders and simulates no world.
package net.minecraft.world.level;

public abstract class Level {
    private final boolean clientSide;

    protected Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public boolean isClientSide() {
        return clientSide;
    }
}
