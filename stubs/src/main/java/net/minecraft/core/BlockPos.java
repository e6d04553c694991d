// Stand-in for the game's BlockPos.
package net.minecraft.core;

/**
 * Coordinates are read as x(), y(), z(), not the game's getX().
 */
public record BlockPos(int x, int y, int z) {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }
}
