// Stand-in for Minecraft's ModelLayers.
package net.minecraft.client.model.geom;

import java.util.List;

import net.minecraft.resources.Identifier;

public final class ModelLayers {
    public static final ModelLayerLocation PLAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("minecraft", "player"), "main",
            List.of("head", "body", "right_arm", "left_arm", "right_leg", "left_leg"));
}
