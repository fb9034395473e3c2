// Stand-in for Minecraft's ClientboundBlockEntityDataPacket: a block entity's tag for clients,
// built when the packet is created.
package net.minecraft.network.protocol.game;

import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Unlike the game's packet, this one carries no block entity type, only position and tag.
 */
public final class ClientboundBlockEntityDataPacket {
    private final BlockPos pos;
    private final CompoundTag tag;

    private ClientboundBlockEntityDataPacket(BlockPos pos, CompoundTag tag) {
        this.pos = pos;
        this.tag = tag;
    }

    public static ClientboundBlockEntityDataPacket create(BlockEntity entity, BiFunction<BlockEntity, HolderLookup.Provider, CompoundTag> writer) {
        return new ClientboundBlockEntityDataPacket(entity.getBlockPos(), writer.apply(entity, entity.getLevel().registryAccess()));
    }

    public BlockPos getPos() { return pos; }
    public CompoundTag getTag() { return tag; }
}
