/*
 * Block entity for a hologram projector that stores a voxel model or media reference and, when
 * linked, mirrors a camera block's captured view to clients. On the server, cameraTicker drives
 * tickCamera, which captures only while a player is within 64 blocks. It pushes a block update
 * only when status, frame time, facing or entity data change. getUpdatePacket then sends either
 * the full tag or a CameraDelta tag without the frame and depth arrays, choosing between them by
 * the shared cameraSendBackground flag. On the client, loadAdditional applies either form,
 * validates the arrays and updates the chunk cache through receiveCameraChunk.
 */
package dev.holograms.neoforge;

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
	public int[] voxels = {0, 1, 16, 17, 256, 257, 272, 273};
	public String mediaKind = "", mediaFile = "";
	public boolean cameraLinked;
	public BlockPos cameraPos = BlockPos.ZERO;
	public String cameraDimension = "";
	public int[] cameraFrame = new int[0];
	/**
	 * Client cache of received frames, one per chunk, keyed by packed chunk x and z.
	 */
	public final Map<Long, int[]> cameraChunks = new LinkedHashMap<>();
	/**
	 * cameraRevision is incremented on every change to cameraChunks.
	 */
	public int cameraRadius = 1, cameraRevision;
	private BlockPos cameraSceneSource = BlockPos.ZERO;

	public float cameraScale(int radius) {
		// The effective radius is the smaller of the received one and the caller's, spanning 2r+1
		// chunks of 16 blocks. For example, scale 0.25 with r 1 gives 0.25*24/48 = 0.125.
		return scale * 24 / ((Math.min(cameraRadius, radius) * 2 + 1) * 16);
	}

	/**
	 * Reads cameraFrame as follows: indices 1 and 2 hold chunk x and z, 5 holds the radius, and 6
	 * to 8 hold the camera position. Frames shorter than 9 ints are ignored, which includes the
	 * empty array.
	 */
	public void receiveCameraChunk() {
		if(cameraFrame.length < 9) return;
		var data = cameraFrame;
		var source = new BlockPos(data[6], data[7], data[8]);
		// A new source position or radius invalidates every cached chunk.
		if(!source.equals(cameraSceneSource) || cameraRadius != data[5]) {
			cameraChunks.clear();
			cameraSceneSource = source;
		}
		// Chunks more than cameraRadius away on either axis from the source's chunk are then
		// pruned. For example, source x 40 is chunk 2, so with radius 1 only chunk x 1 to 3
		// survive.
		cameraRadius = data[5];
		// drop chunks that fell outside the radius around the camera
		cameraChunks.entrySet().removeIf(e -> Math.abs((int)(e.getKey() >> 32) - (source.getX() >> 4)) > cameraRadius
			|| Math.abs((int)(long)e.getKey() - (source.getZ() >> 4)) > cameraRadius);
		// chunk x in the high 32 bits, chunk z in the low 32 bits
		long key = (long)data[1] << 32 | data[2] & 0xffffffffL;
		var previous = cameraChunks.get(key);
		// Identical contents leave the revision alone. The stored array is cameraFrame itself.
		if(!Arrays.equals(previous, data)) {
			cameraChunks.put(key, data);
			cameraRevision++;
		}
	}

	/**
	 * loadAdditional accepts depths only at exactly 72*18 = 1296 entries.
	 */
	public int[] cameraDepths = new int[0];
	public int[] cameraEntities = new int[0];
	public int[] cameraPreviousEntities = new int[0];
	public int cameraFacing = 2;
	public long cameraReceivedAt;
	/**
	 * When true, the next update packet carries the full tag with frame and depths;
	 * getUpdatePacket resets it.
	 */
	private boolean cameraSendBackground = true;
	public int cameraStatus;
	public long cameraSequence;
	public int sx = 2, sy = 2, sz = 2;
	public float scale = 0.25F;
	public boolean rotating = true;

	public Projection(BlockPos pos, BlockState state) {
		super(Holograms.PROJECTION.get(), pos, state);
	}

	@Override
	protected void saveAdditional(ValueOutput tag) {
		// Camera frames, depths and entities are not persisted here; they travel only in update
		// tags through writeCameraTag.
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
		// A delta tag replaces frame or depths only when present, so the previous arrays are kept.
		// A full tag empties any missing array.
		boolean delta = tag.getBooleanOr("CameraDelta", false);
		var entities = tag.getIntArray("CameraEntities").orElse(new int[0]);
		cameraFacing = tag.getIntOr("CameraFacing", 2);
		cameraStatus = tag.getIntOr("CameraStatus", 0);
		cameraSequence = tag.getLongOr("CameraSequence", 0L);
		if(!delta || tag.getIntArray("CameraFrame").isPresent()) cameraFrame = tag.getIntArray("CameraFrame").orElse(new int[0]);
		if(!delta || tag.getIntArray("CameraDepths").isPresent()) cameraDepths = tag.getIntArray("CameraDepths").orElse(new int[0]);
		// An invalid scene becomes empty, which receiveCameraChunk then skips.
		if(!CameraCapture.validScene(cameraFrame)) cameraFrame = new int[0];
		receiveCameraChunk();
		if(cameraDepths.length != 72 * 18) cameraDepths = new int[0];
		// Entity data must be whole 16-int records, at most 64 of them (1024 ints).
		if(entities.length > 64 * 16 || entities.length % 16 != 0) entities = new int[0];
		// float fields of each 16-int entity record must be finite
		for(int i = 0; i < entities.length; i++) if((i % 16) >= 2 && (i % 16) <= 7
			|| (i % 16) == 9 || (i % 16) == 10) {
			if(!Float.isFinite(Float.intBitsToFloat(entities[i]))) {
				entities = new int[0];
				break;
			}
		}
		// Only a changed list moves the current one to cameraPreviousEntities and stamps
		// cameraReceivedAt.
		if(!Arrays.equals(cameraEntities, entities)) {
			cameraPreviousEntities = cameraEntities;
			cameraEntities = entities;
			cameraReceivedAt = System.nanoTime();
		}
		// Any status other than viewing drops the chunk cache.
		if(cameraStatus != 1 && !cameraChunks.isEmpty()) {
			cameraChunks.clear();
			cameraRevision++;
		}
		// Delta tags stop here, leaving the link, media, voxel, size and scale fields untouched.
		if(delta) return;
		cameraLinked = tag.getBooleanOr("CameraLinked", false);
		cameraPos = BlockPos.of(tag.getLongOr("CameraPos", 0L));
		cameraDimension = tag.getStringOr("CameraDimension", "");
		super.loadAdditional(tag);
		mediaKind = tag.getStringOr("MediaKind", "");
		mediaFile = tag.getStringOr("MediaFile", "");
		// An invalid kind and file pair clears both together.
		if(!MediaNetwork.valid(mediaKind, mediaFile)) {
			mediaKind = "";
			mediaFile = "";
		}
		voxels = tag.getIntArray("Voxels").orElse(new int[0]);
		// Voxels are capped at 4096 (16 cubed). The sizes clamp to 1..16, so a missing SX reads 0
		// and becomes 1.
		if(voxels.length > 16 * 16 * 16) voxels = Arrays.copyOf(voxels, 16 * 16 * 16);
		sx = Math.max(1, Math.min(16, tag.getIntOr("SX", 0)));
		sy = Math.max(1, Math.min(16, tag.getIntOr("SY", 0)));
		sz = Math.max(1, Math.min(16, tag.getIntOr("SZ", 0)));
		// A missing scale reads 0 and clamps to 0.125. NaN or infinity resets to 0.25 before the
		// clamp into 0.125..1.
		scale = tag.getFloatOr("Scale", 0);
		if(!Float.isFinite(scale)) scale = 0.25F;
		scale = Math.max(0.125F, Math.min(1, scale));
		rotating = tag.getBooleanOr("Rotating", false);
	}

	public void sync() {
		// Makes the next packet full, so clients get frame and depths along with the other fields.
		cameraSendBackground = true;
		setChanged();
		if(level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		CompoundTag tag = saveWithoutMetadata(registries);
		writeCameraTag(tag, true);
		return tag;
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		// The tag is built inside create, which reads the flag before the reset below. Only this
		// packet is full; later ones are deltas while linked.
		var packet = ClientboundBlockEntityDataPacket.create(this, (blockEntity, registries) -> {
			CompoundTag tag = new CompoundTag();
			// Unlinked projectors always send the full tag.
			if(cameraLinked && !cameraSendBackground) {
				tag.putBoolean("CameraDelta", true);
				writeCameraTag(tag, false);
			} else tag = getUpdateTag(registries);
			return tag;
		});
		cameraSendBackground = false;
		return packet;
	}

	public AABB getRenderBoundingBox() {
		// The render box is a 49-block cube centred on the block.
		return new AABB(worldPosition).inflate(24);
	}

	private void writeCameraTag(CompoundTag tag, boolean background) {
		// Frame and depths are large and are only included for full sends. Entities, facing,
		// status and sequence always go.
		if(background) {
			tag.putIntArray("CameraFrame", cameraFrame);
			tag.putIntArray("CameraDepths", cameraDepths);
		}
		tag.putIntArray("CameraEntities", cameraEntities);
		tag.putInt("CameraFacing", cameraFacing);
		tag.putInt("CameraStatus", cameraStatus);
		tag.putLong("CameraSequence", cameraSequence);
	}

	/**
	 * Keeps cameraPos and cameraDimension, but empties every received array and bumps the revision
	 * for the cleared cache.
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
		// Ticks only on the server and only for the projection type; null means no ticker.
		if(level.isClientSide() || type != Holograms.PROJECTION.get()) return null;
		return (l, p, s, entity) -> {
			if(entity instanceof Projection projection) projection.tickCamera();
		};
	}

	private void tickCamera() {
		// Without a nearby player, nothing changes and no update is sent.
		if(!cameraLinked || level == null) return;
		if(level.getNearestPlayer(worldPosition.getX() + 0.5D, worldPosition.getY() + 0.5D, worldPosition.getZ() + 0.5D,
			64.0D, false) == null) return;
		CameraCapture.Frame frame = null;
		// status: 1 viewing, 2 out of reach or camera gone, 3 loading, 4 capture failed
		int status;
		// 16384 is 128 squared, so another dimension or a camera more than 128 blocks away gives
		// status 2. Next, CameraLoading.prepare gives status 3 while it is not ready. Only after
		// that is the camera block's presence checked.
		if(!cameraDimension.equals(level.dimension().identifier().toString()) || cameraPos.distSqr(worldPosition) > 16384.0D) {
			status = 2;
		} else if(!CameraLoading.prepare(level, cameraPos)) {
			status = 3;
		} else if(!level.getBlockState(cameraPos).is(Holograms.CAMERA.get())) {
			status = 2;
		} else {
			frame = CameraCapture.capture(level, cameraPos,
				level.getBlockState(cameraPos).getValue(CameraBlock.FACING),
				CameraRange.viewers(level, worldPosition));
			status = frame == null ? 4 : 1;
		}
		// Without a frame, the old sequence is kept, so a failed capture does not count as a new
		// frame.
		long sequence = frame == null ? cameraSequence : frame.time();
		// Entities are gathered only while viewing, using the radius at index 5 of the frame.
		var entities = status == 1
			? CameraCapture.entities(level, cameraPos, frame == null ? 1 : frame.pixels()[5])
			: new int[0];
		boolean rotated = frame != null && frame.direction().ordinal() != cameraFacing;
		if(status != cameraStatus || sequence != cameraSequence || rotated || !Arrays.equals(entities, cameraEntities)) {
			// Entity-only changes send a delta. A change of status, frame time or facing also
			// forces a full send, and the |= keeps a full send that is already pending.
			cameraSendBackground |= status != cameraStatus || sequence != cameraSequence || rotated;
			cameraStatus = status;
			cameraSequence = sequence;
			cameraFrame = frame == null ? new int[0] : frame.pixels();
			cameraDepths = frame == null ? new int[0] : frame.depths();
			cameraEntities = entities;
			if(frame != null) cameraFacing = frame.direction().ordinal();
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}
}
