/*
 * Selects a camera block with this item and links it to a projection block entity. All changes
 * happen on the server: on a camera block, sneak-use turns its facing clockwise and plain use
 * stores the camera's position and dimension in the stack's data. On a projection, sneak-use
 * disconnects it, and plain use checks the stored selection in order (present, same dimension,
 * within 128 blocks, loaded, still a camera the player may use) before writing the link into the
 * projection and syncing it. A camera must therefore be selected before a projection can be
 * linked.
 */
package dev.holograms.fabric;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Selects a camera block and links it to a projection. */
public final class CameraRemote extends Item {
    public CameraRemote() {
        super(new Item.Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("holograms", "camera_remote")))
                .stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        var player = context.getPlayer();
        var level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        // This check comes before the client/server split, so players who may not build fail on
        // both sides alike.
        if (player == null || !player.mayBuild()) return InteractionResult.FAIL;
        // The client reports success without changing anything, and the server does the work and
        // sends every message.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!level.mayInteract(player, pos)) return InteractionResult.FAIL;

        // Only the selection branch edits this tag and writes it back; the other branches only
        // read it.
        CompoundTag data = StackData.read(context.getItemInHand());
        if (level.getBlockState(pos).is(Holograms.CAMERA.get())) {
            if (player.isShiftKeyDown()) {
                // Sneak-use rotates the camera clockwise.
                BlockState state = level.getBlockState(pos);
                level.setBlock(pos, state.setValue(CameraBlock.FACING,
                        state.getValue(CameraBlock.FACING).getClockWise()), Block.UPDATE_ALL);
                say(player, "message.holograms.camera_rotated");
                return InteractionResult.CONSUME;
            }
            // asLong packs the position into one long, which BlockPos.of unpacks again when
            // linking.
            data.putLong("CameraPos", pos.asLong());
            data.putString("CameraDimension", level.dimension().identifier().toString());
            StackData.write(context.getItemInHand(), data);
            say(player, "message.holograms.camera_selected", pos.getX(), pos.getY(), pos.getZ());
            return InteractionResult.CONSUME;
        }

        if (!(level.getBlockEntity(pos) instanceof Projection projection)) {
            say(player, "message.holograms.camera_help");
            return InteractionResult.CONSUME;
        }
        if (player.isShiftKeyDown()) {
            projection.disconnectCamera();
            projection.sync();
            say(player, "message.holograms.camera_disconnected");
            return InteractionResult.CONSUME;
        }
        if (!data.contains("CameraPos")) {
            say(player, "message.holograms.camera_select_first");
            return InteractionResult.CONSUME;
        }
        // The dimension is compared as the identifier string written when the camera was selected.
        if (!level.dimension().identifier().toString().equals(data.getStringOr("CameraDimension", ""))) {
            say(player, "message.holograms.camera_dimension");
            return InteractionResult.CONSUME;
        }
        BlockPos camera = BlockPos.of(data.getLongOr("CameraPos", 0));
        // distSqr is squared, so it is compared with 128 squared, 16384; a camera 100 blocks east
        // and 90 south gives 10000 + 8100 = 18100 and is refused.
        if (camera.distSqr(pos) > 128.0 * 128.0) {
            say(player, "message.holograms.camera_range", 128);
            return InteractionResult.CONSUME;
        }
        // The loaded check comes before the camera's block state is read, so an unloaded camera
        // gets its own message.
        if (!level.hasChunkAt(camera)) {
            say(player, "message.holograms.camera_unloaded");
            return InteractionResult.CONSUME;
        }
        // The camera may have been broken or replaced since it was selected, and permission is
        // checked at the camera's position as well as the projection's.
        if (!level.getBlockState(camera).is(Holograms.CAMERA.get()) || !level.mayInteract(player, camera)) {
            say(player, "message.holograms.camera_missing");
            return InteractionResult.CONSUME;
        }

        // Linking starts from an empty frame and status 0 and stops rotation, then syncs the
        // projection as the other changes here do.
        projection.cameraLinked = true;
        projection.cameraPos = camera;
        projection.cameraDimension = level.dimension().identifier().toString();
        projection.cameraFrame = new int[0];
        projection.cameraStatus = 0;
        projection.rotating = false;
        projection.sync();
        say(player, "message.holograms.camera_connected");
        return InteractionResult.CONSUME;
    }

    private static void say(Player player, String key, Object... args) {
        player.sendOverlayMessage(Component.translatable(key, args));
    }
}
