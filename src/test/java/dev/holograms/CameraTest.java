/*
 * Tests the camera feature end to end on a host for each loader. The tests cover linking a camera
 * to a projector with the remote, scene blocks and entities reaching the client copy, the capture
 * widening with the client's render distance, each refusal message, and the status text shown
 * until a scene arrives. The helpers link a camera, turn extracted cells back into world
 * positions, and call loader-specific classes by reflection.
 */
package dev.holograms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import standin.Drawing;
import standin.Host;

class CameraTest {
    /**
     * The camera is in chunk (1,1) because 20>>4 is 1, and the projector is in chunk (0,0), one
     * chunk away.
     */
    private static final BlockPos PROJECTOR = new BlockPos(2, 64, 2), CAMERA = new BlockPos(20, 64, 20);

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void remoteLinksACameraWhoseSceneReachesTheClientAndWidensWithItsRadius(String loader) throws Exception {
        Host host = Host.start(loader);
        // near is in the camera's own chunk. far has x=52, which is chunk 3 (52>>4), two chunks
        // east of the camera, so it appears only once the radius reaches 2.
        BlockPos near = new BlockPos(21, 64, 22), far = new BlockPos(52, 64, 20);
        host.place(near, "minecraft:stone");
        host.place(far, "minecraft:stone");
        // Relative to the camera's x and z and to the band bottom y=56, this guide sits at
        // 22.5-20=2.5, 60-56=4 and 18.5-20=-1.5, which is the actor checked below.
        host.level.addFreshEntity(new ItemEntity(host.level, 22.5, 60, 18.5, new ItemStack(host.item("holograms:guide"))));
        // A render distance of 1 makes the client ask for radius 1.
        host.minecraft.options.renderDistance().set(1);
        ItemStack remote = link(host);
        assertEquals(CAMERA.asLong(), remote.get(DataComponents.CUSTOM_DATA).copyTag().getLongOr("CameraPos", 0));
        // The sneaking use turned the camera one clockwise step, from its default north to east.
        assertEquals(Direction.EAST, host.level.getBlockState(CAMERA).getValue(BlockStateProperties.HORIZONTAL_FACING));
        assertEquals(List.of(text("message.holograms.camera_selected", 20, 64, 20), text("message.holograms.camera_rotated"),
                text("message.holograms.camera_connected")), host.messages());
        assertTrue(tag(host.clientEntity(PROJECTOR)).getBooleanOr("CameraLinked", false));

        // Radius 1: the 3x3 chunks around the camera, one chunk a tick, with the blocks in their places.
        host.render(PROJECTOR);
        // The projector's chunk (0,0) is within radius 1 of chunk (1,1), but far is not.
        host.waitFor(() -> scene(loader, host).equals(Set.of(PROJECTOR, CAMERA, near)));
        assertEquals(Direction.EAST.ordinal(), host.entity(PROJECTOR).getUpdateTag(host.level.registryAccess()).getIntOr("CameraFacing", -1));
        assertTrue(call(loader, "CameraScene", "actors", host.clientEntity(PROJECTOR)).toString()
                .contains("Actor[x=2.5, y=4.0, z=-1.5, width=0.25, height=0.25]"));
        Drawing drawing = host.render(PROJECTOR);
        // The scale fits the 3 chunks of 16 blocks into 24 steps of 0.25: 6/48 = 0.125. The 1, 8
        // and 2 below are near's offsets from the camera in x and z and from the band bottom in y.
        double scale = 0.25 * 24 / (3 * 16);
        assertTrue(drawing.of("outline").stream().anyMatch(d -> Math.abs(d.box().minX - (0.5 + 1.035 * scale)) < 1e-4
                && Math.abs(d.box().minY - (1.15 + 8.035 * scale)) < 1e-4 && Math.abs(d.box().minZ - (0.5 + 2.035 * scale)) < 1e-4));
        assertTrue(drawing.of("text").isEmpty());

        // The client asks for radius 2: the capture widens to the 5x5 chunks.
        host.minecraft.options.renderDistance().set(2);
        host.render(PROJECTOR);
        host.waitFor(() -> scene(loader, host).equals(Set.of(PROJECTOR, CAMERA, near, far)));
        // Index 5 of the frame holds the radius it was captured with.
        assertEquals(2, host.entity(PROJECTOR).getUpdateTag(host.level.registryAccess()).getIntArray("CameraFrame").orElseThrow()[5]);

        host.sneak(true);
        host.useOn(PROJECTOR);
        assertEquals(text("message.holograms.camera_disconnected"), host.lastMessage());
        assertFalse(tag(host.clientEntity(PROJECTOR)).getBooleanOr("CameraLinked", true));
        int voxels = tag(host.entity(PROJECTOR)).getIntArray("Voxels").orElseThrow().length;
        // With the camera disconnected, the render falls back to the stored structure: one draw
        // per Voxels element plus one more.
        assertEquals(voxels + 1, host.render(PROJECTOR).draws.size());
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void remoteRefusesLinksItCannotMake(String loader) {
        Host host = Host.start(loader);
        host.place(PROJECTOR, "holograms:projector");
        host.place(new BlockPos(5, 64, 5), "minecraft:stone");
        ItemStack remote = host.give("holograms:camera_remote");
        // A block that is neither a camera nor a projector gets the help message.
        host.useOn(new BlockPos(5, 64, 5));
        assertEquals(text("message.holograms.camera_help"), host.lastMessage());
        // The projector refuses while no camera is selected.
        host.useOn(PROJECTOR);
        assertEquals(text("message.holograms.camera_select_first"), host.lastMessage());

        host.place(CAMERA, "holograms:camera");
        host.useOn(CAMERA);
        // The host has one dimension: the remote's selection is made to come from the Nether.
        CompoundTag data = remote.get(DataComponents.CUSTOM_DATA).copyTag();
        data.putString("CameraDimension", "minecraft:the_nether");
        remote.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        host.useOn(PROJECTOR);
        assertEquals(text("message.holograms.camera_dimension"), host.lastMessage());

        // The camera at x=200 is 198 blocks from the projector at x=2, past the reported range of
        // 128.
        BlockPos distant = new BlockPos(200, 64, 2);
        host.place(distant, "holograms:camera");
        host.useOn(distant);
        host.useOn(PROJECTOR);
        assertEquals(text("message.holograms.camera_range", 128), host.lastMessage());

        host.useOn(CAMERA);
        // The camera's chunk is unloaded before linking, then marked loaded again so the next case
        // can run.
        host.unload(new ChunkPos(CAMERA));
        host.useOn(PROJECTOR);
        assertEquals(text("message.holograms.camera_unloaded"), host.lastMessage());
        host.level.setChunkLoaded(new ChunkPos(CAMERA), true);

        // Once the camera has been left-clicked, linking reports it missing and the projector
        // stays unlinked.
        host.leftClick(CAMERA);
        host.useOn(PROJECTOR);
        assertEquals(text("message.holograms.camera_missing"), host.lastMessage());
        assertFalse(tag(host.entity(PROJECTOR)).getBooleanOr("CameraLinked", true));
    }

    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void clientShowsTheCameraStatusUntilTheSceneArrives(String loader) {
        Host host = Host.start(loader);
        link(host);
        // Nobody near the projection: nothing is captured.
        host.player.setPos(300, 64, 300);
        // With the player at (300, 64, 300), far from the projector, the client can only show the
        // connecting status.
        host.tick(3);
        assertEquals(List.of(text("message.holograms.camera_connecting")), texts(host.render(PROJECTOR)));
        host.player.setPos(0.5, 64, 0.5);

        host.unload(new ChunkPos(CAMERA));
        // One tick with the camera's chunk unloaded is enough for the client to show the unloaded
        // status.
        host.tick();
        assertEquals(List.of(text("message.holograms.camera_unloaded")), texts(host.render(PROJECTOR)));
        // On the next tick the chunk is loaded again, CameraStatus is 1 and no status text is
        // drawn.
        host.tick();
        assertEquals(1, host.clientEntity(PROJECTOR).getUpdateTag(host.client.registryAccess()).getIntOr("CameraStatus", 0));
        assertEquals(List.of(), texts(host.render(PROJECTOR)));
        assertTrue(host.level.isChunkLoaded(new ChunkPos(CAMERA)));

        // After the camera is left-clicked, one tick brings the missing status to the client.
        host.leftClick(CAMERA);
        host.tick();
        assertEquals(List.of(text("message.holograms.camera_missing")), texts(host.render(PROJECTOR)));
    }

    /** Places the projector and a camera, selects the camera with a remote, turns it and links it. */
    private static ItemStack link(Host host) {
        host.place(PROJECTOR, "holograms:projector");
        host.place(CAMERA, "holograms:camera");
        ItemStack remote = host.give("holograms:camera_remote");
        host.useOn(CAMERA);
        host.sneak(true);
        host.useOn(CAMERA);
        host.sneak(false);
        host.useOn(PROJECTOR);
        return remote;
    }

    /** The world positions of the cells the client's copy extracts, from their offsets to the camera. */
    private static Set<BlockPos> scene(String loader, Host host) {
        Set<BlockPos> blocks = new HashSet<>();
        try {
            for (Object cell : (List<?>) call(loader, "CameraScene", "extract", host.clientEntity(PROJECTOR))) {
                int packed = (int) cell.getClass().getMethod("packed").invoke(cell);
                int x = (int) cell.getClass().getMethod("x").invoke(cell), z = (int) cell.getClass().getMethod("z").invoke(cell);
                // Each cell carries x and z, its chunk origin's offset from the camera, plus a
                // packed position: bits 0-3 hold x, bits 4-7 hold z, and bits 8 and up hold y from
                // 8 below the camera. For near, x=-4 and packed = 5|6<<4|8<<8 = 2149, which gives
                // CAMERA.offset(1, 0, 2).
                blocks.add(CAMERA.offset(x + (packed & 15), (packed >> 8) - 8, z + (packed >> 4 & 15)));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return blocks;
    }

    /**
     * Calls the first public method in the loader's package with this name and argument count, as
     * a static call.
     */
    private static Object call(String loader, String type, String name, Object... args) throws ReflectiveOperationException {
        for (Method method : Class.forName("dev.holograms." + loader + "." + type).getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == args.length) return method.invoke(null, args);
        throw new NoSuchMethodException(type + "." + name);
    }

    private static CompoundTag tag(net.minecraft.world.level.block.entity.BlockEntity entity) {
        // Saves the block entity's full data, so fields such as CameraLinked and Voxels are read
        // as they are stored.
        return entity.saveWithoutMetadata(entity.getLevel().registryAccess());
    }

    private static List<String> texts(Drawing drawing) {
        return drawing.of("text").stream().map(Drawing.Draw::text).toList();
    }

    private static String text(String key, Object... args) {
        // Resolves the key and its arguments to plain text, so it can be compared with recorded
        // messages and drawn text.
        return Component.translatable(key, args).getString();
    }
}
