// Stand-in for the game's Options: the movement key mappings and the hide-GUI flag.
package net.minecraft.client;

public class Options {
    public final KeyMapping keyUp = new KeyMapping(87);
    public final KeyMapping keyLeft = new KeyMapping(65);
    public final KeyMapping keyDown = new KeyMapping(83);
    public final KeyMapping keyRight = new KeyMapping(68);
    public final KeyMapping keyJump = new KeyMapping(32);
    public final KeyMapping keySprint = new KeyMapping(341);
    public boolean hideGui;
}
