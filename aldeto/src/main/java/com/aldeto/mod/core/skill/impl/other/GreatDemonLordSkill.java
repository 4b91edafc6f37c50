/*
 * Defines a passive stat and resistance skill that deletes itself once fully trained. On each
 * server-side onTick, the instance must be enabled, at its maximum level, have experience at or
 * above the required amount and report canSkillEvolve. Only then does evolve remove the skill. For
 * a ServerPlayer, evolve also prints a four-line framed notice and marks the capability dirty.
 * getStatBonus and getResistanceBonus are static level formulas for other code to apply, and
 * getBehavior repeats them as text.
 */
package com.aldeto.mod.core.skill.impl.other;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public class GreatDemonLordSkill extends Skill {

    public GreatDemonLordSkill() {
        super(
                "great_demon_lord",
                "Great Demon Lord",
                new ResourceLocation("aldeto", "textures/gui/skills/great_demon_lord.png"),
                SkillType.PASSIVE,
                false,
                "Other"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Skips the whole check when the f_46443_ flag of m_9236_() is set, so removal happens
        // only where that flag is false.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("great_demon_lord");
            if (instance == null || !instance.isEnabled()) return;

            // All conditions must hold at once; an instance at its maximum level that still lacks
            // experience, or whose canSkillEvolve is false, is left unchanged every tick.
            if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                if (instance.canSkillEvolve()) {
                    evolve(player, data, instance);
                    return;
                }
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // The skill is removed before the notice is built; for a Player that is not a
        // ServerPlayer, removal is the only effect and markDirty is not called.
        data.removeSkill("great_demon_lord");

        if (player instanceof ServerPlayer sp) {
            // The same separator component is sent both before and after the title and skill line,
            // framing them.
            Component sep = Component.m_237113_("----------------------------------------")
                    .m_130940_(ChatFormatting.STRIKETHROUGH);
            Component title = Component.m_237113_("SKILL PROFICIENCY REACHED.")
                    .m_130940_(ChatFormatting.DARK_PURPLE);
            Component skillLine = Component.m_237113_(
                    "SKILL [Great Demon Lord: LV. 10] HAS REACHED ITS PEAK."
            ).m_130940_(ChatFormatting.DARK_PURPLE);

            sp.m_213846_(sep);
            sp.m_213846_(title);
            sp.m_213846_(skillLine);
            sp.m_213846_(sep);

            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Level 10 gives 10 × 1000 = 10000 for each stat.
     */
    public static int getStatBonus(int level) {
        return level * 1000;
    }

    public static float getResistanceBonus(int level) {
        // Level 1 gives 500 + 50 = 550; level 10 gives 500 + 500 = 1000.
        return 500.0f + (float) level * 50.0f;
    }

    /**
     * The notice in evolve hardcodes LV. 10, so that text needs editing if this limit changes.
     */
    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public int getBaseCost() { return -1; }

    @Override
    public float getBaseExp() { return 55.0f; }

    @Override
    public float getGrowthRate() { return 1.4f; }

    @Override
    public float getDifficultyModifier() { return 2.0f; }

    @Override
    public float getTypeModifier() { return 1.15f; }

    @Override
    public String getDescription() {
        return "The pinnacle of demonic power. "
                + "Increases all stats enormously and raises resistance to all "
                + "damage elements by a massive flat amount.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Effect: Increases each stat by skill level x 1000",
                "Passive Effect: Raises all damage element resistances by 500 + skill level x 50 flat reduction",
                "Effect only applies when skill is toggled on",
                "",
                "This skill cannot evolve further"
        );
    }
}
