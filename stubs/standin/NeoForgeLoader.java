// Part of the stand-in game: NeoForge's side of the host. Constructs the @Mod class with its mod
// bus, fires the registrations its deferred registers wait for, the payload and renderer
// registrations, and posts the game events on NeoForge's bus.
package standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * Boots the mod as NeoForge would, with registrations on a private mod bus, then posts the host's
 * player actions on NeoForge's game bus.
 */
final class NeoForgeLoader implements Loader {
    private final EventBus modBus = new EventBus();

    @Override
    public List<String> boot(Host.Boot boot) throws Exception {
        FMLEnvironment.dist = Dist.CLIENT;
        Class<?> main = Host.modClass("META-INF/neoforge.mods.toml", Mod.class);
        var constructor = main.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            Class<?> type = constructor.getParameterTypes()[i];
            // Other parameter types get null, unlike NeoForge, which also supplies a ModContainer.
            arguments[i] = type == IEventBus.class ? modBus : type == Dist.class ? Dist.CLIENT : null;
        }
        constructor.newInstance(arguments);
        for (var registry : BuiltInRegistries.ALL) modBus.post(new RegisterEvent(registry.key()));
        modBus.post(new RegisterPayloadHandlersEvent());
        var renderers = modBus.post(new EntityRenderersEvent.RegisterRenderers());
        boot.renderers.putAll(renderers.blockEntityRenderers);
        List<String> wired = new ArrayList<>();
        wired.add("mod class: " + main.getName());
        PayloadRegistrar.SERVERBOUND.forEach((type, registration) -> wired.add("payload to server: " + type.id() + " (version " + registration.version() + ")"));
        wired.add("mod bus listeners: " + modBus.listenerCount());
        wired.add("game bus listeners: " + NeoForge.EVENT_BUS.listenerCount());
        return wired;
    }

    @Override
    public InteractionResult useItem(Player player, InteractionHand hand) {
        var event = NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickItem(player, hand));
        return event.isCanceled() ? InteractionResult.FAIL : null;
    }

    @Override
    public boolean leftClick(Player player, BlockPos pos) {
        // Face is fixed to UP and action to START, whereas the game passes the clicked face.
        return NeoForge.EVENT_BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START)).isCanceled();
    }

    @Override public void login(ServerPlayer player) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)); }
    @Override public void respawn(ServerPlayer player) { NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(player)); }
    @Override public void logout() { NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }
    @Override public void connect(ServerPlayer player) { ClientPacketDistributor.connection = player; }
}
