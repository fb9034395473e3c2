package dev.holograms.forge;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** Blends the camera's entities from their previous to their latest positions. */
public final class CameraMotion {
    /** One entity's feet position, relative to the scene origin, and its size. */
    public record Sample(double x, double y, double z, double width, double height) {
    }

    // Samples per projection with the receive time they were built for and when they were built.
    private record Cached(long receivedAt, long builtAt, List<Sample> samples) {
    }

    /** Weak keys let a projection that is no longer referenced drop its samples. */
    private static final Map<Projection, Cached> CACHE = new WeakHashMap<>();

    // One server tick, over which an entity moves from its old to its new position.
    private static final double TICK_NANOS = 50_000_000.0;

    /** One sample per entity record, recomputed at most once per frame or on new entities. */
    public static List<Sample> sample(Projection projection) {
        long now = System.nanoTime();
        Cached cached = CACHE.get(projection);
        // A new receive time always rebuilds; otherwise the list is reused for less than one
        // frame.
        if (cached != null && cached.receivedAt == projection.cameraReceivedAt
                && now - cached.builtAt < CameraView.FRAME_NANOS) return cached.samples;
        // 0 right after the entities arrived, 1 once a tick has passed.
        double t = Math.max(0, Math.min(1, (now - projection.cameraReceivedAt) / TICK_NANOS));
        int[] entities = projection.cameraEntities;
        int[] previous = projection.cameraPreviousEntities;
        var result = new ArrayList<Sample>();
        // Only whole 16-int records are read; a trailing partial record is skipped.
        for (int i = 0; i + 16 <= entities.length; i += 16) {
            double x = value(entities, i + 2), y = value(entities, i + 3), z = value(entities, i + 4);
            // An entity that was there before (same id) moves from its old position.
            int old = find(previous, entities[i]);
            // A new id has no old position and appears at its latest one.
            if (old >= 0) {
                x = value(previous, old + 2) + (x - value(previous, old + 2)) * t;
                y = value(previous, old + 3) + (y - value(previous, old + 3)) * t;
                z = value(previous, old + 4) + (z - value(previous, old + 4)) * t;
            }
            // Size always comes from the latest record.
            result.add(new Sample(x, y, z, value(entities, i + 9), value(entities, i + 10)));
        }
        // The unmodifiable list is shared by every caller until it is rebuilt.
        List<Sample> samples = List.copyOf(result);
        CACHE.put(projection, new Cached(projection.cameraReceivedAt, now, samples));
        return samples;
    }

    /** Drops every kept list. */
    public static void clear() {
        CACHE.clear();
    }

    private static double value(int[] records, int index) {
        return Float.intBitsToFloat(records[index]);
    }

    // Start of the record with this id, or -1.
    private static int find(int[] records, int id) {
        // If an id appears twice, the first record wins.
        for (int i = 0; i + 16 <= records.length; i += 16) if (records[i] == id) return i;
        return -1;
    }
}
