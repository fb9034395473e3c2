// Stand-in for Minecraft's registries: an ordered map from id to value.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<Identifier, T> entries = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * One game holds one loader's mod; the stand-in boots the three loaders' copies in one JVM, so
     * a later boot replaces the entries an earlier one made under the same id.
     */
    public static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        // Minecraft's registry throws on a duplicate id instead of replacing the entry.
        registry.entries.put(id, value);
        return value;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }
    public T getValue(Identifier id) { return entries.get(id); }
    public Set<Identifier> keySet() { return entries.keySet(); }
}
