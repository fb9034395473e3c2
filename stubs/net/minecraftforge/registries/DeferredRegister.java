// Stand-in for Forge's DeferredRegister: entries created and registered when the mod's bus group
// fires the RegisterEvent for their registry.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.bus.BusGroup;

public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<? extends T>, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<? extends Registry<T>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public static <T> DeferredRegister<T> create(IForgeRegistry<T> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public ResourceKey<T> key(String name) {
        return ResourceKey.create(registryKey, Identifier.fromNamespaceAndPath(modid, name));
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> factory) {
        // Duplicate or late names pass silently; Forge throws on both.
        RegistryObject<I> object = new RegistryObject<>(key(name));
        entries.put(object, factory);
        return object;
    }

    public void register(BusGroup modBusGroup) {
        // A second call adds another listener; Forge throws instead.
        RegisterEvent.getBus(modBusGroup).addListener(event -> {
            if (!event.getRegistryKey().equals(registryKey)) return;
            Registry<T> registry = BuiltInRegistries.get(registryKey);
            entries.forEach((object, factory) -> fill(registry, object, factory));
        });
    }

    @SuppressWarnings("unchecked")
    private void fill(Registry<T> registry, RegistryObject<? extends T> object, Supplier<? extends T> factory) {
        T value = factory.get();
        ((RegistryObject<T>) object).value = value;
        Registry.register(registry, object.key.identifier(), value);
    }
}
