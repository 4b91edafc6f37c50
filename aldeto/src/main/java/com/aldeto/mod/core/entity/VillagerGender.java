/*
 * Two villager genders, with random() choosing one by index over values().
 */
package com.aldeto.mod.core.entity;

import net.minecraft.util.RandomSource;

public enum VillagerGender {
    MALE,
    FEMALE;

    public static VillagerGender random(RandomSource random) {
        return values()[random.m_188503_(values().length)];
    }
}
