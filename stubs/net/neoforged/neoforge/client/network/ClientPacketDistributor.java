// Stand-in for NeoForge's ClientPacketDistributor: a payload sent to the server is encoded with
// its codec, decoded again and handed to its handler for the server's player.
package net.neoforged.neoforge.client.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ClientPacketDistributor {
    /** The server end of the client's connection; set by the host when a player joins. */
    public static ServerPlayer connection;

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... others) {
        send(payload);
        for (CustomPacketPayload other : others) send(other);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void send(T payload) {
        var registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.SERVERBOUND.get(payload.type());
        if (registration == null) throw new IllegalStateException("Unknown payload " + payload.type().id());
        if (connection == null) throw new IllegalStateException("Not connected to a server");
        var buffer = new RegistryFriendlyByteBuf();
        ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).encode(buffer, payload);
        T received = ((net.minecraft.network.codec.StreamCodec<RegistryFriendlyByteBuf, T>) registration.codec()).decode(buffer);
        ServerPlayer player = connection;
        // The handler runs at once on this thread; NeoForge sends the encoded payload over the
        // connection instead.
        registration.handler().handle(received, new IPayloadContext() {
            @Override public Player player() { return player; }

            @Override public CompletableFuture<Void> enqueueWork(Runnable task) {
                var done = new CompletableFuture<Void>();
                player.level().getServer().execute(() -> {
                    task.run();
                    done.complete(null);
                });
                return done;
            }
        });
    }
}
