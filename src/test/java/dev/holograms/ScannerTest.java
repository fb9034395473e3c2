/*
 * Checks the scanner item. Using it on a projector links it, using it on another block shows help,
 * and sneaking uses on two corners store a scan of the blocks between them in the item's data.
 * Scans that are too large, reach into unloaded chunks, or come from a player who may not build
 * store nothing. A left click on a projector loads the stored scan and cancels the break, while a
 * left click with any other item breaks the block.
 */
package dev.holograms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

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

class ScannerTest {
    private static final BlockPos PROJECTOR = new BlockPos(0, 64, 3);

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void linksHelpsAndScansTwoCorners(String loader) {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        ItemStack scanner = host.give("holograms:scanner");
        host.useOn(PROJECTOR);
        assertEquals(text("message.holograms.linked"), host.lastMessage());
        // The link stores the projector's packed position and its dimension.
        assertEquals(PROJECTOR.asLong(), data(scanner).getLongOr("MediaProjector", 0));
        assertEquals("minecraft:overworld", data(scanner).getStringOr("MediaProjectorDimension", ""));
        host.useOn(new BlockPos(9, 63, 9));
        assertEquals(text("message.holograms.help"), host.lastMessage());

        BlockPos min = new BlockPos(10, 64, 20);
        host.place(min, "minecraft:stone");
        host.place(min.offset(2, 1, 0), "minecraft:stone");
        host.place(min.offset(1, 0, 3), "holograms:projector");
        host.sneak(true);
        // The corners are given high corner first, then low. The scan still spans (10, 64, 20) to
        // (12, 65, 23), a 3 × 2 × 4 box holding three solid blocks, one of them the projector.
        host.useOn(min.offset(2, 1, 3));
        assertEquals(text("message.holograms.first_corner"), host.lastMessage());
        host.useOn(min);
        assertEquals(Component.translatable("message.holograms.saved", 3).getString(), host.lastMessage());
        CompoundTag tag = data(scanner);
        int[] voxels = tag.getIntArray("Voxels").orElseThrow();
        // The voxels are sorted so that their stored order does not matter. Each packs x | y << 4
        // | z << 8 from the low corner, so the stone at (2, 1, 0) is 2 | 16 and the projector at
        // (1, 0, 3) is 1 | 768.
        Arrays.sort(voxels);
        assertArrayEquals(new int[] {0, 2 | 1 << 4, 1 | 3 << 8}, voxels);
        assertEquals(List.of(3, 2, 4), List.of(tag.getIntOr("SX", 0), tag.getIntOr("SY", 0), tag.getIntOr("SZ", 0)));
        assertFalse(tag.contains("Corner"));
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void tooLargeUnloadedOrRefusedScansStoreNothing(String loader) {
        Host host = Host.start(loader);
        ItemStack scanner = host.give("holograms:scanner");
        host.sneak(true);
        BlockPos corner = new BlockPos(0, 64, 0);
        host.useOn(corner);
        // An offset of −16 in y makes the box 17 blocks tall, one more than the 16 allowed. An
        // offset of 15 in each axis still fits.
        host.useOn(corner.offset(15, -16, 15));
        assertEquals(text("message.holograms.too_large"), host.lastMessage());
        host.useOn(corner.offset(15, 15, 15));
        assertEquals(text("message.holograms.first_corner"), host.lastMessage(), "a refused scan starts again");
        // Chunk (1, 0) holds x from 16 to 31, so the corner at x 16 lies in the unloaded chunk
        // even though the box itself fits.
        host.unload(new ChunkPos(1, 0));
        host.useOn(corner.offset(16, 0, 0));
        assertEquals(text("message.holograms.unloaded"), host.lastMessage());
        assertFalse(data(scanner).contains("Voxels"));
        assertFalse(data(scanner).contains("Corner"));
        // Both the server and client players lose build rights. The refusal is silent: no message
        // is added and no corner is kept.
        host.player.setMayBuild(false);
        host.clientPlayer.setMayBuild(false);
        int said = host.messages().size();
        host.useOn(corner);
        assertEquals(said, host.messages().size(), "a player who may not build is refused");
        assertFalse(data(scanner).contains("Corner"));
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void leftClickLoadsScanIntoProjection(String loader) {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        BlockEntity projection = host.entity(PROJECTOR);
        CompoundTag linked = saved(projection);
        // Pre-setting a camera link and a photo shows that loading a scan clears both.
        linked.putBoolean("CameraLinked", true);
        linked.putString("MediaKind", "photo");
        linked.putString("MediaFile", "scanner_test.png");
        projection.loadWithComponents(linked);
        host.place(new BlockPos(5, 64, 5), "minecraft:stone");
        host.give("holograms:scanner");
        host.sneak(true);
        host.useOn(new BlockPos(5, 64, 5));
        // The scan from (5, 64, 5) to (6, 65, 5) is 2 × 2 × 1, with one stone at its low corner,
        // voxel 0.
        host.useOn(new BlockPos(6, 65, 5));
        host.sneak(false);
        host.leftClick(PROJECTOR);
        assertEquals(text("message.holograms.loaded"), host.lastMessage());
        assertTrue(host.level.getBlockState(PROJECTOR).is(host.block("holograms:projector")), "the break is cancelled");
        for (BlockEntity entity : new BlockEntity[] {host.entity(PROJECTOR), host.clientEntity(PROJECTOR)}) {
            CompoundTag tag = saved(entity);
            assertArrayEquals(new int[] {0}, tag.getIntArray("Voxels").orElseThrow());
            assertEquals(List.of(2, 2, 1), List.of(tag.getIntOr("SX", 0), tag.getIntOr("SY", 0), tag.getIntOr("SZ", 0)));
            assertFalse(tag.getBooleanOr("CameraLinked", true));
            assertEquals("", tag.getStringOr("MediaKind", "?"));
            assertEquals("", tag.getStringOr("MediaFile", "?"));
        }
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void leftClickWithoutScanSaysSoAndOtherwiseBreaks(String loader) {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        // A fresh scanner holds no scan, so the left click only asks for a selection, and the
        // projection's voxels stay as they were.
        int[] before = saved(host.entity(PROJECTOR)).getIntArray("Voxels").orElseThrow();
        host.give("holograms:scanner");
        host.leftClick(PROJECTOR);
        assertEquals(text("message.holograms.select_first"), host.lastMessage());
        assertArrayEquals(before, saved(host.entity(PROJECTOR)).getIntArray("Voxels").orElseThrow());
        host.give("holograms:camera_remote");
        // With another item in hand, the left click breaks the projector as usual.
        host.leftClick(PROJECTOR);
        assertTrue(host.level.getBlockState(PROJECTOR).isAir(), "only the scanner keeps the block");
    }

    private static String text(String key) {
        return Component.translatable(key).getString();
    }

    private static CompoundTag data(ItemStack stack) {
        return stack.get(DataComponents.CUSTOM_DATA).copyTag();
    }

    private static CompoundTag saved(BlockEntity entity) {
        return entity.saveWithoutMetadata(entity.getLevel().registryAccess());
    }
}
