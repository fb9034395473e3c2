// Stand-in for NeoForge's DeferredRegister: entries created and registered when the mod bus
// fires the RegisterEvent for their registry.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String namespace;
    private final Map<DeferredHolder<T, ? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String namespace) {
        return new DeferredRegister<>(key, namespace);
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(namespace, name)));
        // A repeated name is kept here as a second entry, where NeoForge's DeferredRegister
        // rejects it.
        entries.put(holder, factory);
        return holder;
    }

    public void register(IEventBus bus) {
        // A second call adds another listener here, where NeoForge's throws.
        bus.addListener(RegisterEvent.class, event -> {
            if (!event.getRegistryKey().equals(registryKey)) return;
            Registry<T> registry = BuiltInRegistries.get(registryKey);
            entries.forEach((holder, factory) -> fill(registry, holder, factory));
        });
    }

    @SuppressWarnings("unchecked")
    private static <T, I extends T> void fill(Registry<T> registry, DeferredHolder<T, I> holder, Supplier<? extends T> factory) {
        holder.value = (I) factory.get();
        Registry.register(registry, holder.getKey().identifier(), holder.value);
    }
}
