// Stand-in for Minecraft's GuiGraphicsExtractor: records the fills and text a screen draws.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class GuiGraphicsExtractor {
    /** The text drawn, in order. */
    public final List<String> texts = new ArrayList<>();
    public int fills;

    public void fill(int x1, int y1, int x2, int y2, int color) { fills++; }
    public void centeredText(Font font, Component text, int x, int y, int color) { texts.add(text.getString()); }
    public void text(Font font, Component text, int x, int y, int color) { texts.add(text.getString()); }
    public void text(Font font, FormattedCharSequence text, int x, int y, int color) { texts.add(text.text()); }
}
