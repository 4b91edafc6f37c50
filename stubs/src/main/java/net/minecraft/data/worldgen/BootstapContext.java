// Stand-in for Minecraft's net.minecraft.data.worldgen.BootstapContext: not the real code; only what this project uses, with plain bodies.
package net.minecraft.data.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;

/** Registers data-driven values into a registry and looks up other registries. */
public interface BootstapContext<T> {
    Holder.Reference<T> m_255272_(ResourceKey<T> key, T value);

    <S> HolderGetter<S> m_255420_(ResourceKey<? extends Registry<? extends S>> registryKey);

    static <T> BootstapContext<T> of(RegistryAccess access, ResourceKey<? extends Registry<T>> registryKey) {
        return new BootstapContext<>() {
            @Override
            public Holder.Reference<T> m_255272_(ResourceKey<T> key, T value) {
                return access.<T>m_175515_(registryKey).register(key.m_135782_(), value);
            }

            @Override
            public <S> HolderGetter<S> m_255420_(ResourceKey<? extends Registry<? extends S>> lookupKey) {
                return access.m_175515_(lookupKey);
            }
        };
    }
}
