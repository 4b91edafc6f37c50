package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.VisionEnhancementPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Vision Enhancement - Passive skill
 *
 * Passive:
 * - Increases entity render distance
 * - Entities are visible from farther away
 * - Scales with level
 *
 * MP Cost: 1 per second
 * EXP gain: 3 per second (reduced at higher levels)
 * Cooldown: None
 *
 * Scaling: Distance multiplier = 1.0 + (level * 0.25)
 * - Level 1: 1.25x distance
 * - Level 5: 2.25x distance
 * - Level 10: 3.5x distance
 */
public class VisionEnhancementSkill extends Skill {

    /**
     * Distance multiplier increase per level.
     * Level 1: 1.25x, Level 5: 2.25x, Level 10: 3.5x
     */
    private static final float DISTANCE_PER_LEVEL = 0.25f;

    public VisionEnhancementSkill() {
        super("vision_enhancement", "Vision Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/vision_enhancement.png"),
                SkillType.PASSIVE, false, "Passive");
    }

    @Override
    public void onTick(Player player, int skillLevel, int mode) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("vision_enhancement");
            if (instance == null || !instance.isEnabled()) return;

            // Once per second: drain MP and award EXP
            if (player.m_9236_().m_46467_() % 20L == 0L) {
                // This block runs only on ticks where m_46467_() is a multiple of 20; other calls
                // drain no MP and give no EXP. The cost is clamped at 0 so a negative override
                // never reaches consumeMP.
                int mpCost = Math.max(0, getMpCost());
                // On failure the skill is switched off, and onToggle(false) sends the client a 1.0
                // multiplier. No EXP is given that second.
                if (!data.consumeMP(mpCost)) {
                    instance.setEnabled(false);
                    onToggle(player, instance, false);
                    return;
                }

                float baseGain = getBaseGain();
                // Level 5 gives 1/1.5 ≈ 0.667, so 3 × 0.667 truncates to 2 EXP. Level 10 gives
                // 1/2, so 1.5 truncates to 1, and with the title 3.3 × 0.5 = 1.65 still gives 1.
                float levelFactor = 1.0f / (1.0f + (skillLevel * 0.1f));
                if (data.hasTitle("Ruler of Greed")) {
                    baseGain *= 1.1f;
                }
                int levelBefore = instance.getLevel();
                instance.addExperience((int)(baseGain * levelFactor), player);
                if (instance.getLevel() != levelBefore && instance.isEnabled()) {
                    onToggle(player, instance, true);
                }
            }
        });
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean enabled) {
        if (player.m_9236_().f_46443_) return;

        if (player instanceof ServerPlayer serverPlayer) {
            if (enabled) {
                // A null instance counts as level 1, which gives a 1.25x multiplier.
                int level = instance != null ? instance.getLevel() : 1;
                float multiplier = getDistanceMultiplier(level);
                // The multiplier is sent here. onTick calls this again when the level changes
                // while enabled, so the client receives the new value.
                NetworkManager.sendToPlayer(serverPlayer, new VisionEnhancementPacket(true, multiplier));
            } else {
                // 1.0 is the neutral multiplier, leaving distance unchanged.
                NetworkManager.sendToPlayer(serverPlayer, new VisionEnhancementPacket(false, 1.0f));
            }
        }
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) {
        return true;
    }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        return instance != null && instance.isEnabled();
    }

    /**
     * Get the current distance multiplier for the given level.
     * @param level The skill level (1-10)
     * @return Multiplier value (1.0 = no change, 2.0 = doubled distance)
     */
    public static float getDistanceMultiplier(int level) {
        // A zero or negative level gives 1.0. There is no upper clamp, so level 12 would give 4.0.
        if (level <= 0) return 1.0f;
        return 1.0f + (level * DISTANCE_PER_LEVEL);
    }

    @Override
    public List<String> getEvolutionChain() {
        return List.of("five_senses_enhancement", "five_senses_super_enhancement");
    }

    @Override
    public int getCooldown(int level) { return 0; }  // No cooldown (passive)

    @Override
    public float getBaseGain() { return 3.0f; }  // 3 EXP per second before level scaling

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public int getMpCost() { return 1; }  // 1 MP per second

    @Override
    public int getMaxLevel() { return 10; }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Passive Skill: Increases entity render distance",
                "",
                "Effect: Entities are visible from farther away",
                "  • Render distance scales with skill level",
                "",
                "Scaling:",
                "  Multiplier = 1.0 + level x 0.25",
                "  Level 1: 1.25x (25% increase)",
                "  Level 5: 2.25x (125% increase)",
                "  Level 10: 3.5x (250% increase)",
                "",
                "MP Cost: 1 MP per second while toggled on",
                "EXP Gain: 3 EXP per second while toggled on"
        );
    }

    @Override
    public String getDescription() {
        return "Your eyes pierce through the veil of distance — what was once hidden beyond the horizon " +
                "now comes into focus. Creatures and beings that lurk far beyond normal sight reveal themselves " +
                "to your enhanced perception, giving you warning of threats before they draw near.";
    }

    @Override
    public float getBaseExp() { return 40.0f; }

    @Override
    public float getGrowthRate() { return 1.3f; }

    @Override
    public float getDifficultyModifier() { return 1.5f; }

    @Override
    public float getTypeModifier() { return 1.1f; }
}
