/*
 * Defines a toggleable passive skill that drives scent-trail display. onToggle records the on/off
 * state in EntityTrailTracker and sends the owning ServerPlayer an OlfactoryEnhancementPacket
 * carrying the range from getTrailRange. The tick handler, skipped when f_46443_ is set, charges
 * MP and grants experience on every 20th m_46467_() value. An unpaid charge disables the instance
 * and goes through onToggle(false), while a level change re-sends onToggle(true) so the player
 * gets the new range. isToggleActive and canToggleFromSkillList let the skill list show and flip
 * that state.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.OlfactoryEnhancementPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

public class OlfactoryEnhancementSkill extends Skill {

    // Trail range: 3 blocks per level
    private static final float RANGE_PER_LEVEL = 3.0f;

    public OlfactoryEnhancementSkill() {
        super("olfactory_enhancement",
                "Olfactory Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/olfactory_enhancement.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Returning before the capability lookup means ticks where f_46443_ is set do no work at
        // all.
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("olfactory_enhancement");

            if (instance == null || !instance.isEnabled()) return;

            // MP consumption: 1 MP/sec
            if (player.m_9236_().m_46467_() % 20 == 0) {
                int mpCost = Math.max(0, getMpCost());
                if (!data.consumeMP(mpCost)) {
                    instance.setEnabled(false);
                    // Calling onToggle, not only clearing the flag, removes the player from the
                    // tracker and sends a false packet with range 0 so trails stop being shown.
                    onToggle(player, instance, false);
                    return;
                }

                // EXP: base_gain=3, applied every 20 ticks
                float baseGain = getBaseGain();
                // Level 0 gives a factor of 1, so 3 experience. Level 5 gives 1/1.5, so 2. Level
                // 10 gives 0.5, so 1.5 truncates to 1.
                float levelFactor = 1.0f / (1 + level * 0.1f);
                if (data.hasTitle("Ruler of Greed")) {
                    baseGain *= 1.1f;
                }
                // Recording the level first lets the check below notice a level-up made inside
                // addExperience.
                int levelBefore = instance.getLevel();
                instance.addExperience((int)(baseGain * levelFactor), player);
                // On a level change the active packet is re-sent so the range follows, e.g. going
                // from level 4 to 5 raises it from 12 to 15 blocks. The isEnabled test avoids
                // re-activating if the instance was turned off during addExperience.
                if (instance.getLevel() != levelBefore && instance.isEnabled()) {
                    onToggle(player, instance, true);
                }
            }
        });
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of(
                "five_senses_enhancement",
                "five_senses_super_enhancement"
        );
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean active) {
        // Tracker updates and packets happen only when f_46443_ is false.
        if (player.m_9236_().f_46443_) return;

        // Update server-side tracker
        EntityTrailTracker.setActive(player, active);

        // Sync to client
        if (player instanceof ServerPlayer sp) {
            if (active) {
                // A null instance falls back to level 1, so activation still sends a 3-block
                // range.
                int level = instance != null ? instance.getLevel() : 1;
                float range = getTrailRange(level);
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new OlfactoryEnhancementPacket(true, range)
                );
            } else {
                // Deactivation always sends range 0 together with false.
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> sp),
                        new OlfactoryEnhancementPacket(false, 0)
                );
            }
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        // Reports the stored enabled flag, so the skill list reflects exactly what onTick and
        // onToggle change.
        return instance != null && instance.isEnabled();
    }

    /**
     * Get the trail rendering range for a given skill level.
     */
    public static float getTrailRange(int level) {
        // Zero and negative levels give range 0 instead of a negative range; otherwise level 1
        // gives 3 and level 10 gives 30.
        if (level <= 0) return 0;
        return level * RANGE_PER_LEVEL;
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Passive, no cooldown
    }

    // === Customizable Parameters ===

    @Override
    public float getBaseGain() { return 3.0f; }

    @Override
    public int getBaseCost() { return 100; }

    @Override
    public int getMpCost() { return 1; } // Passive: 1/sec

    @Override
    public int getMaxLevel() { return 10; }

    // === Customizable Metadata ===

    @Override
    public String getDescription() {
        return "Your sense of smell transcends mortal limits — the invisible trails " +
               "left by every living creature become visible to your enhanced perception. " +
               "Paths walked by others reveal themselves as lingering scent trails, " +
               "fading over time but never truly lost to your nose.";
    }

    @Override
    public float getBaseExp() { return 40.0f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Skill: See entity movement trails",
                "",
                "Effect: Reveals paths entities have walked",
                "  • Trails fade over 30 seconds",
                "  • Trail range scales with skill level",
                "",
                "Scaling:",
                "  Range = level x 3 blocks",
                "  Level 1: 3 blocks",
                "  Level 5: 15 blocks",
                "  Level 10: 30 blocks",
                "",
                "MP Cost: 1 MP per second while toggled on",
                "EXP Gain: 3 EXP per second while toggled on"
        );
    }
}
