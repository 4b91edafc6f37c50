/*
 * Defines a passive skill whose code here handles self-evolution and supplies tuning numbers. On
 * each tick it checks whether the "demon_lord" instance is enabled, at max level, holds the
 * required experience, and whether the instance allows evolution. If so, it replaces the instance
 * with "great_demon_lord" at level 1 and keeps the enabled flag. The other overrides return cost
 * and EXP-curve values to the Skill base class.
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

/**
 * Demon Lord Skill (Passive)
 */
public class DemonLordSkill extends Skill {

    public DemonLordSkill() {
        super(
            "demon_lord",
            "Demon Lord",
            new ResourceLocation("aldeto", "textures/gui/skills/demon_lord.png"),
            SkillType.PASSIVE,
            true,
            "Other"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        // When the optional spider data is absent, the lambda never runs and the tick does
        // nothing.
        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("demon_lord");
            // Evolution needs the skill to be enabled: a disabled instance at full experience
            // never evolves.
            if (instance != null && instance.isEnabled()) {
                if (instance.isMaxLevel() && instance.getExperience() >= instance.getRequiredExperience()) {
                    // Asks the instance through canSkillEvolve(), not the skill-level canEvolve().
                    if (instance.canSkillEvolve()) {
                        evolve(player, data, instance);
                    }
                }
            }
        });
    }
    
    private void evolve(Player player, PlayerSpiderData data, SkillInstance oldInstance) {
        // Captured before removeSkill, because oldInstance belongs to the removed skill.
        boolean wasEnabled = oldInstance.isEnabled();
        data.removeSkill("demon_lord");
        // Always adds the new skill at level 1, with no carried-over experience.
        data.addSkill("great_demon_lord", 1);
        
        SkillInstance newInstance = data.getSkillInstance("great_demon_lord");
        if (newInstance != null) {
            newInstance.setEnabled(wasEnabled);
        }
        
        // Chat messages and the dirty mark happen only for a ServerPlayer; for any other Player
        // the skill swap still happens in the data.
        if (player instanceof ServerPlayer serverPlayer) {
            var separator = Component.m_237113_("----------------------------------------")
                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.STRIKETHROUGH);
            serverPlayer.m_213846_(separator);
            serverPlayer.m_213846_(Component.m_237113_("SKILL PROFICIENCY REACHED.").m_130940_(ChatFormatting.DARK_PURPLE));
            serverPlayer.m_213846_(Component.m_237113_("SKILL [")
                .m_7220_(Component.m_237113_("Demon Lord: LV. 10").m_130940_(ChatFormatting.DARK_PURPLE))
                .m_7220_(Component.m_237113_("] HAS EVOLVED INTO "))
                .m_7220_(Component.m_237113_("[Great Demon Lord: LV. 1]").m_130940_(ChatFormatting.DARK_PURPLE)));
            serverPlayer.m_213846_(separator);
            // Marked dirty after the data change, so the next sync carries the swapped skill and
            // its enabled flag.
            SpiderCapability.markDirty(serverPlayer);
        }
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        // A base cost of 10000, twice that of its neighbours in this package.
        return 10000;
    }

    @Override
    public float getBaseExp() {
        return 55.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        // The difficulty modifier of 2.0 and the type modifier of 1.15 below are further EXP-curve
        // inputs returned to the base class.
        return 2.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.15f;
    }

    @Override
    public String getDescription() {
        return "A title of supreme demonic power. Increases all stats and raises resistance to all damage elements.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
            "Passive Effect: Increases each stat by skill level x 100",
            "Passive Effect: Raises all damage element resistances by skill level x 50 flat reduction",
            "Effect only applies when skill is toggled on",
            "",
            "Can evolve into Great Demon Lord at max level",
            "",
            "Naturally acquired by obtaining 10,000 Demon Lord Points"
        );
    }

    @Override
    public List<String> getNaturalLearningConditions() {
        return List.of(
            "Obtain 10,000 Demon Lord Points by slaying humans"
        );
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("great_demon_lord");
    }
}
