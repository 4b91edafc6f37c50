// Stand-in for Minecraft's net.minecraft.server.ServerAdvancementManager: not the real code; only what this project uses, with plain bodies.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

/** The server's advancements by id. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new HashMap<>();

    /** Adds an advancement under its id (done by the host). */
    public void add(ResourceLocation id, Advancement advancement) {
        advancements.put(id, advancement);
    }

    /** The advancement with the id, or null. */
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }
}
