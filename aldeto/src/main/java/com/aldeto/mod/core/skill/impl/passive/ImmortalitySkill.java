/*
 * Declares a passive skill that carries only data: its id, name and icon, a level cap of 1, a base
 * cost of 1000000, no cooldown, and text for its description and learning conditions. It adds no
 * tick or toggle behaviour of its own.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.resources.ResourceLocation;

/**
 * Immortality - Passive skill granted by evolving to Zana Horowa.
 * Max level: 1
 */
public class ImmortalitySkill extends Skill {
    public ImmortalitySkill() {
        super(
            "immortality",
            "Immortality",
            new ResourceLocation("aldeto", "textures/gui/skills/immortality.png"),
            SkillType.PASSIVE,
            false,  // canModeSwitch
            "Passive"  // Tag
        );
    }

    @Override
    public int getMaxLevel() {
        // A cap of 1 means the single level named in the learning conditions is also the last.
        return 1;
    }

    @Override
    public int getBaseCost() {
        return 1000000;
    }

    @Override
    public int getCooldown(int level) {
        return 0;  // Passive
    }

    @Override
    public String getDescription() {
        return "Death itself recoils from your presence. Your mortal vessel refuses to succumb, " +
               "clinging to the thread of life no matter how grievous the wound. Yet the soul " +
               "remains vulnerable — those who strike at your very essence may yet claim you.";
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Naturally learned by evolving:",
            "Evolve to Zana Horowa",
            "(Grants Immortality Lv. 1)"
        );
    }
}
