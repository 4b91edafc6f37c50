// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel: not the real code; only what this project uses, with plain bodies.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The client's level: the entities it shows are those the host adds. */
public class ClientLevel extends Level {
    private final List<Entity> renderedEntities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension, true);
    }

    public int m_46941_() { return 0; }

    public float m_46942_(float partialTick) { return 0.0F; }

    public Iterable<Entity> m_104735_() { return renderedEntities; }
}
