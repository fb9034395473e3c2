/*
 * Drives the scanner's media screen. A file dropped on the screen, or named and loaded, becomes
 * the scanner's media and, through the scanner's link, the projector's media on both server and
 * client. The second test walks through the refusals, each of which leaves a translated message on
 * the screen. It also shows that a chosen kind sticks even for a PNG and that an unloaded
 * projector is left untouched. data and saved read scanner item data and block entity tags for the
 * checks.
 */
package dev.holograms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import standin.Host;

class MediaScreenTest {
    private static final BlockPos PROJECTOR = new BlockPos(0, 64, 3), CAMERA = new BlockPos(4, 64, 3);

    /**
     * Files to drop come from a temporary folder outside the game directory, so finding them under
     * holograms proves they were copied.
     */
    @TempDir
    Path folder;

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void dropOrLoadSelectsMediaForScannerAndLinkedProjector(String loader) throws IOException {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        host.place(CAMERA, "holograms:camera");
        // Linking the camera first lets the drop below show that selecting media clears
        // CameraLinked.
        host.give("holograms:camera_remote");
        host.useOn(CAMERA);
        host.useOn(PROJECTOR);
        assertTrue(saved(host.entity(PROJECTOR)).getBooleanOr("CameraLinked", false));
        ItemStack scanner = host.give("holograms:scanner");
        host.useOn(PROJECTOR);

        Path source = image(folder.resolve("Media Drop#1.GIF"), "gif");
        open(host);
        host.drop(source);
        host.waitFor(() -> host.screen() == null && data(scanner).contains("MediaFile"));
        // '#' in the name becomes '_' and the extension is lower-cased, while the space stays. The
        // copy's bytes must match the source.
        Path copied = host.gameDirectory.resolve("holograms/Media Drop_1.gif");
        assertArrayEquals(Files.readAllBytes(source), Files.readAllBytes(copied));
        // A GIF is taken as a video.
        assertSelected(host, scanner, "video", "Media Drop_1.gif");
        assertFalse(saved(host.entity(PROJECTOR)).getBooleanOr("CameraLinked", true));

        ItemStack second = host.give("holograms:scanner");
        host.useOn(PROJECTOR);
        image(host.gameDirectory.resolve("holograms/media_typed.png"), "png");
        open(host);
        host.type("media_typed.png");
        host.press(text("screen.holograms.load"));
        // Loading closes the screen at once, but the scanner's data arrives later, hence the wait.
        assertNull(host.screen());
        host.waitFor(() -> data(second).contains("MediaFile"));
        assertSelected(host, second, "photo", "media_typed.png");
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void refusedNamesAndFilesShowTheirMessages(String loader) throws IOException {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        ItemStack scanner = host.give("holograms:scanner");
        host.useOn(PROJECTOR);
        // With the projector's chunk unloaded, a selection can reach only the scanner, which the
        // last assertion relies on.
        host.unload(new ChunkPos(PROJECTOR));
        open(host);
        host.type("media_bad");
        host.press(text("screen.holograms.load"));
        assertShows(host, "screen.holograms.invalid");
        host.type(".png");
        host.press(text("screen.holograms.load"));
        assertShows(host, "screen.holograms.missing");
        Path one = image(folder.resolve("media_one.png"), "png"), two = image(folder.resolve("media_two.png"), "png");
        host.drop(one, two);
        // Two files in one drop are refused as a whole.
        assertShows(host, "screen.holograms.one_file");
        host.drop(Files.writeString(folder.resolve("media_notes.txt"), "not media"));
        host.waitFor(() -> host.drawScreen().contains(text("screen.holograms.copy_failed")));
        assertFalse(Files.exists(host.gameDirectory.resolve("holograms/media_notes.txt")));
        host.press(text("screen.holograms.choose"));
        host.waitFor(() -> host.drawScreen().contains(text("screen.holograms.dialog_failed")));
        // None of the refusals above wrote media to the scanner.
        assertFalse(data(scanner).contains("MediaFile"));

        // Pressing photo and then video steps the kind to skin, so the PNG dropped next is stored
        // as a skin rather than a photo.
        host.press(text("screen.holograms.photo"));
        host.press(text("screen.holograms.video"));
        host.drop(one);
        host.waitFor(() -> data(scanner).contains("MediaFile"));
        assertEquals("skin", data(scanner).getStringOr("MediaKind", ""), "a PNG dropped as a skin stays a skin");
        // With the projector unloaded, the message is media_selected with the file name rather
        // than loaded, and the projector's MediaFile stays empty. The default "?" tells an empty
        // value apart from a missing key.
        assertEquals(Component.translatable("message.holograms.media_selected", "media_one.png").getString(), host.lastMessage());
        assertEquals("", saved(host.entity(PROJECTOR)).getStringOr("MediaFile", "?"), "an unloaded projector is left alone");
    }

    private static void open(Host host) {
        host.sneak(true);
        host.useAir();
        host.sneak(false);
        assertEquals("MediaScreen", host.screen().getClass().getSimpleName());
    }

    private static void assertSelected(Host host, ItemStack scanner, String kind, String file) {
        assertEquals(kind, data(scanner).getStringOr("MediaKind", ""));
        assertEquals(file, data(scanner).getStringOr("MediaFile", ""));
        // Both the server block entity and the client copy must carry the selection.
        for (BlockEntity entity : new BlockEntity[] {host.entity(PROJECTOR), host.clientEntity(PROJECTOR)}) {
            assertEquals(kind, saved(entity).getStringOr("MediaKind", ""));
            assertEquals(file, saved(entity).getStringOr("MediaFile", ""));
        }
        assertEquals(text("message.holograms.loaded"), host.lastMessage());
    }

    private static void assertShows(Host host, String key) {
        // The failure message is built only when the check fails, and it draws the screen again to
        // show what it held.
        assertTrue(host.drawScreen().contains(text(key)), () -> host.drawScreen() + " lacks " + text(key));
    }

    private static Path image(Path file, String format) throws IOException {
        Files.createDirectories(file.getParent());
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), format, file.toFile());
        return file;
    }

    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    private static CompoundTag data(ItemStack stack) {
        var data = stack.get(DataComponents.CUSTOM_DATA);
        // An item with no custom data reads as an empty tag, so contains is false before anything
        // is stored.
        return data == null ? new CompoundTag() : data.copyTag();
    }

    private static CompoundTag saved(BlockEntity entity) {
        return entity.saveWithoutMetadata(entity.getLevel().registryAccess());
    }
}
