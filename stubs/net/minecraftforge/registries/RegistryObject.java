// Stand-in for Forge's RegistryObject: a registry entry filled in when its registry fires.
package net.minecraftforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;

public final class RegistryObject<T> implements Supplier<T> {
    final ResourceKey<?> key;
    T value;

    RegistryObject(ResourceKey<?> key) { this.key = key; }

    @Override
    public T get() {
        if (value == null) throw new NullPointerException("Registry Object not present: " + key.identifier());
        return value;
    }
}
