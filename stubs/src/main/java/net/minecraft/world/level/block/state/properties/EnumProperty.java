// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.EnumProperty: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
    private final List<T> values;

    /**
     * Values are not checked here, so an empty list gives an empty property, unlike Minecraft,
     * which throws IllegalArgumentException.
     */
    protected EnumProperty(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }

    public static <T extends Enum<T>> EnumProperty<T> m_61587_(String name, Class<T> type) {
        return new EnumProperty<>(name, type, Arrays.asList(type.getEnumConstants()));
    }

    @SafeVarargs
    public static <T extends Enum<T>> EnumProperty<T> m_61598_(String name, Class<T> type, T... values) {
        return new EnumProperty<>(name, type, Arrays.asList(values));
    }

    @Override
    public Collection<T> m_6908_() {
        return values;
    }
}
