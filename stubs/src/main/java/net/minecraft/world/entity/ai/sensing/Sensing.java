// Stand-in for Minecraft's net.minecraft.world.entity.ai.sensing.Sensing: not the real code; only what this project uses, with plain bodies.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

// No line-of-sight tracing in the host: every entity counts as seen.
public class Sensing {
    private final Mob mob;

    public Sensing(Mob mob) {
        this.mob = mob;
    }

    public boolean m_148306_(Entity entity) {
        return true;
    }
}
