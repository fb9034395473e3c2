/*
 * Lets a scanner left-click load the voxel grid stored on the item into a Projection. leftClick
 * cancels the event whenever activate returns true, which happens for every scanner click on a
 * projection on either side, so the block is not broken. Only the server's start-of-click from a
 * player who may build there changes the projection.
 */
package dev.holograms.neoforge;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

public final class StructureInteraction {
    public static void leftClick(PlayerInteractEvent.LeftClickBlock event) {
        if (activate(event)) {
            event.setCanceled(true);
        }
    }

    public static boolean activate(PlayerInteractEvent.LeftClickBlock event) {
        Level level = event.getLevel();
        if (!event.getItemStack().is(Holograms.SCANNER.get())) {
            return false;
        }
        if (!(level.getBlockEntity(event.getPos()) instanceof Projection projection)) {
            return false;
        }
        // These clicks are still claimed so they get cancelled, but the change is applied once, on
        // the server.
        if (level.isClientSide() || event.getAction() != PlayerInteractEvent.LeftClickBlock.Action.START) {
            return true;
        }
        Player player = event.getEntity();
        if (!player.mayBuild() || !level.mayInteract(player, event.getPos())) {
            return true;
        }
        CompoundTag data = StackData.read(event.getItemStack());
        String key = "message.holograms.select_first";
        // Without stored voxels the projection is left unchanged and the player is told to select
        // first.
        if (data.contains("Voxels")) {
            // Disconnecting the camera and clearing the media leaves an empty kind, so the
            // renderer takes its voxel path; missing sizes default to 0.
            projection.disconnectCamera();
            projection.mediaKind = "";
            projection.mediaFile = "";
            projection.voxels = data.getIntArray("Voxels").orElse(new int[0]);
            projection.sx = data.getIntOr("SX", 0);
            projection.sy = data.getIntOr("SY", 0);
            projection.sz = data.getIntOr("SZ", 0);
            // Pushes the new data to clients so they render the loaded grid.
            projection.sync();
            key = "message.holograms.loaded";
        }
        player.sendOverlayMessage(Component.translatable(key));
        return true;
    }
}
