// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

/** A named block state property with its possible values; the first value is the default. */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public abstract Collection<T> m_6908_();

    public T defaultValue() {
        List<T> values = List.copyOf(m_6908_());
        return values.isEmpty() ? null : values.get(0);
    }

    @Override
    public String toString() {
        return name;
    }
}
