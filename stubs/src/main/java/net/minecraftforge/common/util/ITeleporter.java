// Stand-in for Forge's net.minecraftforge.common.util.ITeleporter: not the real code; only what this project uses, with plain bodies.
package net.minecraftforge.common.util;

import java.util.function.Function;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

// Decides where an entity lands when it changes dimension.
public interface ITeleporter {
    default Entity placeEntity(Entity entity, ServerLevel currentWorld, ServerLevel destWorld, float yaw, Function<Boolean, Entity> repositionEntity) {
        return repositionEntity.apply(true);
    }
}
