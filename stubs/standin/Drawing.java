// Part of the stand-in game: records what a block entity renderer submits, with each outline's
// corners in block coordinates (the pose applied).
package standin;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Vector3f;

public final class Drawing implements SubmitNodeCollector {
    /** One submission: an outline (with its box), a text, a model part or custom geometry. */
    public record Draw(String kind, RenderType type, int color, AABB box, String text, int vertices) {
    }

    public final List<Draw> draws = new ArrayList<>();

    public List<Draw> of(String kind) { return draws.stream().filter(d -> d.kind.equals(kind)).toList(); }

    @Override
    public void submitShapeOutline(PoseStack pose, VoxelShape shape, RenderType type, int color, float lineWidth, boolean onTop) {
        AABB b = shape.bounds();
        // Only the two corners of the bounds pass through the pose, so a shape made of several
        // boxes is recorded as one box, while the game outlines every edge.
        Vector3f min = pose.last().pose().transformPosition(new Vector3f((float) b.minX, (float) b.minY, (float) b.minZ));
        Vector3f max = pose.last().pose().transformPosition(new Vector3f((float) b.maxX, (float) b.maxY, (float) b.maxZ));
        draws.add(new Draw("outline", type, color, new AABB(min.x, min.y, min.z, max.x, max.y, max.z), null, 0));
    }

    @Override
    public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow, Font.DisplayMode mode, int light, int color, int backgroundColor, int outlineColor) {
        draws.add(new Draw("text", null, color, null, text.text(), 0));
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack pose, RenderType type, int light, int overlay, TextureAtlasSprite sprite, int color, int outlineColor) {
        draws.add(new Draw("model", type, color, null, part.name(), 0));
    }

    @Override
    public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
        // Vertices are only counted; colours, UVs, light and normals are dropped rather than
        // drawn.
        int[] vertices = {0};
        VertexConsumer consumer = new VertexConsumer() {
            @Override public VertexConsumer addVertex(PoseStack.Pose p, float x, float y, float z) { vertices[0]++; return this; }
            @Override public VertexConsumer setColor(int color) { return this; }
            @Override public VertexConsumer setUv(float u, float v) { return this; }
            @Override public VertexConsumer setOverlay(int overlay) { return this; }
            @Override public VertexConsumer setLight(int light) { return this; }
            @Override public VertexConsumer setNormal(PoseStack.Pose p, float x, float y, float z) { return this; }
        };
        renderer.render(pose.last(), consumer);
        draws.add(new Draw("geometry", type, 0, null, null, vertices[0]));
    }
}
