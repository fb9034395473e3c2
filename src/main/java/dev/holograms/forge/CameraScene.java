/*
 * Client-side building and drawing of a wireframe camera hologram. extract turns the projection's
 * chunk data into cells placed relative to the camera and caches the result per projection. actors
 * turns motion samples into figures. submit draws both, with a floor grid and a rising scan plane.
 */
package dev.holograms.forge;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.shapes.Shapes;

public final class CameraScene {
    private static final Map<Projection, Cached> CACHE = new WeakHashMap<>();

    /**
     * Cells are rebuilt only when the projection's cameraRevision or the client range changes. The
     * WeakHashMap lets an entry go once its projection is no longer referenced elsewhere.
     */
    public static List<Cell> extract(Projection projection) {
        int radius = CameraClientRange.current();
        Cached cached = CACHE.get(projection);
        if (cached != null && cached.revision == projection.cameraRevision && cached.radius == radius) return cached.scene;
        ArrayList<Cell> result = new ArrayList<>();
        for (int[] data : projection.cameraChunks.values()) {
            // Chunks whose x or z differs from the camera's chunk by more than the radius are
            // skipped. With radius 2 and the camera in chunk 2, chunk 5 is dropped.
            if (Math.abs(data[1] - (projection.cameraPos.getX() >> 4)) > radius
                    || Math.abs(data[2] - (projection.cameraPos.getZ() >> 4)) > radius) continue;
            for (int i = 9; i < data.length; i += 2) {
                // The cell x is the chunk origin minus the camera x. With the camera at x=37,
                // chunk 2 gives 32 - 37 = -5.
                result.add(new Cell(data[i], data[1] * 16 - projection.cameraPos.getX(), data[2] * 16 - projection.cameraPos.getZ()));
            }
        }
        List<Cell> scene = List.copyOf(result);
        CACHE.put(projection, new Cached(projection.cameraRevision, radius, scene));
        return scene;
    }

    public static List<Actor> actors(Projection projection) {
        ArrayList<Actor> result = new ArrayList<>();
        for (CameraMotion.Sample sample : CameraMotion.sample(projection)) {
            result.add(new Actor(sample.x(), sample.y(), sample.z(), sample.width(), sample.height()));
        }
        return List.copyOf(result);
    }

    public static void submit(List<Cell> cells, List<Actor> actors, float time, PoseStack pose,
                              SubmitNodeCollector collector, CameraRenderState camera) {
        // The scan height goes from 0 up to 16 over every 80 time units. At time 100 it is 20 / 80
        // * 16 = 4.
        double scan = (time % 80.0F) / 80.0 * 16.0;
        // Alpha swings between 92 and 152 and is placed in the top byte of the colour below.
        int alpha = (int) (122.0 + 30.0 * Math.sin(time * 0.12));
        // The bounds start at one chunk from 0 to 16, so the floor is drawn even when there are no
        // cells.
        int minX = 0, minZ = 0, maxX = 16, maxZ = 16;
        for (Cell cell : cells) {
            int packed = cell.packed;
            // The packed int holds local x in its low 4 bits, local z in the next 4 and y above
            // bit 8. 0x4A3 gives x=3, z=10, y=4.
            double x = cell.x + (packed & 15), y = packed >> 8, z = cell.z + (packed >> 4 & 15);
            minX = Math.min(minX, cell.x); minZ = Math.min(minZ, cell.z);
            maxX = Math.max(maxX, cell.x + 16); maxZ = Math.max(maxZ, cell.z + 16);
            // Cells whose centre lies within 0.8 of the scan height are highlighted.
            int color = Math.abs(y + 0.5 - scan) < 0.8 ? 0xF28CFFFF : (alpha << 24) | 0x14C7FF;
            box(collector, pose, x + 0.035, y + 0.035, z + 0.035, x + 0.965, y + 0.965, z + 0.965, color);
        }
        for (Actor actor : actors) {
            // Each figure is drawn in its own translated pose, which popPose removes again. The
            // boxes form a body, a head and two legs scaled by width and height.
            pose.pushPose(); pose.translate(actor.x, actor.y, actor.z);
            double w = actor.width, h = actor.height;
            box(collector, pose, -w / 2, h * 0.30, -w / 2, w / 2, h * 0.75, w / 2, 0xE640F2FF);
            box(collector, pose, -w * 0.35, h * 0.75, -w * 0.35, w * 0.35, h, w * 0.35, 0xFF8CFFFF);
            for (int side = -1; side <= 1; side += 2) box(collector, pose, side < 0 ? -w * .42 : w * .08, 0, -w * .30, side < 0 ? -w * .08 : w * .42, h * .30, w * .30, 0xCC40F2FF);
            pose.popPose();
        }
        box(collector, pose, minX, -.08, minZ, maxX, 0, maxZ, 0xB326E6FF);
        for (int x = minX; x <= maxX; x += 16) box(collector, pose, x, -.04, minZ, x + .02, -.02, maxZ, 0x590DA6FF);
        for (int z = minZ; z <= maxZ; z += 16) box(collector, pose, minX, -.04, z, maxX, -.02, z + .02, 0x590DA6FF);
        box(collector, pose, minX, scan, minZ, maxX, scan + .025, maxZ, 0xD959FFFF);
    }

    private static void box(SubmitNodeCollector collector, PoseStack pose, double x, double y, double z, double xx, double yy, double zz, int color) {
        collector.submitShapeOutline(pose, Shapes.box(x, y, z, xx, yy, zz), RenderTypes.linesTranslucent(), color, 1, false);
    }

    public record Cell(int packed, int x, int z) {}
    public record Actor(double x, double y, double z, double width, double height) {}
    private record Cached(int revision, int radius, List<Cell> scene) {}
}
