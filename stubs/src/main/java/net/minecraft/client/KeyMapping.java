// Stand-in for the game's KeyMapping: a key and whether it is held.
package net.minecraft.client;

public class KeyMapping {
    private final int keyCode;
    private boolean down;

    public KeyMapping(int keyCode) {
        this.keyCode = keyCode;
    }

    public boolean matches(int keyCode, int scanCode) {
        return this.keyCode == keyCode;
    }

    public void setDown(boolean down) {
        this.down = down;
    }
}
