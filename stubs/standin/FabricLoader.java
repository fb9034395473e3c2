// Part of the stand-in game: Fabric's side of the host. Calls the `main` and then the `client`
// entry points named in fabric.mod.json, as Fabric Loader does, takes the renderers registered
// with BlockEntityRenderers, and invokes the Fabric events for the player's actions.
package standin;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;

final class FabricLoader implements Loader {
    @Override
    public List<String> boot(Host.Boot boot) throws Exception {
        JsonObject entrypoints;
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) throw new IllegalStateException("No fabric.mod.json on the class path");
            entrypoints = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonObject("entrypoints");
        }
        List<String> wired = new ArrayList<>();
        for (String name : List.of("main", "client")) {
            if (entrypoints == null || !entrypoints.has(name)) continue;
            for (JsonElement entry : entrypoints.getAsJsonArray(name)) {
                // Each entry must be a plain class-name string; Fabric Loader also accepts objects
                // with a value and an adapter, which getAsString rejects here.
                String className = entry.getAsString();
                Object initializer = Class.forName(className).getConstructor().newInstance();
                if (name.equals("main")) ((ModInitializer) initializer).onInitialize();
                else {
                    Set<Object> before = Set.copyOf(BlockEntityRenderers.PROVIDERS.keySet());
                    ((ClientModInitializer) initializer).onInitializeClient();
                    BlockEntityRenderers.PROVIDERS.forEach((type, provider) -> { if (!before.contains(type)) boot.renderers.put(type, provider); });
                }
                wired.add(name + " entry point: " + className);
            }
        }
        PayloadTypeRegistry.serverboundPlay().types().forEach(type -> wired.add("payload to server: " + type.id()));
        return wired;
    }

    @Override
    public InteractionResult useItem(Player player, InteractionHand hand) {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, player.level(), hand);
        return result == InteractionResult.PASS ? null : result;
    }

    @Override
    public boolean leftClick(Player player, BlockPos pos) {
        // The face is always UP here, while the game passes the face the player hit.
        return AttackBlockCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, pos, Direction.UP) != InteractionResult.PASS;
    }

    @Override
    public void login(ServerPlayer player) {
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(new ServerGamePacketListenerImpl(player), new PacketSender() {}, player.level().getServer());
    }

    /**
     * The same player is passed as both the old and the new one here, whereas a respawn in the
     * game creates a new player object.
     */
    @Override public void respawn(ServerPlayer player) { ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(player, player, false); }
    @Override public void logout() { ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new ClientPacketListener(), Minecraft.getInstance()); }
    @Override public void connect(ServerPlayer player) { ClientPlayNetworking.connection = player; }
}
