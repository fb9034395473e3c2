/*
 * When a player attacks a block while holding the scanner, and that block holds a Projection, this
 * loads the voxel structure saved in the scanner's custom data into that projection. register
 * links activate to the attack-block event. A true result becomes SUCCESS, which consumes the
 * click, and false becomes PASS. The client only consumes the click. The server checks build
 * rights, then replaces the projection's content and reports the outcome in an overlay message.
 */
package dev.holograms.fabric;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class StructureInteraction {
    public static void register() {
        AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> activate(player, level, hand, pos) ? InteractionResult.SUCCESS : InteractionResult.PASS);
    }

    public static boolean activate(Player player, Level level, InteractionHand hand, BlockPos pos) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Holograms.SCANNER.get())) {
            return false;
        }
        if (!(level.getBlockEntity(pos) instanceof Projection projection)) {
            return false;
        }
        // Only the server changes the block; the client just consumes the click.
        if (level.isClientSide()) {
            return true;
        }
        // Without permission the click is still consumed, but nothing changes and no message is
        // sent.
        if (!player.mayBuild() || !level.mayInteract(player, pos)) {
            return true;
        }
        CompoundTag data = StackData.read(stack);
        String key = "message.holograms.select_first";
        // With no saved structure the projection is left as it is and the player is asked to
        // select one first.
        if (data.contains("Voxels")) {
            projection.disconnectCamera();
            // Emptying mediaKind is what lets the renderer take its voxel branch rather than a
            // media one.
            projection.mediaKind = "";
            projection.mediaFile = "";
            // A missing array loads as empty and missing sizes as 0, so a damaged tag gives an
            // empty structure.
            projection.voxels = data.getIntArray("Voxels").orElse(new int[0]);
            projection.sx = data.getIntOr("SX", 0);
            projection.sy = data.getIntOr("SY", 0);
            projection.sz = data.getIntOr("SZ", 0);
            // Sync runs once, after every field is set, so clients get the whole new structure
            // together.
            projection.sync();
            key = "message.holograms.loaded";
        }
        player.sendOverlayMessage(Component.translatable(key));
        return true;
    }
}
