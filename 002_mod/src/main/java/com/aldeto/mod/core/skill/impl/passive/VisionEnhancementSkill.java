/*
 * Implements a toggleable passive that widens entity render distance by sending the client a
 * VisionEnhancementPacket carrying a multiplier from getDistanceMultiplier. onToggle is the method
 * that builds and sends that packet, always on the server. onTick uses it to reset the client to
 * 1.0 when MP runs out, and to push a fresh multiplier when a level-up changes the level. While
 * enabled, each 20-tick step drains MP and adds damped EXP; the on/off state is just the
 * SkillInstance enabled flag in the player's spider data.
 */
package com.aldeto.mod.core.skill.impl.passive;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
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
 * Vision Enhancement - Passive skill that increases entity render distance
 * Increases the distance at which entities are rendered
 */
public class VisionEnhancementSkill extends Skill {

    // Render distance scales with skill level: multiplier = 1.0 + (level * 0.25)
    private static final float DISTANCE_PER_LEVEL = 0.25f;

    public VisionEnhancementSkill() {
        super(
                "vision_enhancement",
                "Vision Enhancement",
                new ResourceLocation("aldeto", "textures/gui/skills/vision_enhancement.png"),
                SkillType.PASSIVE,
                false,
                "Passive"
        );
    }

    @Override
    public List<String> getBehavior() {
        // These figures come from getDistanceMultiplier; for example Level 10 gives 1.0 + 10 ×
        // 0.25 = 3.5. They must be edited by hand if DISTANCE_PER_LEVEL changes.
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
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        // This is the undamped amount; onTick divides it by (1 + level × 0.1) and truncates to an
        // int before awarding.
        return 3.0f; // EXP per second passive gain
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getCooldown(int level) {
        return 0; // Toggle skill, no cooldown
    }

    @Override
    public int getMpCost() {
        // onTick drains this once per 20 game ticks, not on every tick.
        return 1; // 1 MP per second while enabled
    }

    @Override
    public boolean canToggleFromSkillList(Player player, SkillInstance instance) { return true; }

    @Override
    public boolean isToggleActive(Player player, SkillInstance instance) {
        // A null instance counts as toggled off.
        return instance != null && instance.isEnabled();
    }

    @Override
    public void onToggle(Player player, SkillInstance instance, boolean enabled) {
        if (player.m_9236_().f_46443_) return;
        // The packet can only be sent to a ServerPlayer, so other player types get no update.
        if (!(player instanceof ServerPlayer serverPlayer)) return;

        if (enabled) {
            // With no instance the level falls back to 1, giving a multiplier of 1.25.
            int level = instance != null ? instance.getLevel() : 1;
            float multiplier = getDistanceMultiplier(level);
            NetworkManager.sendToPlayer(
                    serverPlayer, new VisionEnhancementPacket(true, multiplier));
        } else {
            // 1.0 is the neutral multiplier, the same value getDistanceMultiplier returns for
            // level 0.
            NetworkManager.sendToPlayer(
                    serverPlayer, new VisionEnhancementPacket(false, 1.0f));
        }
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        if (player.m_9236_().f_46443_) return;

        SpiderCapability.getSpiderData(player).ifPresent(data -> {
            SkillInstance instance = data.getSkillInstance("vision_enhancement");
            if (instance == null || !instance.isEnabled()) {
                return;
            }

            // Consume MP per second
            if (player.m_9236_().m_46467_() % 20 == 0) {
                // Clamps a negative cost to 0 so consumeMP is never asked for a negative amount.
                int mpCost = Math.max(0, getMpCost());
                if (!data.consumeMP(mpCost)) {
                    // Not enough MP - disable skill
                    instance.setEnabled(false);
                    // Clearing the flag alone would leave the client on the old multiplier; this
                    // sends the reset packet.
                    onToggle(player, instance, false);
                    return;
                }

                // Award EXP
                float baseGainPerSecond = getBaseGain();
                // Uses the level passed in, not the instance's current level. Level 1: 3 × (1 /
                // 1.1) ≈ 2.73, truncated to 2 EXP; level 10: 3 × 0.5 = 1.5, truncated to 1 EXP.
                float levelDamper = 1.0f / (1.0f + level * 0.1f);
                int expGain = (int)(baseGainPerSecond * levelDamper);
                // The level is captured before adding EXP so a level-up can be detected and the
                // client sent the larger multiplier at once.
                int levelBefore = instance.getLevel();
                instance.addExperience(expGain, player);
                if (instance.getLevel() != levelBefore && instance.isEnabled()) {
                    onToggle(player, instance, true);
                }
            }
        });
    }

    /**
     * Get the render distance multiplier for Vision Enhancement skill
     * @param level The skill level
     * @return The multiplier (1.0 = no change, higher = farther render distance)
     */
    public static float getDistanceMultiplier(int level) {
        // Zero or negative levels return the neutral 1.0 rather than a value below 1; level 4
        // gives 1.0 + 4 × 0.25 = 2.0.
        if (level <= 0) return 1.0f;
        return 1.0f + (level * DISTANCE_PER_LEVEL);
    }

    @Override
    public String getDescription() {
        return "Your eyes pierce through the veil of distance — what was once hidden beyond the horizon now comes into focus. Creatures and beings that lurk far beyond normal sight reveal themselves to your enhanced perception, giving you warning of threats before they draw near.";
    }

    @Override
    public float getBaseExp() {
        return 40.0f;
    }

    @Override
    public float getGrowthRate() {
        return 1.3f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.5f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }
}
