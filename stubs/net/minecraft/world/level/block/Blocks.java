// Stand-in for Minecraft's Blocks: the two vanilla blocks the stand-in world is built from.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

public final class Blocks {
    public static final Block AIR = new Block(properties("air").air());
    /**
     * Minecraft's stone also has blast resistance 6 and needs the correct tool to drop.
     */
    public static final Block STONE = new Block(properties("stone").mapColor(MapColor.STONE).strength(1.5F));

    private static BlockBehaviour.Properties properties(String name) {
        return BlockBehaviour.Properties.of().setId(ResourceKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("minecraft", name)));
    }
}
