/*
 * Gives each player one guide item when they join the server and after each respawn, unless they
 * already carry it. give skips the client side, looks through every inventory slot and the
 * offhand, and drops the guide as an item entity half a block above the player's feet if the
 * inventory has no room.
 */
package dev.holograms.fabric;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class GuideDelivery {
    public static void register() {
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> give(handler.player));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> give(newPlayer));
    }

    private static void give(Player player) {
        if (player.level().isClientSide()) return;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(Holograms.GUIDE.get())) return;
        }
        if (player.getOffhandItem().is(Holograms.GUIDE.get())) return;
        ItemStack guide = new ItemStack(Holograms.GUIDE.get());
        // add returns false when the stack could not be put away, which is when the guide is
        // dropped instead.
        if (!inventory.add(guide)) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY() + 0.5, player.getZ(), guide));
        }
    }
}
