// Stand-in for Forge's SimpleChannel: a message sent to the server is encoded with its registered
// encoder into a FriendlyByteBuf, decoded again, and its handler is queued on the server's main
// thread for the server's player.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;

public class SimpleChannel {
    /** The server end of the client's connection; set by the host when a player joins. */
    public static ServerPlayer connection;
    /** Every message added to a channel: "channel message (direction, version n)". */
    public static final List<String> MESSAGES = new ArrayList<>();
    private final String name;
    private final int version;
    private final Map<Class<?>, MessageBuilder<?>> messages = new HashMap<>();

    SimpleChannel(String name, int version) {
        this.name = name;
        this.version = version;
    }

    public <MSG> MessageBuilder<MSG> messageBuilder(Class<MSG> type, NetworkDirection direction) { return new MessageBuilder<>(type, direction); }

    @SuppressWarnings("unchecked")
    public <MSG> void send(MSG message, PacketDistributor.PacketTarget target) {
        var registration = (MessageBuilder<MSG>) messages.get(message.getClass());
        if (registration == null) throw new IllegalStateException("Unknown message " + message.getClass().getName() + " on " + name);
        if (registration.direction != target.direction()) throw new IllegalStateException(message.getClass().getSimpleName() + " does not go " + target.direction());
        if (connection == null) throw new IllegalStateException("Not connected to a server");
        var buffer = new FriendlyByteBuf();
        registration.encoder.accept(message, buffer);
        MSG received = registration.decoder.apply(buffer);
        ServerPlayer player = connection;
        player.level().getServer().execute(() -> registration.consumer.accept(received, new CustomPayloadEvent.Context(player)));
    }

    public final class MessageBuilder<MSG> {
        private final Class<MSG> type;
        private final NetworkDirection direction;
        private BiConsumer<MSG, FriendlyByteBuf> encoder;
        private Function<FriendlyByteBuf, MSG> decoder;
        private BiConsumer<MSG, CustomPayloadEvent.Context> consumer;

        private MessageBuilder(Class<MSG> type, NetworkDirection direction) {
            this.type = type;
            this.direction = direction;
        }

        public MessageBuilder<MSG> encoder(BiConsumer<MSG, FriendlyByteBuf> encoder) {
            this.encoder = encoder;
            return this;
        }

        public MessageBuilder<MSG> decoder(Function<FriendlyByteBuf, MSG> decoder) {
            this.decoder = decoder;
            return this;
        }

        /** The handler runs on the receiving side's main thread. */
        public MessageBuilder<MSG> consumerMainThread(BiConsumer<MSG, CustomPayloadEvent.Context> consumer) {
            this.consumer = consumer;
            return this;
        }

        public void add() {
            messages.put(type, this);
            MESSAGES.add(name + " " + type.getSimpleName() + " (" + direction + ", version " + version + ")");
        }
    }
}
