// Stand-in for Forge's ChannelBuilder: names a channel and its protocol version.
package net.minecraftforge.network;

public class ChannelBuilder {
    private final String name;
    private int version;

    private ChannelBuilder(String name) { this.name = name; }

    public static ChannelBuilder named(String name) { return new ChannelBuilder(name); }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.version = version;
        return this;
    }

    public SimpleChannel simpleChannel() { return new SimpleChannel(name, version); }
}
