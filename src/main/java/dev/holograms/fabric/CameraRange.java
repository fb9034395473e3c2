package dev.holograms.fabric;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/** The capture radius, in chunks, that each player has asked for. */
public final class CameraRange {
    /**
     * Radius 2 means a 5x5 square of chunks centred on the camera's chunk.
     */
    public static final int MAX_RADIUS = 2;

    // Radius per player UUID; a player who never asked counts as radius 1.
    private static final Map<UUID, Integer> RADII = new HashMap<>();

    /**
     * Takes a "camera" selection and returns true; any other kind returns false so the media
     * selection goes on as before.
     */
    public static boolean receive(ServerPlayer player, String kind, String file) {
        if (!"camera".equals(kind)) return false;
        // Only a whole number in 1..MAX_RADIUS is kept; anything else is ignored.
        if (player != null) {
            try {
                int radius = Integer.parseInt(file);
                // A null player or a bad value still returns true, so the selection is taken
                // without any change.
                if (radius >= 1 && radius <= MAX_RADIUS) RADII.put(player.getUUID(), radius);
            } catch (NumberFormatException ignored) {
                // not a number
            }
        }
        return true;
    }

    /** The largest radius kept for the players within 64 blocks of the projection, else 1. */
    public static int viewers(Level level, BlockPos projection) {
        double x = projection.getX() + 0.5, y = projection.getY() + 0.5, z = projection.getZ() + 0.5;
        int radius = 1;
        for (Player player : level.players()) {
            // The distance is squared, so 64 blocks becomes 4096, measured to the block centre.
            if (player.distanceToSqr(x, y, z) > 64.0 * 64.0) continue;
            Integer kept = RADII.get(player.getUUID());
            if (kept != null) radius = Math.max(radius, kept);
        }
        return radius;
    }
}
