package dev.holograms.forge;

import java.util.ArrayList;
import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/** Captures the scene around a camera block, one chunk per tick, with its depth view and entities. */
public final class CameraCapture {
    /** One captured chunk of the scene, the depth view and when it was taken. */
    public record Frame(int[] pixels, int[] depths, Direction direction, long time) {
    }

    /**
     * Captures one chunk of the (2r+1)x(2r+1) chunks around the camera, taken in turn by game
     * time; null when that chunk is not loaded.
     */
    public static Frame capture(Level level, BlockPos camera, Direction facing, int radius) {
        // Radius 2 gives side 5, so 25 chunks and each is refreshed once every 25 ticks.
        int side = radius * 2 + 1;
        // Chunks are numbered row by row from (cx-r, cz-r).
        int index = Math.floorMod(level.getGameTime(), side * side);
        // Example: radius 1 and index 5 give column 2 and row 1, so the chunk at (cx+1, cz).
        ChunkPos chunk = new ChunkPos((camera.getX() >> 4) - radius + index % side,
                (camera.getZ() >> 4) - radius + index / side);
        // Only the chunk's corner at the camera's height is checked; an unloaded chunk yields no
        // frame instead of an all-air one.
        if (!level.hasChunkAt(new BlockPos(chunk.x * 16, camera.getY(), chunk.z * 16))) return null;
        // The band is 16 blocks tall, starting 8 below the camera.
        int minY = camera.getY() - 8;
        var cells = new ArrayList<Integer>();
        for (int ly = 0; ly < 16; ly++) for (int lz = 0; lz < 16; lz++) for (int lx = 0; lx < 16; lx++) {
            BlockPos pos = new BlockPos(chunk.x * 16 + lx, minY + ly, chunk.z * 16 + lz);
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            // Each cell is a packed position followed by its map colour.
            cells.add(lx | lz << 4 | ly << 8);
            cells.add(state.getMapColor(level, pos).col);
        }
        // A 9-int header holds cell count, chunk x and z, band bottom, band height, radius and
        // camera x, y, z; cell pairs follow.
        int[] pixels = new int[9 + cells.size()];
        pixels[0] = cells.size() / 2;
        pixels[1] = chunk.x;
        pixels[2] = chunk.z;
        pixels[3] = minY;
        pixels[4] = 16;
        pixels[5] = radius;
        pixels[6] = camera.getX();
        pixels[7] = camera.getY();
        pixels[8] = camera.getZ();
        for (int i = 0; i < cells.size(); i++) pixels[9 + i] = cells.get(i);
        return new Frame(pixels, depths(level, camera, facing), facing, level.getGameTime());
    }

    /** True only for a frame laid out as capture builds it. */
    public static boolean validScene(int[] frame) {
        // The long product keeps a huge or negative count from wrapping round into a matching
        // length.
        if (frame == null || frame.length < 9 || frame.length != 9 + 2L * frame[0]) return false;
        // The long subtraction keeps a camera y near the int minimum from wrapping.
        if (frame[4] != 16 || frame[3] != frame[7] - 8L) return false;
        if (frame[5] < 1 || frame[5] > CameraRange.MAX_RADIUS) return false;
        // The chunk must lie within the radius of the source's chunk; longs avoid overflow.
        if (Math.abs((long) frame[1] - (frame[6] >> 4)) > frame[5]
                || Math.abs((long) frame[2] - (frame[8] >> 4)) > frame[5]) return false;
        // Each packed position must fit 12 bits; colour entries may hold any value.
        for (int i = 9; i < frame.length; i += 2) if (frame[i] < 0 || frame[i] > 4095) return false;
        return true;
    }

    /**
     * The entities whose feet lie in the captured chunks and band, nearest first, at most 64, as
     * records of 16 ints.
     */
    public static int[] entities(Level level, BlockPos camera, int radius) {
        int cx = camera.getX() >> 4, cz = camera.getZ() >> 4, minY = camera.getY() - 8;
        // Radius 1 gives a box 48 by 16 by 48 blocks over the same chunks and band as the cells.
        AABB area = new AABB((cx - radius) * 16, minY, (cz - radius) * 16,
                (cx + radius + 1) * 16, minY + 16, (cz + radius + 1) * 16);
        var found = new ArrayList<Entity>();
        // The box query also returns entities that only overlap the area, so feet are checked.
        for (Entity entity : level.getEntitiesOfClass(Entity.class, area)) {
            BlockPos feet = BlockPos.containing(entity.getX(), entity.getY(), entity.getZ());
            if (Math.abs((feet.getX() >> 4) - cx) <= radius && Math.abs((feet.getZ() >> 4) - cz) <= radius
                    && feet.getY() >= minY && feet.getY() < minY + 16) found.add(entity);
        }
        double x = camera.getX() + 0.5, y = camera.getY() + 0.5, z = camera.getZ() + 0.5;
        // Sorting comes before the cap, so the 64 kept are the nearest to the camera's centre.
        found.sort(Comparator.comparingDouble(entity -> entity.distanceToSqr(x, y, z)));
        int count = Math.min(64, found.size());
        // Slots 1, 5 to 8 and 11 to 15 stay zero; floats are stored as their raw bits.
        int[] records = new int[count * 16];
        for (int i = 0; i < count; i++) {
            Entity entity = found.get(i);
            int r = i * 16;
            // Positions are relative to the same origin as the cells.
            records[r] = entity.getId();
            // x and z are offsets from the camera block's corner, y from the band bottom.
            records[r + 2] = Float.floatToIntBits((float) (entity.getX() - camera.getX()));
            records[r + 3] = Float.floatToIntBits((float) (entity.getY() - minY));
            records[r + 4] = Float.floatToIntBits((float) (entity.getZ() - camera.getZ()));
            // Width and height sit in slots 9 and 10, where CameraMotion reads them.
            records[r + 9] = Float.floatToIntBits(entity.getBbWidth());
            records[r + 10] = Float.floatToIntBits(entity.getBbHeight());
        }
        return records;
    }

    /**
     * The camera's 48x27 view, 90 degrees wide, rows from the top: the whole-block distance to the
     * first non-air block along each ray, 0 when none within 64.
     */
    private static int[] depths(Level level, BlockPos camera, Direction facing) {
        int[] depths = new int[48 * 27];
        Direction right = facing.getClockWise();
        double ox = camera.getX() + 0.5, oy = camera.getY() + 0.5, oz = camera.getZ() + 0.5;
        // tan(45 degrees) is 1 across the width; the height keeps the same focal length.
        double halfHeight = 27.0 / 48.0;
        for (int row = 0; row < 27; row++) for (int col = 0; col < 48; col++) {
            // u runs from -1 at the left edge to 1 at the right; column 0 gives about -0.979.
            double u = (col + 0.5) / 24.0 - 1;
            // v runs from halfHeight at the top row down to -halfHeight; row 0 gives about 0.542.
            double v = (1 - (row + 0.5) / 13.5) * halfHeight;
            double dx = facing.getStepX() + u * right.getStepX();
            double dy = v;
            double dz = facing.getStepZ() + u * right.getStepZ();
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // After normalising, t is the distance along the ray in blocks.
            dx /= length; dy /= length; dz /= length;
            // March in quarter-block steps; starting from the camera's block skips it, and a block
            // already checked is not read again.
            BlockPos last = camera;
            // 256 quarter-block steps reach 64 blocks, the range of the view.
            for (int step = 1; step <= 256; step++) {
                double t = step * 0.25;
                BlockPos pos = BlockPos.containing(ox + dx * t, oy + dy * t, oz + dz * t);
                if (pos.equals(last)) continue;
                last = pos;
                if (!level.getBlockState(pos).isAir()) {
                    // Any hit gives at least 1, so 0 only ever means no hit.
                    depths[row * 48 + col] = Math.max(1, (int) Math.ceil(t));
                    break;
                }
            }
        }
        return depths;
    }
}
