// Stand-in for the game's Options: the movement key mappings and the hide-GUI flag.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUp = new KeyMapping("key.forward", 87);
    public final KeyMapping keyLeft = new KeyMapping("key.left", 65);
    public final KeyMapping keyDown = new KeyMapping("key.back", 83);
    public final KeyMapping keyRight = new KeyMapping("key.right", 68);
    public final KeyMapping keyJump = new KeyMapping("key.jump", 32);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", 341);
    public boolean hideGui;
}
