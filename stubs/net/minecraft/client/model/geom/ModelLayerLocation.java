// Stand-in for Minecraft's ModelLayerLocation.
package net.minecraft.client.model.geom;

import java.util.List;

import net.minecraft.resources.Identifier;

/**
 * The parts list belongs only to this stub; Minecraft's ModelLayerLocation holds just the model
 * and the layer.
 */
public record ModelLayerLocation(Identifier model, String layer, List<String> parts) {
}
