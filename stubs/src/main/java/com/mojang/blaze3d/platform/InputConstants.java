// Stand-in for the game's InputConstants: the GLFW key codes the mod compares against.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    public static final int KEY_RETURN = 257;
    public static final int KEY_BACKSPACE = 259;
    public static final int KEY_NUMPADENTER = 335;

    private InputConstants() {
    }
}
