package com.aldeto.mod.core.entity.centipedes;

import com.aldeto.mod.core.entity.snakes.SnakeBodySegmentEntity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

/**
 * The centipede's segment: its snake twin's behaviour under the centipede's own entity type.
 */
public class CentipedeBodySegmentEntity extends SnakeBodySegmentEntity {
    public CentipedeBodySegmentEntity(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }
}
