// Part of the stand-in game: Forge's side of the host. Constructs the @Mod class with a loading
// context whose mod bus group fires the registrations its deferred registers wait for, registers
// the client's @Mod.EventBusSubscriber classes' static @SubscribeEvent methods on their events'
// buses, fires the renderer registration, and posts the game events on their buses (EventBus 7).
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.network.SimpleChannel;
import net.minecraftforge.registries.RegisterEvent;

final class ForgeLoader implements Loader {
    private static final String METADATA = "META-INF/mods.toml";
    private final BusGroup modBusGroup = BusGroup.create("holograms");

    @Override
    public List<String> boot(Host.Boot boot) throws Exception {
        Class<?> main = Host.modClass(METADATA, Mod.class);
        main.getConstructor(FMLJavaModLoadingContext.class).newInstance(new FMLJavaModLoadingContext(modBusGroup));
        List<String> wired = new ArrayList<>();
        wired.add("mod class: " + main.getName());
        // The host is a client, so subscribers for the client and for both sides are registered.
        for (Class<?> subscriber : Host.modClasses(METADATA, Mod.EventBusSubscriber.class, "modid")) {
            if (!List.of(subscriber.getAnnotation(Mod.EventBusSubscriber.class).value()).contains(Dist.CLIENT)) continue;
            for (Method method : subscriber.getDeclaredMethods()) {
                if (!method.isAnnotationPresent(SubscribeEvent.class) || !Modifier.isStatic(method.getModifiers())) continue;
                Class<?> event = method.getParameterTypes()[0];
                subscribe((EventBus<?>) event.getField("BUS").get(null), method);
                wired.add("subscriber: " + subscriber.getName() + "." + method.getName() + " on " + event.getName().replace('$', '.'));
            }
        }
        for (var registry : BuiltInRegistries.ALL) RegisterEvent.getBus(modBusGroup).post(new RegisterEvent(registry.key()));
        var renderers = new EntityRenderersEvent.RegisterRenderers();
        EntityRenderersEvent.RegisterRenderers.BUS.post(renderers);
        boot.renderers.putAll(renderers.blockEntityRenderers);
        SimpleChannel.MESSAGES.forEach(message -> wired.add("message: " + message));
        return wired;
    }

    @SuppressWarnings("unchecked")
    private static <T> void subscribe(EventBus<T> bus, Method method) {
        bus.addListener((Consumer<T>) event -> {
            try {
                method.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException cause) throw cause;
                if (e.getCause() instanceof Error cause) throw cause;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Override
    public InteractionResult useItem(Player player, InteractionHand hand) {
        return PlayerInteractEvent.RightClickItem.BUS.post(new PlayerInteractEvent.RightClickItem(player, hand)) ? InteractionResult.FAIL : null;
    }

    @Override
    public boolean leftClick(Player player, BlockPos pos) {
        // The face is always UP and the action always START here, while the game passes the face
        // the player hit.
        return PlayerInteractEvent.LeftClickBlock.BUS.post(new PlayerInteractEvent.LeftClickBlock(player, pos, Direction.UP, PlayerInteractEvent.LeftClickBlock.Action.START));
    }

    @Override public void login(ServerPlayer player) { PlayerEvent.PlayerLoggedInEvent.BUS.post(new PlayerEvent.PlayerLoggedInEvent(player)); }
    @Override public void respawn(ServerPlayer player) { PlayerEvent.PlayerRespawnEvent.BUS.post(new PlayerEvent.PlayerRespawnEvent(player)); }
    @Override public void logout() { ClientPlayerNetworkEvent.LoggingOut.BUS.post(new ClientPlayerNetworkEvent.LoggingOut()); }
    @Override public void connect(ServerPlayer player) { SimpleChannel.connection = player; }
}
