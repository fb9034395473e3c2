/*
 * A paged, non-pausing reader that wraps one translated body text to the panel width and shows one
 * page of lines at a time. Each call to init recomputes the layout, wraps the text again, clamps
 * the current page and rebuilds the previous, next and done buttons. After that, refresh enables
 * or disables the arrows. extractRenderState draws the panel, the title, the slice of lines for
 * the current page and a "page / total" counter.
 */
package dev.holograms.fabric;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class GuideScreen extends Screen {
    private List<FormattedCharSequence> lines;
    private int page, perPage, panelWidth, top, bottom;
    private Button previous, next;

    public GuideScreen() { super(Component.translatable("item.holograms.guide")); }

    @Override
    protected void init() {
        panelWidth = Math.min(340, width - 20);
        top = 10;
        bottom = height - 10;
        lines = font.split(Component.translatable("guide.holograms.body"), panelWidth - 24);
        // 72 pixels are kept free for the title above the text and for the counter and buttons
        // below it. For example, a height of 250 gives bottom 240, and with a line height of 9
        // that is (240 - 10 - 72) / 9 = 17 lines per page.
        perPage = Math.max(1, (bottom - top - 72) / font.lineHeight);
        // The page field survives a re-init, such as a resize, so it is clamped here in case the
        // new wrapping yields fewer pages.
        page = Math.min(page, pages() - 1);
        int left = (width - panelWidth) / 2;
        previous = addRenderableWidget(Button.builder(Component.literal("←"), b -> { page--; refresh(); }).bounds(left + 12, bottom - 28, 45, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal("→"), b -> { page++; refresh(); }).bounds(left + panelWidth - 57, bottom - 28, 45, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 45, bottom - 28, 90, 20).build());
        refresh();
    }

    /**
     * Ceiling division, so 40 lines at 17 per page gives (40 + 16) / 17 = 3 pages. The minimum of
     * 1 keeps an empty body at "1 / 1" and keeps the clamp in init from going below 0.
     */
    private int pages() { return Math.max(1, (lines.size() + perPage - 1) / perPage); }

    private void refresh() {
        // This must run after every page change, because the disabled arrows are the only thing
        // that keeps page within 0 to pages() - 1.
        previous.active = page > 0;
        next.active = page + 1 < pages();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        extractTransparentBackground(g);
        int left = (width - panelWidth) / 2;
        g.fill(left, top, left + panelWidth, bottom, 0xF0102534);
        g.centeredText(font, title, width / 2, top + 10, 0xFF55EEFF);
        int end = Math.min(lines.size(), (page + 1) * perPage);
        for (int i = page * perPage; i < end; i++) g.text(font, lines.get(i), left + 12, top + 28 + (i - page * perPage) * font.lineHeight, 0xFFEEEEEE);
        g.centeredText(font, Component.literal((page + 1) + " / " + pages()), width / 2, bottom - 42, 0xFFAADDFF);
        super.extractRenderState(g, mx, my, partial);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
