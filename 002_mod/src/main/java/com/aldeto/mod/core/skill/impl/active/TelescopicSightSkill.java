package com.aldeto.mod.core.skill.impl.active;

import com.aldeto.mod.core.evolution.PlayerSpiderData;
import com.aldeto.mod.core.evolution.SpiderCapability;
import com.aldeto.mod.core.skill.Skill;
import com.aldeto.mod.core.skill.SkillInstance;
import com.aldeto.mod.core.skill.SkillType;
import com.aldeto.mod.network.NetworkManager;
import com.aldeto.mod.network.TelescopicSightPacket;

import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.network.PacketDistributor;

/**
 * Telescopic Sight Skill - Active skill that zooms the player's view.
 * 
 * Hold-to-Cast mechanics:
 * - Hold to activate zoom
 * - Consumes MP once per second while active
 * - EXP granted once per second while active
 * - Release to return to normal view
 * - No cooldown - MP is the limiting factor
 * 
 * Base Stats:
 * - MP Cost: 1 MP/Second
 * - Zoom scales with level: Level 10 = stronger zoom than Level 1
 * 
 * FOV multiplier formula: 1.0 / (1.0 + (level * 0.15))
 * - Level 1: 0.869 (13.1% zoom)
 * - Level 5: 0.571 (42.9% zoom)  
 * - Level 10: 0.4 (60% zoom)
 */
public class TelescopicSightSkill extends Skill {

    /**
     * Zoom multiplier per level.
     * Higher = more zoom at higher levels.
     */
    private static final float ZOOM_PER_LEVEL = 0.15f;

    public TelescopicSightSkill() {
        super(
            "telescopic_sight",
                "Telescopic Sight",
                new ResourceLocation("aldeto", "textures/gui/skills/telescopic_sight.png"),
                SkillType.ACTIVE,
                false,
                "Active"
        );
    }

    @Override
    public String getDescription() {
        return "Focus your gaze beyond mortal limits — the world compresses before your eyes, bringing distant targets into razor-sharp clarity. What was once a speck on the horizon becomes as clear as if it stood before you. The spider's many eyes perceive depth and distance with precision that mocks the limitations of lesser creatures.";
    }

    @Override
    public List<String> getBehavior() {
        return List.of(
                "Active Skill: Zoom in your view (Hold-to-Cast)",
                "",
                "Effect: Reduces FOV to create a zoom/scope effect",
                "  • Zoom scales with skill level",
                "  • Level 1: ~13% zoom, Level 10: ~60% zoom",
                "",
                "Mechanics:",
                "  FOV multiplier = 1.0 / (1.0 + level × 0.15)",
                "  Hold to maintain zoom, release to return to normal",
                "",
                "MP Cost: 1 MP per second while active",
                "EXP Gain: 3 EXP per second while active",
                "",
                "Cooldown: None (MP is the limiting factor)"
        );
    }

    @Override
    public float getBaseExp() {
        return 50f;
    }

    @Override
    public float getGrowthRate() {
        return 1.4f;
    }

    @Override
    public float getDifficultyModifier() {
        return 1.0f;
    }

    @Override
    public float getTypeModifier() {
        return 1.1f;
    }

    @Override
    public int getMaxLevel() {
        return 10;
    }

    @Override
    public int getBaseCost() {
        return 100;
    }

    @Override
    public float getBaseGain() {
        // Base EXP per second while active (granted every 20 ticks in onHoldTick)
        return 3.0f;
    }

    @Override
    public int getCooldown(int level) {
        // No cooldown - MP is the limiting factor
        return 0;
    }

    @Override
    public int getMpCost() {
        // Base MP cost per second
        return 1;
    }

    @Override
    public boolean isHoldToCast() {
        // Hold-to-Cast: player holds to maintain zoom
        return true;
    }

    @Override
    public boolean hasCustomActionBar() {
        // We handle our own action bar display for hold-to-cast
        return true;
    }

    /**
     * Get the zoom multiplier for a given level.
     * Lower values = more zoom.
     * 
     * @param level Current skill level (1-10)
     * @return FOV multiplier (e.g., 0.869 for level 1, 0.4 for level 10)
     */
    public static float getZoomMultiplier(int level) {
        // Levels of zero and below get no zoom. Without this guard, level -7 gives a denominator
        // of 1 - 1.05 and a negative multiplier. Level 5 gives 1 / 1.75 ≈ 0.571.
        if (level <= 0) return 1.0f; // No skill, no zoom
        return 1.0f / (1.0f + (level * ZOOM_PER_LEVEL));
    }

    @Override
    public void onTick(Player player, int level, int modeIndex) {
        // Not used for hold-to-cast skills - use onHoldTick instead
    }

    @Override
    public void onHoldTick(Player player, int level, int modeIndex) {
        // Only run on server
        if (player.m_9236_().f_46443_) return;

        // With no spider data the hold has no effect: no MP is spent, no EXP is granted and no
        // zoom packet is sent.
        SpiderCapability.getSpiderData(player).ifPresent(dataHandler -> {
            PlayerSpiderData data = (PlayerSpiderData) dataHandler;

            // Get the skill instance to update state and grant EXP
            SkillInstance instance = data.getSkillInstance("telescopic_sight");
            // With no instance the whole tick is skipped, including the zoom packet, so the client
            // keeps whatever FOV state it last received.
            if (instance == null) return;

            // Check if we should still be active (consume MP once per second)
            // Every 20 ticks = 1 second
            if (player.m_9236_().m_46467_() % 20L == 0L) {
                // The charge follows world game time, not the moment the hold began. The first
                // charge can land anywhere in the first 20 ticks, so a hold shorter than a second
                // may cost nothing. Math.max keeps the charge at 1 MP or more even if getMpCost
                // returns 0.
                int mpCost = Math.max(1, getMpCost());

                // On a failed charge, clearCasting runs and then onHoldEnd clears it again and
                // sends the reset packet. The return skips EXP and also skips the zoom packet
                // below, so the reset is not followed by a zoom in the same tick.
                if (!data.consumeMP(mpCost)) {
                    // Not enough MP - stop casting
                    instance.clearCasting();
                    onHoldEnd(player, level, modeIndex);
                    return;
                }

                // Calculate EXP Gain with marginal diminishing returns
                float baseGain = this.getBaseGain();
                // The int cast below truncates. Level 1: 3 / 1.1 = 2.73, giving 2 EXP. Level 10: 3
                // / 2 = 1.5, giving 1 EXP.
                float levelFactor = 1.0f / (1.0f + (level * 0.1f));
                float finalExpGain = baseGain * levelFactor;

                // Directly grant EXP to the active skill instance
                instance.addExperience((int) finalExpGain, player);
            }

            // Send packet to client to apply FOV effect
            if (player instanceof ServerPlayer serverPlayer) {
                // This is sent on every held tick, not only on the 20-tick beat, so the client
                // keeps getting the multiplier for the current level.
                float multiplier = getZoomMultiplier(level);
                NetworkManager.INSTANCE.send(
                        PacketDistributor.PLAYER.with(() -> serverPlayer),
                        new TelescopicSightPacket(true, multiplier)
                );
            }
        });
    }

    @Override
    public void onHoldEnd(Player player, int level, int modeIndex) {
        // Only run on server
        if (player.m_9236_().f_46443_) return;

        // Send packet to client to reset FOV
        if (player instanceof ServerPlayer serverPlayer) {
            // Only a ServerPlayer gets the reset packet and the casting-state clear; any other
            // Player type is left untouched.
            NetworkManager.INSTANCE.send(
                    PacketDistributor.PLAYER.with(() -> serverPlayer),
                    new TelescopicSightPacket(false, 1.0f)
            );

            // Clear casting state in skill instance
            SpiderCapability.getSpiderData(player).ifPresent(dataHandler -> {
                PlayerSpiderData data = (PlayerSpiderData) dataHandler;
                SkillInstance instance = data.getSkillInstance("telescopic_sight");
                if (instance != null) {
                    instance.clearCasting();
                }
            });
        }
    }
}
