package net.melviza.nexusphone.client.phone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Drawing and text helpers shared by the phone screen and its apps. The hit test uses the same
 * rectangles the drawing fills.
 */
public final class PhoneUi
{
    private static final String ELLIPSIS = "...";

    private PhoneUi()
    {
    }

    /**
     * Fills a rounded rectangle from fill() rows: one body rectangle plus one span per corner row.
     * The radius is clamped to half the smaller side, so a square with radius size / 2 is a circle.
     * No pixel is filled twice, which keeps translucent colours even.
     */
    public static void rounded(final GuiGraphics guiGraphics, final int x, final int y, final int width, final int height, final int radius, final int color)
    {
        if (width <= 0 || height <= 0)
        {
            return;
        }
        final int r = Math.max(0, Math.min(radius, Math.min(width, height) / 2));
        guiGraphics.fill(x, y + r, x + width, y + height - r, color);
        for (int row = 0; row < r; row++)
        {
            // The inset is where the corner circle crosses the middle of this pixel row.
            final double dy = r - row - 0.5;
            final int inset = r - (int) Math.round(Math.sqrt(r * r - dy * dy));
            guiGraphics.fill(x + inset, y + row, x + width - inset, y + row + 1, color);
            guiGraphics.fill(x + inset, y + height - row - 1, x + width - inset, y + height - row, color);
        }
    }

    /**
     * A pill-shaped button with its label centred in white. The glyphs fill the top 8 of the 9
     * rows of a line, hence the extra row down.
     */
    public static void button(final GuiGraphics guiGraphics, final int x, final int y, final int width, final int height, final String label, final int color)
    {
        final Font font = Minecraft.getInstance().font;
        rounded(guiGraphics, x, y, width, height, height / 2, color);
        guiGraphics.drawCenteredString(font, label, x + width / 2, y + (height - font.lineHeight) / 2 + 1, 0xFFFFFFFF);
    }

    /**
     * True when the point is in the rectangle, right and bottom edges excluded, like fill().
     */
    public static boolean inside(final double mouseX, final double mouseY, final int x, final int y, final int width, final int height)
    {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    /**
     * Returns the text unchanged when it fits, else the longest prefix that fits with "..."
     * appended. Null gives "".
     */
    public static String ellipsize(final Font font, final String text, final int maxWidth)
    {
        if (text == null)
        {
            return "";
        }
        if (font.width(text) <= maxWidth)
        {
            return text;
        }
        int end = text.length();
        while (end > 0 && font.width(text.substring(0, end) + ELLIPSIS) > maxWidth)
        {
            end--;
        }
        return text.substring(0, end).stripTrailing() + ELLIPSIS;
    }

    /**
     * Word-wraps the text to the width. A word wider than a whole line is split. At most maxLines
     * lines are returned; when text is left over, the last one ends with "...".
     */
    public static List<String> wrap(final Font font, final String text, final int width, final int maxLines)
    {
        final List<String> lines = new ArrayList<>();
        String line = "";
        for (String word : (text == null ? "" : text.strip()).split("\\s+"))
        {
            final String joined = line.isEmpty() ? word : line + " " + word;
            if (font.width(joined) <= width)
            {
                line = joined;
                continue;
            }
            if (!line.isEmpty())
            {
                lines.add(line);
            }
            while (word.length() > 1 && font.width(word) > width)
            {
                int end = word.length() - 1;
                while (end > 1 && font.width(word.substring(0, end)) > width)
                {
                    end--;
                }
                lines.add(word.substring(0, end));
                word = word.substring(end);
            }
            line = word;
        }
        if (!line.isEmpty())
        {
            lines.add(line);
        }
        if (lines.size() <= maxLines)
        {
            return lines;
        }
        final List<String> kept = new ArrayList<>(lines.subList(0, maxLines - 1));
        // With "..." appended, ellipsize keeps the line whole when that fits and cuts it back
        // when not.
        kept.add(ellipsize(font, lines.get(maxLines - 1) + ELLIPSIS, width));
        return kept;
    }
}
