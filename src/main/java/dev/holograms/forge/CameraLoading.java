package dev.holograms.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** Keeps the chunks around a linked camera loaded. */
public final class CameraLoading {
    /** Renews the camera's chunk ticket and returns whether the camera's block is loaded now. */
    public static boolean prepare(Level level, BlockPos camera) {
        // The ticket runs out by itself unless renewed; tickCamera renews it every tick, so it
        // covers every radius a viewer may ask for.
        if (level instanceof ServerLevel server) {
            server.getChunkSource().addTicketWithRadius(Holograms.CAMERA_TICKET.get(), new ChunkPos(camera),
                    CameraRange.MAX_RADIUS);
        }
        // On a client level no ticket is added; the result only says whether the camera's block is
        // loaded.
        return level.hasChunkAt(camera);
    }
}
