// Stand-in for Minecraft's StateDefinition: the properties a block's states carry.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

public final class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;

    private StateDefinition(O owner, List<Property<?>> properties) {
        this.owner = owner;
        this.properties = List.copyOf(properties);
    }

    /** A state with each property at its first possible value. */
    @SuppressWarnings("unchecked")
    public S any() {
        var values = new LinkedHashMap<Property<?>, Comparable<?>>();
        for (Property<?> property : properties) values.put(property, property.getPossibleValues().get(0));
        // Builds a fresh state on each call; Minecraft returns one precomputed shared state, so
        // two calls here give distinct objects.
        return (S) new BlockState((Block) owner, values);
    }

    public List<Property<?>> getProperties() { return properties; }

    public static final class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... added) {
            properties.addAll(List.of(added));
            return this;
        }

        public StateDefinition<O, S> create() { return new StateDefinition<>(owner, properties); }
    }
}
