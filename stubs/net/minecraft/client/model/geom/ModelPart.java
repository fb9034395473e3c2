// Stand-in for Minecraft's ModelPart: a named part with children; the stand-in bakes no meshes.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.Map;

public final class ModelPart {
    private final String name;
    private final Map<String, ModelPart> children = new LinkedHashMap<>();

    private ModelPart(String name) { this.name = name; }

    public static ModelPart baked(ModelLayerLocation layer) {
        ModelPart root = new ModelPart("root");
        for (String part : layer.parts()) root.children.put(part, new ModelPart(part));
        return root;
    }

    public String name() { return name; }
    /**
     * Gives null for an unknown name, where Minecraft's ModelPart throws NoSuchElementException.
     */
    public ModelPart getChild(String child) { return children.get(child); }
    public Map<String, ModelPart> children() { return children; }
}
