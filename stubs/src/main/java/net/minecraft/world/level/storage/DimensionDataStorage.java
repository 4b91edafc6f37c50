// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Keeps the saved data of a level in memory, by name. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            data = factory.get();
            cache.put(name, data);
        }
        return (T) data;
    }
}
