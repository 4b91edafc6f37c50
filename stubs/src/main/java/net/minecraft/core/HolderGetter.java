// Stand-in for Minecraft's net.minecraft.core.HolderGetter: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> key);

    default Holder.Reference<T> m_255043_(ResourceKey<T> key) {
        return m_254902_(key).orElseThrow(() -> new IllegalStateException("Missing element " + key));
    }
}
