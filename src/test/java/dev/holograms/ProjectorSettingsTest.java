/*
 * Checks, on a projector, a holo screen and a skin pedestal, that an empty-handed use toggles
 * rotation and a sneaking use cycles the scale. The server copy, the client copy and the chat
 * message must all agree after each use.
 */
package dev.holograms;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.FieldSource;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntity;
import standin.Host;

class ProjectorSettingsTest {
    @ParameterizedTest
    @FieldSource("standin.Host#LOADERS")
    void emptyHandTogglesRotationAndSneakingCyclesScale(String loader) {
        Host host = Host.start(loader);
        List<String> blocks = List.of("projector", "holo_screen", "skin_pedestal");
        for (int i = 0; i < blocks.size(); i++) {
            BlockPos pos = new BlockPos(i * 3, 64, 5);
            host.place(pos, "holograms:" + blocks.get(i));
            host.give(null);
            boolean rotating = i != 1;
            // Only the holo screen starts without rotation. The default passed to getBooleanOr is
            // the opposite value, so a missing key fails the check.
            assertEquals(rotating, saved(host.entity(pos)).getBooleanOr("Rotating", !rotating), blocks.get(i) + " starts rotating");
            assertEquals(rotating, saved(host.clientEntity(pos)).getBooleanOr("Rotating", !rotating));
            host.useOn(pos);
            assertSettings(host, pos, 0.25F, !rotating);
            host.sneak(true);
            // The scale cycles 0.25 → 0.5 → 1 → 0.125 and back to 0.25, leaving rotation as the
            // first use set it.
            for (float scale : new float[] {0.5F, 1F, 0.125F, 0.25F}) {
                host.useOn(pos);
                assertSettings(host, pos, scale, !rotating);
            }
            host.sneak(false);
        }
    }

    private static void assertSettings(Host host, BlockPos pos, float scale, boolean rotating) {
        for (BlockEntity entity : List.<BlockEntity>of(host.entity(pos), host.clientEntity(pos))) {
            CompoundTag tag = saved(entity);
            assertEquals(scale, tag.getFloatOr("Scale", 0));
            assertEquals(rotating, tag.getBooleanOr("Rotating", !rotating));
        }
        // The message carries the scale and the on or off word for rotation.
        assertEquals(Component.translatable("message.holograms.settings", scale,
                Component.translatable(rotating ? "message.holograms.on" : "message.holograms.off")).getString(), host.lastMessage());
    }

    private static CompoundTag saved(BlockEntity entity) {
        return entity.saveWithoutMetadata(entity.getLevel().registryAccess());
    }
}
