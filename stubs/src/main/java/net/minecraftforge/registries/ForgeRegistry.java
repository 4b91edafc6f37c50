// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A registry held in memory: names (as "namespace:path") to objects and back.
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> registryKey;
    private final Map<String, V> byName = new LinkedHashMap<>();
    private final Map<String, ResourceLocation> names = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();

    public ForgeRegistry(ResourceKey<Registry<V>> registryKey) {
        this.registryKey = registryKey;
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return registryKey;
    }

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        String name = key.toString();
        if (byName.containsKey(name)) {
            throw new IllegalStateException("Duplicate registration " + name);
        }
        byName.put(name, value);
        names.put(name, key);
        byValue.put(value, key);
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation key) {
        return key != null && byName.containsKey(key.toString());
    }

    @Override
    public synchronized V getValue(ResourceLocation key) {
        return key == null ? null : byName.get(key.toString());
    }

    /**
     * Unlike Forge's registries, which also hold every vanilla entry, this one holds only what was
     * registered through it, so lookups miss vanilla objects and getKey falls back only for entity
     * types.
     */
    @Override
    public synchronized ResourceLocation getKey(V value) {
        ResourceLocation key = value == null ? null : byValue.get(value);
        // Vanilla entity types (the player, zombies, ...) are known under their own "minecraft:" ids.
        if (key == null && value instanceof net.minecraft.world.entity.EntityType<?> type) {
            ResourceLocation id = new ResourceLocation(type.toString());
            return id != null && "minecraft".equals(id.m_135827_()) ? id : null;
        }
        return key;
    }

    @Override
    public synchronized Collection<V> getValues() {
        return java.util.List.copyOf(byName.values());
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> out = new LinkedHashSet<>();
        for (Map.Entry<String, V> e : byName.entrySet()) {
            out.add(new AbstractMap.SimpleImmutableEntry<>(ResourceKey.m_135785_(registryKey, names.get(e.getKey())), e.getValue()));
        }
        return out;
    }
}
