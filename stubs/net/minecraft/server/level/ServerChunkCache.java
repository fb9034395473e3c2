// Stand-in for Minecraft's ServerChunkCache: chunk tickets. A ticket loads the chunks within its
// radius on the next tick and lasts its type's timeout unless it is added again; when the last
// ticket over a chunk it loaded runs out, that chunk unloads again.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.world.level.ChunkPos;

public class ServerChunkCache {
    private final ServerLevel level;
    private final List<Ticket> tickets = new ArrayList<>();
    private final Set<ChunkPos> loadedByTickets = new HashSet<>();

    private static final class Ticket {
        final TicketType type;
        final ChunkPos pos;
        final int radius;
        long expiresAt;

        Ticket(TicketType type, ChunkPos pos, int radius) {
            this.type = type;
            this.pos = pos;
            this.radius = radius;
        }
    }

    ServerChunkCache(ServerLevel level) { this.level = level; }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        Ticket ticket = tickets.stream().filter(t -> t.type == type && t.pos.equals(pos) && t.radius == radius).findFirst().orElse(null);
        if (ticket == null) tickets.add(ticket = new Ticket(type, pos, radius));
        ticket.expiresAt = type.timeout() == 0 ? Long.MAX_VALUE : level.getGameTime() + type.timeout();
    }

    public int ticketCount() { return tickets.size(); }

    void tick() {
        tickets.removeIf(ticket -> level.getGameTime() > ticket.expiresAt);
        Set<ChunkPos> covered = new HashSet<>();
        for (Ticket ticket : tickets)
            for (int x = -ticket.radius; x <= ticket.radius; x++)
                for (int z = -ticket.radius; z <= ticket.radius; z++) covered.add(new ChunkPos(ticket.pos.x + x, ticket.pos.z + z));
        for (ChunkPos pos : covered) if (!level.isChunkLoaded(pos)) {
            level.setChunkLoaded(pos, true);
            loadedByTickets.add(pos);
        }
        loadedByTickets.removeIf(pos -> {
            if (covered.contains(pos)) return false;
            level.setChunkLoaded(pos, false);
            return true;
        });
    }
}
