/*
 * Gives a player a guide item on the server when they log in or respawn, unless a guide is already
 * in an inventory slot or the offhand. A guide that does not fit in the inventory is dropped as an
 * item entity half a block above the player's feet. register attaches both listeners to the
 * NeoForge event bus.
 */
package dev.holograms.neoforge;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class GuideDelivery {
    public static void register() {
        NeoForge.EVENT_BUS.addListener(GuideDelivery::login);
        NeoForge.EVENT_BUS.addListener(GuideDelivery::respawn);
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        give(event.getEntity());
    }

    private static void respawn(PlayerEvent.PlayerRespawnEvent event) {
        give(event.getEntity());
    }

    private static void give(Player player) {
        // Only the server side hands out the guide.
        if (player.level().isClientSide()) return;
        Inventory inventory = player.getInventory();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (inventory.getItem(slot).is(Holograms.GUIDE.get())) return;
        }
        if (player.getOffhandItem().is(Holograms.GUIDE.get())) return;
        ItemStack guide = new ItemStack(Holograms.GUIDE.get());
        if (!inventory.add(guide)) {
            player.level().addFreshEntity(new ItemEntity(player.level(), player.getX(), player.getY() + 0.5, player.getZ(), guide));
        }
    }
}
