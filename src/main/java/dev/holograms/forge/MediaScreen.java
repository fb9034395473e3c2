/*
 * Client screen that lets the player choose a media file and its kind (photo, video or skin), then
 * passes that choice to MediaNetwork.select. Right-clicking the guide item on the client opens
 * GuideScreen instead. Sneaking while right-clicking with the scanner in the main hand opens this
 * screen, and MediaLibrary is cleared on logout. A file can be named by typing it, picking it in
 * the native SDL open-file dialog, or dropping one file on the window. Picked and dropped files
 * are copied by MediaImport on a background thread, and the results are applied on the client
 * thread only if this screen is still showing. The importing flag and busy() lock every control
 * while a copy runs.
 */
package dev.holograms.forge;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.sdl.SDLDialog;
import org.lwjgl.sdl.SDL_DialogFileCallback;
import org.lwjgl.system.MemoryUtil;

@Mod.EventBusSubscriber(modid = "holograms", value = Dist.CLIENT)
public class MediaScreen extends Screen {
    private EditBox file;
    private Button typeButton, chooseButton, saveButton;
    private String kind = "photo";
    private String message = "";
    private boolean importing;
    private SDL_DialogFileCallback fileDialog;

    public MediaScreen() {
        super(Component.translatable("screen.holograms.title"));
    }

    @SubscribeEvent
    public static void use(PlayerInteractEvent.RightClickItem event) {
        // The guide check comes first and has no hand or sneak condition, so a guide stack never
        // reaches the scanner branch.
        if (event.getLevel().isClientSide() && event.getItemStack().is(Holograms.GUIDE.get()))
            Minecraft.getInstance().gui.setScreen(new GuideScreen());
        else if (event.getLevel().isClientSide() && event.getHand() == InteractionHand.MAIN_HAND
                && event.getEntity().isShiftKeyDown() && event.getItemStack().is(Holograms.SCANNER.get()))
            Minecraft.getInstance().gui.setScreen(new MediaScreen());
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        MediaLibrary.clear();
    }

    @Override
    protected void init() {
        // init runs again on resize and rebuilds every widget, so the typed text is kept here;
        // only a first open falls back to the file stored on the held item.
        var old = file == null ? null : file.getValue();
        // Centres a 300x220 panel; for example, a 400x300 window gives left 50 and top 40.
        int left = width / 2 - 150, top = height / 2 - 110;

        file = new EditBox(font, left + 10, top + 105, 280, 20, Component.translatable("screen.holograms.file"));
        file.setMaxLength(120);

        if (old != null)
            file.setValue(old);
        else if (minecraft.player != null) {
            var tag = StackData.read(minecraft.player.getMainHandItem());
            if (tag != null) {
                file.setValue(tag.getStringOr("MediaFile", ""));
                // The stored kind is adopted only when kind and file validate together; otherwise
                // the current kind, photo by default, stays.
                if (MediaNetwork.valid(tag.getStringOr("MediaKind", ""), tag.getStringOr("MediaFile", "")))
                    kind = tag.getStringOr("MediaKind", "");
            }
        }

        addRenderableWidget(file);
        chooseButton = addRenderableWidget(
                Button.builder(Component.translatable("screen.holograms.choose"), button -> choose()).bounds(left + 10,
                        top + 40, 280, 20).build());
        // Each press cycles photo, video, skin and back to photo; any other kind also falls to
        // photo.
        typeButton = addRenderableWidget(Button.builder(Component.translatable("screen.holograms." + kind), button -> {
            kind = switch (kind) {
                case "photo" -> "video";
                case "video" -> "skin";
                default -> "photo";
            };
            button.setMessage(Component.translatable("screen.holograms." + kind));
        }).bounds(left + 10, top + 135, 135, 20).build());
        saveButton = addRenderableWidget(Button.builder(Component.translatable("screen.holograms.load"), button -> {
            var trimmed = file.getValue().trim();
            // Checks run in order: name and kind must validate, then the file must exist in the
            // library, and only then is the entry invalidated, selected and the screen closed.
            if (!MediaNetwork.valid(kind, trimmed))
                message = Component.translatable("screen.holograms.invalid").getString();
            else if (!MediaLibrary.exists(trimmed))
                message = Component.translatable("screen.holograms.missing").getString();
            else {
                MediaLibrary.invalidate(kind, trimmed);
                MediaNetwork.select(kind, trimmed);
                onClose();
            }
        }).bounds(left + 155, top + 135, 135, 20).build());

        // Reapplies the lock to the freshly built widgets, because a resize during a running
        // import would otherwise re-enable them.
        busy(importing);
        setInitialFocus(chooseButton);
    }

    private void choose() {
        // At most one dialog is open at a time, and the callback handle serves as that flag.
        if (fileDialog != null)
            return;
        var client = minecraft;
        // The SDL callback may run off the client thread, so here it only reads the native path
        // list and posts the rest through client.execute.
        fileDialog = SDL_DialogFileCallback.create((userdata, files, filter) -> {
            // files points to an array of C string pointers: 0 means the dialog failed, and a 0
            // first entry means it was cancelled, which leaves selected null and does nothing.
            long first = files == 0L ? 0L : MemoryUtil.memGetAddress(files);
            var selected = first == 0L ? null : MemoryUtil.memUTF8(first);
            client.execute(() -> {
                if (fileDialog != null) {
                    // Freed on the client thread after the callback has returned, and cleared so
                    // choose can open another dialog.
                    fileDialog.free();
                    fileDialog = null;
                }
                // If the screen was closed or replaced in the meantime, the result is dropped.
                if (client.gui.screen() != this)
                    return;
                if (files == 0L)
                    message = Component.translatable("screen.holograms.dialog_failed").getString();
                else if (selected != null)
                    importFile(Path.of(selected));
            });
        });
        try {
            // If the native call throws, no callback will come, so the handle is freed at once and
            // a failure message is shown.
            SDLDialog.SDL_ShowOpenFileDialog(fileDialog, 0L, 0L, null, (String) null, false);
        } catch (RuntimeException | LinkageError ignored) {
            fileDialog.free();
            fileDialog = null;
            message = Component.translatable("screen.holograms.dialog_failed").getString();
        }
    }

    @Override
    public void onFilesDrop(List<Path> paths) {
        // Zero or several dropped files only show a message; exactly one is imported.
        if (paths.size() != 1)
            message = Component.translatable("screen.holograms.one_file").getString();
        else
            importFile(paths.get(0));
    }

    private void importFile(Path source) {
        // A second import is ignored while a copy is still running.
        if (importing)
            return;
        busy(true);
        message = Component.translatable("screen.holograms.copying").getString();
        var directory = minecraft.gameDirectory.toPath().resolve("holograms");
        var client = minecraft;
        // A daemon thread keeps a large copy from stalling the game and does not hold the JVM open
        // on exit.
        var worker = new Thread(() -> {
            try {
                var imported = MediaImport.copy(source, directory);
                client.execute(() -> {
                    if (client.gui.screen() != this)
                        return;
                    file.setValue(imported);
                    var lower = imported.toLowerCase(Locale.ROOT);
                    // Chooses the kind from the copied name. .mp4 and .gif become video, and .png
                    // stays skin only if skin was already chosen; anything else becomes photo. For
                    // example, "a.PNG" with kind photo stays photo.
                    kind = lower.endsWith(".mp4") || lower.endsWith(".gif") ? "video" : kind.equals("skin")
                            && lower.endsWith(".png") ? "skin" : "photo";
                    typeButton.setMessage(Component.translatable("screen.holograms." + kind));
                    MediaLibrary.invalidate(kind, imported);
                    MediaNetwork.select(kind, imported);
                    busy(false);
                    onClose();
                });
            } catch (Exception ignored) {
                // The lock is released on failure only if this screen is still shown.
                client.execute(() -> {
                    if (client.gui.screen() == this) {
                        message = Component.translatable("screen.holograms.copy_failed").getString();
                        busy(false);
                    }
                });
            }
        }, "Hologram file import");
        worker.setDaemon(true);
        worker.start();
    }

    private void busy(boolean value) {
        importing = value;
        chooseButton.active = !value;
        saveButton.active = !value;
        typeButton.active = !value;
        file.setEditable(!value);
    }

    @Override
    public void tick() {
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while the screen is open.
        return false;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mx, int my, float partial) {
        extractTransparentBackground(g);
        int left = width / 2 - 150, top = height / 2 - 110;
        g.fill(left, top, left + 300, top + 220, 0xe5102534);
        // Draws a 1-pixel scan line every 4 pixels down the 220-pixel panel, 55 lines in all.
        for (int y = 0; y < 220; y += 4)
            g.fill(left, top + y, left + 300, top + y + 1, 0x1820dfff);
        g.centeredText(font, title, width / 2, top + 12, 0xff55eeff);
        g.centeredText(font, Component.translatable("screen.holograms.drop"), width / 2, top + 72, 0xffaaddff);
        g.text(font, Component.translatable("screen.holograms.file"), left + 10, top + 92, 0xffffffff);
        // message already holds resolved text, so it is drawn as a literal.
        g.centeredText(font, Component.literal(message), width / 2, top + 170, 0xffffbb77);
        g.centeredText(font, Component.translatable("screen.holograms.hint"), width / 2, top + 194, 0xffaaddff);
        // Widgets are drawn last, on top of the panel and labels.
        super.extractRenderState(g, mx, my, partial);
    }
}
