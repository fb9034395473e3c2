// Stand-in for Forge's PacketDistributor: where a message is sent.
package net.minecraftforge.network;

public final class PacketDistributor {
    /** The server the client is connected to. */
    public static final PacketDistributor SERVER = new PacketDistributor(NetworkDirection.PLAY_TO_SERVER);

    private final NetworkDirection direction;

    private PacketDistributor(NetworkDirection direction) { this.direction = direction; }

    public PacketTarget noArg() { return new PacketTarget(direction); }

    public record PacketTarget(NetworkDirection direction) {
    }
}
