/*
 * Shows the translated guide body as wrapped text in a centred panel, split into pages. init()
 * runs again whenever the screen is resized. It rewraps the text, works out how many lines fit per
 * page, keeps the current page within range and rebuilds the buttons. The arrow buttons change the
 * page and call refresh(), which turns each button off at its end. Each render draws the panel,
 * the title, the lines for the current page and a page counter.
 */
package dev.holograms.neoforge;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Paginated in-game instructions. */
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

    @Override
    protected void init() {
        panelWidth = Math.min(340, width - 20);
        top = 10;
        bottom = height - 10;
        lines = font.split(Component.translatable("guide.holograms.body"), panelWidth - 24);
        // 72 pixels are kept for the title and the button row. With height 250 and a line height
        // of 9, this gives (240 - 10 - 72) / 9 = 17 lines. The value is at least 1, so a very
        // short screen still shows a line.
        perPage = Math.max(1, (bottom - top - 72) / font.lineHeight);
        // The page is kept across re-init and clamped, so a resize that reduces the page count
        // cannot leave it past the last page.
        page = Math.min(page, pages() - 1);
        int left = (width - panelWidth) / 2;
        // The handlers do no bounds checks of their own; they rely on refresh() turning off a
        // button at either end.
        previous = addRenderableWidget(Button.builder(Component.literal("←"), b -> {
            page--;
            refresh();
        }).bounds(left + 12, bottom - 28, 45, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal("→"), b -> {
            page++;
            refresh();
        }).bounds(left + panelWidth - 57, bottom - 28, 45, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 45, bottom - 28, 90, 20).build());
        refresh();
    }

    private int pages() {
        // Ceiling division, so 40 lines at 17 per page gives (40 + 16) / 17 = 3 pages. Text with
        // no lines still counts as one page.
        return Math.max(1, (lines.size() + perPage - 1) / perPage);
    }

    private void refresh() {
        previous.active = page > 0;
        next.active = page + 1 < pages();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
        int left = (width - panelWidth) / 2;
        graphics.fill(left, top, left + panelWidth, bottom, 0xF0102534);
        graphics.centeredText(font, title, width / 2, top + 10, 0xFF55EEFF);
        // On the last page, end is clamped to the line count, so a partly filled page does not
        // read past the list.
        int end = Math.min(lines.size(), (page + 1) * perPage);
        for (int i = page * perPage; i < end; i++) {
            graphics.text(font, lines.get(i), left + 12, top + 28 + (i - page * perPage) * font.lineHeight, 0xFFEEEEEE);
        }
        graphics.centeredText(font, Component.literal(page + 1 + " / " + pages()), width / 2, bottom - 42, 0xFFAADDFF);
        // Super is called last so the buttons are drawn over the panel.
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean isPauseScreen() {
        // Opening the guide does not pause the game.
        return false;
    }
}
