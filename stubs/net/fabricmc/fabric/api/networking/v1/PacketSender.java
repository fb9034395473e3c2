// Stand-in for Fabric's PacketSender: sends packets back over a connection (the mod sends none).
package net.fabricmc.fabric.api.networking.v1;

/**
 * Empty here; Fabric's has send methods.
 */
public interface PacketSender {
}
