/*
 * Client setup registers the projection renderer, gives MediaNetwork the client send function and
 * empties MediaLibrary on disconnect. It also opens the guide screen, or the media screen for a
 * sneaking scanner use, when an item is used on the client.
 */
package dev.holograms.fabric;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

public final class HologramsClient implements ClientModInitializer {
    @Override public void onInitializeClient() {
        BlockEntityRenderers.register(Holograms.PROJECTION.get(), ProjectionRenderer::new);
        MediaNetwork.setSender(ClientPlayNetworking::send);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> MediaLibrary.clear());
        UseItemCallback.EVENT.register((player, level, hand) -> {
            ItemStack stack = player.getItemInHand(hand);
            if (level.isClientSide()) {
                // The guide opens from either hand and handles the use, so no further handling
                // runs.
                if (stack.is(Holograms.GUIDE.get())) { Minecraft.getInstance().gui.setScreen(new GuideScreen()); return InteractionResult.SUCCESS; }
                // Only a sneaking use of the scanner in the main hand opens the media screen.
                // Everything else, and every server-side use, returns PASS so normal item handling
                // continues.
                if (hand == InteractionHand.MAIN_HAND && player.isShiftKeyDown() && stack.is(Holograms.SCANNER.get())) {
                    Minecraft.getInstance().gui.setScreen(new MediaScreen());
                    return InteractionResult.SUCCESS;
                }
            }
            return InteractionResult.PASS;
        });
    }
}
