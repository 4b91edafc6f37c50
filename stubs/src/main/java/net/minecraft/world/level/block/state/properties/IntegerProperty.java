// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.IntegerProperty: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class IntegerProperty extends Property<Integer> {
    private final List<Integer> values = new ArrayList<>();

    protected IntegerProperty(String name, int min, int max) {
        super(name, Integer.class);
        for (int i = min; i <= max; i++) values.add(i);
    }

    public static IntegerProperty m_61631_(String name, int min, int max) {
        return new IntegerProperty(name, min, max);
    }

    @Override
    public Collection<Integer> m_6908_() {
        return values;
    }
}
