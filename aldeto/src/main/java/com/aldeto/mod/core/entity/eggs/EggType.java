/*
 * Lists the egg kinds, each with a string id, a deferred MobRegistry lookup for the mob it hatches
 * into, and fixed HP, defense and resistance values; byId maps a stored id back to a constant.
 */
package com.aldeto.mod.core.entity.eggs;

import com.aldeto.mod.data.MobRegistry;

import java.util.function.Supplier;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;

public enum EggType {

    TARATECT_EGG(
            "taratect_egg",
            () -> MobRegistry.SMALL_LESSER_TARATECT.get(),
            100,  // HP
            20,   // Defense
            20    // Resistance
    ),
    EARTH_WYRM_EGG(
            "earth_wyrm_egg",
            () -> MobRegistry.ELROE_KOLIFT.get(),
            500,   // HP
            100,   // Defense
            100    // Resistance
    );

    private final String id;
    /**
     * A lambda, so MobRegistry is queried only when getHatchType is called, not when the enum
     * loads.
     */
    private final Supplier<? extends EntityType<? extends Mob>> hatchType;
    private final int hp;
    private final int defense;
    private final int resistance;

    EggType(String id, Supplier<? extends EntityType<? extends Mob>> hatchType, int hp, int defense, int resistance) {
        this.id = id;
        this.hatchType = hatchType;
        this.hp = hp;
        this.defense = defense;
        this.resistance = resistance;
    }

    public String getId() {
        return id;
    }

    public EntityType<? extends Mob> getHatchType() {
        return hatchType.get();
    }

    public int getHp() {
        return hp;
    }

    public int getDefense() {
        return defense;
    }

    public int getResistance() {
        return resistance;
    }

    /**
     * Scans values() in order. An unknown or null id falls back to TARATECT_EGG, since
     * equals(null) is false for every id.
     */
    public static EggType byId(String id) {
        for (EggType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return TARATECT_EGG; // default fallback
    }
}
