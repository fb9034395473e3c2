// Stand-in for Minecraft's TicketType: how long a chunk ticket lasts, in ticks, and its flags.
package net.minecraft.server.level;

public record TicketType(long timeout, int flags) {
}
