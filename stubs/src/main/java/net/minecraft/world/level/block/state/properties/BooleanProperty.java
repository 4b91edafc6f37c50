// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.BooleanProperty: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.List;

public class BooleanProperty extends Property<Boolean> {
    protected BooleanProperty(String name) {
        super(name, Boolean.class);
    }

    public static BooleanProperty m_61465_(String name) {
        return new BooleanProperty(name);
    }

    @Override
    public Collection<Boolean> m_6908_() {
        return List.of(false, true);
    }
}
