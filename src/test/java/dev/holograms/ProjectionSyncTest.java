/*
 * Checks how a projector's block entity state is saved, loaded and sent to the client. One test
 * fills the saved fields through a scan, a photo, a scale change and a camera link, round-trips
 * the tag, and loads out-of-range values to see them mended. Another checks that a camera-linked
 * projector sends full updates and then deltas carrying only camera fields. The last checks that
 * logging out frees the client's media texture and that a new connection is sent the camera radius
 * again.
 */
package dev.holograms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import standin.Host;

class ProjectionSyncTest {
    private static final BlockPos PROJECTOR = new BlockPos(0, 64, 0), CAMERA = new BlockPos(10, 64, 10);

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void savingAndLoadingKeepsTheFieldsAndMendsBadOnes(String loader) throws Exception {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        host.place(new BlockPos(3, 64, 3), "minecraft:stone");
        host.place(new BlockPos(4, 65, 5), "minecraft:stone");
        host.give("holograms:scanner");
        host.sneak(true);
        // The two sneaking clicks scan from (3, 64, 3) to (4, 65, 5), and the left click loads
        // that scan into the projector.
        host.useOn(new BlockPos(3, 64, 3));
        host.useOn(new BlockPos(4, 65, 5));
        host.sneak(false);
        host.leftClick(PROJECTOR);
        showPhoto(host, "ps_saved.png");
        // With an empty hand, one sneaking use moves the scale from 0.25 to 0.5.
        host.give(null);
        host.sneak(true);
        host.useOn(PROJECTOR);
        host.sneak(false);
        linkCamera(host);

        CompoundTag saved = tag(host.entity(PROJECTOR));
        // Voxels pack x | y << 4 | z << 8 relative to the scan's low corner. The stone at offset
        // (0, 0, 0) is 0, and the stone at (1, 1, 2) is 1 | 16 | 512. The z span of 3 gives SZ.
        assertArrayEquals(new int[] {0, 1 | 1 << 4 | 2 << 8}, saved.getIntArray("Voxels").orElseThrow());
        assertEquals(List.of(3, "ps_saved.png", 0.5F, true, CAMERA.asLong(), false), List.of(saved.getIntOr("SZ", 0), saved.getStringOr("MediaFile", ""),
                saved.getFloatOr("Scale", 0), saved.getBooleanOr("CameraLinked", false), saved.getLongOr("CameraPos", 0), saved.getBooleanOr("Rotating", true)));
        BlockPos other = new BlockPos(0, 64, 40);
        host.place(other, "holograms:projector");
        host.entity(other).loadWithComponents(saved);
        // Loading the tag into a second projector, and reading the client copy of the first, must
        // both give the same tag back.
        assertEquals(saved, tag(host.entity(other)));
        assertEquals(saved, tag(host.clientEntity(PROJECTOR)));

        saved.putFloat("Scale", Float.NaN);
        saved.putInt("SX", 0);
        saved.putInt("SY", 99);
        saved.putString("MediaFile", "../ps_saved.png");
        saved.putIntArray("Voxels", new int[5000]);
        host.entity(other).loadWithComponents(saved);
        CompoundTag mended = tag(host.entity(other));
        // A NaN scale falls back to 0.25, and SX 0 and SY 99 are clamped to 1 and 16. A file name
        // with "../" clears both kind and file, and 5000 voxels are cut to 4096, which is 16 × 16
        // × 16.
        assertEquals(List.of(0.25F, 1, 16, "", 4096), List.of(mended.getFloatOr("Scale", 0), mended.getIntOr("SX", 0), mended.getIntOr("SY", 0),
                mended.getStringOr("MediaKind", "?") + mended.getStringOr("MediaFile", "?"), mended.getIntArray("Voxels").orElseThrow().length));
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void linkedProjectionSendsFullUpdatesThenCameraDeltas(String loader) {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        linkCamera(host);
        BlockEntity server = host.entity(PROJECTOR), client = host.clientEntity(PROJECTOR);
        // Each tick's new frame reaches the client's copy in a full update.
        host.waitFor(() -> client.getUpdateTag(host.client.registryAccess()).getIntArray("CameraFrame").orElseThrow().length > 9);
        int[] frame = client.getUpdateTag(host.client.registryAccess()).getIntArray("CameraFrame").orElseThrow();
        assertArrayEquals(server.getUpdateTag(host.level.registryAccess()).getIntArray("CameraFrame").orElseThrow(), frame);

        // The server's update packet is now a delta: it flags CameraDelta, carries status 1, and
        // leaves out the voxels, the frame and the link.
        CompoundTag delta = server.getUpdatePacket().getTag();
        assertTrue(delta.getBooleanOr("CameraDelta", false));
        assertEquals(1, delta.getIntOr("CameraStatus", 0));
        assertFalse(delta.contains("Voxels") || delta.contains("CameraFrame") || delta.contains("CameraLinked"));
        // Loading the delta into the client must keep every field the delta lacks, both the saved
        // tag and the last frame.
        client.loadWithComponents(delta);
        assertEquals(tag(server), tag(client));
        assertArrayEquals(frame, client.getUpdateTag(host.client.registryAccess()).getIntArray("CameraFrame").orElseThrow());
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void loggingOutClearsTheClientsMediaAndCameraCaches(String loader) throws Exception {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        showPhoto(host, "ps_logout.png");
        host.waitFor(() -> !host.render(PROJECTOR).of("geometry").isEmpty());
        Identifier texture = host.render(PROJECTOR).of("geometry").get(0).type().texture();
        assertNotNull(host.minecraft.getTextureManager().getTexture(texture));
        linkCamera(host);
        host.render(PROJECTOR);
        host.logout();
        // Logging out removes the photo's texture from the client texture manager.
        assertNull(host.minecraft.getTextureManager().getTexture(texture));

        // The next connection is told the camera radius again (2 from the default render distance).
        Host next = Host.start(loader);
        next.place(PROJECTOR, "holograms:projector");
        linkCamera(next);
        next.render(PROJECTOR);
        next.tick(2);
        assertEquals(2, next.entity(PROJECTOR).getUpdateTag(next.level.registryAccess()).getIntArray("CameraFrame").orElseThrow()[5]);
    }

    /** Writes a photo, links a new scanner to the projector and loads the photo from the media screen. */
    private static void showPhoto(Host host, String name) throws Exception {
        BufferedImage image = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", Files.createDirectories(host.gameDirectory.resolve("holograms")).resolve(name).toFile());
        host.give("holograms:scanner");
        host.useOn(PROJECTOR);
        host.sneak(true);
        host.useAir();
        host.sneak(false);
        host.type(name);
        host.press(Component.translatable("screen.holograms.load").getString());
        host.tick();
    }

    private static void linkCamera(Host host) {
        host.place(CAMERA, "holograms:camera");
        host.give("holograms:camera_remote");
        host.useOn(CAMERA);
        host.useOn(PROJECTOR);
    }

    private static CompoundTag tag(BlockEntity entity) {
        return entity.saveWithoutMetadata(entity.getLevel().registryAccess());
    }
}
