// Stand-in for Minecraft's net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;

/** Reloads the JSON files under one directory; the host hands them over through m_5787_. */
public abstract class SimpleJsonResourceReloadListener implements PreparableReloadListener {
    private final Gson gson;
    private final String directory;

    protected SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** The directory the JSON files are read from. */
    public String getDirectory() {
        return directory;
    }

    public Gson getGson() {
        return gson;
    }

    /** Applies the loaded files (by default through apply). */
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        apply(files, manager, profiler);
    }

    /** Applies the loaded files. */
    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
    }

    /** Hands the files to the listener, as a reload does. */
    public void reload(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        m_5787_(files, manager, profiler);
    }
}
