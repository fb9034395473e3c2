// Stand-in for Forge's IForgeBlockEntity, the extension Forge patches into every BlockEntity:
// the box a renderer culls the block entity by.
package net.minecraftforge.common.extensions;

import net.minecraft.world.phys.AABB;

public interface IForgeBlockEntity {
    AABB INFINITE_EXTENT_AABB = new AABB(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY);

    default AABB getRenderBoundingBox() { return INFINITE_EXTENT_AABB; }
}
