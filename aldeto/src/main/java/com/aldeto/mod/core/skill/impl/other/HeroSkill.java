/*
 * Defines the "hero" passive skill, whose only behaviour here is its per-tick evolution check.
 * onTick reads the player's stored "hero" instance and passes it to evolve only when the instance
 * is enabled, at max level, holds at least its required experience and reports that it can evolve.
 * evolve swaps the skill for "great_hero" at level 1 and carries over the enabled flag. For a
 * ServerPlayer it then sends a framed chat announcement and marks the capability dirty. The other
 * overrides return fixed numbers and text used for costing, progression and display.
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
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Other 10,000-cost passive skill: Hero title.
 *
 * Effects:
 * - Each stat: +{level * 100}
 * - Resistance to all damage elements: {level * 50} flat damage reduction
 *
 * Obtainment:
 * - Naturally acquired by obtaining 10,000 Hero Points
 * - Instantly acquired by slaying a target with the Demon Lord title (+1000 Hero Points)
 *
 * Evolution:
 * - Max level with full EXP -> Great Hero
 *
 * Note: Effect only applies when skill is enabled (checkbox toggled on).
 */
public class HeroSkill extends Skill {

    /**
     * Registers id "hero", display name "Hero", its icon, the PASSIVE type, the flag true and the
     * category "Other"; the id must match the literal used in onTick and evolve.
     */
    public HeroSkill() {
        super(
                "hero",
                "Hero",
                new ResourceLocation("aldeto", "textures/gui/skills/hero.png"),
                SkillType.PASSIVE,
                true,
                "Other"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returns at once when f_46443_ is true, so the capability lookup and any evolution happen
        // only when it is false.
        if (player.m_9236_().f_46443_) return;

        // Evolution is only checked while the skill is enabled.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            // The level and modeIndex arguments are not consulted; every check reads the stored
            // instance, and a missing or disabled one stops the check.
            SkillInstance instance = data.getSkillInstance("hero");
            if (instance == null || !instance.isEnabled()) return;
            if (!instance.isMaxLevel()) return;
            // Both conditions must hold, so even full experience at max level does nothing while
            // canSkillEvolve() is false.
            if (instance.getExperience() >= instance.getRequiredExperience()
                    && instance.canSkillEvolve()) {
                evolve(player, data, instance);
            }
        });
    }

    private void evolve(Player player, PlayerSpiderData data, SkillInstance old) {
        // The enabled flag is read before removeSkill, because afterwards only the new instance
        // can be looked up.
        boolean wasEnabled = old.isEnabled();

        // The old skill is removed before the new one is added.
        data.removeSkill("hero");
        data.addSkill("great_hero", 1);

        SkillInstance newInstance = data.getSkillInstance("great_hero");
        // If addSkill produced no instance, the enabled flag is not carried over and the
        // announcement still goes out.
        if (newInstance != null) newInstance.setEnabled(wasEnabled);

        if (player instanceof ServerPlayer sp) {
            Component sep = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            sp.m_213846_(sep);
            sp.m_213846_(
                    Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.GOLD));

            MutableComponent line = Component.m_237113_("SKILL [");
            // The text says LV. 10, which matches getMaxLevel() returning 10, the only level at
            // which onTick calls evolve.
            line = line.m_7220_(
                    Component.m_237113_("Hero: LV. 10").m_130940_(ChatFormatting.GOLD));
            line = line.m_7220_(Component.m_237113_("] HAS EVOLVED INTO "));
            line = line.m_7220_(
                    Component.m_237113_("[Great Hero: LV. 1]").m_130940_(ChatFormatting.GOLD));
            sp.m_213846_(line);

            sp.m_213846_(sep);

            // Only server players are marked dirty, after the skill swap and messages, so the new
            // skill state reaches the client.
            SpiderCapability.markDirty(sp);
        }
    }

    /**
     * Ten levels; onTick only considers evolving once the instance reports this maximum.
     */
    @Override public int getMaxLevel() { return 10; }
    @Override public int getBaseCost() { return 10000; }
    @Override public float getBaseExp() { return 55.0f; }
    @Override public float getGrowthRate() { return 1.4f; }
    @Override public float getDifficultyModifier() { return 2.0f; }
    @Override public float getTypeModifier() { return 1.15f; }

    @Override
    public String getDescription() {
        return "A title of supreme heroic power. Increases all stats and raises resistance to all damage elements.";
    }

    @Override
    public List<String> getBehavior() {
        return java.util.List.of(
                "Passive Effect: Increases each stat by skill level x 100",
                "Passive Effect: Raises all damage element resistances by skill level x 50 flat reduction",
                "Effect only applies when skill is toggled on",
                "",
                "Can evolve into Great Hero at max level",
                "",
                "Naturally acquired by obtaining 10,000 Hero Points",
                "Instantly acquired by slaying a target with the Demon Lord title (+1000 Hero Points)"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return java.util.List.of(
                "Obtain 10,000 Hero Points by slaying monsters"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        // Lists "great_hero", the same id that evolve adds.
        return java.util.List.of("great_hero");
    }
}
