/*
 * Block entity holding a hologram's media choice, voxel list, size, scale and rotation, plus a
 * live link to a camera block. On the server, cameraTicker drives tickCamera, which captures the
 * camera's view while a player is within 64 blocks and pushes changes out with sendBlockUpdated.
 * Update packets are either full tags or deltas that leave out the frame and depth arrays. On the
 * client, loadAdditional checks what arrives and feeds each frame into cameraChunks, while
 * cameraRevision counts changes to that map.
 */
package dev.holograms.forge;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;

public class Projection extends BlockEntity {
    /**
     * Replaced wholesale on load, where it is capped at 4096 entries.
     */
    public int[] voxels = {0, 1, 16, 17, 256, 257, 272, 273};
    public String mediaKind = "", mediaFile = "";
    public boolean cameraLinked;
    public BlockPos cameraPos = BlockPos.ZERO;
    public String cameraDimension = "";
    public int[] cameraFrame = new int[0];
    /**
     * Insertion-ordered map from chunk key (chunk x in the high 32 bits, z in the low) to the last
     * frame received for that chunk.
     */
    public final Map<Long, int[]> cameraChunks = new LinkedHashMap<>();
    public int cameraRadius = 1;
    public int cameraRevision;
    /**
     * Scene source of the frames now in cameraChunks; a different source empties the map.
     */
    private BlockPos cameraSceneSource = BlockPos.ZERO;

    public float cameraScale(int radius) {
        // Scales by the smaller of the received and the requested radius, e.g. scale 0.25 with
        // radius 1 gives 0.25 * 24 / 48 = 0.125.
        return scale * 24f / ((Math.min(cameraRadius, radius) * 2 + 1) * 16f);
    }

    public void receiveCameraChunk() {
        // Frames shorter than 9 ints lack the radius and source at indices 5 to 8, so they are
        // ignored.
        if (cameraFrame.length < 9)
            return;
        var frame = cameraFrame;
        var source = new BlockPos(frame[6], frame[7], frame[8]);
        // A new source or radius starts an empty map, but the revision only moves when a frame is
        // stored below.
        if (!source.equals(cameraSceneSource) || cameraRadius != frame[5]) {
            cameraChunks.clear();
            cameraSceneSource = source;
        }
        // Pruning keeps chunk columns within cameraRadius of the source's chunk: source x 40 is
        // chunk 2, so radius 1 keeps chunk x 1 to 3.
        cameraRadius = frame[5];
        // drop chunks that fall outside the current radius around the source
        cameraChunks.entrySet().removeIf(
                entry -> Math.abs((int) (entry.getKey() >> 32) - (source.getX() >> 4)) > cameraRadius
                        || Math.abs((int) (long) entry.getKey() - (source.getZ() >> 4)) > cameraRadius);
        // Masking z stops a negative value from filling the high bits; for example, x 1 and z -1
        // give 0x00000001_FFFFFFFF.
        long key = ((long) frame[1] << 32) | (frame[2] & 0xffff_ffffL);
        int[] old = cameraChunks.get(key);
        // Resending an identical frame leaves the map and the revision unchanged.
        if (!Arrays.equals(old, frame)) {
            cameraChunks.put(key, frame);
            cameraRevision++;
        }
    }

    public int[] cameraDepths = new int[0];
    public int[] cameraEntities = new int[0], cameraPreviousEntities = new int[0];
    public int cameraFacing = 2;
    public long cameraReceivedAt;
    private boolean cameraSendBackground = true;
    public int cameraStatus;
    public long cameraSequence;
    public int sx = 2, sy = 2, sz = 2;
    public float scale = 0.25f;
    public boolean rotating = true;

    public Projection(BlockPos pos, BlockState state) {
        super(Holograms.PROJECTION.get(), pos, state);
    }

    @Override
    protected void saveAdditional(ValueOutput tag) {
        // Only persistent state is written here; live camera data travels in update tags through
        // writeCameraTag.
        tag.putBoolean("CameraLinked", cameraLinked);
        tag.putLong("CameraPos", cameraPos.asLong());
        tag.putString("CameraDimension", cameraDimension);
        super.saveAdditional(tag);
        tag.putString("MediaKind", mediaKind);
        tag.putString("MediaFile", mediaFile);
        tag.putIntArray("Voxels", voxels);
        tag.putInt("SX", sx);
        tag.putInt("SY", sy);
        tag.putInt("SZ", sz);
        tag.putFloat("Scale", scale);
        tag.putBoolean("Rotating", rotating);
    }

    @Override
    protected void loadAdditional(ValueInput tag) {
        // A delta tag carries only the light camera fields, and the early return below leaves
        // everything else untouched.
        boolean delta = tag.getBooleanOr("CameraDelta", false);
        var entities = tag.getIntArray("CameraEntities").orElse(new int[0]);
        cameraFacing = tag.getIntOr("CameraFacing", 2);
        cameraStatus = tag.getIntOr("CameraStatus", 0);
        cameraSequence = tag.getLongOr("CameraSequence", 0L);

        // In a delta, absent arrays keep their old values; in a full tag, an absent array clears
        // them.
        if (!delta || tag.getIntArray("CameraFrame").isPresent())
            cameraFrame = tag.getIntArray("CameraFrame").orElse(new int[0]);
        if (!delta || tag.getIntArray("CameraDepths").isPresent())
            cameraDepths = tag.getIntArray("CameraDepths").orElse(new int[0]);
        // A rejected frame becomes empty, which receiveCameraChunk then ignores.
        if (!CameraCapture.validScene(cameraFrame))
            cameraFrame = new int[0];
        receiveCameraChunk();

        if (cameraDepths.length != 1296)
            cameraDepths = new int[0];
        // Entity data must be whole 16-int records, at most 64 of them.
        if (entities.length > 1024 || entities.length % 16 != 0)
            entities = new int[0];
        // the float fields of every 16-int entity record must be finite
        for (int index = 0; index < entities.length; index++)
            if ((index % 16 >= 2 && index % 16 <= 7 || index % 16 == 9 || index % 16 == 10)
                    && !Float.isFinite(Float.intBitsToFloat(entities[index]))) {
                // A single NaN or infinite value discards the whole list.
                entities = new int[0];
                break;
            }

        // On a real change, the old list moves to cameraPreviousEntities and the arrival time is
        // stamped; an identical list leaves both alone.
        if (!Arrays.equals(cameraEntities, entities)) {
            cameraPreviousEntities = cameraEntities;
            cameraEntities = entities;
            cameraReceivedAt = System.nanoTime();
        }
        // Any status other than connected empties the chunk map, bumping the revision only if the
        // map held something.
        if (cameraStatus != 1 && !cameraChunks.isEmpty()) {
            cameraChunks.clear();
            cameraRevision++;
        }
        // A delta stops here, so it never resets the link, media or shape fields.
        if (delta)
            return;

        cameraLinked = tag.getBooleanOr("CameraLinked", false);
        cameraPos = BlockPos.of(tag.getLongOr("CameraPos", 0L));
        cameraDimension = tag.getStringOr("CameraDimension", "");
        super.loadAdditional(tag);
        mediaKind = tag.getStringOr("MediaKind", "");
        mediaFile = tag.getStringOr("MediaFile", "");
        // Kind and file are cleared together when the pair does not validate.
        if (!MediaNetwork.valid(mediaKind, mediaFile)) {
            mediaKind = "";
            mediaFile = "";
        }
        voxels = tag.getIntArray("Voxels").orElse(new int[0]);
        if (voxels.length > 4096)
            voxels = Arrays.copyOf(voxels, 4096);
        // Each size axis is clamped to 1..16; a missing value reads 0 and becomes 1.
        sx = Math.max(1, Math.min(16, tag.getIntOr("SX", 0)));
        sy = Math.max(1, Math.min(16, tag.getIntOr("SY", 0)));
        sz = Math.max(1, Math.min(16, tag.getIntOr("SZ", 0)));
        // A missing scale reads 0 and clamps to 0.125; a NaN or infinite scale becomes 0.25 first
        // and stays there after clamping.
        scale = tag.getFloatOr("Scale", 0f);
        if (!Float.isFinite(scale))
            scale = 0.25f;
        scale = Math.max(0.125f, Math.min(1f, scale));
        rotating = tag.getBooleanOr("Rotating", false);
    }

    public void sync() {
        // Forces the next update packet to be a full tag instead of a delta.
        cameraSendBackground = true;
        setChanged();
        if (level != null)
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The full tag is the saved data plus the camera fields, including frame and depths.
        var tag = saveWithoutMetadata(registries);
        writeCameraTag(tag, true);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        var packet = ClientboundBlockEntityDataPacket.create(this, (entity, registries) -> {
            CompoundTag tag = new CompoundTag();
            // A linked projection sends deltas once a full packet has gone out; an unlinked one
            // always sends the full tag.
            if (cameraLinked && !cameraSendBackground) {
                tag.putBoolean("CameraDelta", true);
                writeCameraTag(tag, false);
            } else
                tag = getUpdateTag(registries);
            return tag;
        });
        // Cleared after the tag is built, so later packets are deltas until sync or tickCamera
        // sets the flag again.
        cameraSendBackground = false;
        return packet;
    }

    @Override
    public AABB getRenderBoundingBox() {
        // Widens culling to a box reaching 24 blocks out on every side of the block.
        return new AABB(worldPosition).inflate(24);
    }

    private void writeCameraTag(CompoundTag tag, boolean background) {
        // Frame and depths go only into full tags, while entities, facing, status and sequence go
        // into every update.
        if (background) {
            tag.putIntArray("CameraFrame", cameraFrame);
            tag.putIntArray("CameraDepths", cameraDepths);
        }
        tag.putIntArray("CameraEntities", cameraEntities);
        tag.putInt("CameraFacing", cameraFacing);
        tag.putInt("CameraStatus", cameraStatus);
        tag.putLong("CameraSequence", cameraSequence);
    }

    /**
     * Drops the link and all received camera data and bumps the revision. Position, dimension,
     * facing and sequence are kept.
     */
    public void disconnectCamera() {
        cameraLinked = false;
        cameraChunks.clear();
        cameraRevision++;
        cameraFrame = new int[0];
        cameraDepths = new int[0];
        cameraEntities = new int[0];
        cameraPreviousEntities = new int[0];
        cameraStatus = 0;
    }

    public static <T extends BlockEntity> BlockEntityTicker<T> cameraTicker(Level level, BlockEntityType<T> type) {
        // Only the server ticks the camera; clients get the results through update packets.
        if (level.isClientSide() || type != Holograms.PROJECTION.get())
            return null;
        return (l, p, s, entity) -> {
            if (entity instanceof Projection projection)
                projection.tickCamera();
        };
    }

    private void tickCamera() {
        if (!cameraLinked || level == null)
            return;
        // With no player within 64 blocks, capture is skipped and the last state stays as it is.
        if (level.getNearestPlayer(worldPosition.getX() + .5, worldPosition.getY() + .5, worldPosition.getZ() + .5,
                64, false) == null)
            return;

        // status: 1 connected, 2 out of range or no camera, 3 not loaded, 4 capture failed
        CameraCapture.Frame frame = null;
        int status;
        // 16384 is 128 squared, so a camera in another dimension or over 128 blocks away gets
        // status 2 before any loading is attempted.
        if (!cameraDimension.equals(level.dimension().identifier().toString())
                || cameraPos.distSqr(worldPosition) > 16384.0)
            status = 2;
        else if (!CameraLoading.prepare(level, cameraPos))
            status = 3;
        else if (!level.getBlockState(cameraPos).is(Holograms.CAMERA.get()))
            status = 2;
        else {
            // Captures in the camera block's facing, with the viewers found around this
            // projection.
            frame = CameraCapture.capture(level, cameraPos,
                    level.getBlockState(cameraPos).getValue(CameraBlock.FACING), CameraRange.viewers(level, worldPosition));
            status = frame == null ? 4 : 1;
        }

        // Without a frame the old sequence is kept, so a failed capture changes only the status.
        long sequence = frame == null ? cameraSequence : frame.time();
        // Entities are gathered only while connected, within the radius stored at index 5 of the
        // frame.
        var entities = status == 1
                ? CameraCapture.entities(level, cameraPos, frame == null ? 1 : frame.pixels()[5])
                : new int[0];
        // A turned camera counts as a background change even when the sequence matches.
        boolean rotated = frame != null && frame.direction().ordinal() != cameraFacing;
        if (status != cameraStatus || sequence != cameraSequence || rotated
                || !Arrays.equals(entities, cameraEntities)) {
            // Status, sequence or facing changes force a full packet, while a change in entities
            // alone sends a delta.
            cameraSendBackground |= status != cameraStatus || sequence != cameraSequence || rotated;
            cameraStatus = status;
            cameraSequence = sequence;
            cameraFrame = frame == null ? new int[0] : frame.pixels();
            cameraDepths = frame == null ? new int[0] : frame.depths();
            cameraEntities = entities;
            if (frame != null)
                cameraFacing = frame.direction().ordinal();
            // Notifies clients, which then receive the packet built by getUpdatePacket.
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
        }
    }
}
