/*
 * Draws a projection block entity in the world. extractRenderState copies the Projection's fields
 * into a State each frame and chooses a mode: a linked camera with status 1 draws its captured
 * scene through CameraScene, an empty media kind draws voxel outlines, and otherwise a media
 * texture is shown as a player skin model or a framed flat panel, with text in place of a missing
 * texture. submit reads only the State, applying the shared lift and spin before branching.
 */
package dev.holograms.fabric;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;

public class ProjectionRenderer implements BlockEntityRenderer<Projection, ProjectionRenderer.State> {
    /**
     * Built once from the baked player layer and used to draw skin textures.
     */
    private final PlayerModel model;

    public ProjectionRenderer(BlockEntityRendererProvider.Context context) {
        model = new PlayerModel(context.bakeLayer(ModelLayers.PLAYER), false);
    }

    /**
     * submit works only from these copies, never from the Projection itself.
     */
    public static class State extends BlockEntityRenderState {
        List<CameraScene.Cell> cameraCells = List.of();
        List<CameraScene.Actor> cameraActors = List.of();
        boolean cameraReady;
        int[] voxels = new int[0];
        int sx, sy, sz;
        float time, scale, aspect;
        boolean rotating;
        String kind = "";
        String error = "";
        Identifier texture;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(Projection p, State s, float partial, Vec3 camera, ModelFeatureRenderer.CrumblingOverlay breaking) {
        BlockEntityRenderState.extractBase(p, s, breaking);
        // Time is in ticks plus the partial tick, or 0 when the projection has no level.
        s.time = p.getLevel() == null ? 0 : p.getLevel().getGameTime() + partial;
        // A linked camera's scale follows the client's radius; current() also sends that radius to
        // the server when it changes.
        s.scale = p.cameraLinked ? p.cameraScale(CameraClientRange.current()) : p.scale;
        s.rotating = p.rotating;
        s.voxels = p.voxels;
        s.sx = p.sx;
        s.sy = p.sy;
        s.sz = p.sz;
        s.kind = p.cameraLinked ? "camera" : p.mediaKind;
        s.texture = null;
        s.error = "";
        // Only status 1 counts as ready; any other status leaves the scene lists empty.
        s.cameraReady = p.cameraLinked && p.cameraStatus == 1;
        s.cameraCells = s.cameraReady ? CameraScene.extract(p) : List.of();
        s.cameraActors = s.cameraReady ? CameraScene.actors(p) : List.of();
        if (p.cameraLinked) {
            // A linked camera that is not ready has no texture, so submit takes the text branch
            // and shows the status message.
            s.texture = null;
            s.aspect = 16F / 9F;
            s.error = CameraTextures.message(p);
        } else if (!s.kind.isEmpty()) {
            MediaLibrary.Entry media = MediaLibrary.get(p.mediaKind, p.mediaFile);
            // Ticks times 50 give milliseconds, at 20 ticks per second.
            s.texture = media.frame((long) (s.time * 50F));
            s.aspect = media.aspect();
            s.error = media.error;
        }
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        pose.pushPose();
        // Centres the drawing on the block and lifts it above the top face.
        pose.translate(0.5, 1.15, 0.5);
        if (s.rotating) {
            // 1.2 degrees per tick makes one full turn every 300 ticks, 15 seconds.
            pose.rotateDegrees(Axis.YP, (s.time * 1.2F) % 360F);
        }
        if (s.cameraReady) {
            pose.scale(s.scale, s.scale, s.scale);
            CameraScene.submit(s.cameraCells, s.cameraActors, s.time, pose, collector, camera);
        } else if (s.kind.isEmpty()) {
            pose.scale(s.scale, s.scale, s.scale);
            // Centres the voxel grid on x and z; sx of 16 shifts it by 8.
            pose.translate(-s.sx * 0.5, 0, -s.sz * 0.5);
            for (int cell : s.voxels) {
                // Each voxel packs x, y and z into consecutive 4-bit fields.
                int x = cell & 15, y = (cell >> 4) & 15, z = (cell >> 8) & 15;
                box(collector, pose, x + 0.06, y + 0.06, z + 0.06, x + 0.94, y + 0.94, z + 0.94, 0xaa22ddff);
            }
            // Outline of the whole grid, 0.15 beyond it on every side.
            box(collector, pose, -0.15, -0.15, -0.15, s.sx + 0.15, s.sy + 0.15, s.sz + 0.15, 0x6622bbff);
        } else {
            float scale = s.scale * 4F;
            pose.scale(scale, scale, scale);
            if (s.texture == null) {
                Font font = Minecraft.getInstance().font;
                String message = s.error.isEmpty() ? "Loading hologram..." : s.error;
                pose.translate(0, 0.7, 0);
                // Negative y turns text upright, since text rows run downward.
                pose.scale(0.008F, -0.008F, 0.008F);
                // 15728880 is the packed full-brightness light value, so the text ignores world
                // lighting.
                collector.submitText(pose, -font.width(message) / 2F, 0, Component.literal(message).getVisualOrderText(), false, Font.DisplayMode.NORMAL, 15728880, 0xff55eeff, 0, 0);
            } else if (s.kind.equals("skin")) {
                pose.pushPose();
                pose.translate(0, 1.5, 0);
                // Entity models are built upside down, so both axes are flipped to stand the skin
                // upright.
                pose.scale(-1, -1, 1);
                collector.submitModelPart(model.root(), pose, RenderTypes.entityTranslucent(s.texture), 15728880, OverlayTexture.NO_OVERLAY, null, 0xaa26d9ff, 0);
                pose.popPose();
                // The scan line climbs 1.9 blocks every 60 ticks, then restarts at the bottom.
                float y = (s.time % 60F) / 60F * 1.9F;
                box(collector, pose, -0.55, y, -0.3, 0.55, y + 0.015, 0.3, 0xcc33ffff);
            } else {
                // The panel is 2 wide and as tall as the aspect gives; aspect 0.5 gives height 4,
                // which becomes width 1 and height 2.
                float w = 2F, h = w / s.aspect;
                if (h > 2F) {
                    w *= 2F / h;
                    h = 2F;
                }
                // Copies for use inside the lambda, which needs effectively final values.
                float fw = w, fh = h;
                collector.submitCustomGeometry(pose, RenderTypes.entityTranslucent(s.texture), (p, v) -> {
                    int color = s.kind.equals("camera") ? 0xf0d9f2ff : 0xb02ed9ff;
                    // V runs 1 at the bottom to 0 at the top, so the image is not upside down.
                    vertex(v, p, -fw / 2F, 0, 0, 0, 1, color);
                    vertex(v, p, fw / 2F, 0, 0, 1, 1, color);
                    vertex(v, p, fw / 2F, fh, 0, 1, 0, color);
                    vertex(v, p, -fw / 2F, fh, 0, 0, 0, color);
                });
                box(collector, pose, -fw / 2F - 0.03, -0.03, -0.01, fw / 2F + 0.03, fh + 0.03, 0.01, 0xcc22eeff);
                // Faint lines every 0.07 blocks up the panel.
                for (float y = 0; y < fh; y += 0.07F) {
                    box(collector, pose, -fw / 2F, y, 0.003, fw / 2F, y + 0.001, 0.004, 0x3322ddff);
                }
                float y = (s.time % 60F) / 60F * fh;
                box(collector, pose, -fw / 2F, y, -0.01, fw / 2F, y + 0.015, 0.01, 0xdd55ffff);
            }
        }
        pose.popPose();
    }

    private static void vertex(VertexConsumer v, PoseStack.Pose p, float x, float y, float z, float u, float t, int color) {
        v.addVertex(p, x, y, z).setColor(color).setUv(u, t).setOverlay(OverlayTexture.NO_OVERLAY).setLight(15728880).setNormal(p, 0, 0, 1);
    }

    private static void box(SubmitNodeCollector collector, PoseStack pose, double x, double y, double z, double xx, double yy, double zz, int color) {
        collector.submitShapeOutline(pose, Shapes.box(x, y, z, xx, yy, zz), RenderTypes.linesTranslucent(), color, 1F, false);
    }

    /**
     * The drawing reaches well beyond the block's own box, so it keeps drawing when the block is
     * off screen.
     */
    public boolean shouldRenderOffScreen() {
        return true;
    }

    /**
     * Projections are drawn up to 64 blocks away.
     */
    public int getViewDistance() {
        return 64;
    }
}
