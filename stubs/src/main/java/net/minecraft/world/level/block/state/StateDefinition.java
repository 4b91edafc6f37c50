// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import net.minecraft.world.level.block.state.properties.Property;

/** The properties of an owner (a block) and a factory for its states. */
public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final Function<StateDefinition<O, S>, S> factory;

    private StateDefinition(O owner, List<Property<?>> properties, Function<StateDefinition<O, S>, S> factory) {
        this.owner = owner;
        this.properties = Collections.unmodifiableList(properties);
        this.factory = factory;
    }

    public Collection<Property<?>> m_61092_() {
        return properties;
    }

    /** A state with every property at its default (first) value. */
    public S m_61090_() {
        return factory.apply(this);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> m_61104_(Property<?>... added) {
            for (Property<?> property : added) {
                if (!properties.contains(property)) {
                    properties.add(property);
                }
            }
            return this;
        }

        public StateDefinition<O, S> create(Function<StateDefinition<O, S>, S> factory) {
            return new StateDefinition<>(owner, new ArrayList<>(properties), factory);
        }
    }
}
