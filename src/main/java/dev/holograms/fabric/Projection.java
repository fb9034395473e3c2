/*
 * A block entity for a hologram projector holding voxels, grid sizes, scale, rotation, a media
 * selection and, when linked, a camera feed. On the server, cameraTicker drives tickCamera, which
 * captures from the linked camera through CameraCapture and pushes changes with sendBlockUpdated.
 * getUpdatePacket sends either a full tag or a small tag marked CameraDelta. loadAdditional
 * applies both forms, clamps and validates what it reads, and passes scene frames to
 * receiveCameraChunk. That method keeps chunk frames around the camera source keyed by chunk
 * coordinates, and cameraRevision increases whenever that map changes.
 */
package dev.holograms.fabric;

import java.util.Arrays;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

public class Projection extends BlockEntity {
	public int[] voxels = {0, 1, 16, 17, 256, 257, 272, 273};
	public String mediaKind = "";
	public String mediaFile = "";
	public boolean cameraLinked;
	public BlockPos cameraPos = BlockPos.ZERO;
	public String cameraDimension = "";
	public int[] cameraFrame = new int[0];
	public int[] cameraDepths = new int[0];
	/**
	 * Keyed by chunk x and z packed into one long; each value is the whole frame array as
	 * received.
	 */
	public final java.util.Map<Long, int[]> cameraChunks = new java.util.LinkedHashMap<>();
	public int cameraRadius = 1, cameraRevision;
	public int[] cameraEntities = new int[0], cameraPreviousEntities = new int[0];
	public int cameraFacing = Direction.NORTH.ordinal();
	public long cameraReceivedAt;
	private boolean cameraSendBackground = true;
	private BlockPos cameraSceneSource = BlockPos.ZERO;

	public float cameraScale(int radius) {
		// Shrinks the projection as the captured area grows. For example, scale 0.25 with radius 1
		// gives 0.25*24/(3*16) = 0.125. The received radius is capped at the requested one.
		return scale * 24f / ((Math.min(cameraRadius, radius) * 2 + 1) * 16f);
	}
	/**
	 * Reads the radius from frame[5], the source position from frame[6..8] and the chunk from
	 * frame[1..2]; a new source or radius clears the map first.
	 */
	public void receiveCameraChunk() {
		if (cameraFrame.length < 9) return;
		int[] frame = cameraFrame;
		var source = new BlockPos(frame[6], frame[7], frame[8]);
		if (!source.equals(cameraSceneSource) || cameraRadius != frame[5]) {
			cameraChunks.clear();
			cameraSceneSource = source;
		}
		cameraRadius = frame[5];
		int sourceChunkX = source.getX() >> 4, sourceChunkZ = source.getZ() >> 4;
		// Drops chunks more than cameraRadius chunks from the source on either axis; e.g. source x
		// = -20 gives chunk -2 (the shift floors), so radius 1 keeps chunks -3 to -1. The cast of
		// the key to int keeps its low 32 bits, the z coordinate.
		cameraChunks.entrySet().removeIf(entry -> Math.abs((int) (entry.getKey() >> 32) - sourceChunkX) > cameraRadius || Math.abs((int) (long) entry.getKey() - sourceChunkZ) > cameraRadius);
		// chunk x in the high 32 bits, chunk z in the low 32 bits
		long key = (long) frame[1] << 32 | frame[2] & 0xffffffffL;
		// Masking frame[2] stops a negative z from sign-extending over x; an unknown key compares
		// unequal to null, so a new chunk is always stored, while an identical resend does not
		// raise the revision.
		int[] previous = cameraChunks.get(key);
		if (!Arrays.equals(previous, frame)) {
			cameraChunks.put(key, frame);
			cameraRevision++;
		}
	}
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
		// Frame, depths and entities are not saved here; they travel only in update tags through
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
		// A delta tag may leave out frame and depths, which then keep their old values, while a
		// full tag resets missing ones to empty.
		var delta = tag.getBooleanOr("CameraDelta", false);
		var entities = tag.getIntArray("CameraEntities").orElse(new int[0]);
		cameraFacing = tag.getIntOr("CameraFacing", Direction.NORTH.ordinal());
		cameraStatus = tag.getIntOr("CameraStatus", 0);
		cameraSequence = tag.getLongOr("CameraSequence", 0);
		if (!delta || tag.getIntArray("CameraFrame").isPresent()) cameraFrame = tag.getIntArray("CameraFrame").orElse(new int[0]);
		if (!delta || tag.getIntArray("CameraDepths").isPresent()) cameraDepths = tag.getIntArray("CameraDepths").orElse(new int[0]);
		// An invalid scene is emptied first, and receiveCameraChunk then ignores it because it is
		// shorter than 9.
		if (!CameraCapture.validScene(cameraFrame)) cameraFrame = new int[0];
		receiveCameraChunk();
		// Depths are kept only when there are exactly 1296 entries.
		if (cameraDepths.length != 1296) cameraDepths = new int[0];
		// At most 1024 ints, which is 64 records of 16.
		if (entities.length > 1024 || entities.length % 16 != 0) entities = new int[0];
		// the float slots of each 16-int entity record must be finite
		for (int i = 0; i < entities.length; i++) if ((i % 16 >= 2 && i % 16 <= 7 || i % 16 == 9 || i % 16 == 10) && !Float.isFinite(Float.intBitsToFloat(entities[i]))) { entities = new int[0]; break; }
		// On a change, the old list is kept as the previous one and the arrival time is stamped
		// with System.nanoTime.
		if (!Arrays.equals(cameraEntities, entities)) {
			cameraPreviousEntities = cameraEntities;
			cameraEntities = entities;
			cameraReceivedAt = System.nanoTime();
		}
		// Any status other than 1 drops the accumulated chunks.
		if (cameraStatus != 1 && !cameraChunks.isEmpty()) {
			cameraChunks.clear();
			cameraRevision++;
		}
		// A delta stops here, so the media, voxel and size settings it does not carry are left
		// untouched.
		if (delta) return;
		cameraLinked = tag.getBooleanOr("CameraLinked", false);
		cameraPos = BlockPos.of(tag.getLongOr("CameraPos", 0));
		cameraDimension = tag.getStringOr("CameraDimension", "");
		super.loadAdditional(tag);
		mediaKind = tag.getStringOr("MediaKind", "");
		mediaFile = tag.getStringOr("MediaFile", "");
		// Kind and file are cleared together, so neither is kept alone.
		if (!MediaNetwork.valid(mediaKind, mediaFile)) {
			mediaKind = "";
			mediaFile = "";
		}
		voxels = tag.getIntArray("Voxels").orElse(new int[0]);
		if (voxels.length > 4096) voxels = Arrays.copyOf(voxels, 4096);
		// Clamped to 1 through 16; a missing size reads 0 and becomes 1.
		sx = Math.max(1, Math.min(16, tag.getIntOr("SX", 0)));
		sy = Math.max(1, Math.min(16, tag.getIntOr("SY", 0)));
		sz = Math.max(1, Math.min(16, tag.getIntOr("SZ", 0)));
		// A missing scale reads 0 and is clamped to 0.125, while NaN or infinity becomes 0.25.
		scale = tag.getFloatOr("Scale", 0.0f);
		if (!Float.isFinite(scale)) scale = 0.25f;
		scale = Math.max(0.125f, Math.min(1f, scale));
		// A missing flag reads false, even though new instances start out rotating.
		rotating = tag.getBooleanOr("Rotating", false);
	}

	/**
	 * Forces the next update packet to be a full tag.
	 */
	public void sync() {
		cameraSendBackground = true;
		setChanged();
		if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		var tag = saveWithoutMetadata(registries);
		writeCameraTag(tag, true);
		return tag;
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		var packet = ClientboundBlockEntityDataPacket.create(this, (entity, registries) -> {
			var tag = new CompoundTag();
			// A delta is sent only while linked and with no background change pending.
			if (cameraLinked && !cameraSendBackground) {
				tag.putBoolean("CameraDelta", true);
				writeCameraTag(tag, false);
			} else tag = getUpdateTag(registries);
			return tag;
		});
		// Cleared after the packet is built, so later packets stay deltas until sync or tickCamera
		// sets the flag again.
		cameraSendBackground = false;
		return packet;
	}

	/**
	 * Frame and depths are written only when background is true.
	 */
	private void writeCameraTag(CompoundTag tag, boolean background) {
		if (background) {
			tag.putIntArray("CameraFrame", cameraFrame);
			tag.putIntArray("CameraDepths", cameraDepths);
		}
		tag.putIntArray("CameraEntities", cameraEntities);
		tag.putInt("CameraFacing", cameraFacing);
		tag.putInt("CameraStatus", cameraStatus);
		tag.putLong("CameraSequence", cameraSequence);
	}

	public void disconnectCamera() {
		cameraLinked = false;
		cameraChunks.clear();
		cameraRevision++;
		// All four share one zero-length array.
		cameraFrame = cameraDepths = cameraEntities = cameraPreviousEntities = new int[0];
		cameraStatus = 0;
	}

	public static <T extends BlockEntity> BlockEntityTicker<T> cameraTicker(Level level, BlockEntityType<T> type) {
		// A null ticker means the client and other block entity types get no camera ticking.
		if (level.isClientSide() || type != Holograms.PROJECTION.get()) return null;
		return (tickedLevel, position, state, entity) -> {
			if (entity instanceof Projection projection) projection.tickCamera();
		};
	}

	private void tickCamera() {
		// Capturing is skipped while no player is within 64 blocks.
		if (!cameraLinked || level == null) return;
		if (level.getNearestPlayer(worldPosition.getX() + 0.5, worldPosition.getY() + 0.5, worldPosition.getZ() + 0.5, 64, false) == null) return;
		CameraCapture.Frame fresh = null;
		int status;
		// Status 2 means another dimension, more than 128 blocks away, or no camera block; 3 means
		// CameraLoading.prepare failed; 4 means capture returned null; 1 means success. prepare
		// runs before the block state is read.
		if (!cameraDimension.equals(level.dimension().identifier().toString()) || cameraPos.distSqr(worldPosition) > 128 * 128) status = 2;
		else if (!CameraLoading.prepare(level, cameraPos)) status = 3;
		else if (!level.getBlockState(cameraPos).is(Holograms.CAMERA.get())) status = 2;
		else {
			fresh = CameraCapture.capture(level, cameraPos, level.getBlockState(cameraPos).getValue(CameraBlock.FACING),
				CameraRange.viewers(level, worldPosition));
			status = fresh == null ? 4 : 1;
		}
		var sequence = fresh == null ? cameraSequence : fresh.time();
		var refreshedEntities = status == 1 ? CameraCapture.entities(level, cameraPos, fresh == null ? 1 : fresh.pixels()[5]) : new int[0];
		var rotated = fresh != null && fresh.direction().ordinal() != cameraFacing;
		// A change in entities alone does not set cameraSendBackground, so it goes out as a delta.
		if (status != cameraStatus || sequence != cameraSequence || rotated || !Arrays.equals(refreshedEntities, cameraEntities)) {
			cameraSendBackground |= status != cameraStatus || sequence != cameraSequence || rotated;
			cameraStatus = status;
			cameraSequence = sequence;
			// Without a fresh capture, frame and depths are emptied.
			cameraFrame = fresh == null ? new int[0] : fresh.pixels();
			cameraDepths = fresh == null ? new int[0] : fresh.depths();
			cameraEntities = refreshedEntities;
			if (fresh != null) cameraFacing = fresh.direction().ordinal();
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}
}
