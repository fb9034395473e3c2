// Stand-in for Fabric's ClientPlayNetworking: a payload sent to the server is encoded with
// the codec registered for serverbound play, decoded again and handed to the server's receiver
// for the server's player.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    /** The server end of the client's connection; set by the host when a player joins. */
    public static ServerPlayer connection;

    public static void send(CustomPacketPayload payload) { deliver(payload); }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(T payload) {
        var type = (CustomPacketPayload.Type<T>) payload.type();
        var codec = PayloadTypeRegistry.serverboundPlay().codec(type);
        if (codec == null) throw new IllegalArgumentException("Payload type " + type.id() + " is not registered for serverbound play");
        if (connection == null) throw new IllegalStateException("Not connected to a server");
        var receiver = ServerPlayNetworking.receiver(type);
        if (receiver == null) throw new IllegalStateException("The server has no receiver for " + type.id());
        var buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        T received = codec.decode(buffer);
        ServerPlayer player = connection;
        // The receiver runs at once, on this thread; Fabric's runs later, on the server thread.
        receiver.receive(received, new ServerPlayNetworking.Context() {
            @Override public MinecraftServer server() { return player.level().getServer(); }
            @Override public ServerPlayer player() { return player; }
        });
    }
}
