/*
 * On the client only, routes MediaNetwork payloads to the server and adds the renderer and
 * MediaScreen event handlers to the mod and game buses.
 */
package dev.holograms.neoforge;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;

public final class HologramsClient {
    public static void register(IEventBus modBus) {
        MediaNetwork.setSender(payload -> ClientPacketDistributor.sendToServer(payload));
        modBus.addListener(ProjectionRenderer::register);
        NeoForge.EVENT_BUS.addListener(MediaScreen::use);
        NeoForge.EVENT_BUS.addListener(MediaScreen::logout);
    }

}
