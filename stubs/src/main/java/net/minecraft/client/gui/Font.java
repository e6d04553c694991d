// Stand-in for the game's Font: fixed metrics, 6 px per character and 9 px per line.
package net.minecraft.client.gui;

public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }
}
