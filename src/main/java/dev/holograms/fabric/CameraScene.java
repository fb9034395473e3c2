package dev.holograms.fabric;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.shapes.Shapes;

/** Builds and draws the wireframe scene seen by a linked camera. */
public final class CameraScene {
    /** One packed block entry with its chunk offset relative to the camera. */
    public record Cell(int packed, int x, int z) {
    }

    /** One copied entity's position and size. */
    public record Actor(double x, double y, double z, double width, double height) {
    }

    // Extracted scene per projection, reused while the camera revision and range are unchanged.
    private record Cached(int revision, int radius, List<Cell> scene) {
    }

    /**
     * Weak keys let a cached scene be dropped once its projection is no longer referenced
     * elsewhere.
     */
    private static final Map<Projection, Cached> CACHE = new WeakHashMap<>();

    /** Extracts the cells of copied chunks within the client range around the camera. */
    public static List<Cell> extract(Projection p) {
        // This may also send the radius to the server when it changed.
        int radius = CameraClientRange.current();
        Cached cached = CACHE.get(p);
        // A hit needs both the revision and the radius to match, so changing the client range
        // rebuilds the scene.
        if (cached != null && cached.revision == p.cameraRevision && cached.radius == radius) return cached.scene;
        var result = new ArrayList<Cell>();
        // Each array is read with the capture layout, where ints 1 and 2 hold the chunk
        // coordinates. For example, chunk x 3 with camera x 50 gives an offset of 48 - 50 = -2.
        for (int[] data : p.cameraChunks.values()) {
            // data[1] and data[2] are compared as chunk coordinates against the camera's chunk (>>
            // 4 floors, so x = -1 gives chunk -1). The radius is in chunks and forms a square, not
            // a circle.
            if (Math.abs(data[1] - (p.cameraPos.getX() >> 4)) > radius
                    || Math.abs(data[2] - (p.cameraPos.getZ() >> 4)) > radius) continue;
            // Starting at index 9, every second int is taken as a packed block. Offsets are the
            // chunk origin minus the camera position.
            for (int i = 9; i < data.length; i += 2) result.add(new Cell(data[i],
                    data[1] * 16 - p.cameraPos.getX(),
                    data[2] * 16 - p.cameraPos.getZ()));
        }
        // The immutable copy is what gets cached and returned, so callers share one list.
        List<Cell> scene = List.copyOf(result);
        CACHE.put(p, new Cached(p.cameraRevision, radius, scene));
        return scene;
    }

    /** Copies visible entity states for submission into the observation scene. */
    public static List<Actor> actors(Projection p) {
        // Each motion sample becomes an actor with the same fields.
        var result = new ArrayList<Actor>();
        for (CameraMotion.Sample sample : CameraMotion.sample(p)) {
            result.add(new Actor(sample.x(), sample.y(), sample.z(), sample.width(), sample.height()));
        }
        return List.copyOf(result);
    }

    /**
     * Submits the observation: wireframe cells, copied entities, a floor grid and a moving scan layer.
     * Animation is derived from the given time.
     */
    public static void submit(List<Cell> cells, List<Actor> copiedActors, float time, PoseStack pose,
            SubmitNodeCollector collector, CameraRenderState state) {
        // The scan layer sweeps from 0 to 16 every 80 time units; time 40 gives 8.
        double scanY = (time % 80) / 80.0 * 16;
        // Alpha oscillates between roughly 92 and 152.
        int scanAlpha = (int) (122 + Math.sin(time * 0.12) * 30);
        // Bounds start as one 16x16 area at the origin, so a floor is drawn even with no cells.
        int minX = 0, minZ = 0, maxX = 16, maxZ = 16;
        // x and z are relative to the camera block, and y is relative to the bottom of the band.
        for (Cell c : cells) {
            int v = c.packed;
            // Packed layout: the low 4 bits are x, the next 4 are z, and bit 8 upward is y. For
            // example, 0x312 gives x 2, z 1, y 3.
            double x = c.x + (v & 15);
            // y is 0..15 for captured cells, the same range the scan layer sweeps.
            double y = v >> 8;
            double z = c.z + ((v >> 4) & 15);
            // The bounds grow by each cell's whole chunk, so the floor covers every chunk that has
            // a block.
            minX = Math.min(minX, c.x); minZ = Math.min(minZ, c.z);
            maxX = Math.max(maxX, c.x + 16); maxZ = Math.max(maxZ, c.z + 16);
            // Blocks whose centre lies within 0.8 of the scan height are highlighted.
            boolean crossing = Math.abs(y + 0.5 - scanY) < 0.8;
            // Colours carry alpha in the top byte, and idle cells use the pulsing scanAlpha.
            int color = crossing ? 0xF28CFFFF : (scanAlpha << 24 | 0x14C7FF);
            // The 0.035 inset keeps neighbouring outlines from overlapping.
            box(collector, pose, x + 0.035, y + 0.035, z + 0.035,
                    x + 0.965, y + 0.965, z + 0.965, color);
        }
        for (Actor actor : copiedActors) {
            // Push and pop keep each actor's translation from carrying over to the next actor or
            // to the floor.
            pose.pushPose();
            // Actor boxes are built relative to the actor's feet position.
            pose.translate(actor.x, actor.y, actor.z);
            double w = actor.width; double h = actor.height; int c = 0xFF8CFFFF;
            // The body spans 30% to 75% of the height, and the head box above it reaches the top.
            box(collector, pose, -w / 2, h * 0.30, -w / 2, w / 2, h * 0.75, w / 2, 0xE640F2FF);
            box(collector, pose, -w * 0.35, h * 0.75, -w * 0.35, w * 0.35, h, w * 0.35, c);
            // Two leg volumes below the body.
            for (int side = -1; side <= 1; side += 2) {
                // Each leg runs from 0.08 to 0.42 of the width on its side, leaving a 0.16 gap
                // between them.
                box(collector, pose, side < 0 ? -w * .42 : w * .08, 0, -w * .30, side < 0 ? -w * .08 : w * .42, h * .30, w * .30, 0xCC40F2FF);
            }
            pose.popPose();
        }

        // Floor plate with grid lines on chunk borders.
        box(collector, pose, minX, -0.08, minZ, maxX, 0.0, maxZ, 0xB3266EFF);
        // Lines are drawn every 16 blocks starting from minX, up to and including maxX.
        for (int x = minX; x <= maxX; x += 16)
            box(collector, pose, x, -0.04, minZ, x + 0.02, -0.02, maxZ, 0x590DA6FF);
        // Grid lines are 0.02 thick and sit just above the floor plate.
        for (int z = minZ; z <= maxZ; z += 16)
            box(collector, pose, minX, -0.04, z, maxX, -0.02, z + 0.02, 0x590DA6FF);
        // Horizontal scan layer.
        box(collector, pose, minX, scanY, minZ, maxX, scanY + 0.025, maxZ, 0xD959FFFF);
    }

    private static void box(SubmitNodeCollector collector, PoseStack pose, double x, double y, double z,
            double xx, double yy, double zz, int color) {
        // These are outlines only, in the translucent lines type with width 1.
        collector.submitShapeOutline(pose, Shapes.box(x, y, z, xx, yy, zz), RenderTypes.linesTranslucent(), color, 1.0F, false);
    }
}
