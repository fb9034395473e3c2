// Stand-in for Minecraft's Level: blocks, block entities and entities kept in maps, loaded
// chunks, a game time and the block updates waiting to reach clients.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Registry<Level>> DIMENSION = ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("minecraft", "dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.fromNamespaceAndPath("minecraft", "the_nether"));
    private static final HolderLookup.Provider REGISTRIES = new HolderLookup.Provider() {};

    private final ResourceKey<Level> dimension;
    private final boolean clientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final Set<ChunkPos> unloaded = new HashSet<>();
    private final Set<BlockPos> changed = new LinkedHashSet<>();
    protected long gameTime;

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.clientSide = clientSide;
    }

    public boolean isClientSide() { return clientSide; }
    public ResourceKey<Level> dimension() { return dimension; }
    public HolderLookup.Provider registryAccess() { return REGISTRIES; }
    public long getGameTime() { return gameTime; }
    public void setGameTime(long time) { gameTime = time; }

    @Override public BlockState getBlockState(BlockPos pos) { return blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState()); }
    @Override public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }
    public Map<BlockPos, BlockEntity> blockEntities() { return blockEntities; }

    public boolean hasChunkAt(BlockPos pos) { return !unloaded.contains(new ChunkPos(pos)); }
    public boolean isChunkLoaded(ChunkPos pos) { return !unloaded.contains(pos); }

    public void setChunkLoaded(ChunkPos pos, boolean loaded) {
        if (loaded) unloaded.remove(pos);
        else unloaded.add(pos);
    }

    /** Places a state; a new block drops the old block entity and makes its own. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        // Flags are ignored and true is always returned, with the position recorded even for an
        // unchanged state; Minecraft returns false for an unchanged state and sends to clients
        // only when the flags ask.
        BlockState old = getBlockState(pos);
        if (state.isAir()) blocks.remove(pos);
        else blocks.put(pos, state);
        BlockEntity entity = blockEntities.get(pos);
        if (entity != null && old.getBlock() != state.getBlock()) {
            blockEntities.remove(pos);
            entity = null;
        }
        if (entity != null) entity.setBlockState(state);
        else if (state.getBlock() instanceof EntityBlock block) {
            entity = block.newBlockEntity(pos, state);
            if (entity != null) {
                entity.setLevel(this);
                blockEntities.put(pos, entity);
            }
        }
        changed.add(pos);
        return true;
    }

    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) { changed.add(pos); }

    /** The positions changed or updated since the last call, in order, for sending to clients. */
    public List<BlockPos> takeChanged() {
        List<BlockPos> list = new ArrayList<>(changed);
        changed.clear();
        return list;
    }

    public boolean mayInteract(Player player, BlockPos pos) { return true; }

    /**
     * Always adds and returns true, even for an entity already present; Minecraft's server level
     * refuses an entity whose UUID is already in use.
     */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public boolean removeEntity(Entity entity) { return entities.remove(entity); }
    public List<Entity> getEntities() { return entities; }

    public List<? extends Player> players() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) if (entity instanceof Player player) players.add(player);
        return players;
    }

    /**
     * The creativePlayers flag is ignored here; Minecraft always skips spectators and, when the
     * flag is true, creative players too.
     */
    public Player getNearestPlayer(double x, double y, double z, double distance, boolean creativePlayers) {
        Player nearest = null;
        double best = -1;
        for (Player player : players()) {
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0 || d < distance * distance) && (best < 0 || d < best)) {
                nearest = player;
                best = d;
            }
        }
        return nearest;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB area) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            double w = entity.getBbWidth() / 2;
            AABB box = new AABB(entity.getX() - w, entity.getY(), entity.getZ() - w, entity.getX() + w, entity.getY() + entity.getBbHeight(), entity.getZ() + w);
            if (type.isInstance(entity) && box.intersects(area)) found.add(type.cast(entity));
        }
        return found;
    }
}
