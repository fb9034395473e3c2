/*
 * A non-pausing, paged reader for the translated guide text. init wraps the text, sizes the pages
 * and adds the arrow and done buttons. The arrows change the page and call refresh, which enables
 * each arrow only where another page exists. extractRenderState draws the panel, the title, the
 * current slice of lines and a page counter.
 */
package dev.holograms.forge;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GuideScreen extends Screen {
    private List<FormattedCharSequence> lines;
    private int page;
    private int perPage;
    private int panelWidth;
    private int top;
    private int bottom;
    private Button previous;
    private Button next;

    public GuideScreen() {
        super(Component.translatable("item.holograms.guide"));
    }

    protected void init() {
        panelWidth = Math.min(340, width - 20);
        top = 10;
        bottom = height - 10;
        lines = font.split(Component.translatable("guide.holograms.body"), panelWidth - 24);
        // 72 pixels are kept for the title, the counter and the buttons. With height 260, bottom
        // is 250, and (250 - 10 - 72) / 9 gives 18 lines per page.
        perPage = Math.max(1, (bottom - top - 72) / font.lineHeight);
        // init runs again when the window is resized, so the current page is kept but clamped to
        // the new page count.
        page = Math.min(page, pages() - 1);

        int left = (width - panelWidth) / 2;
        previous = addRenderableWidget(Button.builder(Component.literal("←"), button -> {
            page--;
            refresh();
        }).bounds(left + 12, bottom - 28, 45, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal("→"), button -> {
            page++;
            refresh();
        }).bounds(left + panelWidth - 57, bottom - 28, 45, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(width / 2 - 45, bottom - 28, 90, 20).build());
        refresh();
    }

    private int pages() {
        // Ceiling division: 40 lines at 18 per page give (40 + 17) / 18 = 3 pages. No lines still
        // gives one page.
        return Math.max(1, (lines.size() + perPage - 1) / perPage);
    }

    private void refresh() {
        previous.active = page > 0;
        next.active = page + 1 < pages();
    }

    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        extractTransparentBackground(g);
        int left = (width - panelWidth) / 2;
        g.fill(left, top, left + panelWidth, bottom, 0xF0102534);
        g.centeredText(this.font, title, width / 2, top + 10, 0xFF55EEFF);
        // The last page may be partial, so the end index is capped at the line count.
        int end = Math.min(lines.size(), (page + 1) * perPage);
        for (int i = page * perPage; i < end; i++) {
            g.text(this.font, lines.get(i), left + 12, top + 28 + (i - page * perPage) * font.lineHeight, 0xFFEEEEEE);
        }
        g.centeredText(this.font, Component.literal((page + 1) + " / " + pages()), width / 2, bottom - 42, 0xFFAADDFF);
        super.extractRenderState(g, mx, my, partial);
    }

    public boolean isPauseScreen() {
        return false;
    }
}
