// Stand-in for Minecraft's net.minecraft.core.Registry: not the real code; only what this project uses, with plain bodies.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A registry: values by location. Holders asked for under a key not yet registered are made on demand (unbound). */
public class Registry<T> implements HolderGetter<T>, Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /** Registers (or rebinds) a value under a location. */
    public Holder.Reference<T> register(ResourceLocation location, T value) {
        Holder.Reference<T> holder = reference(location);
        holder.bindValue(value);
        return holder;
    }

    private Holder.Reference<T> reference(ResourceLocation location) {
        return byLocation.computeIfAbsent(location, loc -> new Holder.Reference<>(ResourceKey.m_135785_(key, loc), null));
    }

    public T m_7745_(ResourceLocation location) {
        Holder.Reference<T> holder = byLocation.get(location);
        return holder == null ? null : holder.m_203334_();
    }

    public Optional<T> m_6612_(ResourceLocation location) {
        return Optional.ofNullable(m_7745_(location));
    }

    public Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> entryKey) {
        return Optional.of(reference(entryKey.m_135782_()));
    }

    public Holder.Reference<T> m_246971_(ResourceKey<T> entryKey) {
        return reference(entryKey.m_135782_());
    }

    @Override
    public Optional<Holder.Reference<T>> m_254902_(ResourceKey<T> entryKey) {
        return m_203636_(entryKey);
    }

    @Override
    public Iterator<T> iterator() {
        return byLocation.values().stream().map(Holder.Reference::m_203334_).filter(v -> v != null).iterator();
    }
}
