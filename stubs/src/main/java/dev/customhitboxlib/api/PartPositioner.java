// Stand-in for CustomHitboxLib's dev.customhitboxlib.api.PartPositioner: not the real code; only what this project uses, with plain bodies.
package dev.customhitboxlib.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

@FunctionalInterface
public interface PartPositioner {
    Vec3 position(Entity entity, float partialTick);
}
