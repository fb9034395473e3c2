/*
 * Server-side item logic that links a projection block entity to a camera block in two steps.
 * Right-clicking a camera stores its packed position and dimension in the held stack's data.
 * Sneaking on a camera turns its facing clockwise instead. Right-clicking a Projection then checks
 * the stored camera is in the same dimension, within 128 blocks, loaded, still a camera and
 * interactable. Only then does it write the link fields and sync. Sneaking on a projection
 * disconnects it. Every outcome ends in an overlay message.
 */
package dev.holograms.forge;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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

public final class CameraRemote extends Item {
    public CameraRemote() {
        super(new Properties()
                .setId(ResourceKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("holograms", "camera_remote")))
                .stacksTo(1));
    }

    public InteractionResult useOn(UseOnContext context) {
        Player player = context.getPlayer();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (player == null || !player.mayBuild()) return InteractionResult.FAIL;
        // The client only reports success and changes nothing; the server makes every change.
        if (level.isClientSide()) return InteractionResult.SUCCESS;
        if (!level.mayInteract(player, pos)) return InteractionResult.FAIL;
        // The selection read from the held stack is written back only in the camera-selection
        // branch below.
        CompoundTag tag = StackData.read(context.getItemInHand());

        if (level.getBlockState(pos).is(Holograms.CAMERA.get())) {
            if (player.isShiftKeyDown()) {
                BlockState state = level.getBlockState(pos);
                // UPDATE_ALL updates neighbours and sends the change to clients, so the new facing
                // is seen at once.
                level.setBlock(pos, state.setValue(CameraBlock.FACING, state.getValue(CameraBlock.FACING).getClockWise()), Block.UPDATE_ALL);
                say(player, "message.holograms.camera_rotated");
                return InteractionResult.CONSUME;
            }
            // Position is packed into one long; BlockPos.of unpacks it when linking.
            tag.putLong("CameraPos", pos.asLong());
            tag.putString("CameraDimension", level.dimension().identifier().toString());
            StackData.write(context.getItemInHand(), tag);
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
        if (!tag.contains("CameraPos")) {
            say(player, "message.holograms.camera_select_first");
            return InteractionResult.CONSUME;
        }
        // A selection made in another dimension is refused, because the packed position alone does
        // not say which world it came from.
        if (!level.dimension().identifier().toString().equals(tag.getStringOr("CameraDimension", ""))) {
            say(player, "message.holograms.camera_dimension");
            return InteractionResult.CONSUME;
        }
        BlockPos camera = BlockPos.of(tag.getLongOr("CameraPos", 0L));
        // The squared distance is compared with 128 squared, so no square root is needed. For
        // example, a camera 100 blocks east and 90 north gives 10000 + 8100 = 18100, which is over
        // 16384 and is refused.
        if (camera.distSqr(pos) > 128.0 * 128.0) {
            say(player, "message.holograms.camera_range", 128);
            return InteractionResult.CONSUME;
        }
        // This is checked before reading the camera's block state, so an unloaded chunk gets its
        // own message.
        if (!level.hasChunkAt(camera)) {
            say(player, "message.holograms.camera_unloaded");
            return InteractionResult.CONSUME;
        }
        // The selected block may have been broken or replaced since it was stored, or the player
        // may no longer be allowed to use it there.
        if (!level.getBlockState(camera).is(Holograms.CAMERA.get()) || !level.mayInteract(player, camera)) {
            say(player, "message.holograms.camera_missing");
            return InteractionResult.CONSUME;
        }

        // This resets the link state: an empty frame and status 0, which CameraTextures.message
        // shows as "connecting". Sync then pushes the new fields to clients.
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
